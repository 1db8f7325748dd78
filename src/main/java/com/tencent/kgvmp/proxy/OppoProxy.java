/*
 * Singleton adapter for the OPPO oiface service. querySdk, reached through check(), sets the
 * available flag when the service reports a version. Until then every registration fails with
 * OPPO_MOBILE_NOT_SUPPORT_SDK and every outgoing message is dropped. Game info flows from onInfo
 * to onMap to onMessage: MessageHelper turns it into a map and then a string, and updateGameInfo
 * sends it. Status coming back is handled by OppoCallback, which reads and writes lastLevel and
 * the two game callbacks held here.
 */
package com.tencent.kgvmp.proxy;

import android.content.Context;

import com.oppo.oiface.OifaceManager;
import com.tencent.kgvmp.VmpCallback;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.handler.MessageHelper;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.vmp.GCallback;

import java.util.HashMap;

public class OppoProxy extends BaseProxy {

    static final String LOG_TAG = Constants.LOG_TAG;

    private static volatile OppoProxy instance = null;

    private OifaceManager oifaceManager;

    /**
     * Set only by a successful querySdk and never cleared afterwards.
     */
    private boolean available;

    /**
     * Last level delivered to a game callback, where -1 means none yet; it is package-private
     * because OppoCallback reads and writes it.
     */
    int lastLevel;

    VmpCallback vmpCallback;

    GCallback gCallback;


    private OppoProxy() {
        this.oifaceManager = OifaceManager.getInstance();
        this.available = false;
        this.lastLevel = -1;
        this.vmpCallback = null;
        this.gCallback = null;
    }

    /**
     * Values outside 0 to 3, including negative ones, fall through to 0.
     */
    int mapCpuLevel(int cpuLevel) {
        switch (cpuLevel) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                break;
        }
        return 0;
    }


    /**
     * Double-checked locking over the volatile field; the constructor fetches the OifaceManager
     * once for the process.
     */
    public static OppoProxy getInstance() {
        if (null == instance) {
            synchronized (OppoProxy.class) {
                if (null == instance) {
                    instance = new OppoProxy();
                }
            }
        }
        return instance;
    }

    /**
     * Each call passes a fresh OppoCallback, so registering both callbacks, or one twice, calls
     * systemStatus again with another listener.
     */
    private void listenSystemStatus() {
        oifaceManager.systemStatus(
            new OppoCallback(this)
        );
    }

    @Override
    public ResultCode registerVmpCallback(Context context, VmpCallback vmpCallback) {
        if (!available) {
            Logger.debug(LOG_TAG, "registerGame: oppo sdk is not available.");
            return ResultCode.OPPO_MOBILE_NOT_SUPPORT_SDK;
        }
        // Replaces any earlier VmpCallback; OppoCallback prefers this one over a GCallback.
        this.vmpCallback = vmpCallback;
        listenSystemStatus();
        Logger.debug(LOG_TAG, "registerGame: oppo VmpCallback set success.");
        return ResultCode.VMP_SUCCESS;

    }

    @Override
    public ResultCode registerGCallback(Context context, GCallback gCallback) {
        if (!available) {
            Logger.debug(LOG_TAG, "registerGame: oppo sdk is not available.");
            return ResultCode.OPPO_MOBILE_NOT_SUPPORT_SDK;
        }
        this.gCallback = gCallback;
        listenSystemStatus();
        Logger.debug(LOG_TAG, "registerGame: oppo GCallback set success.");
        return ResultCode.VMP_SUCCESS;
    }

    @Override
    public void onInfo(int key, String value) {
        if (!available) {
            return;
        }
        this.onMap(MessageHelper.buildInfoMap(key, value, this.getType()));
    }

    @Override
    public void onMessage(String message) {
        if (!available) {
            return;
        }
        if (message == null) {
            return;
        }
        // Messages of two characters or fewer, such as "{}", are not sent.
        if (message.length() > 2) {
            Logger.debug(LOG_TAG, "updateGameInfo: oppo json:  " + message);
            oifaceManager.updateGameInfo(message);
        }
    }

    @Override
    public void onMap(HashMap map) {
        if (!available) {
            return;
        }
        this.onMessage(MessageHelper.buildMessage(map, this.getType()));
    }

    @Override
    public void forwardInfo(int key, String value) {
        // Forwarded info takes the same path as onInfo, including the availability check.
        this.onInfo(key, value);
    }

    @Override
    public void forwardMap(HashMap map) {
        this.onMap(map);
    }

    @Override
    public SdkType getType() {
        return SdkType.OPPO;
    }

    @Override
    public void check() {
        // On failure the chain moves on through checkNext instead of marking OPPO active.
        if (ResultCode.VMP_SUCCESS == this.querySdk()) {
            Logger.debug(LOG_TAG, "oppo sdk is available.");
            VmpManager.activeSdkType = this.getType();
            ReportConfig.setVendorSdkAvailable(true);
        } else {
            this.checkNext();
        }
    }

    @Override
    public ResultCode querySdk() {
        if (oifaceManager.getOifaceversion() == null) {
            Logger.debug(LOG_TAG, "oppo sdk is not available.");
            return ResultCode.OPPO_MOBILE_NOT_SUPPORT_SDK;
        }
        this.available = true;
        return ResultCode.VMP_SUCCESS;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getSdkVersion() {
        return "ERROR";
    }
}
