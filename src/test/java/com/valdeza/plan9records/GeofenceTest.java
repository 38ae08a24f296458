/*
 * Tests the geofence flow from end to end. Rows are created on the Parse server, the app is
 * started so that the GeofenceController registers them, and transitions are then fired by id into
 * GeofenceTransitionService. The tests check what notifications it posts and what state it keeps
 * in the default preferences. Coarse location is granted and location is switched on before each
 * test, unless a test changes that.
 */
package com.valdeza.plan9records;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.valdeza.plan9records.Activities.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class GeofenceTest extends AppTest {
    private Application app;

    @Before
    public void locationOnAndAllowed() {
        app = RuntimeEnvironment.getApplication();
        // Without this permission the controller registers nothing, as the second test checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    @Test
    public void startRegistersTheAppsRows() throws Exception {
        final String id = row();
        // A row under a different appName exists before the start, so the later assertFalse shows
        // it was skipped rather than not yet loaded.
        String other = server("POST", "classes/Geofences", new JSONObject().put("appName", "another").toString()).getString("objectId");
        Robolectric.setupActivity(MainActivity.class);
        await(() -> registered(id));
        assertFalse(registered(other));

        final String added = row();
        // A row created after the first start is only registered by a later start, so rows are
        // read again each time the activity starts.
        Robolectric.setupActivity(MainActivity.class);
        await(() -> registered(added));
    }

    @Test
    public void withoutPermissionNothingIsRegisteredAndWithLocationOffTheListenerHearsOfIt() throws Exception {
        final String id = row();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.setupActivity(MainActivity.class);
        // Waiting for the connection log means the controller got far enough to register, so the
        // assertFalse that follows is not just early.
        await(() -> ShadowLog.getLogsForTag(GeofenceController.class.getName()).toString().contains("Connected to Google API"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(registered(id));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // Clearing the log makes get(0) the listener's first message from this start rather than
        // from the earlier one.
        ShadowLog.clear();
        Robolectric.setupActivity(MainActivity.class);
        await(() -> !ShadowLog.getLogsForTag("GeofenceContListener").isEmpty());
        assertEquals("onError", ShadowLog.getLogsForTag("GeofenceContListener").get(0).msg);
        assertFalse(registered(id));
    }

    @Test
    public void enteringAFencePostsTheNotificationThatOpensTheRowsUrl() throws Exception {
        // fixedImageURL points at the local icon server, so the notification can carry a picture.
        final String id = row("fixedImageURL", imageUrl());
        Robolectric.setupActivity(MainActivity.class);
        await(() -> registered(id));
        Notification notification = event(Geofence.GEOFENCE_TRANSITION_ENTER, id);
        // The title is expected to be the row's appName and the text its message, which are the
        // defaults from row().
        assertEquals("purepop", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Records on sale", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("#/fence", open.getStringExtra("url"));
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("lastTimeStamp" + id, null));
    }

    @Test
    public void theFirstTriggerMessageIsShownOnce() throws Exception {
        String id = register(row("firstTriggerMessage", "Welcome", "title", "Plan 9"));
        Notification first = event(Geofence.GEOFENCE_TRANSITION_ENTER, id);
        assertEquals("Welcome", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Plan 9", first.extras.getString(Notification.EXTRA_TITLE));
        // The second entry comes straight after, yet still posts the regular message, so showing
        // the first-trigger message does not hold back the next one.
        assertEquals("Records on sale", event(Geofence.GEOFENCE_TRANSITION_ENTER, id).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void fencesEnteredAtOnceEachPostTheirMessageOnce() throws Exception {
        String first = register(row("firstTriggerMessage", "Welcome"));
        String second = register(row("firstTriggerMessage", "Welcome"));
        // Both fences share notification id 0, so only one notification is visible; the two
        // GeoSend logs show that each fence sent its own.
        assertEquals("Welcome", event(Geofence.GEOFENCE_TRANSITION_ENTER, first, second).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, ShadowLog.getLogsForTag("GeoSend").size());
    }

    @Test
    public void historyClearOverrideAndFrequencyDecideWhenTheMessageRepeats() throws Exception {
        String id = register(row());
        assertNotNull(event(Geofence.GEOFENCE_TRANSITION_ENTER, id));
        // With frequency 1, a second entry right after the first posts nothing.
        assertNull("within a day", event(Geofence.GEOFENCE_TRANSITION_ENTER, id));

        // A clearHistory later than the row's default one lets the next entry post again.
        server("PUT", "classes/Geofences/" + id, "{\"clearHistory\":\"2026-12-02T10:00:00.000Z\"}");
        assertNotNull("history cleared", event(Geofence.GEOFENCE_TRANSITION_ENTER, id));
        assertNull(event(Geofence.GEOFENCE_TRANSITION_ENTER, id));

        // override with a changed message posts it at once; repeating the same message does not.
        server("PUT", "classes/Geofences/" + id, "{\"message\":\"New arrivals\",\"override\":true}");
        assertEquals("New arrivals", event(Geofence.GEOFENCE_TRANSITION_ENTER, id).extras.getString(Notification.EXTRA_TEXT));
        assertNull("same message", event(Geofence.GEOFENCE_TRANSITION_ENTER, id));

        // 2 * 24 * 60 * 60 * 1000 = 172800000 ms. The stored time is rewritten in the service's
        // "yyyy-MM-dd HH:mm:ss.SSS" form, so that the last send looks two days old.
        Date twoDaysAgo = new Date(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastTimeStamp" + id,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(twoDaysAgo)).commit();
        assertNotNull("a day has passed", event(Geofence.GEOFENCE_TRANSITION_ENTER, id));
    }

    @Test
    public void inactiveRowsAndExitsPostNothing() throws Exception {
        // isActive false blocks posting even on entry; an exit never posts, even for an active
        // row.
        String inactive = register(row("isActive", false));
        assertNull(event(Geofence.GEOFENCE_TRANSITION_ENTER, inactive));
        assertNull(event(Geofence.GEOFENCE_TRANSITION_EXIT, register(row())));
    }

    /** A row of Geofences for this app on the server, with the given fields over the defaults. */
    private static String row(Object... fields) throws Exception {
        // The defaults give an active purepop row with a 100 m radius, frequency 1 and a
        // clearHistory value, which the history test later moves forward.
        JSONObject row = new JSONObject().put("appName", "purepop").put("Name", "Store").put("Latitude", 51.5)
                .put("Longitude", -0.12).put("Radius", 100).put("isActive", true).put("message", "Records on sale")
                .put("URL", "#/fence").put("clearHistory", "2026-12-01T10:00:00.000Z").put("frequency", 1);
        // fields are name/value pairs that overwrite the defaults; an odd count throws on the
        // missing value.
        for (int i = 0; i < fields.length; i += 2) {
            row.put((String) fields[i], fields[i + 1]);
        }
        return server("POST", "classes/Geofences", row.toString()).getString("objectId");
    }

    private static boolean registered(String id) {
        // A linear scan over the controller's current fences, comparing by row id.
        for (NamedGeofence fence : GeofenceController.getInstance().getNamedGeofences()) {
            if (fence.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Registers the row's fence as WebViewFragment does. */
    private static String register(final String id) throws Exception {
        // Only id and name are set, so the coordinates and radius stay at zero; the service is
        // expected to look the rest up by id on the server.
        NamedGeofence fence = new NamedGeofence();
        fence.id = id;
        fence.name = id;
        GeofenceController.getInstance().addGeofences(Collections.singletonList(fence), null);
        await(() -> registered(id));
        return id;
    }

    /**
     * The device reports the transition; returns the notification the service posted by the time
     * it stopped, or null.
     */
    private Notification event(int transition, String... ids) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier notifications are cancelled and the log is cleared, so getNotification(0) and
        // the GeoSend count only reflect this event.
        manager.cancelAll();
        ShadowLog.clear();
        LocationServices.GeofencingApi.trigger(transition, ids);
        final Intent intent = shadowOf(app).getNextStartedService();
        final GeofenceTransitionService service = Robolectric.buildIntentService(GeofenceTransitionService.class, intent).get();
        // on a worker thread, as IntentService runs it; the service stops when it returns
        final Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // await keeps running the main looper while the worker waits on Parse callbacks; a plain
        // join could block those callbacks from ever running.
        await(() -> !worker.isAlive());
        // Id 0 is where the service posts; null means nothing was posted for this event.
        return shadowOf(manager).getNotification(0);
    }
}
