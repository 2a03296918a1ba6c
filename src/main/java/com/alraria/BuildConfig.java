package com.alraria;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  @Deprecated
  public static final String APPLICATION_ID = "com.alraria";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "univ";
  public static final int VERSION_CODE = 2000;
  public static final String VERSION_NAME = "2.0.0";
  // Field from default config.
  public static final String LIBRARY_PACKAGE_NAME = "com.alraria";
}
