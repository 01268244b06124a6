package com.dralavan.worklypro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dralavan.worklypro";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.11";
  public static final int VERSION_CODE = 12;
}
