package com.brilavia.awesome4k;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brilavia.awesome4k";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "natureScreenSavers";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.1";
}
