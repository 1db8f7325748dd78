/*
 * Single shared client for a remote service reached by Android service binding. bindGdpService
 * finds and binds the service, GdpServiceConnection sets or clears remoteService, and the report
 * methods forward data only while ReportConfig's reporting switch is on and remoteService is set.
 * Until the connect callback arrives, or after a disconnect, each report is dropped without error.
 * RemoteException and JSON errors are swallowed, so callers never learn whether data arrived.
 */
package com.tencent.kgvmp.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.tencent.gdp.IGdpService;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.log.TimePattern;
import com.tencent.kgvmp.log.TimeUtil;
import com.tencent.kgvmp.report.ReportConfig;

public class GdpServiceClient {
    static final String logTag = Constants.LOG_PREFIX + "_" + GdpServiceClient.class.getSimpleName();

    private GdpServiceConnection connection = new GdpServiceConnection(this);
    /**
     * Written only by GdpServiceConnection; null means not yet connected or disconnected.
     */
    IGdpService remoteService;

    private static final GdpServiceClient instance = new GdpServiceClient();
    private GdpServiceClient() {
    }

    public static GdpServiceClient getInstance() {
        return instance;
    }

    /**
     * Only the scene key is forwarded: the value goes first, then the OpenID from ReportConfig, as
     * two successive calls.
     */
    public void reportScene(int key, String value) {
        if (ReportConfig.isGdpServiceEnabled() && remoteService != null) {
            if (key == GameInfoKey.SCENE.getKey()) {
                try {
                    remoteService.sendData(String.valueOf(key), value);
                    remoteService.sendData("OpenID", ReportConfig.getOpenId());
                } catch (RemoteException ignore) {
                }
            }
        }
    }

    public void bindGdpService(Context context) {
        Intent service = new Intent("com.tencent.gdptool.server.GdpService");
        // If several services answer the action, the first resolved one is used; with none,
        // nothing is bound and nothing is logged.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(service, 0);
        if (services != null && services.size() > 0) {
            ComponentName comp;
            //上报服务app的包名和对应的service名
            comp = new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
            // The component is set explicitly because newer Android versions reject implicit
            // intents for bindService; BIND_AUTO_CREATE starts the service if it is not running.
            Intent bindIntent = new Intent(service);
            bindIntent.setComponent(comp);
            bindIntent.putExtra("client", "tgpa");
            try {
                context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Logger.error(logTag, "bind service failed: service=" + comp);
            }
        }
     }

    /**
     * Only the key "framedelay" is handled. The value must be JSON object text; a current "time"
     * field is added, replacing any existing one, and text that fails to parse is dropped.
     */
    public void reportFrameDelay(String key, String value) {
        if (ReportConfig.isGdpServiceEnabled()
                && remoteService != null
                && key.equals("framedelay")) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                jsonObject.put("time", TimeUtil.formatNow(TimePattern.PATTERN3.getValue()));
                remoteService.sendData(key, jsonObject.toString());
            } catch (RemoteException| JSONException e) {
            }
        }

    }

    /**
     * Keys are read as strings holding integers. The first entry equal to the scene key is sent
     * with the OpenID and the method returns, so later entries are ignored. A non-numeric key met
     * first throws NumberFormatException to the caller.
     */
    public void reportSceneMap(HashMap map) {
        if (ReportConfig.isGdpServiceEnabled() && remoteService != null) {
            Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                int key = Integer.parseInt(entry.getKey());
                if (key == GameInfoKey.SCENE.getKey()) {
                    try {
                        remoteService.sendData(String.valueOf(key), entry.getValue());
                        remoteService.sendData("OpenID", ReportConfig.getOpenId());
                    } catch (RemoteException ignore) {
                    }
                    return;
                }
            }
        }
    }
}
