package com.evdaza.trulogeld;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evdaza.trulogeld";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.1.3.0";
  public static final int VERSION_CODE = 61301;
}
