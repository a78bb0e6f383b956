package com.ixrevo.monkeyai;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixrevo.monkeyai";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26120301;
  public static final String VERSION_NAME = "26.1203.1";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean DEV_BUILD = false;
  public static final boolean NATIVE_PAGE_TRIAL = true;
}
