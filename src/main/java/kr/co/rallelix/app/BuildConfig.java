package kr.co.rallelix.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "kr.co.rallelix.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10035;
    public static final String VERSION_NAME = "1.0.35";

    // MVP2 production entry points
    public static final String WEB_BASE_URL = "https://www.app-service.example/mvp2";
    public static final String API_URL = "https://www.app-service.example/mvp2/api/index.php";
    public static final String NEW_ACCOUNT_API_URL = "https://www.app-service.example/mvp2/api/android-create-account.php";
    public static final String NEW_ACCOUNT_FALLBACK_URL = "https://www.app-service.example/mvp2/api/index.php?action=android/create-account";
    public static final String REMEMBER_ACCOUNT_URL = "https://www.app-service.example/mvp2/api/android-remember-account.php";
    public static final String RESTORE_ACCOUNT_URL = "https://www.app-service.example/mvp2/api/android-restore-account.php";
    public static final String SESSION_TICKET_URL = "https://www.app-service.example/mvp2/api/android-session-ticket.php";
}
