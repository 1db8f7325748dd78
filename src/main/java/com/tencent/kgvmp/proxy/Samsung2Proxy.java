/*
 * Connects to Samsung's game service and forwards game info to it as JSON. setContext must run
 * before check, which builds the helper with that context, binds it, and starts a thread that
 * moves on if the bind is slow. onInfo, onMap and onMessage form one chain, from key to map to
 * JSON to setGameInfo, and the forward methods used for multi-vendor dispatch enter the same
 * chain. Both support checks read the helper's connection state.
 */
package com.tencent.kgvmp.proxy;

import android.content.Context;

import com.samsung.android.game.gamelib.GameServiceHelper;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.handler.MessageHelper;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.ResultCode;

import java.util.HashMap;

/**
 * Samsung game service proxy: binds the service and passes game info to it.
 */
public class Samsung2Proxy extends BaseProxy {

    static final String TAG = Constants.LOG_TAG;

    /**
     * volatile for the double-checked lock in getInstance.
     */
    private static volatile Samsung2Proxy instance = null;

    private Context context;

    private GameServiceHelper helper;

    private Samsung2Proxy() {
    }

    public static Samsung2Proxy getInstance() {
        if (null == instance) {
            synchronized (Samsung2Proxy.class) {
                if (null == instance) {
                    instance = new Samsung2Proxy();
                }
            }
        }
        return instance;
    }

    void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void check() {
        // The bind answers on its own; Samsung2CheckTask moves the chain on when it has not
        // answered within a second.
        helper = new GameServiceHelper(context, new Samsung2BindListener(this, new Samsung2Callback(this)));
        // Each call replaces helper, so a second check binds again with a new helper.
        helper.bind();
        new Thread(new Samsung2CheckTask(this), "tgpa_samsung2_check").start();
    }

    @Override
    public ResultCode querySdk() {
        // Before check has run, or while the bind is pending, helper is null or unconnected and
        // the query reports the device as unsupported.
        if (helper == null || !helper.isConnected()) {
            Logger.debug(TAG, "samsung2 sdk is not connected.");
            return ResultCode.SAMSUNG_MOBILE_NOT_SUPPORT_SDK;
        }
        return ResultCode.VMP_SUCCESS;
    }

    @Override
    public boolean isSupported() {
        return helper != null && helper.isConnected();
    }

    @Override
    public void onInfo(int key, String value) {
        onMap(MessageHelper.buildInfoMap(key, value, getType()));
    }

    @Override
    public void onMap(HashMap map) {
        onMessage(MessageHelper.buildMessage(map, getType()));
    }

    @Override
    public void onMessage(String message) {
        // Length over 2 skips "{}", which buildMessage gives for an empty map, as well as null;
        // messages are dropped while helper is null.
        if (helper != null && message != null && message.length() > 2) {
            helper.setGameInfo(message);
        }
    }

    @Override
    public void forwardInfo(int key, String value) {
        onInfo(key, value);
    }

    @Override
    public void forwardMap(HashMap map) {
        onMap(map);
    }

    @Override
    public SdkType getType() {
        return SdkType.SAMSUNG2;
    }

    @Override
    public String getName() {
        return getType().getValue();
    }
}
