/*
 * Application start-up: configures the Parse client from string resources, then initialises the
 * geofence controller singleton with the application context.
 */
package com.valdeza.plan9records;

import android.app.Application;

import com.parse.Parse;

public class Plan9records extends Application {
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        // Parse is configured before the controller is initialised, so Parse is ready for any use
        // that follows. This runs once per process, before any activity or service starts.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server))
                .build());
        GeofenceController.getInstance().init(this);
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
