/*
 * Holds the SDK's process-wide state as static fields: on/off switches filled from the loaded
 * config, the game info the game sends, values for reports such as scene, ids, versions and device
 * levels, and the loaded configs. Switch queries go through a ConcurrentHashMap and game info goes
 * through synchronized methods; the other fields are plain statics holding the last value set.
 * Game info also flows into reportData, which report segments drain field by field with
 * consumeKey.
 */
package com.tencent.kgvmp.report;

import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.common.SceneId;
import com.tencent.kgvmp.config.ApmKeyConfig;
import com.tencent.kgvmp.config.ChannelConfig;
import com.tencent.kgvmp.handler.SceneIdMapper;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's state: the switches filled from the loaded config (all off until then), the game info
 * the game sends, and the fields that go into the next report segment.
 */
public class ReportConfig {

    /**
     * Turns a mode code into the code sent on the network; set by the game when it needs one.
     */
    public interface NetworkProcessor {
        String process(String code);
    }

    /**
     * ROM and software versions read from the property names the config gives.
     */
    public static class RomInfo {
        public String romVersion;
        public String romVersionFallback;
        public String swVersion;
        public String swVersionFallback;
    }

    // config switches, keyed as in the config file
    public static final String[] SWITCH_NAMES = {"sdk", "report", "register", "transceiver", "transceiverCallback", "preDownload", "gdpService", "multiVendor", "sceneMap", "deviceCheck", "deviceIdCheck", "fpsStrategy", "opt", "notchProbe", "userInfoReport", "saveVersionInfo", "networkMap", "testEnv", "altAddress"};
    /**
     * An absent name counts as off, so a switch missing from the config stays off, and clearing
     * the map turns all switches off at once.
     */
    private static final ConcurrentHashMap<String, Boolean> switches = new ConcurrentHashMap<>();

    /**
     * Fields of the next report segment; a field is consumed once a segment took it.
     */
    public static ConcurrentHashMap<String, String> reportData = new ConcurrentHashMap<>();
    /**
     * Holds the NO_SET id until the game reports a scene through updateScene.
     */
    public static String currentScene = SceneId.NO_SET.getId();
    public static String platformType = "";
    public static String modeCode = "";
    public static String bitFlagV = "";
    public static String bitFlagW = "";
    public static String bitFlagX = "";
    public static NetworkProcessor networkProcessor = null;

    /**
     * Keeps the last value per game info key. It is a plain HashMap, so every access goes through
     * the synchronized putGameInfo and getGameInfo.
     */
    private static final HashMap<Integer, String> gameInfo = new HashMap<>();
    private static String transceiverConfig = "";
    private static String gameType = "";
    private static String packageName = "";
    private static String appVersion = "";
    private static boolean debugMode = false;
    private static boolean vendorSdkAvailable = false;
    private static boolean mobileType = false;
    /**
     * These start as null, not "", until the game or the config sets them.
     */
    private static String apmKey = null;
    private static String matchState = null;
    /**
     * Counts markMatchStart calls since load; it is 0 before the first match.
     */
    private static int matchMark = 0;
    private static String dynamicSetting = null;
    private static String mapId = "";
    private static String openId = "";
    private static String channelId = "";
    private static String appId = "";
    private static String businessId = "";
    private static String fpsDirty = "";
    private static String gpu = "";
    /**
     * Defaults are frequency level "0", a temperature level of null until BatteryInfoReceiver
     * stores "0" to "3", a device check result of -1 until a result is set, and an opt config of
     * "-1".
     */
    private static String frequencyLevel = "0";
    private static String tempLevel = null;
    private static int spaSupport = 0;
    private static int deviceCheckResult = -1;
    private static String optConfig = "-1";
    private static String fpsStrategy = null;
    private static String romVersion = null;
    private static String swVersion = null;
    private static RomInfo romInfo = null;
    private static ApmKeyConfig apmKeyConfig = null;
    private static ChannelConfig channelConfig = null;

    /**
     * For example, isOn("report") is false both before the config sets it and after
     * disableSwitches.
     */
    private static boolean isOn(String name) {
        Boolean on = switches.get(name);
        return on != null && on;
    }

    /**
     * Any name is stored, but only the names in SWITCH_NAMES are ever read back by the queries
     * below.
     */
    public static void setSwitch(String name, boolean on) {
        switches.put(name, on);
    }

    /**
     * Turns every config switch off.
     */
    public static void disableSwitches() {
        switches.clear();
    }

    public static boolean isSdkOpen() {
        return isOn("sdk");
    }

    /**
     * Uses the same map as the config switches, so disableSwitches also turns the SDK off.
     */
    public static void setSdkOpen(boolean enabled) {
        setSwitch("sdk", enabled);
    }

    public static boolean isReportEnabled() {
        return isOn("report");
    }

    public static boolean isRegisterOpen() {
        return isOn("register");
    }

    public static boolean isTransceiverEnabled() {
        return isOn("transceiver");
    }

    public static boolean isTransceiverCallbackEnabled() {
        return isOn("transceiverCallback");
    }

    public static boolean isPreDownloadEnabled() {
        return isOn("preDownload");
    }

    public static boolean isGdpServiceEnabled() {
        return isOn("gdpService");
    }

    public static boolean isMultiVendorEnabled() {
        return isOn("multiVendor");
    }

    public static boolean isSceneMapEnabled() {
        return isOn("sceneMap");
    }

    public static boolean isDeviceCheckOpen() {
        return isOn("deviceCheck");
    }

    public static boolean isDeviceIdCheckOpen() {
        return isOn("deviceIdCheck");
    }

    public static boolean isFpsStrategyOpen() {
        return isOn("fpsStrategy");
    }

    public static boolean isOptOpen() {
        return isOn("opt");
    }

    public static boolean isNotchProbeOpen() {
        return isOn("notchProbe");
    }

    public static boolean isUserInfoReportOpen() {
        return isOn("userInfoReport");
    }

    public static boolean isSaveVersionInfoEnabled() {
        return isOn("saveVersionInfo");
    }

    public static boolean isNetworkMapEnabled() {
        return isOn("networkMap");
    }

    public static boolean isTestEnv() {
        return isOn("testEnv");
    }

    public static boolean useAltAddress() {
        return isOn("altAddress");
    }

    public static String getTransceiverConfig() {
        return transceiverConfig;
    }

    public static void setTransceiverConfig(String value) {
        transceiverConfig = value;
    }

    public static String getGameType() {
        return gameType;
    }

    public static void setGameType(String value) {
        gameType = value;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static void setPackageName(String value) {
        packageName = value;
    }

    public static void setAppVersion(String value) {
        appVersion = value;
    }

    public static void setApmKey(String value) {
        apmKey = value;
    }

    public static String getMatchState() {
        return matchState;
    }

    public static void setMatchState(String value) {
        matchState = value;
    }

    public static String getDynamicSetting() {
        return dynamicSetting;
    }

    public static void setDynamicSetting(String value) {
        dynamicSetting = value;
    }

    public static void setMapId(String value) {
        mapId = value;
    }

    public static String getOpenId() {
        return openId;
    }

    public static void setOpenId(String value) {
        openId = value;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static void setChannelId(String value) {
        channelId = value;
    }

    public static void setAppId(String value) {
        appId = value;
    }

    public static String getBusinessId() {
        return businessId;
    }

    public static void setBusinessId(String value) {
        businessId = value;
    }

    public static void setFpsDirty(String value) {
        fpsDirty = value;
    }

    public static void setGpu(String value) {
        gpu = value;
    }

    public static void setFrequencyLevel(String value) {
        frequencyLevel = value;
    }

    /**
     * null until the first battery broadcast that carries a temperature.
     */
    public static String getTempLevel() {
        return tempLevel;
    }

    public static void setTempLevel(String value) {
        tempLevel = value;
    }

    public static void setSpaSupport(int value) {
        spaSupport = value;
    }

    /**
     * -1 until a device check stores its result.
     */
    public static int getDeviceCheckResult() {
        return deviceCheckResult;
    }

    public static void setDeviceCheckResult(int value) {
        deviceCheckResult = value;
    }

    public static String getOptConfig() {
        return optConfig;
    }

    public static void setOptConfig(String value) {
        optConfig = value;
    }

    public static String getFpsStrategy() {
        return fpsStrategy;
    }

    public static void setFpsStrategy(String value) {
        fpsStrategy = value;
    }

    public static String getRomVersion() {
        return romVersion;
    }

    public static void setRomVersion(String value) {
        romVersion = value;
    }

    public static String getSwVersion() {
        return swVersion;
    }

    public static void setSwVersion(String value) {
        swVersion = value;
    }

    public static RomInfo getRomInfo() {
        return romInfo;
    }

    public static void setRomInfo(RomInfo value) {
        romInfo = value;
    }

    public static ApmKeyConfig getApmKeyConfig() {
        return apmKeyConfig;
    }

    public static void setApmKeyConfig(ApmKeyConfig value) {
        apmKeyConfig = value;
    }

    public static ChannelConfig getChannelConfig() {
        return channelConfig;
    }

    public static void setChannelConfig(ChannelConfig value) {
        channelConfig = value;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean isVendorSdkAvailable() {
        return vendorSdkAvailable;
    }

    public static void setVendorSdkAvailable(boolean available) {
        vendorSdkAvailable = available;
    }

    public static void setMobileType(boolean type) {
        mobileType = type;
    }

    /**
     * Marks the start of a new match; reports carry the mark so a match's frames stay together.
     */
    public static void markMatchStart() {
        // The first call makes the mark 1; readers get the count through getMatchMark.
        matchMark++;
    }

    public static int getMatchMark() {
        return matchMark;
    }

    public static String getSceneId() {
        return currentScene;
    }

    /**
     * Replaces the scene without validating it; isSceneIdSupported is a separate query.
     */
    public static void updateScene(String sceneId) {
        currentScene = sceneId;
    }

    public static boolean isSceneIdSupported(String sceneId) {
        // SceneIdMapper returns -1 for a scene it has no mapping for.
        return SceneIdMapper.getInstance().mapSceneId(sceneId) != -1;
    }

    /**
     * Keeps the game's value and puts it into the next report segment.
     */
    public static synchronized void putGameInfo(int key, String value) {
        // A later value for the same key replaces the earlier one in both maps. gameInfo keeps the
        // value after a segment has consumed the reportData field, so putGameInfo(k, "1.2") still
        // leaves getGameInfo(k) as "1.2" afterwards.
        gameInfo.put(key, value);
        reportData.put(GameInfoKey.nameOf(key), value);
    }

    /**
     * Events share the game info store, so an event overwrites any info sent under the same key.
     */
    public static void recordEvent(int key, String value) {
        putGameInfo(key, value);
    }

    public static synchronized String getGameInfo(int key) {
        return gameInfo.get(key);
    }

    /**
     * Main version sent by the game, "" until then.
     */
    public static String getMainVersion() {
        // Goes through getGameInfo, so it reads under the same lock that putGameInfo writes under.
        String version = getGameInfo(GameInfoKey.MAIN_VERCODE.getKey());
        return version == null ? "" : version;
    }

    /**
     * Sub version sent by the game, "" until then.
     */
    public static String getSubVersion() {
        String version = getGameInfo(GameInfoKey.SUB_VERCODE.getKey());
        return version == null ? "" : version;
    }

    /**
     * A field the SDK does not know goes into the next report segment as it is.
     */
    public static void putExtraInfo(String key, String value) {
        // Uses the same map as game info fields. An extra key equal to the name GameInfoKey.nameOf
        // gives for a game info key overwrites that field here, but not in gameInfo.
        reportData.put(key, value);
    }

    /**
     * Called for each field while a segment iterates reportData; the map allows that.
     */
    public static void consumeKey(String key) {
        // Removing a key that is already gone does nothing, so consuming a field twice has no
        // further effect.
        reportData.remove(key);
    }
}
