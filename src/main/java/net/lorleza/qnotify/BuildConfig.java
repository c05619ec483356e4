package net.lorleza.qnotify;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.lorleza.qnotify";
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 1;
    public static final String BUILD_TYPE = "release";
    public static final String UPDATE_URL = "https://updates.example/android/version.json";
    public static final boolean DEBUG = false;
}
