/*
 * Tests the push side. On start, the app saves a Parse installation with the Firebase token and
 * the purepop channel. MyFirebaseMessagingService turns a data message into a notification with id
 * 123, and tapping it opens MainActivity. MainActivity then either loads the config's base URL
 * plus the push's url in its web view or sends a URL with no "#" to the browser. The tests also
 * cover big text, big picture, ringer mode and missing fields.
 */
package com.valdeza.plan9records;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.valdeza.plan9records.Activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    @Test
    public void startSavesTheInstallationWithTokenAndChannel() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        // The token is taken from FirebaseInstanceId, and the installation is looked up by it as
        // registrationId.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The where clause is URL-encoded JSON, the form Parse's REST queries take.
        final String where = "installations?where="
                + URLEncoder.encode(new JSONObject().put("registrationId", token).toString(), "UTF-8");
        // The installation may be saved before its channels are; waiting until "channels" appears
        // avoids reading a half-saved row.
        await(() -> server("GET", where, null).getJSONArray("results").toString().contains("channels"));
        JSONArray channels = server("GET", where, null).getJSONArray("results").getJSONObject(0).getJSONArray("channels");
        assertEquals("[\"purepop\"]", channels.toString());
        assertTrue(FirebaseMessaging.getInstance().topics.contains("purepop"));
    }

    @Test
    public void pushPostsANotificationThatOpensThePageAtItsUrl() throws Exception {
        configUrl("https://shop.example/");
        Notification notification = push("message", "New records in store", "timestamp", "1700000000", "url", "#/new");
        assertEquals("purepop", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New records in store", notification.extras.getString(Notification.EXTRA_TEXT));
        // A short message gets no big-text style.
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));

        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        // The pending intent may hold a back stack, so the last saved intent is the one that opens
        // the screen.
        Intent intent = opened[opened.length - 1];
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        final ShadowWebView shadow = shadowOf(web);
        await(() -> shadow.getLastLoadedUrl() != null);
        // The push's url is added to the purepopURL set by configUrl.
        assertEquals("https://shop.example/#/new", shadow.getLastLoadedUrl());

        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        // The timestamp extra was stored in onCreate, and when the page finishes loading the
        // stored set is passed in as a JSON array.
        assertEquals("alert([\"1700000000\"])", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void aUrlWithoutHashOpensTheBrowserWithAScheme() {
        // The address has no "#" and no scheme.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", "example.org/a");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/a"), browser.getData());
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void longTextGetsBigTextUnlessAnImageAnswers() throws Exception {
        String text = "Thirty-eight characters long message!!";
        Notification notification = push("message", text, "timestamp", "1");
        // A 38-character message is expected to get big-text style.
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        notification = push("message", text, "timestamp", "1", "image", imageUrl());
        // If an image URL is given and answers, big picture replaces big text.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void ringerModePicksVibrationOrSound() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Notification notification = push("message", "m", "timestamp", "1");
        // Vibrate mode gives the pattern {500, 500} and no sound; normal mode gives sound and no
        // vibration; silent mode gives neither.
        assertArrayEquals(new long[]{500, 500}, notification.vibrate);
        assertNull(notification.sound);

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        notification = push("message", "m", "timestamp", "1");
        assertNotNull(notification.sound);
        assertNull(notification.vibrate);

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        notification = push("message", "m", "timestamp", "1");
        assertNull(notification.sound);
        assertNull(notification.vibrate);
    }

    @Test
    public void aPushWithoutMessageOrTimestampPostsNothing() {
        // A push needs both a message and a timestamp; if either is missing, nothing is posted.
        assertNull(push("timestamp", "1"));
        assertNull(push("message", "m"));
    }

    /** Hands the service a push as its host does; returns the notification it posted. */
    private static Notification push(String... keysAndValues) {
        // The arguments are key/value pairs made into the push's data map; an odd count throws on
        // the missing value.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        // onMessageReceived is called directly on the service's own thread, so the notification is
        // in place when the call returns.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf(manager).getNotification(123);
    }
}
