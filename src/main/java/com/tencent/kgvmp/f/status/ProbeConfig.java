package com.tencent.kgvmp.f.status;

/**
 * Settings of the probe subsystem. Every URL points at this machine until the game sets its own
 * servers here.
 */
public class ProbeConfig {
    public static String sdkTag = "TGPA_Probe";
    public static String sdkVersion = "1.0";
    /** Key that signs the log upload fields. */
    public static String elogKey = "probe-log-key";
    /** Log upload target. */
    public static String transferUrl = "http://127.0.0.1:8080/probe/log";
    /** Cloud task query. */
    public static String probeTaskUrl = "http://127.0.0.1:8080/probe/task";
    /** Answers the address of the DNS server that resolved the session host name. */
    public static String probeRedisUrl = "http://127.0.0.1:8080/probe/redis";
    /** Answers the client's IPv6 address. */
    public static String ipQueryBackupUrl = "http://127.0.0.1:8080/probe/ip";

    public static int maxRunCount = 3;
    public static int maxTaskQueue = 100;
    /** Minimum interval between two cloud queries. */
    public static long minQueryIntervalMs = 5 * 60 * 1000L;
    /** Most tasks taken from one cloud reply. */
    public static int maxTasksPerQuery = 5;
    public static int uploadTimeoutMs = 10000;
    public static int connectTimeoutMs = 3000;
    public static int readTimeoutMs = 5000;
    /** Largest byte range an http probe asks for. */
    public static int maxRangeBytes = 4096;
    /** Default packet count of ping and boce. */
    public static int defaultPacketCount = 3;
    /** Default ping packet size. */
    public static int defaultPingSize = 32;

    public static int HTTP_TIMEOUT = 30000;
    public static String UPLOAD_TYPE = "log";
    public static String COS_DEFAULT_BUCKET = "probelog";
    public static String COS_DEFAULT_DOMAIN = ".example.com";
    public static String COS_DEFAULT_APPID = "1000";
    public static int MAX_FILE_NUM = 10;
    public static int MAX_FILE_SIZE = 10 * 1024 * 1024;
}
