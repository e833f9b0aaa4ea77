package com.jallenia.android;

/**
 * Automatic build config for Android
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jallenia.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.2";
  public static final int VERSION_CODE = 3;

  public static final String SITE_URL = "https://vendor.example";
}
