package dev.subprofile.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.subprofile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.4";
    public static final String UPDATE_URL = "https://updates.example/subprofile/";
}
