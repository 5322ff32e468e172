package com.samsung.multidevicecloud;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.samsung.multidevicecloud";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kb_28001";
  public static final int VERSION_CODE = 10130001;
  public static final String VERSION_NAME = "1.1.30";
}
