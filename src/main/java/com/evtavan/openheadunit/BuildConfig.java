package com.evtavan.openheadunit;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.privinor.app.hudtest";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "github";
    public static final int VERSION_CODE = 112;
    public static final String VERSION_NAME = "0.3.12";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.evtavan.openheadunit";
    public static final String AVAILABLE_LOCALES = "ar,cs,de,es,es-rES,hu,it,ja,ka,ko,nl,pl,pt-rBR,ro,ru,tr,uk,vi,zh-rCN,zh-rTW";
}
