package com.privinor.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.privinor.app.hudtest";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 10054;
    public static final String VERSION_NAME = "1.0.54-j8";

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String DIPLAY_VERSION_NAME = "0.2.22";
}
