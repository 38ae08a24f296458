package com.valdeza.plan9records;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valdeza.purepop";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "purepop";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.2.4";
}
