/*
 * Receives geofence transition intents, looks up each triggering geofence by object ID in the
 * Parse "Geofences" class, and for enter or dwell events decides whether to post a notification.
 * Control passes from onHandleIntent through a name lookup to eventHandler and onEnteredGeofences.
 * The last of these runs a second lookup and applies the first-message, clear-history, override
 * and frequency rules in that order. Per-geofence history in the default SharedPreferences,
 * written by updateLocalHistory, records what was shown and when. sendNotification builds each
 * notification on its own thread so the optional image can be downloaded. The Phaser keeps the
 * worker thread waiting until every lookup and notification thread has finished.
 */
package com.valdeza.plan9records;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valdeza.plan9records.Activities.MainActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Phaser;

/**
 * Service for processing geofence transitions
 */
public class GeofenceTransitionService extends IntentService {
    private final String TAG = GeofenceTransitionService.class.getName();
    /**
     * Holds the [objectId, Name] pairs from the latest lookup; triggeredNames instead keeps
     * growing across lookups in this instance.
     */
    private List<List<String>> triggeredNamePair = new ArrayList<List<String>>();
    private List<String> triggeredNames = new ArrayList<String>();
    /**
     * The lookups and notifications still running: onHandleIntent waits for them, as the service
     * stops once it returns.
     */
    private final Phaser work = new Phaser(1);


    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public GeofenceTransitionService() {
        super("GeofenceTransitionService");

    }

    private Runnable runnable = new Runnable() {
        public void run() {

        }
    };


    /**
     * Each entry must have at least two elements; index 1, the Name, is appended to
     * triggeredNames, while the pair list itself is replaced.
     */
    public void setTriggeredNames(List<List<String>> geoNames) {
        //replace geofence ObjectId in list with objectID and Name
        Log.i("setTrig2", geoNames.toString());
        triggeredNamePair = geoNames;
        for (List<String> geoName : geoNames) {
            triggeredNames.add(geoName.get(1));
        }

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        //replace geofence ObjectId in list with objectID and Name
        Log.i("geoTransition", "handle intent");
        // A null event means the intent carried no geofencing data, and the method goes straight
        // to waiting on the Phaser.
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null) {

            if (geofencingEvent.hasError()) {
                // Error events are only logged; no lookup or notification follows.
                onError(geofencingEvent.getErrorCode());
            } else {
                final int transition = geofencingEvent.getGeofenceTransition();
                // Exit events pass this check and get the name lookup, but eventHandler acts only
                // on enter and dwell, so an exit never produces a notification here.
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                    for (Geofence geofence : triggeringGeofences) {
                        // Each callback gets a one-element list with its own request ID, so it
                        // passes only its own geofence to eventHandler.
                        final List<String> geofenceIds = new ArrayList<String>();
                        geofenceIds.add(geofence.getRequestId());
                        // The geofence request ID is matched against the Parse objectId, so
                        // request IDs have to be Parse object IDs for anything to be found.
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Geofences");
                        // Retrieve the object by id
                        query.whereEqualTo("objectId", geofence.getRequestId());
                        // The party is registered before the background query starts, so
                        // arriveAndAwaitAdvance cannot return before this callback has finished.
                        work.register();
                        query.findInBackground(new FindCallback<ParseObject>() {
                            public void done(List<ParseObject> geofences, ParseException e) {
                                // Object IDs are unique, so a successful lookup gives at most one
                                // pair.
                                List<List<String>> geoNames = new ArrayList<List<String>>();
                                if (e == null) {
                                    for (ParseObject geofence : geofences) {
                                        List<String> triggeredNameEntry = new ArrayList<String>();
                                        triggeredNameEntry.add(0, geofence.getObjectId());
                                        triggeredNameEntry.add(1, geofence.get("Name").toString());
                                        geoNames.add(triggeredNameEntry);

                                    }

                                    // Each successful lookup records the names and then passes its
                                    // own ID on.
                                    setTriggeredNames(geoNames);
                                    // This runs before this callback deregisters, so the lookup
                                    // registered inside onEnteredGeofences joins the phase while
                                    // it is still open.
                                    eventHandler(transition, geofenceIds);

                                } else {
                                    // A failed lookup skips eventHandler, so that geofence gets no
                                    // notification.
                                    Log.e("Parse exception", e.toString());

                                }
                                // Releases this lookup's party; the worker thread stays blocked
                                // until the others are released too.
                                work.arriveAndDeregister();
                            }
                        });


                    }


                }
            }
        }
        // Blocks until every registered party has arrived. With one enter geofence that ends in a
        // notification, the service thread waits for the name lookup, the enter lookup and the
        // notification thread, each of which deregisters itself.
        work.arriveAndAwaitAdvance();


    }


    /**
     * Handle the event between geofences if necessary
     */

    private void eventHandler(int transition, List<String> geofenceIds) {

        // Enter and dwell are handled the same way; any other transition is logged and dropped.
        Log.i("geo", "geofence event: " + transition);
        if (transition == Geofence.GEOFENCE_TRANSITION_DWELL || transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            onEnteredGeofences(geofenceIds, transition);
        }
    }


    private void onExitedGeofences(List<String> geofenceIds) {
        for (String id : geofenceIds) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Geofences");
            // Retrieve the object by id
            query.whereEqualTo("objectId", id);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> geofences, ParseException e) {
                    Log.i("query result", String.valueOf(geofences));
                    if (e == null) {
                        for (ParseObject object : geofences) {


                            String message = object.getString("exitMessage");
                            sendNotification(message, null, null, null, null);
                        }


                    } else {
                        Log.e("Parse exception", e.toString());

                    }
                }
            });
        }
    }


    /**
     * called when entering a geofence if a geofence triggers the enter event from outside of the geofence or dwells
     */


    private void onEnteredGeofences(List<String> geofenceIds, final int transition) {


        // Read-only here; the keys are suffixed with the geofence object ID and written by
        // updateLocalHistory.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        for (String id : geofenceIds) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Geofences");
            // Retrieve the object by id
            query.whereEqualTo("objectId", id);
            // Registered for the same reason as in onHandleIntent; the party stays registered
            // while any sendNotification call inside registers its own thread.
            work.register();
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> geofences, ParseException e) {
                    Log.i("query result", String.valueOf(geofences));
                    if (e == null) {
                        for (ParseObject object : geofences) {
                            // Inactive geofences are skipped entirely, with no notification and no
                            // history update.
                            if (object.getBoolean("isActive")) {
                                //get parse data
                                String geofenceID = object.getObjectId();
                                // Captured once, so the timeout comparison and the stored
                                // timestamp use the same instant.
                                Date currentTime = new Date();
                                String currentTimeDateFormatString = "yyyy-MM-dd HH:mm:ss.SSS";
                                // False until a first-trigger message has been shown for this
                                // geofence.
                                boolean hasFirstMessageBeenShown = pref.getBoolean("FirstMessageShown" + geofenceID, false);

                                String message = object.getString("message");
                                String title = object.getString("title");
                                String subTitle = object.getString("subtitle");
                                String imageURL = object.getString("fixedImageURL");
                                String url = object.getString("URL");

                                Log.i("geo", "bool: " + hasFirstMessageBeenShown);

                                //check if first time and if first message is set
                                String firstMessage = object.getString("firstTriggerMessage");
                                // Shown only once per geofence and only if the server has a
                                // non-empty firstTriggerMessage; otherwise even the first visit
                                // goes through the regular rules below.
                                if (!hasFirstMessageBeenShown && firstMessage != null && !firstMessage.isEmpty()) {
                                    sendNotification(firstMessage, imageURL, url, title, subTitle);
                                    Log.i("GeoSend", "First message");
                                    // The regular message is stored as the last message, not the
                                    // first-trigger text. No clear stamp is stored, so a later
                                    // trigger with a server clearHistory value shows the regular
                                    // message.
                                    updateLocalHistory(null, message, new SimpleDateFormat(currentTimeDateFormatString).format(currentTime), true, geofenceID);

                                } else {

                                    //local data
                                    String latestMessage = pref.getString("LastMessage" + geofenceID, null);
                                    String latestMessageTimeStamp = pref.getString("lastTimeStamp" + geofenceID, null);
                                    String latestClearHistoryTimeStamp = pref.getString("lastClearTimeStamp" + geofenceID, null);

                                    //server data
                                    String geofenceClearTimeStamp = object.getString("clearHistory");
                                    // When true, a changed message may skip the frequency timeout.
                                    boolean userTimeoutOverride = object.getBoolean("override");

                                    //check if clear history has last been pressed
                                    if (geofenceClearTimeStamp != null && !geofenceClearTimeStamp.isEmpty()) {
                                        boolean shouldShowMessage = false;

                                        //is there also no latest clear time stamp locally? then this geofence was never triggered and the message should be shown
                                        if (latestClearHistoryTimeStamp == null || latestClearHistoryTimeStamp.isEmpty()) {
                                            // A local clear stamp is written only when a message
                                            // is shown because of a clear, so its absence means no
                                            // clear has been acted on yet.
                                            shouldShowMessage = true;
                                        } else {

                                            // Swaps the "T" separator for a space and drops "Z",
                                            // so that values in that form fit the yyyy-MM-dd
                                            // HH:mm:ss.SSS pattern.
                                            geofenceClearTimeStamp = geofenceClearTimeStamp.replace("T", " ").replace("Z", "");
                                            latestClearHistoryTimeStamp = latestClearHistoryTimeStamp.replace("T", " ").replace("Z", "");
                                            latestMessageTimeStamp = latestMessageTimeStamp.replace("T", " ").replace("Z", "");

                                            Date latest = null;
                                            Date geofenceClear = null;
                                            try {
                                                // If either parse fails its Date stays null, the
                                                // comparison is skipped, and the override and
                                                // timeout rules decide instead.
                                                geofenceClear = new SimpleDateFormat(currentTimeDateFormatString).parse(geofenceClearTimeStamp);
                                            } catch (Exception e1) {
                                                Log.e("dateparse error - Parse", e1.toString());
                                            }

                                            try {
                                                latest = new SimpleDateFormat(currentTimeDateFormatString).parse(latestClearHistoryTimeStamp);
                                            } catch (Exception e1) {
                                                Log.e("dateparse error - local", e1.toString());
                                            }


                                            if (geofenceClear != null && latest != null) {
                                                // Shows only when the server clear is strictly later
                                                // than the last one acted on; an equal stamp counts
                                                // as already handled.
                                                shouldShowMessage = geofenceClear.after(latest);
                                            }
                                        }

                                        if (shouldShowMessage) {
                                            sendNotification(message, imageURL, url, title, subTitle);
                                            Log.i("GeoSend", "History cleared");
                                            // Stores the server clear stamp so the same clear does
                                            // not fire again. It is raw when the first-clear
                                            // branch ran and normalized otherwise, and both forms
                                            // are normalized again before parsing.
                                            updateLocalHistory(geofenceClearTimeStamp, message, new SimpleDateFormat(currentTimeDateFormatString).format(currentTime), null, geofenceID);

                                        } else {
                                            //History was not cleared - check if message and message timeout indicate that the message should be shown

                                            if (!message.equals(latestMessage) && userTimeoutOverride) {
                                                // Reached when the message differs from the last one
                                                // stored and override is true; the frequency timeout
                                                // is ignored then.
                                                sendNotification(message, imageURL, url, title, subTitle);
                                                Log.i("GeoSend", "New message + override");
                                                updateLocalHistory(null, message, new SimpleDateFormat(currentTimeDateFormatString).format(currentTime), null, geofenceID);
                                            } else {
                                                //get the next available time a message is allowed to show on Android
                                                SimpleDateFormat format = new SimpleDateFormat(currentTimeDateFormatString);
                                                // allowedTime becomes the last shown time plus the
                                                // geofence's frequency.
                                                Date allowedTime = null;
                                                Date lastTrigger = null;
                                                if (latestMessageTimeStamp != null && !latestMessageTimeStamp.isEmpty()) {
                                                    try {
                                                        lastTrigger = format.parse(latestMessageTimeStamp);
                                                    } catch (Exception e1) {
                                                        Log.e("dateparse error-trigger", e1.toString());
                                                    }
                                                    GregorianCalendar cal = new GregorianCalendar();
                                                    cal.setTime(lastTrigger);
                                                    // Frequency is read as a fractional number of days.
                                                    double timeoutD = object.getDouble("frequency");

                                                    // Converts days to seconds, e.g. 1.5 days becomes
                                                    // 129600.
                                                    timeoutD = timeoutD * 24 * 60 * 60;

                                                    // The int cast applies before the division. For
                                                    // 129600 this gives 1 day, leaves 43200, then gives
                                                    // 12 hours, 0 minutes and 0 seconds.
                                                    int day = (int) timeoutD / (24 * 60 * 60);
                                                    timeoutD -= day * 24 * 60 * 60;
                                                    int hour = (int) timeoutD / (60 * 60);
                                                    timeoutD -= hour * 60 * 60;
                                                    int minute = (int) timeoutD / 60;
                                                    timeoutD -= minute * 60;
                                                    int second = (int) timeoutD;

                                                    // Adding each unit separately lets the calendar
                                                    // carry across day and month boundaries.
                                                    cal.add(Calendar.DATE, day);
                                                    cal.add(Calendar.HOUR_OF_DAY, hour);
                                                    cal.add(Calendar.MINUTE, minute);
                                                    cal.add(Calendar.SECOND, second);

                                                    allowedTime = cal.getTime();

                                                    Log.i("allowedTime", allowedTime.toString());
                                                    //compare trigger to the next message allowance

                                                    if (allowedTime.before(currentTime)) {
                                                        // Shown only when the allowed time is strictly
                                                        // before now. With frequency 1.5 and a last message
                                                        // at noon, a trigger at noon two days later passes,
                                                        // while one at 11 p.m. the next day does not.
                                                        sendNotification(message, imageURL, url, title, subTitle);
                                                        Log.i("GeoSend", "Timeout passed");
                                                        updateLocalHistory(null, message, new SimpleDateFormat(currentTimeDateFormatString).format(currentTime), null, geofenceID);
                                                    } else {
                                                        // Nothing is written, so the stored timestamp still
                                                        // marks the start of the timeout.
                                                        Log.i("too recent", "geo trigger too recent");
                                                    }
                                                } else {
                                                    // No stored timestamp means there is nothing to time
                                                    // out from, so the message is shown.
                                                    sendNotification(message, imageURL, url, title, subTitle);
                                                    Log.i("GeoSend", "No previous timestamp -- shouldn't actually get hit");
                                                    updateLocalHistory(null, message, new SimpleDateFormat(currentTimeDateFormatString).format(currentTime), null, geofenceID);
                                                }
                                            }
                                        }
                                    } else {
                                        Log.i("geoClearHisory", "this geofence has never been cleared");
                                    }
                                }
                            }
                        }
                    } else {
                        // A failed lookup shows nothing and changes no history.
                        Log.e("Parse exception", e.toString());

                    }
                    // Releases this lookup's party; any notification thread it started holds its
                    // own.
                    work.arriveAndDeregister();
                }
            });
        }
    }

    /**
     * updates information for message timing and content
     *
     * @param clearHistoryTimeStamp - should be null if no new history has been cleared
     * @param message               - should be null if no new message should be saved
     * @param messageTimestamp      - should be null if no new message is shown
     */
    private void updateLocalHistory(String clearHistoryTimeStamp, String message, String messageTimestamp, Boolean firstMessageShown, String geofenceID) {

        // A null argument leaves that key untouched, so callers update only the fields they pass.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        if (clearHistoryTimeStamp != null) {
            editor.putString("lastClearTimeStamp" + geofenceID, clearHistoryTimeStamp);
        }
        if (message != null) {
            editor.putString("LastMessage" + geofenceID, message);
        }
        if (messageTimestamp != null) {
            editor.putString("lastTimeStamp" + geofenceID, messageTimestamp);
        }
        if (firstMessageShown != null) {
            editor.putBoolean("FirstMessageShown" + geofenceID, firstMessageShown);
        }
        // commit writes synchronously, so the history is stored before the worker thread moves on.
        editor.commit();
    }


    /**
     * Retrieves a bitmap from a URL string
     */
    public Bitmap getBitmapFromUrl(String imageUrl) {

        // Returned as null when anything fails, and callers then fall back to a notification
        // without an image.
        Bitmap bitmap = null;

        try {

            // The URL string is parsed here, so a null or malformed string fails at this point and
            // the method returns null.
            URL url = new URL(imageUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);

            connection.connect();

            InputStream input = connection.getInputStream();

            // decodeStream gives null when the response is not a decodable image.
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

        } catch (Exception e) {

            e.printStackTrace();
            // Errors are logged and swallowed rather than thrown.
            Log.e("Bitmap Method Error", e.toString());

        }

        return bitmap;

    }


    /**
     * sends the notification for a geofence message
     */


    private void sendNotification(final String message, final String imageUrl, final String navUrl, final String title, final String subtitle) {
        // Runs on its own thread because the image download is network I/O; its fields hold the
        // arguments for that thread.
        class NotificationBuild implements Runnable {
            String message, imageUrl, url;
            Context context;
            String title, subtitle;

            NotificationBuild(String message, String imageUrl, String url, Context context, String title, String subtitle) {
                this.message = message;
                this.imageUrl = imageUrl;
                this.url = url;
                this.context = context;
                this.title = title;
                this.subtitle = subtitle;

            }

            public void run() {

                Bitmap image = null;
                try {
                    // No image URL or a failed download leaves image null and gives a text-only
                    // notification.
                    image = getBitmapFromUrl(imageUrl);

                } catch (Exception e) {
                    Log.e("Bitmap Error", e.toString());
                }


                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                //change title if required

                if (title == null || title.isEmpty()) {
                    // An empty or null title falls back to the app name.
                    title = context.getResources().getString(R.string.app_name);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true);

                if (image != null) {

                    // The same bitmap serves as the large icon and the expanded picture.
                    mBuilder.setLargeIcon(image)
                            .setStyle(new NotificationCompat.BigPictureStyle()
                                    .bigPicture(image));
                }


                // Tapping opens MainActivity, with the geofence URL as the "url" extra when the
                // server supplied one.
                Intent notificationIntent = new Intent(context, MainActivity.class);
                if (url != null) {
                    notificationIntent.putExtra("url", url);
                }
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with FLAG_UPDATE_CURRENT shares one PendingIntent, so the newest
                // notification's extras replace those of the earlier ones.
                PendingIntent pendingNotificationIntent = PendingIntent
                        .getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(pendingNotificationIntent);

                // The fixed ID 0 means each geofence notification replaces the previous one.
                mNotificationManager.notify(0, mBuilder.build());
                // Releases this thread's party only after the notification is posted, so the
                // service keeps waiting through the download.
                work.arriveAndDeregister();


            }
        }
        Thread t = new Thread(new NotificationBuild(message, imageUrl, navUrl, this, title, subtitle));
        // Registered before the thread starts, while the calling lookup still holds its party, so
        // the phase cannot advance in between.
        work.register();
        t.start();


    }


    /*
     * Handle errors
	 */
    private void onError(int errorCode) {
        // Error codes are only logged; the intent produces no further work.
        Log.e(TAG, "Geofencing Error: " + errorCode);
    }


}
