package com.lanrenex.app;

/**
 * 自动生成的配置类，不要修改
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanrenex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50009;
  public static final String VERSION_NAME = "5.0.9";
}
