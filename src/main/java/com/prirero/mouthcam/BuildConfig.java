package com.prirero.mouthcam;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.prirero.mouthcam";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "2.0.1";
  public static final String API_HOST = "https://api.host.example/api/v2/";
  public static final Boolean DEBUG_ENABLED = false;
}
