package com.tencent.kgvmp.common;

/**
 * SDK constants. The server addresses and socket ports are settings: they point at this machine
 * by default, and runs and tests set them to their local servers.
 */
public class Constants {
    public static final String LOG_TAG = "TGPA";
    public static final String LOG_PREFIX = "TGPA";

    // files in the app's files dir
    public static final String LOG_FILE_NAME = "vmplog.txt";
    public static final String DEBUG_FILE_NAME = "vmpdebug.txt";
    public static final String CONFIG_NAME = "vmpconfig.json";
    public static final String SPA_CONFIG_NAME = "vmpspaconfig.json";

    // config addresses; the package name is appended
    public static String CONFIG_ADDRESS = "http://127.0.0.1:8080/config?pkg=";
    public static String MODE_CODE_CONFIG_ADDRESS = "http://127.0.0.1:8080/config?mode=1&pkg=";
    public static String ALT_CONFIG_ADDRESS = "http://127.0.0.1:8081/config?pkg=";
    public static String SPA_CONFIG_ADDRESS = "http://127.0.0.1:8080/spa?pkg=";
    public static String ALT_SPA_CONFIG_ADDRESS = "http://127.0.0.1:8081/spa?pkg=";
    public static String debugConfigUrl = "http://127.0.0.1:8080/debug?pkg=";
    public static String PREDOWNLOAD_CONFIG_URL = "http://127.0.0.1:8080/predownload";
    public static String PREDOWNLOAD_CONFIG_TEST_URL = "http://127.0.0.1:8081/predownload";

    // local vendor sockets
    public static final String KOG_SOCKET_NAME = "kogsocket";
    public static String SOCKET_HOST = "127.0.0.1";
    public static int KOG_SOCKET_PORT = 9527;
    public static int VIVO_SOCKET_PORT = 9528;

    // the game's Unity object that receives system info
    public static final String UNITY_OBJECT_NAME = "VmpGameObject";
    public static final String UNITY_METHOD_NAME = "notifySystemInfo";

    // frames counted before buffered segments are sent, and frames in one segment
    public static final int FRAME_FLUSH_THRESHOLD = 60;
    public static final int SEGMENT_FRAME_LIMIT = 10;
}
