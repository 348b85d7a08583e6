package com.yz.lf.gamecenter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.gamecenter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "packagePrefix";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.0.0";
  public static final int GAME_BRUSH = 1;
  public static final String CHANNEL_ID = "YOUR_CHANNEL_ID";
  public static final String GAME_ID = "YOUR_GAME_ID";
  public static final String GAME_URL = "https://h5.gamecenter.example/platform/login/116";
  public static final String API_SDK_PAY = "https://api.paysdk.example/game_sdk";
}
