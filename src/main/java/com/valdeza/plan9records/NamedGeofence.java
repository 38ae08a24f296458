/*
 * Holds one geofence row as plain public fields and turns it into a Play services Geofence. The id
 * becomes the request id, so the transition events the device reports name the row.
 */
package com.valdeza.plan9records;

import com.google.android.gms.location.Geofence;

/**
 * A row of the Parse class Geofences as a circle that the device's geofencing watches
 */
public class NamedGeofence {
    public String id;
    public String name;
    public double latitude;
    public double longitude;
    public float radius;

    public Geofence geofence() {
        // The fence never expires and fires on entry and on dwell; the radius is in metres, as
        // setCircularRegion takes it, for example 100 for a 100 m circle.
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL)
                // a dwell is reported after a minute inside the fence
                .setLoiteringDelay(60 * 1000)
                .build();
    }
}
