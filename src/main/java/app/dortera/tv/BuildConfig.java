package app.dortera.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.dortera.tv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "sideload";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1.0";

    /** The system property app.url points the update server elsewhere, e.g. at this machine. */
    public static final String APP_URL = System.getProperty("app.url", "https://app.example/");
    public static final String UPDATE_URL = APP_URL + "descargas/latest.json";
    public static final String DOWNLOADS_URL = APP_URL + "descargas";
}
