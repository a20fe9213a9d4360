package com.prisaza.dm.android.mapsdk;

/**
 * Automatically generated file. DO NOT TOUCH!
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.prisaza.dm.android.mapsdk";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_REVISION_SHORT = "ea9bca77";
  public static final String DEEPMAP_VERSION_STRING = "DeepMap™ 3.1.0.1890 ea9bca77";
  public static final String DEEPMAP_SDK_VERSION_STRING = "3.1.0";
  // Fields from default config.
}
