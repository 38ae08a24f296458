package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' GeofencingApi (its host, the Play services app with the
 * device's location, can't run here). It keeps the registered fences with their PendingIntents;
 * where the device would see a fence crossed, a run or a test calls trigger().
 */
public class GeofencingApi {
    /** GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE: the device's location is off. */
    private static final int GEOFENCE_NOT_AVAILABLE = 1000;
    /** The registered fences by request id: registering an id again replaces the fence. */
    private final Map<String, Registration> fences = new HashMap<>();

    /**
     * Checks neither that the client is connected nor that the app holds the fine-location
     * permission, whereas the real API needs a connected client and throws SecurityException
     * without that permission.
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager locationManager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isLocationEnabled()) {
            return new PendingResult<>(new Status(GEOFENCE_NOT_AVAILABLE, "location is off"));
        }
        for (Geofence geofence : request.geofences) {
            fences.put(geofence.getRequestId(), new Registration(client.context, pendingIntent));
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, null));
    }

    /**
     * The device crossed the fences with these request ids at once: the PendingIntent registered
     * with the first is sent the event.
     */
    public void trigger(int transition, String... requestIds) throws PendingIntent.CanceledException {
        Registration registration = fences.get(requestIds[0]);
        if (registration != null) {
            ArrayList<String> ids = new ArrayList<>(Arrays.asList(requestIds));
            Intent event = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ids);
            registration.pendingIntent.send(registration.context, 0, event);
        }
    }

    private static final class Registration {
        final Context context;
        final PendingIntent pendingIntent;

        Registration(Context context, PendingIntent pendingIntent) {
            this.context = context;
            this.pendingIntent = pendingIntent;
        }
    }
}
