/*
 * Picks which vendor proxy serves the game. init links the proxies named by the channel config, or
 * by a default list, behind a base proxy and starts the check from there; the vendor that answers
 * is kept in activeSdkType. getVendorProxy and getSdkType read that value, so callers get the base
 * proxy and UNKOWN until a vendor answers.
 */
package com.tencent.kgvmp.proxy;

import android.content.Context;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.config.ChannelConfig;
import com.tencent.kgvmp.handler.ModeCodeHelper;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.DataDealer;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.Reporter;

import java.util.ArrayList;

/**
 * Builds the vendor proxy chain and keeps the vendor found on this device.
 */
public class VmpManager {
    private static final String TAG = Constants.LOG_TAG;

    /**
     * The vendor that answered the chain's check; UNKOWN until one does.
     */
    public static volatile SdkType activeSdkType = SdkType.UNKOWN;

    private static volatile VmpManager instance = null;

    private final BaseProxy baseProxy = new BaseProxy();

    private final DataDealer reporter = new DataDealer();

    private String packageName = "";

    private VmpManager() {
    }

    public static VmpManager getInstance() {
        if (instance == null) {
            synchronized (VmpManager.class) {
                if (instance == null) {
                    instance = new VmpManager();
                }
            }
        }
        return instance;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Chains the vendors the config names for this manufacturer, or all of them (the KOG socket
     * only for its games), and checks them in order from the base proxy.
     */
    public void init(Context context) {
        // Reset first, so a second init starts from no vendor rather than from the one found
        // before.
        activeSdkType = SdkType.UNKOWN;
        ReportConfig.setVendorSdkAvailable(false);
        // Samsung2Proxy gets the context before any check in the chain can reach it.
        Samsung2Proxy.getInstance().setContext(context);
        ArrayList<String> names = null;
        ChannelConfig channelConfig = ReportConfig.getChannelConfig();
        if (channelConfig != null) {
            names = channelConfig.getChannels();
        }
        // Without a channel config or its list, every vendor is tried in this order. The KOG
        // socket comes first, and only for supported packages.
        if (names == null) {
            names = new ArrayList<>();
            if (ModeCodeHelper.isSupportedPackage()) {
                names.add(SdkType.KOGSOCKET.getValue());
            }
            names.add(SdkType.OPPO.getValue());
            names.add(SdkType.VIVO.getValue());
            names.add(SdkType.SAMSUNG2.getValue());
            names.add(SdkType.VIVO2.getValue());
        }
        BaseProxy last = baseProxy;
        for (String name : names) {
            BaseProxy proxy = getProxy(name);
            // Names with no matching type are skipped, and the chain closes over the gap.
            if (proxy != null) {
                last.setSuccessor(proxy);
                last = proxy;
            }
        }
        // Proxies are singletons, so the last one may still point to a successor from an earlier
        // init; clearing it ends the chain here. With an empty or all-unknown list, this leaves
        // the base proxy with no successor.
        last.setSuccessor(null);
        Logger.debug(TAG, "VmpManager: vendor chain for " + packageName + ": " + names);
        baseProxy.check();
    }

    public BaseProxy getProxy(String name) {
        // Matches the config string against each type's value; for example, the VIVO2 value gives
        // SocketProxy. A null or unmatched name returns null.
        for (SdkType type : SdkType.values()) {
            if (type.getValue().equals(name)) {
                return getProxy(type);
            }
        }
        return null;
    }

    private BaseProxy getProxy(SdkType type) {
        switch (type) {
            case OPPO:
                return OppoProxy.getInstance();
            case VIVO:
                return VivoProxy.getInstance();
            case SAMSUNG2:
                return Samsung2Proxy.getInstance();
            case KOGSOCKET:
                return KogSocketProxy.getInstance();
            case VIVO2:
                return SocketProxy.getInstance();
            default:
                return null;
        }
    }

    /**
     * The active vendor's proxy, or the base proxy, which does nothing, when there is none.
     */
    public BaseProxy getVendorProxy() {
        // UNKOWN, and any other type without a case, falls back to the base proxy.
        BaseProxy proxy = getProxy(activeSdkType);
        return proxy != null ? proxy : baseProxy;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public String getSdkType() {
        return activeSdkType.getValue();
    }
}
