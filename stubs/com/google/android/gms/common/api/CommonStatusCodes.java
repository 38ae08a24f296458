package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' CommonStatusCodes (its host, the Play services app, can't
 * run here).
 */
public class CommonStatusCodes {
    public static final int SUCCESS = 0;
}
