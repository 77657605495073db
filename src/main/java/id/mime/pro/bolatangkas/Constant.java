/*
 * Holds the fixed identifiers and backend URLs shared across the app. Connection sends GAME_CODE
 * as the "code" field in every request body, and it posts login and device requests to URL_LOGIN
 * and URL_REG_TOKEN.
 */
package id.mime.pro.bolatangkas;

public class Constant {
    public static final String GAME_ID = "38";
    public static final String GAME_CODE = "bltk";
    public static final String GAME_NAME = "bolatangkas";
    public static final String URL_HOST = "app.backend.example";
    /**
     * URLs ending in "?id=" are prefixes, so a caller must append the id value before using them.
     */
    public static final String URL_ENDPOINT = "http://app.backend.example/auth/endpoint_url.php?id=";
    public static final String URL_DOMAIN = "http://app.backend.example/auth/getalldomain.php?id=";
    public static final String URL_INDEX = "http://app.backend.example/indexv2.php?id=";
    public static final String URL_LOGIN = "http://app.backend.example/external/loginmm.php";
    public static final String URL_LOGIN_CONF = "http://app.backend.example/auth/login_conf.php?id=";
    public static final String URL_IP = "http://app.backend.example/auth/ipos_lnk.php";
    public static final String URL_PERMISSION = "http://app.backend.example/auth/ask_permission.php?id=";
    public static final String URL_VERSION = "http://files.backend.example/bolatangkas.php";
    public static final String URL_REG_TOKEN = "http://app.backend.example/external/device.php";
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10; SM-A102U) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4389.105 Mobile Safari/537.36";
    public static final String URL_REPORT = "http://app.backend.example/report_web.php";
    public static final String URL_DL_APK = "http://files.backend.example/download_bolatangkas.php";
    public static final String DIRECT_DL_URL = "https://dl.portal.example/auth/geturldownload.php?gamename=bolatangkas";
}
