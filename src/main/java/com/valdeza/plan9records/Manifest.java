package com.valdeza.plan9records;

public final class Manifest {
  /**
   * The permission name is prefixed with the same application ID as BuildConfig.
   */
  public static final class permission {
    /**
     * Permission required to receive messages via Google Cloud Messaging.
     */
    public static final String C2D_MESSAGE = "com.valdeza.purepop.permission.C2D_MESSAGE";
  }
}
