/*
 * Exposes the SDK's game-facing API: init runs InitRunnable on a named worker thread, waits up to
 * about five seconds, reports the outcome and then reports notch-screen details. The setup steps
 * fill shared fields that depend on each other. startVmpHandler sets vmpHandler, which
 * startReportThread needs before it creates reportTask, and checkFpsStrategy creates fpsChecker,
 * which postGameMatchFPS and the GCallback registration use. The updateGameInfo overloads turn
 * game data into either key codes posted to vmpHandler or values stored in ReportConfig; string
 * keys go through a switch, and unknown ones fall back to numeric codes or extra info. The
 * register methods wrap the game's callback and hand it to the handler and, when enabled, to the
 * transceiver module.
 */
package com.tencent.kgvmp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.predownload.DeviceCheck;
import com.tencent.kgvmp.predownload.DeviceIdentity;
import com.tencent.kgvmp.predownload.FpsChecker;
import com.tencent.kgvmp.predownload.OptimizeRunner;
import com.tencent.kgvmp.predownload.PreDownloadHelper;
import com.tencent.kgvmp.config.ConfigLoader;
import com.tencent.kgvmp.proxy.VmpManager;
import com.tencent.kgvmp.handler.GdpServiceClient;
import com.tencent.kgvmp.handler.ModeCodeHelper;
import com.tencent.kgvmp.handler.VmpHandler;
import com.tencent.kgvmp.log.AppContextFinder;
import com.tencent.kgvmp.log.DeviceUtil;
import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.notch.NotchManager;
import com.tencent.kgvmp.report.BatteryInfoReceiver;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.report.ReportSender;
import com.tencent.kgvmp.report.TdmReporter;
import com.tencent.vmp.GCallback;
import com.tencent.vmp.GCallbackStr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PerformanceAdjuster {

    /**
     * log tag
     */
    static final String logTag = Constants.LOG_TAG;

    /**
     * 初始化结果，默认是成功
     */
    ResultCode initResult = ResultCode.VMP_SUCCESS;

    /**
     * 单个线程池
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * vmp handler
     */
    private VmpHandler vmpHandler = null;

    /**
     * 上报线程
     */
    private MatchReportThread reportTask = null;

    /**
     * fps checker
     */
    private FpsChecker fpsChecker = null;

    /**
     * 获取sdk版本名字
     */
    public String getVersionName() {
        // The same literal is logged in init and initCore and reported by init; change all of them
        // together.
        return "1.3.7.1.310";
    }

    /**
     * 获取sdk版本号
     */
    public int getVersionCode() {
        return 37;
    }

    /**
     * 获取sdk版本类型
     */
    public String getSdkType() {
        return VmpManager.getInstance().getSdkType();
    }

    /**
     * 初始化
     * 接口描述：初始化VMP SDK，传递游戏类型信息，传递applicationContent
     * @param gametype 游戏类型，如"UE4"、"Unity"
     */
    public void init(Context context, String gametype) {
        // Both values are stored globally before init, so later calls without a context argument,
        // such as the refresh-rate queries and the string DeviceBind update, can fetch the context
        // from AppContextFinder.
        ReportConfig.setGameType(gametype);
        AppContextFinder.setContext(context);
        this.init(context);
    }

    /**
     * 初始化
     * 初始化VMP SDK，传递applicationContent
     */
    public void init(Context context) {
        Logger.info(logTag, "Perf_init: start. " + "tgpa sdk version name: " + "1.3.7.1.310");
        HashMap<String, String> mapEntity = new HashMap<>();
        long startTime = System.currentTimeMillis();
        // The setup work runs on its own thread so that the caller's wait below can be bounded.
        Thread initThread = new Thread(new InitRunnable(this, context), "tgpa_init");
        initThread.start();
        int TIMEOUT_MS = 5 * 1000;
        int sleepTime = 0;
        // Polls every 10 ms and counts slept time rather than wall time: after 500 polls sleepTime
        // reaches 5000, the worker is interrupted and initResult becomes INIT_THREAD_TIMEOUT. An
        // interrupt only stops code that reacts to it, so the worker may keep running after init
        // returns.
        while (initThread.isAlive()) {               // 等待线程执行完毕
            if (sleepTime >= TIMEOUT_MS) {           // 超时
                initThread.interrupt();
                initResult = ResultCode.INIT_THREAD_TIMEOUT;
                break;
            }
            SystemClock.sleep(10);
            sleepTime += 10;
        }
        try {
            // Wall-clock run time can exceed the counted sleep, because each SystemClock.sleep(10)
            // may last longer than 10 ms.
            long runTime = System.currentTimeMillis() - startTime;
            Logger.info(logTag, "Perf_init: init thread run time: " + runTime);
            mapEntity.put("run_time", String.valueOf(runTime));
            mapEntity.put("result", initResult.getCodeString());
            // Reporting failures are caught so that init still goes on to the notch report.
            ReportSender.reportInitResult("1.3.7.1.310", initResult.getCode(), mapEntity);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(logTag, "Perf_init: init exception at last. ");
        }
        reportNotchInfo(context);  // 上报刘海屏信息

    }

    /**
     * ReportSender's directory and ReportConfig's package name and app version are set first.
     * checkLogFiles runs next, so a log file found in that directory enables logging before the
     * config load that follows.
     */
    void initCore(Context context) {
        String dirPath = FileUtil.getFilesDirPath(context);
        // 设置文件目录路径
        ReportSender.setDirPath(dirPath);
        // 设置包名，版本号
        ReportConfig.setPackageName(context.getPackageName());
        ReportConfig.setAppVersion(DeviceUtil.getAppVersionName(context));
        // 检查Log文件或debug开关
        checkLogFiles(dirPath);
        // 加载配置
        Logger.info(logTag, "Perf_init: tgpa sdk version name: " + "1.3.7.1.310");
        Logger.debug(logTag, "Perf_init: start to load cloud config." );
        ConfigLoader loader = new ConfigLoader(context);
        ResultCode ret = loader.load();
        if (ret != ResultCode.VMP_SUCCESS) {
            Logger.debug(logTag, "Perf_init: load config file failed. ");
            initResult = ret;
        }
        Logger.debug(logTag, "Perf_init:loadCloudFileConfig: success.");
        // Runs even when the load failed, chaining parse with the start-time and valid-time
        // checks.
        loader.parse().checkStartTime().checkValidTime();
        // Only a successful load starts VmpManager and the handler; on failure vmpHandler stays
        // null and the handler-forwarding calls are dropped.
        if (ret == ResultCode.VMP_SUCCESS) {
            VmpManager.getInstance().setPackageName(context.getPackageName());
            VmpManager.getInstance().init(context);
            startVmpHandler(context);
        }
    }

    /**
     * 检查文件
     * @param path 文件目录路径
     */
    private void checkLogFiles(String path) {
        // 检测log文件是否存在，存在则启用logger
        String logFile = path + "/" + Constants.LOG_FILE_NAME;
        if (Logger.checkLogFile(logFile)) {
            Logger.debug(logTag, "Perf_init: found log file. logfile path: " + logFile);
        }
        // 检测debug file是否存在
        String debugFile = path + "/" + Constants.DEBUG_FILE_NAME;
        if (FileUtil.fileExists(debugFile)) {
            Logger.debug(logTag, "Perf_init: found debug file. debugfile path: " + debugFile);
            ReportConfig.setDebugMode(true);
        }
    }

    final void reportDeviceId() {

        if (ReportConfig.isDeviceIdCheckOpen()) {
            String xid = DeviceIdentity.getXid();     // 上报XID
            // A null XID is sent as "-1", so TdmReporter gets a non-null value whenever the switch
            // is on.
            TdmReporter.setXid(xid != null ? xid : "-1");
        }  else {
            Logger.debug(logTag, "Perf_init:checkDeviceID: func is not open." );
        }

    }

    /**
     * 开始调频功能
     */
    private void startVmpHandler(Context context) {
        // 调频功能开关检查
        if (!ReportConfig.isSdkOpen()) {
            Logger.debug(logTag, "Perf_init: startVmpHandler sdk func not open. ");
            return;
        }
        // 调频线程
        vmpHandler = VmpHandler.getInstance(context);
        if (!vmpHandler.isInitialized()) {                 // 线程没有运行
            executor.execute(vmpHandler);
            // 注册receiver
            IntentFilter batteryInfoFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            BatteryInfoReceiver batteryInfoReceiver = new BatteryInfoReceiver();
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the latest
            // battery state right after it is registered on the given context.
            context.registerReceiver(batteryInfoReceiver, batteryInfoFilter);
        } else {          // 线程运行中
            Logger.debug(logTag, "Perf_init: vmp handler is running. ");
        }

    }

    /**
     * Each call with the switch on replaces fpsChecker with a new instance and loads its strategy;
     * with the switch off, any earlier checker is kept.
     */
    final void checkFpsStrategy() {
        if (!ReportConfig.isFpsStrategyOpen()) {        // fps switch off
            Logger.debug(logTag, "perf_checkstrategy: check fps strategy is not open. ");
            return;
        }
        fpsChecker = new FpsChecker();
        fpsChecker.loadStrategy();
    }

    final void runDeviceCheck(Context context) {
        if (!ReportConfig.isDeviceCheckOpen()) {
            Logger.debug(logTag, "Perf_init: device check func is not open. ");
            return;
        }

        // A new DeviceCheck is built and run on each call that passes the switch.
        DeviceCheck deviceCheck = new DeviceCheck(context);
        deviceCheck.check();                 // 设备检查
    }

    /**
     * A non-null vmpHandler means startVmpHandler ran with the SDK switch on. When this branch is
     * skipped, reportTask stays null and MatchState and FPS updates do not wake or pause
     * anything.
     */
    final void startReportThread() {
        // 判断如果调频功能开关是打开的，再看是否满足上报条件
        if (vmpHandler != null && ReportConfig.isReportEnabled() && ModeCodeHelper.isWhitelistedPackage()) {
            Logger.debug(logTag, "Perf_init: need start report thread. ");
            // Each call that passes the check makes its own single-thread executor and a new
            // MatchReportThread, and replaces reportTask with it.
            ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
            reportTask = new MatchReportThread(this);
            singleExecutor.execute(reportTask);
        } else {
            Logger.debug(logTag, "Perf_init: do not need start report thread. ");
        }
    }

    final void runOptimization(Context context) {
        if (!ReportConfig.isOptOpen()) {               // 配置开关关闭
            Logger.debug(logTag, "Perf_checkOpt: check opt func is not open. ");
            return;
        }
        // Runs only with the opt switch on; getOptCfgStr reads the same switch.
        OptimizeRunner runner = new OptimizeRunner();
        runner.checkOpt();
    }

    private void reportNotchInfo(Context context) {
        // Known notch info is reported under "notch". Only when it is null and probing is enabled
        // does it probe with the context, re-read the info and report it under "notch_probe". Any
        // exception is swallowed so it cannot break init.
        Logger.debug(logTag, "reportNotchInfo start.");
        try {
            // notch info
            String notchInfo = NotchManager.getInstance().getNotchInfo();
            if (notchInfo != null) {
                HashMap<String, String> notch = new HashMap<>();
                notch.put("notch", notchInfo);
                ReportSender.reportNotchInfo(notch);
            }else {
                // notch probe
                if (ReportConfig.isNotchProbeOpen()) {
                    NotchManager.getInstance().notchProbe(context);
                    String notchProbe = NotchManager.getInstance().getNotchInfo();
                    if (notchProbe != null) {
                        HashMap<String, String> notchProbeValues = new HashMap<>();
                        notchProbeValues.put("notch_probe", notchProbe);
                        ReportSender.reportNotchInfo(notchProbeValues);
                    }
                }

            }
        } catch (Exception e) {
            Logger.debug(logTag, "report notch info exception.");
        }

    }

    /**
     * 检查设备valid
     * 如果还未初始化或配置关闭则返回0
     */
    public String checkDeviceIsReal() {
        // A stored result of -1 means no check has run; that case and a closed switch both answer
        // 0, and otherwise the stored value is wrapped, e.g. a stored 1 gives {"result":1}.
        int result = 0;
        if (ReportConfig.getDeviceCheckResult() == -1) {                       // 还未初始化
            Logger.debug(logTag, "Perf_checkDevice: you need init first.");
        } else {
            if (ReportConfig.isDeviceCheckOpen()) {
                result = ReportConfig.getDeviceCheckResult();
            } else {
                Logger.debug(logTag, "Perf_checkDevice: device check func is not open.");
            }

        }
        Logger.debug(logTag, "Perf_checkDevice: check result: " + result);
        return "{\"result\":" + result + "}";
    }

    /**
     * 检查安装包加速路径
     */
    public String checkPredownloadPath(String patchfile) {
        // Returns "-1" when pre-download is disabled, when the helper throws or when it finds no
        // path; otherwise it returns the helper's path.
        String retStr = null;
        if (ReportConfig.isPreDownloadEnabled()) {
            try {
                retStr = PreDownloadHelper.getInstance().findPredownloadPath(patchfile);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug(logTag, "PerformanceAdjuster:checkPredownloadPath: exception.");
            }
        }
        return retStr == null ? "-1" : retStr;
    }

    /**
     * 检查SDK是否在当前设备可以工作
     * @return true-可以工作，false-不可以工作
     */
    public boolean checkSdkCanWork() {
        // Returns false only when both the SDK switch and the report switch are off; either one on
        // is enough.
        if (!ReportConfig.isSdkOpen() && !ReportConfig.isReportEnabled()) {
            Logger.debug(logTag, "checkSdkCanWork:false" );
            return false;
        }
        Logger.debug(logTag, "checkSdkCanWork:true");
        return true;
    }

    /**
     * 获取游戏当前线程的TID
     */
    public int getCurrentThreadTid() {
        int tid = -1;
        try {
            // Process.myTid gives the id of the calling thread, so the value depends on which game
            // thread calls this; -1 remains only if the call throws.
            tid = android.os.Process.myTid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug(logTag, "Perf_gettid: tid: " + tid);
        return tid;
    }

    /**
     * 从TGPA SDK获取数据
     */
    public String getDataFromTGPA(String action, String arg) {
        Logger.debug(logTag, "Perf_getData: key: " + action + " , value: " + arg);
        // Each recognized action overwrites this "-1" default; unknown actions and null identity
        // lookups leave it. A null action throws NullPointerException from the string switch.
        String result = "-1";
        switch (action) {                  // 方法的key值
            case "UniqueID":               // 唯一码
                String uniqueId = DeviceIdentity.getUniqueId();
                if (uniqueId != null) {
                    result = uniqueId;
                }
                break;
            case "XID":                   // XID
                String xid = DeviceIdentity.getXid();
                if (xid != null) {
                    result = xid;
                }
                break;
            case "GetPredownPath":          // 获取安装包加速路径
                result = checkPredownloadPath(arg);
                break;
            case "GetOptCfg":                        // 获取优化配置json字符串
                result = getOptCfgStr();
                break;
            case "CurrentRefreshRate":                 // 获取设备当前刷新率
                // Reads the context stored in AppContextFinder rather than taking one as an
                // argument.
                result = String.valueOf(DeviceUtil.getCurrentRefreshRate(AppContextFinder.getContext()));
                break;
            case "SupportRefreshRate":                 // 获取设备支持的刷新率
                result = String.valueOf(DeviceUtil.getSupportRefreshRate(AppContextFinder.getContext()));
                break;
            case "CheckDevice":                       // 检查设备是否valid
                // Answers with the JSON text from checkDeviceIsReal, not a bare number.
                result = checkDeviceIsReal();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 获取优化配置json字符串
     */
    public String getOptCfgStr() {
        // Returns the stored config text only with the opt switch on, and "-1" otherwise.
        if (ReportConfig.isOptOpen()) {
            return ReportConfig.getOptConfig();
        }
        return "-1";
    }

    /**
     * 获取vmp的版本号
     */
    public String getVmpNumber() {
        return ReportSender.getVmpNumber();
    }

    /**
     * 开发者将比赛的fps信息传递给SDK
     * @param score 比赛分数
     * @param jsonBody 帧率数据
     */
    public void postGameMatchFPS(int score, ArrayList jsonBody) {
        Logger.debug(logTag, "Perf_fps: start check fps score. ");
        // With the SDK switch off, nothing is reported or checked. Reporting and the strategy
        // check are independent: frame data is reported even without a checker, and the checker
        // runs only if checkFpsStrategy created it and it reports itself enabled.
        if (!ReportConfig.isSdkOpen()) {
            return;
        }
        // 帧率信息上报
        if (ReportConfig.isReportEnabled()) {
            ReportSender.reportMatchFps(jsonBody);
        }
        // 帧率策略检查
        if (ReportConfig.isFpsStrategyOpen()) {
            if (fpsChecker != null) {
                if (fpsChecker.isEnabled()) {
                    try {
                        // Exceptions from the score check are caught so that they do not reach the
                        // caller.
                        fpsChecker.checkFpsScore(score, jsonBody);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.debug(logTag, "Perf_post: check fps score exception. ");
                    }
                }
            }
        }
    }

    /**
     * native更新游戏信息(字符串类型)
     */
    public void updateGameInfo(int key, String value) {
        // Needs both the SDK switch and a started handler; the int and float overloads both pass
        // through here.
        if (!ReportConfig.isSdkOpen() || vmpHandler == null) {
            Logger.debug(logTag, "Perf_update: 1 " + "sdk func is not open or mVmpHandler is null. ");
            return;
        }
        // 游戏主/次版本号更新时，策略查询置为0，这样就可以重新查询策略
        if (key == GameInfoKey.MAIN_VERCODE.getKey() || key == GameInfoKey.SUB_VERCODE.getKey()) {
            // The reset is posted before the new version value.
            vmpHandler.postKeyValue(GameInfoKey.STRATEGY_CHECK.getKey(), "0");
        }
        vmpHandler.postKeyValue(key, value);
    }

    /**
     * native更新游戏信息(整数类型)
     */
    public void updateGameInfo(int key, int value) {
        this.updateGameInfo(key, String.valueOf(value));
    }

    /**
     * native更新游戏信息(浮点型)
     */
    public void updateGameInfo(int key, float value) {
        // Formats with two decimals and a '.' separator, e.g. 59.996f becomes "60.00"; every float
        // key, not only FPS, takes this string path first.
        this.updateGameInfo(key, String.format(Locale.CHINA, "%.2f", value));
        // Every FPS update pauses the report thread. The value is also sent unrounded as a
        // one-element float array.
        if (key == GameInfoKey.FPS.getKey()) {
            if (reportTask != null) {
                reportTask.pause();            // 通知上报线程
            }
            float[] fpsarray = {value};
            this.updateGameInfo(GameInfoKey.FPS.getKey(), fpsarray);
        }
    }

    /**
     * native更新游戏信息 (浮点型数组)
     */
    public void updateGameInfo(int key, float[] values) {
        if (!ReportConfig.isSdkOpen()) {
            Logger.debug(logTag, "Perf_update: 2 " + "sdk func is not open. ");
            return;
        }
        if (vmpHandler != null) {
            vmpHandler.postFloatArray(key, values);
        } else {
            Logger.debug(logTag, "Perf_update: 2 " + "mVmpHandler is null. ");
        }
    }

    /**
     * native更新游戏信息 (map类型)
     */
    public void updateGameInfo(HashMap values) {
        if (!ReportConfig.isSdkOpen()) {
            Logger.debug(logTag, "Perf_update: 3 " + "sdk func is not open. ");
            return;
        }
        if (vmpHandler != null) {
            // The map is passed to the handler as given; MultiGameData JSON reaches here after
            // being turned into a string map.
            vmpHandler.postMap(values);
        } else {
            Logger.debug(logTag, "Perf_update: 3 " + "mVmpHandler is null. ");
        }
    }

    /**
     * 设备绑定信息上报
     */
    public void updateGameInfo(Context context, String key, String value) {
        // Only "DeviceBind" is handled: the value must be a JSON object, whose members become map
        // entries for reportGameUserInfo with the given context. A parse error is printed and
        // nothing is reported, and other keys are ignored.
        switch (key) {
            case "DeviceBind":
                HashMap<String, String> deviceBindInfo = new HashMap<>();
                try {
                    JSONObject object = new JSONObject(value);
                    Iterator<String> keysIterator = object.keys();
                    String tmpKey;        // 遍历json
                    while (keysIterator.hasNext()) {
                        tmpKey = keysIterator.next();
                        deviceBindInfo.put(tmpKey, object.getString(tmpKey));
                    }
                    reportGameUserInfo(context, deviceBindInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 针对game key-value 类型的其他更新
     * 如果有特定的key的话，进行处理填入
     */
    public void updateGameInfo(String key, String value) {
        Logger.debug(logTag, "Perf_update: " + "key：" + key + " ,value: " +value);
        switch (key) {
            case "MobileType":
                // Boolean.valueOf gives true only for "true" in any letter case; "1" or "yes" give
                // false.
                ReportConfig.setMobileType(Boolean.valueOf(value));
                break;
            case "apmKey":
            case "ApmKey":
                // The key is stored even with no handler, and forwarded only when the SDK is on
                // and the handler exists.
                ReportConfig.setApmKey(String.valueOf(value));
                if (ReportConfig.isSdkOpen() && vmpHandler != null) {
                    vmpHandler.postApmKey(String.valueOf(value));
                }
                break;
            case "MatchState":        // 比赛状态
                ReportConfig.setMatchState(String.valueOf(value));
                if (reportTask != null) {
                    // "1" wakes the report thread and marks the match start. "0" pauses it.
                    // Other values are only stored.
                    if (value.equals("1")) {
                        reportTask.wake();
                        ReportConfig.markMatchStart();
                    }
                    if (value.equals("0")) {
                        reportTask.pause();
                    }
                }
                break;
            case "DynamicSetting":
                ReportConfig.setDynamicSetting(String.valueOf(value));
                // Stored and reported straight away, without checking any switch here.
                ReportSender.reportDynamicSetting(value);
                break;
            case "MapID":  // MapID
                ReportConfig.setMapId(String.valueOf(value));
                break;
            case "OpenID":    // openId
                ReportConfig.setOpenId(String.valueOf(value));
                break;
            case "ChannelID":     // 渠道id
                ReportConfig.setChannelId(String.valueOf(value));
                break;
            case "AppID":     // AppID
                ReportConfig.setAppId(String.valueOf(value));
                break;
            case "FpsDirty":
                // Stored in ReportConfig and also posted to the handler as ROLE_STATUS, which
                // reaches the handler only if the switch and handler checks of the int overload
                // pass.
                ReportConfig.setFpsDirty(String.valueOf(value));
                updateGameInfo(GameInfoKey.ROLE_STATUS.getKey(), String.valueOf(value));
                break;
            case "Resolution":      // 分辨率
                // Resolution, HighFrameMode, PicQuality and UserCount are translated to handler
                // key codes through updateGameInfo(int, String), so they are dropped while the SDK
                // is off or the handler is null.
                updateGameInfo(GameInfoKey.HD_MODEL.getKey(), String.valueOf(value));
                break;
            case "GPU":                 // GPU
                ReportConfig.setGpu(String.valueOf(value));
                break;
            case "FPS":                     // FPS
                // Sends the text value and then, if it parses as a float, the same value as a
                // one-element array; for "abc" only the text is posted and the parse error is
                // logged. This path calls the string overload, so unlike updateGameInfo(int,
                // float) it does not pause the report thread.
                updateGameInfo(GameInfoKey.FPS.getKey(), String.valueOf(value));
                try {
                    float[] fpsarray = {Float.valueOf(value)};
                    updateGameInfo(GameInfoKey.FPS.getKey(), fpsarray);
                } catch (Exception e) {
                    Logger.debug(logTag, "Perf_update: update fps exception. value：" + value);
                }
                break;
            case "HighFrameMode":   // 帧率档位
                updateGameInfo(GameInfoKey.FPS_TARGET.getKey(), String.valueOf(value));
                break;
            case "PicQuality":       // 画质
                updateGameInfo(GameInfoKey.MODEL_LEVEL.getKey(), String.valueOf(value));
                break;
            case "PreDownload":        // 安装包加速数据
                // JSON members are copied into a string map and passed to the HashMap overload,
                // which fills defaults and reports; invalid JSON is printed and nothing is
                // reported.
                HashMap<String, String> preDownloadInfo = new HashMap<>();
                try {
                    JSONObject object = new JSONObject(value);
                    Iterator<String> keysIterator = object.keys();
                    String tmpKey;        // 遍历json
                    while (keysIterator.hasNext()) {
                        tmpKey = keysIterator.next();
                        preDownloadInfo.put(tmpKey, object.getString(tmpKey));
                    }
                    updateGameInfo("PreDownload", preDownloadInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case "MultiGameData":
                // Turned into a string map the same way, then handed to the single-map overload,
                // which posts it to the handler.
                HashMap<String, String> mdInfo = new HashMap<>();
                try {
                    JSONObject object = new JSONObject(value);
                    Iterator<String> keysIterator = object.keys();
                    String tmpKey;        // 遍历json
                    while (keysIterator.hasNext()) {
                        tmpKey = keysIterator.next();
                        mdInfo.put(tmpKey, object.getString(tmpKey));
                    }
                    updateGameInfo(mdInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "UserCount":       // 玩家数量
                updateGameInfo(GameInfoKey.USERS_COUNT.getKey(), String.valueOf(value));
                break;
            case "DeviceBind":
                // Parsed the same way as in updateGameInfo(Context, String, String); if no context
                // is stored, that is logged and nothing is reported.
                HashMap<String, String> deviceBindInfo = new HashMap<>();
                try {
                    JSONObject object = new JSONObject(value);
                    Iterator<String> keysIterator = object.keys();
                    String tmpKey;        // 遍历json
                    while (keysIterator.hasNext()) {
                        tmpKey = keysIterator.next();
                        deviceBindInfo.put(tmpKey, object.getString(tmpKey));
                    }
                    // Uses the context from AppContextFinder because this overload takes no context
                    // argument.
                    Context context = AppContextFinder.getContext();
                    if (context != null) {
                        reportGameUserInfo(context, deviceBindInfo);
                    } else {
                        Logger.debug(logTag, "DeviceBind: get app context failed.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "Transceiver":  // FPS优化状态反馈
                // The literal key and the raw value are passed on without any SDK switch check at
                // this level, as in the framedelay case.
                TransceiverController.getInstance().onModuleState(key, value);
                break;

            case "framedelay":  // Native侧上报帧延时
                GdpServiceClient.getInstance().reportFrameDelay(key, value);
                break;
            default:
                Logger.debug(logTag, "Perf_update: can not find string key: " + key);
                try {
                    Logger.debug(logTag, "Perf_update: start to convert string to int. ");
                    // A numeric key such as "12" is retried as updateGameInfo(12, value). Any
                    // exception, including NumberFormatException for a non-numeric key like
                    // "Level", stores the pair as extra info instead.
                    this.updateGameInfo(Integer.parseInt(key), String.valueOf(value));
                } catch (Exception e) {
                    Logger.debug(logTag, "Perf_update: can not parse string key to int. key: " + key);
                    ReportConfig.putExtraInfo(key, String.valueOf(value));  // 保存扩展字段
                }
                break;
        }
    }

    /**
     * 下载PreDownload信息上报
     */
     public void updateGameInfo(String key, HashMap values) {
        // Only "PreDownload" is handled, and the caller's map is changed in place. Missing
        // BusinessID, ErrStage, TotalFilecount and ExtractFilecount get defaults while values the
        // caller set are kept; UsedCloudChannel, ChannelName and ChannelID are always overwritten.
        switch (key) {
            case "PreDownload":
                if (!values.containsKey("BusinessID")) {
                    values.put("BusinessID", ReportConfig.getBusinessId());
                }
                if (!values.containsKey("ErrStage")) {
                    values.put("ErrStage", "99");
                }
                if (!values.containsKey("TotalFilecount")) {
                    values.put("TotalFilecount", "1");
                }
                if (!values.containsKey("ExtractFilecount")) {
                    values.put("ExtractFilecount", "1");
                }
                // 是否走的是云侧
                String patchFileName = (String) values.get("Patchfile");
                // Patchfile is cast to String, so a non-string value throws ClassCastException,
                // and a missing one passes null to the helper.
                String predownloadFlag = PreDownloadHelper.getInstance().getPredownloadFlag(patchFileName);
                values.put("UsedCloudChannel", predownloadFlag);

                String channelName = PreDownloadHelper.getInstance().getPredownloadChannel(patchFileName);
                // String.valueOf turns a null channel name into the text "null".
                values.put("ChannelName", String.valueOf(channelName));
                values.put("ChannelID", String.valueOf(ReportConfig.getChannelId()));
                ReportSender.reportPreDownload(values);
                break;
            default:
                break;
        }
     }

    /**
     * 设置日志开关
     * @param flag ture or false
     */
    public void setLogAble(boolean flag) {
        // Only true changes anything, by setting logger level 7; false leaves the current level as
        // it is.
        if (flag) {
            Logger.setLevel(7);
        }
    }

    public void reportGameUserInfo(Context context, HashMap values) {
        Logger.debug(logTag, "Perf_userinfo: reportGameUserInfo start." );
        // With the user-info switch off the map is dropped; exceptions from the report are logged
        // and swallowed, so callers never see them.
        if (ReportConfig.isUserInfoReportOpen()) {       // 上报开关开启
            try {
                DeviceIdentity.reportUserInfo(context,values);
            } catch (Exception e) {
                Logger.debug(logTag, "Perf_userinfo: report user info exception. ");
            }

        }
    }

    public void registerCallback(GCallback callbackObject) {
        Logger.debug(logTag, "Perf_register: GCallback start.");
        // The result code string, or "-1" when the handler is missing, is reported only when both
        // switches are on; the fps checker gets the callback only when the handler also exists.
        if (!ReportConfig.isSdkOpen() || !ReportConfig.isRegisterOpen()) {
            Logger.debug(logTag, "Perf_register2: register func is not open. ");
        } else {
            HashMap<String, String> mapEntity = new HashMap<>();
            String result = "-1";
            if (vmpHandler != null) {
                if (fpsChecker != null) {
                    fpsChecker.setCallback(callbackObject);           // 设置callback
                }
                ResultCode ret = vmpHandler.initVmp(callbackObject);
                result = ret.getCodeString();
            } else {
                Logger.debug(logTag, "Perf_register2: vmphandler is null.");
            }
            mapEntity.put("result", result);
            ReportSender.reportRegisterResult(mapEntity);

        }
    }

    // 将GCallbackStr包装为VmpCallback
    public void registerCallback(GCallbackStr object) {
        registerCallback(new SpecialEffectsMapper(this, object));
    }

    public void registerCallback(VmpCallback vmpCallback) {
        Logger.debug(logTag, "Perf_register: VmpCallback start.");
        // One forwarder wraps the game callback and is shared by the handler and the transceiver;
        // it is built even when both registrations are skipped.
        SystemInfoForwarder intermediary = new SystemInfoForwarder(this, vmpCallback);

        if (!ReportConfig.isSdkOpen() || !ReportConfig.isRegisterOpen()) {
            Logger.debug(logTag, "Perf_register: register func is not open. ");
        } else {
            HashMap<String, String> mapEntity = new HashMap<>();
            String result = "-1";
            if (vmpHandler != null) {
                ResultCode ret = vmpHandler.initVmp(intermediary);
                result = ret.getCodeString();
            } else {
                Logger.debug(logTag, "Perf_register: vmphandler is null.");
            }
            mapEntity.put("result", result);
            ReportSender.reportRegisterResult(mapEntity);
        }
        // 注册帧率优化回调模块
        if (!ReportConfig.isSdkOpen() || !ReportConfig.isTransceiverEnabled() || !ReportConfig.isTransceiverCallbackEnabled()) {
            Logger.debug(logTag, "Perf_register: Transceiver callback func is not open. ");
        } else {
            TransceiverController.getInstance().setCallback(intermediary);
        }

    }

    /**
     * 为Unity引擎的游戏注册callback
     */
    public void registerCallbackForUnity() {
        Logger.debug(logTag, "Perf_register: register VmpCallback for Unity. ");
        // UnityCallback sends system info through AppContextFinder.sendUnityMessage instead of
        // native code.
        registerCallback(new UnityCallback(this));
    }

    /**
     * 为UE4引擎的游戏注册callback
     */
    public void registerCallback() {
        Logger.debug(logTag, "Perf_register: register VmpCallback for UE4. ");
        // Ue4Callback passes system info to nativeNotifySystemInfo.
        registerCallback(new Ue4Callback(this));
    }

    public void initForUE4() {
        ReportConfig.setGameType("UE4");
        // Unlike init(Context, String), this does not store the context with
        // AppContextFinder.setContext; the context comes from AppContextFinder's own lookup, as in
        // initForUnity.
        this.init(AppContextFinder.getUe4Context());
    }

    public void initForUnity() {
        ReportConfig.setGameType("Unity");
        this.init(AppContextFinder.getUnityContext());
    }

    /**
     * Implemented in native code; calling it needs the matching native library loaded, otherwise
     * UnsatisfiedLinkError is thrown.
     */
    public native void nativeNotifySystemInfo(String str);

}
