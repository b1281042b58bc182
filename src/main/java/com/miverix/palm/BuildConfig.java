package com.miverix.palm;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.miverix.palm";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2098;
  public static final String VERSION_NAME = "2.0.98";
}
