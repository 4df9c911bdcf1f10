package com.lanbezo.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.litverge.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.118";
  public static final int VERSION_CODE = 119;
}
