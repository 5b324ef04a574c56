package com.VeldaVan.cpstunnel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.VeldaVan.cpstunnel";
  public static final String BUILD_TYPE = "release";
  public static final String DISTRIBUTION_CHANNEL = "site";
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "0.8.72-wip";
}
