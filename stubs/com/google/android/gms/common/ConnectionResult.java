package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (its host, the Play services app, can't run
 * here): only the type that GoogleApiClient's failure listener names.
 */
public class ConnectionResult {
}
