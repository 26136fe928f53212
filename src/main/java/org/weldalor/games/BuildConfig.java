package org.weldalor.games;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.weldalor.games";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.4.1050";
  public static final int VERSION_CODE = 1050;
  public static final boolean DEV_BUILD=false;
}
