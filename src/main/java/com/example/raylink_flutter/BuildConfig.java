package com.example.raylink_flutter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.raylink_flutter";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "8.12.0";
  public static final int VERSION_CODE = 57;
}
