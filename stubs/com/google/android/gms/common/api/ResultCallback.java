package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ResultCallback (its host, the Play services app, can't run
 * here).
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
