package com.melrevia.mobile.android.befrank;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melrevia.mobile.bps.befrank";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 5010002;
  public static final String VERSION_NAME = "5.1.0";
  // The system property app.url points the app at another configuration server, such as a local stand-in.
  public static final String APP_URL = System.getProperty("app.url", "https://app-config.example/api/cms/v1/app/");
  public static final String INITIAL_VERSION = "5.1.0";
}
