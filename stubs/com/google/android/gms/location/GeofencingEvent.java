package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingEvent (its host, the Play services app with the
 * device's location, can't run here): reads the event that GeofencingApi.trigger put in the
 * intent.
 */
public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.transition";
    static final String EXTRA_IDS = "com.google.android.gms.location.geofence_ids";
    static final String EXTRA_ERROR = "com.google.android.gms.location.error_code";
    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) {
            return null;
        }
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        for (String id : intent.getStringArrayListExtra(EXTRA_IDS)) {
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return geofences;
    }
}
