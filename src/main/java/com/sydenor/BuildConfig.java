package com.sydenor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  @Deprecated
  public static final String APPLICATION_ID = "com.sydenor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "univ";
  public static final int VERSION_CODE = 3000;
  public static final String VERSION_NAME = "3.0.0";
  // Field from default config.
  public static final String LIBRARY_PACKAGE_NAME = "com.sydenor";
}
