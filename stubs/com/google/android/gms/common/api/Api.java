package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (its host, the Play services app, can't run here): the
 * token of an API that a GoogleApiClient is built with.
 */
public final class Api {
}
