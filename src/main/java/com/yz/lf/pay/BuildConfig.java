package com.yz.lf.pay;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.yz.lf.pay";
  public static final String BUILD_TYPE = "release";
  public static final String API_SDK_PAY = "https://api.sdk.example/game_sdk";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
