package com.zalrira.watcher3d;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.hengjiasoftware.watcher3d";
    public static final String BUILD_TYPE = "publicTest";
    public static final String VERSION_NAME = "v0.0-public-test-r38-detailed-batches";
    public static final int VERSION_CODE = 16;
    public static final String AUTH_BASE_URL = System.getProperty("watcher3d.authBaseUrl", "https://203.0.113.10/");
    public static final String OFFLINE_TEST_PHONE = "";
    public static final String OFFLINE_TEST_PASSWORD = "";
    public static final String PANGLE_APP_ID = "YOUR_PANGLE_APP_ID";
    public static final String PANGLE_SPLASH_SLOT_ID = "YOUR_PANGLE_SPLASH_SLOT_ID";
    public static final String PANGLE_BANNER_SLOT_ID = "YOUR_PANGLE_BANNER_SLOT_ID";
}
