package com.syvodex.paywatcher;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.syvodex.paywatcher";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 202611202;
  public static final String VERSION_NAME = "1.0.0";
  public static final String API_URL = "https://pos.example/public/api/paywatcher.php";
}
