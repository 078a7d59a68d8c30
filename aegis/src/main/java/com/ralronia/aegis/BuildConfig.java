package com.ralronia.aegis;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.ralronia.aegis";
    public static final String BUILD_TYPE = "release";
    public static final String BASE_URL_DEV = "https://dev.media-host.example";
    public static final String BASE_URL_META = "https://meta.media-host.example";
    public static final String MEDIA3_VERSION = "1.8.0";
    public static final int VDO_VERSION_CODE = 148;
    public static final String VDO_VERSION_NAME = "1.29.11";
}
