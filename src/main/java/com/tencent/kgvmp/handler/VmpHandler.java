/*
 * Routes game-reported data to the report pipeline, to the transceiver and GDP clients, and to
 * either a multi-vendor dispatcher or the vendor proxy. The data can be key/value pairs, float
 * arrays, key maps or compact APM key strings. Callers use the post* methods, which wrap each item
 * in an android Message for VmpMessageHandler. That handler runs on a dedicated HandlerThread and
 * calls back into dispatchMessage, dispatchApmMap or handleApmKey. run() must execute first, since
 * it creates the thread, handler, reporter reference and dispatcher; earlier posts are dropped.
 * ReportConfig switches decide whether versions are saved, events reported and scene ids remapped,
 * and which vendor path is used.
 */
package com.tencent.kgvmp.handler;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;

import com.tencent.kgvmp.TransceiverController;
import com.tencent.kgvmp.VmpCallback;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.config.ApmKeyConfig;
import com.tencent.kgvmp.config.ApmKeyRule;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.predownload.PreDownloadHelper;
import com.tencent.kgvmp.proxy.VmpManager;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportSender;
import com.tencent.kgvmp.report.Reporter;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.vmp.GCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Lazily created process-wide singleton that is also the Runnable that sets up its own worker
 * thread.
 */
public class VmpHandler implements Runnable {

    static final String TAG = Constants.LOG_TAG; // 日志TAG
    private Context context = null;
    /**
     * volatile is required for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private static volatile VmpHandler instance = null;

    private static volatile boolean initialized = false; // run() 是否已经开始执行

    /**
     * Null until run() creates it; every post* method checks it and silently discards data while
     * it is null.
     */
    private VmpMessageHandler handler;

    /**
     * Assigned only in run() when multi-vendor mode is on; while null, vendor traffic goes through
     * VmpManager's vendor proxy.
     */
    VendorDispatcher dispatcher;
    Reporter reporter;

    private VmpHandler(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept; contexts passed in later calls are ignored.
     */
    public static VmpHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (VmpHandler.class) {
                if (instance == null) {
                    instance = new VmpHandler(context);
                }
            }
        }
        return instance;
    }

    private static synchronized void setInitialized(boolean status) {
        initialized = status;
    }

    /**
     * Runs on the handler thread for messages with what 1. Order matters: version saving,
     * reporting, and transceiver and GDP notification all see the raw value. Only afterwards is a
     * SCENE value remapped for vendors, so a -1 mapping returns early and suppresses only the
     * vendor forward.
     */
    final void dispatchMessage(int key, String value) {
        Logger.debug(TAG, "handleMessage: 1 key:  " + key + " , value: " + value);

        // A sub version is saved only together with the main version already held in ReportConfig,
        // and vice versa; if that counterpart is empty, nothing is saved.
        if (key == GameInfoKey.SUB_VERCODE.getKey()) {
            if (ReportConfig.isSaveVersionInfoEnabled()) {
                if (!ReportConfig.getMainVersion().equals("")) {
                    PreDownloadHelper.saveGameInfo(ReportConfig.getMainVersion(), value);
                } else {
                    Logger.debug(TAG, "no main version , do not need save version info.");
                }
            }
        } else if (key == GameInfoKey.MAIN_VERCODE.getKey()) {
            if (ReportConfig.isSaveVersionInfoEnabled()) {
                if (!ReportConfig.getSubVersion().equals("")) {
                    PreDownloadHelper.saveGameInfo(value, ReportConfig.getSubVersion());
                } else {
                    Logger.debug(TAG, "no sub version , do not need save version info.");
                }
            }
        }

        if (ReportConfig.isReportEnabled()) {
            reporter.onEvent(key, value);
        } else {
            Logger.debug(TAG, "handleMessage: report func is not open. ");
        }

        TransceiverController.getInstance().onSceneUpdate(key, value);
        GdpServiceClient.getInstance().reportScene(key, value);

        if (key == GameInfoKey.SCENE.getKey() && ReportConfig.isSceneMapEnabled()) {
            // The mapped id replaces the value as a decimal string; a result of -1 means this
            // scene is not sent to vendors at all.
            int vendorSceneId = SceneIdMapper.getInstance().mapSceneId(value);
            if (vendorSceneId == -1)  {
                Logger.debug(TAG, "VmpHandler: do not need send scene to vendor. id: " + value);
                return;
            }
            else
                value = String.valueOf(vendorSceneId);
        }

        if (ReportConfig.isMultiVendorEnabled() && dispatcher != null) {
            dispatcher.updateGameInfo(key, value);
        } else {
            // 多厂商分发上报保护开关没打开/VendorDispatcher为空, 则上报信息通过vmp代持上报.
            VmpManager.getInstance().getVendorProxy().forwardInfo(key, value);
        }
    }

    /**
     * Decodes a compact string in which the character at index i is the code for config.keys[i],
     * so the string length must equal the key count or nothing is done. Example: with two
     * configured keys and value "ab", 'a' is looked up in the first key's rule valueMap and 'b' in
     * the second's; a missing translation keeps the raw character.
     */
    void handleApmKey(String value) {
        ApmKeyConfig config = ReportConfig.getApmKeyConfig();
        if (config == null || config.keys == null || config.keys.length != value.length()) {
            Logger.debug(TAG, "VmpHandler:handleAPMKey: get apmkey arr failed , or length is not matched.");
            return;
        }
        HashMap<String, String> apmMap = new HashMap<>();

        for (int i = 0; i < value.length(); i++) {
            String key = value.substring(i, i + 1);
            String fullkey = config.keys[i];
            // Keys without a rule are skipped entirely, neither forwarded nor reported.
            ApmKeyRule rule = (ApmKeyRule) config.rules.get(fullkey);
            if (rule == null)
                continue;

            String trueValue = (String) rule.valueMap.get(key);
            if (trueValue == null) {
                Logger.debug(TAG, "VmpHandler:handleAPMKey: can not find key's transform value, use apm's value. key: " + fullkey);
                trueValue = key;
            }

            // toVendor entries are collected and sent together through dispatchApmMap after the
            // loop; that method also reports each collected entry when reporting is enabled.
            if (rule.toVendor) {
                apmMap.put(fullkey, trueValue);
            }

            // toReport goes straight to the reporter without checking isReportEnabled. fullkey must
            // be numeric, or parseInt throws and the remaining characters are not processed.
            if (rule.toReport) {
                reporter.onEvent(Integer.parseInt(fullkey), trueValue);
            }
        }

        // Called even when nothing was collected; vendors, the transceiver and GDP then receive an
        // empty map.
        dispatchApmMap(apmMap);
    }

    /**
     * Handles what 3 and the vendor part of what 4. Every key must parse as an int, or a
     * NumberFormatException stops the method before vendors are reached. Unlike dispatchMessage,
     * no scene remapping is applied here. Vendors receive the whole map before the transceiver and
     * GDP clients do.
     */
    void dispatchApmMap(HashMap<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (Integer.parseInt(entry.getKey()) == GameInfoKey.SUB_VERCODE.getKey()) {
                if (ReportConfig.isSaveVersionInfoEnabled()) {
                    if (!ReportConfig.getMainVersion().equals("")) {
                        PreDownloadHelper.saveGameInfo(ReportConfig.getMainVersion(), entry.getValue());
                    } else {
                        Logger.debug(TAG, "no main version , do not need save version info.");
                    }

                }
            } else if (Integer.parseInt(entry.getKey()) == GameInfoKey.MAIN_VERCODE.getKey()) {
                if (ReportConfig.isSaveVersionInfoEnabled()) {
                    if (!ReportConfig.getSubVersion().equals("")) {
                        PreDownloadHelper.saveGameInfo(entry.getValue(), ReportConfig.getSubVersion());
                    } else {
                        Logger.debug(TAG, "no sub version , do not need save version info.");
                    }

                }
            }

            if (ReportConfig.isReportEnabled()) {
                reporter.onEvent(Integer.parseInt(entry.getKey()), entry.getValue());
            } else {
                Logger.debug(TAG, "handleMessage: report func is not open. ");
            }
        }

        if (ReportConfig.isMultiVendorEnabled() && dispatcher != null) {
            dispatcher.updateGameInfoMap(map);
        } else {
            VmpManager.getInstance().getVendorProxy().forwardMap(map);
        }
        TransceiverController.getInstance().onSceneMap(map);
        GdpServiceClient.getInstance().reportSceneMap(map);
    }

    /**
     * Registers the callback with the vendor proxy using the stored singleton context; returns
     * VMP_FAILED when no proxy exists.
     */
    public ResultCode initVmp(VmpCallback callback) {
        if (VmpManager.getInstance().getVendorProxy() != null) {
            return VmpManager.getInstance().getVendorProxy().registerVmpCallback(context, callback);
        } else {
            return ResultCode.VMP_FAILED;
        }
    }

    /**
     * Same as the overload above, but for a GCallback.
     */
    public ResultCode initVmp(GCallback callback) {
        if (VmpManager.getInstance().getVendorProxy() != null) {
            return VmpManager.getInstance().getVendorProxy().registerGCallback(context, callback);
        } else {
            return ResultCode.VMP_FAILED;
        }
    }


    /**
     * The key travels in arg2 and the value in obj, matching how VmpMessageHandler reads case 1;
     * arg1 is unused.
     */
    public void postKeyValue(int key, String value) {
        if (handler != null) {
            Message.obtain(handler, 1, 0, key, value).sendToTarget();
        }
    }

    /**
     * Uses what 2. The array reference itself is queued, so changes the caller makes before
     * handling are seen by the handler.
     */
    public void postFloatArray(int key, float[] array) {
        if (handler != null) {
            Message.obtain(handler, 2, 0, key, array).sendToTarget();
        }
    }

    /**
     * Uses what 4, and only obj is set.
     */
    public void postApmKey(String key) {
        if (handler != null) {
            Message.obtain(handler, 4, key).sendToTarget();
        }
    }

    /**
     * Uses what 3; the handler copies the map with string keys before dispatching it.
     */
    public void postMap(HashMap map) {
        if (handler != null) {
            Message.obtain(handler, 3, 0, 0, map).sendToTarget();
        }
    }

    /**
     * True once run() has started, even if its setup later threw.
     */
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void run() {
        boolean hasException = false;
        HashMap<String, String> report = new HashMap<>();
        report.put("where", "init");
        // Set before setup, so a failure below still leaves the flag true.
        setInitialized(true);
        try
        {
            // All message handling happens on this named thread's looper, off the caller's thread.
            HandlerThread thread = new HandlerThread("tgpa_vmpss");
            thread.start();
            // The reporter is set before the handler is published, so no message meets it unset.
            reporter = VmpManager.getInstance().getReporter();
            handler = new VmpMessageHandler(this, thread.getLooper());
            // The dispatcher is prepared and then initialized only in multi-vendor mode; otherwise
            // it stays null.
            if (ReportConfig.isMultiVendorEnabled()) {
                dispatcher = VendorDispatcher.getInstance();
                dispatcher.prepare();
                dispatcher.init();
            }

            if (ReportConfig.isGdpServiceEnabled()) {
                GdpServiceClient.getInstance().bindGdpService(context);
            }
        }
        catch (Throwable ex)
        {
            // Any Throwable, including Errors, is caught so the calling thread survives; its text
            // is kept for a single exception report.
            Logger.debug(TAG, "VmpHandler: vmp handler thread run exception. ");
            report.put("msg", ex.toString());
            hasException = true;
        }

        if(hasException)
        {
            try
            {
                // Sending the report is guarded separately so that a failing report cannot escape
                // run().
                ReportSender.reportException(report);
            }
            catch (Throwable ex)
            {
                Logger.debug(TAG, "VmpHandler: vmp handler thread report exception. ");
            }
        }
    }
}
