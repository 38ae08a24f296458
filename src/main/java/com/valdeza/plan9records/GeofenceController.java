/*
 * Registers geofences with Google Play location services and keeps the list of geofences that
 * registered successfully. addGeofences queues both the Play geofences and their NamedGeofence
 * wrappers, then connects the shared GoogleApiClient. Once connected, a request is built from the
 * queued geofences, with GeofenceTransitionService as the receiver of transitions. On success the
 * queue moves into the active list and the listener is notified; on failure the listener's onError
 * runs. init must run before addGeofences, because it supplies the context used to build the
 * client and creates the active list that saveGeofence fills.
 */
package com.valdeza.plan9records;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for communication between geofence objects and Google services
 */
public class GeofenceController {

    /**
     * Singleton created lazily by getInstance; every caller shares the same queues, listener and
     * API client.
     */
    private static GeofenceController INSTANCE;
    private final String TAG = GeofenceController.class.getName();
    private Gson gson;
    /**
     * Play geofences waiting to be sent, kept in the same order as namedGeofencesToAdd and cleared
     * only after a successful registration.
     */
    private List<Geofence> geofencesToAdd = new ArrayList<Geofence>();
    private Geofence geofenceToAdd;
    /**
     * Geofences confirmed as registered; null until init runs.
     */
    private List<NamedGeofence> namedGeofences;
    /**
     * Wrappers waiting for confirmation; a failed registration leaves them queued, so the next
     * addGeofences call submits them again together with the new ones.
     */
    private List<NamedGeofence> namedGeofencesToAdd = new ArrayList<NamedGeofence>();
    private SharedPreferences prefs;
    private GeofenceControllerListener listener;
    private GoogleApiClient googleApiClient;
    private Context context;


    private List<NamedGeofence> namedGeofencesToRemove;


    /**
     * Runs after the client connects, or at once from connectWithCallbacks when it is already
     * connected; it sends everything in the queue as one request.
     */
    private GoogleApiClient.ConnectionCallbacks connectionAddListener = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {
            Log.i(TAG, "Connected to Google API");


          /*
           * Add Geofences.
		   */
            Intent intent = new Intent(context, GeofenceTransitionService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call,
            // so every registration delivers transitions to the one service.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Only coarse location is checked; without it nothing is sent, the queues stay as they
            // are, and neither listener callback runs.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // getAddGeofencingRequest reads geofencesToAdd when this runs, so anything queued
                // before the connection completes goes in this request.
                PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(googleApiClient, getAddGeofencingRequest(), pendingIntent);
                result.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            // Success is the only path that empties the queues and fills
                            // namedGeofences.
                            saveGeofence();

                        } else {
                            Log.e(TAG, "Registering geofence failed: " + status.getStatusMessage() + " : " + status.getStatusCode());
                            // The queued geofences stay queued after a failure.
                            sendError();
                        }
                    }
                });
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.e("geoConnection", "googleapi connection suspended");
        }
    };
    /**
     * A failed connection is reported to the same listener as a failed registration.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.e(TAG, "connection failed G-API");
            sendError();
        }
    };

    /**
     * Returns the live list rather than a copy, so changes made by callers affect the controller's
     * state.
     */
    public List<NamedGeofence> getNamedGeofences() {
        return namedGeofences;
    }

    /*
     * Return an instance of this class
	 */
    public static GeofenceController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GeofenceController();
        }
        return INSTANCE;
    }


    /**
     * Every entry contributes its Play geofence and its wrapper at matching positions in the two
     * queues.
     */
    public void addGeofences(List<NamedGeofence> namedGeofence, GeofenceControllerListener listener) {

        Log.i(TAG, "add geofence");
        for (NamedGeofence namedGeo : namedGeofence) {
            geofencesToAdd.add(namedGeo.geofence());
            namedGeofencesToAdd.add(namedGeo);
        }
        // Replaces any earlier listener, so only the most recent caller hears about the outcome,
        // even for geofences queued earlier.
        this.listener = listener;
        connectWithCallbacks(connectionAddListener);
    }

    /*
     * Set up the application context and the geofence lists
	 */
    public void init(Context context) {
        // The application context is kept so the singleton does not hold an activity or service
        // context.
        this.context = context.getApplicationContext();
        Log.i(TAG, "Initializing Geofence Controller");

        gson = new Gson();
        namedGeofences = new ArrayList<NamedGeofence>();
        namedGeofencesToRemove = new ArrayList<NamedGeofence>();

    }


    /*
     * Use this to generating a geofence request with all active geofences
	 */
    private GeofencingRequest getAddGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // no initial trigger
        builder.setInitialTrigger(0);
        // The request has only the queued geofences; geofences registered earlier are not sent
        // again.
        builder.addGeofences(geofencesToAdd);
        return builder.build();
    }


    /*
     * Here we initiate a connection with the Google Api
	 */
    private void connectWithCallbacks(GoogleApiClient.ConnectionCallbacks connectionListener) {
        // The client is built only once, with the callbacks passed on the first call. Later calls
        // reuse it, along with those callbacks, which run at once when it is already connected.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionListener)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
        }
        if (googleApiClient.isConnected()) {
            connectionListener.onConnected(null);
        } else {
            googleApiClient.connect();
        }
    }



    /*
     * Handle geofence errors
	 */
    private void sendError() {
        // No listener set means errors are only logged.
        if (listener != null) {
            listener.onError();
        }
    }


    /**
     * Records the added geofences and notifies the listener
     */
    private void saveGeofence() {
        // Moves every pending geofence into the active list, then notifies the listener if one is
        // set.
        for (NamedGeofence namedGeofence : namedGeofencesToAdd) {
            namedGeofences.add(namedGeofence);
            Log.i("saveGeoAt", namedGeofence.latitude + ", " + namedGeofence.longitude);
        }
        // Both queues are cleared together so they stay aligned for the next addGeofences call.
        namedGeofencesToAdd.clear();
        geofencesToAdd.clear();

        if (listener != null) {
            Log.i("geos", "update listener");
            listener.onGeofencesUpdated();
        }
    }


    /**
     * Implemented by callers of addGeofences; exactly one of the two methods runs for each
     * registration attempt that reaches the API.
     */
    public static interface GeofenceControllerListener {
        public void onGeofencesUpdated();
        public void onError();
    }
}
