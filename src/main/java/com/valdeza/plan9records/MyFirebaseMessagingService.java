/*
 * Turns each incoming Firebase data message into a system notification. The payload's fields give
 * the text, an optional image, an optional URL and a required timestamp. The ringer mode decides
 * whether the notification vibrates, plays the default sound or does neither. Tapping it opens
 * MainActivity on a back stack built from its declared parents. A missing message or timestamp
 * raises JSONException, and then no notification is posted.
 */
package com.valdeza.plan9records;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.valdeza.plan9records.Activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private Context appContext;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // This service itself is the context used for the system services and the builder.
        appContext = this;
        Log.d("test", "message");

        try {

            // Wraps the string map of the message payload so fields can be read by name.
            JSONObject data = new JSONObject(remoteMessage.getData());
            Bitmap image = null;
            // The image is optional; a missing "image" key or a failed download only leaves image
            // null.
            try {
                String imageUrl = data.getString("image");
                image = getBitmapFromUrl(imageUrl);
            } catch (Exception e) {
                Log.e("Bitmap Error", e.toString());
            }


            // A missing "message" key throws JSONException and skips the whole notification.
            String msgText = data.getString("message");

            boolean isExpandable = false;


            // Longer text gets the expandable big-text style, but only when there is no image,
            // because the big-picture style takes precedence.
            if (msgText.length() > 37) {
                isExpandable = true;

            }


            Intent targetIntent;

            AudioManager audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(msgText);

            if (image != null) {
                mBuilder.setLargeIcon(image).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
            } else {
                if (isExpandable) {
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msgText));
                }
            }

            // Vibrate mode sets the pattern and normal mode sets the default notification sound;
            // silent mode adds neither.
            switch (audio.getRingerMode()) {
                case AudioManager.RINGER_MODE_VIBRATE:

                    // Android vibration patterns start with a delay, so this waits 500 ms and then
                    // vibrates for 500 ms.
                    long[] vibrationPattern = {500, 500};
                    mBuilder.setVibrate(vibrationPattern);
                    break;

                case AudioManager.RINGER_MODE_NORMAL:

                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                    break;
                default:
                    break;
            }

            targetIntent = new Intent(this, MainActivity.class);

            if (data.has("url")) {
                targetIntent.putExtra("url", data.getString("url"));
            }
            // "timestamp" is required; without it JSONException stops the notification here.
            targetIntent.putExtra("timestamp", data.getString("timestamp"));
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The back stack comes from MainActivity's declared parent activities, so pressing
            // back after a tap goes to them rather than out of the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.appContext);
            stackBuilder.addParentStack(MainActivity.class);

            stackBuilder.addNextIntent(targetIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT updates the one shared PendingIntent, so its
            // extras are always those of the latest message.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);


            mBuilder.setAutoCancel(true);
            NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed ID means each new push notification replaces the previous one.
            int mId = 123;
            mNotificationManager.notify(mId, mBuilder.build());

        } catch (JSONException e) {
            Log.e("Json error", "Exception thrown: " + e);
        }


    }

    /**
     * Downloads and decodes an image, returning null on any failure, so callers treat a bad URL as
     * no image.
     */
    public Bitmap getBitmapFromUrl(String imageUrl) {

        Bitmap bitmap = null;

        try {

            URL url = new URL(imageUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);

            connection.connect();

            InputStream input = connection.getInputStream();

            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

        } catch (Exception e) {

            e.printStackTrace();
            Log.e("Bitmap Method Error", e.toString());

        }

        return bitmap;

    }



}
