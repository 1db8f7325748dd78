/*
 * Routes game info to vendor proxies according to the SPA config. prepare loads the config last
 * saved in the report dir, and init starts a fresh download. parseConfig fills the shared key set
 * and vendor list, which every later update reads under the instance lock. updateGameInfo and
 * updateGameInfoMap drop keys outside the set, then hand what remains to each proxy that targets
 * resolves. onFloatArray feeds a running frame count through the same path under the FPS key.
 */
package com.tencent.kgvmp.handler;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.predownload.ConfigDownloader;
import com.tencent.kgvmp.proxy.BaseProxy;
import com.tencent.kgvmp.proxy.VmpManager;
import com.tencent.kgvmp.report.ReportSender;
import com.tencent.kgvmp.report.ResultCode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-vendor dispatch: the SPA config names the vendors that take game info and the keys they
 * take; without vendors named, the active vendor gets them.
 */
public class VendorDispatcher {
    static final String logTag = Constants.LOG_TAG;

    /**
     * Created lazily in getInstance; volatile so the double-checked lock publishes a fully built
     * instance to other threads.
     */
    private static volatile VendorDispatcher instance = null;

    /**
     * Game info keys as decimal strings, e.g. "4"; a key outside this set is never forwarded, and
     * the set starts empty.
     */
    private final HashSet<String> keys = new HashSet<>();

    /**
     * Vendor names from the config; when empty, the active vendor proxy is the only target.
     */
    private final ArrayList<String> vendors = new ArrayList<>();

    /**
     * Frames counted since the instance was made; it is never reset, so the FPS value sent keeps
     * growing with each flush.
     */
    private int frameCount = 0;

    private VendorDispatcher() {
    }

    public static VendorDispatcher getInstance() {
        if (instance == null) {
            synchronized (VendorDispatcher.class) {
                if (instance == null) {
                    instance = new VendorDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Uses the SPA config saved by the last download until a fresh one arrives.
     */
    public void prepare() {
        // A missing or unreadable file gives null and leaves the lists as they are, so nothing is
        // forwarded until some config is parsed.
        String cfg = FileUtil.readFile(ReportSender.getReportDir() + File.separator + Constants.SPA_CONFIG_NAME);
        if (cfg != null) {
            parseConfig(cfg);
        }
    }

    public void init() {
        ConfigDownloader.downloadSpaConfig();
    }

    /**
     * SPA config: {"vendors":["oppo",...],"keys":["4",...]}; both lists replace the old ones.
     */
    public synchronized ResultCode parseConfig(String cfg) {
        try {
            JSONObject json = new JSONObject(cfg);
            // getJSONArray throws when "keys" is absent, so such a config fails before the old
            // lists are cleared; "vendors" is optional.
            JSONArray jKeys = json.getJSONArray("keys");
            JSONArray jVendors = json.optJSONArray("vendors");
            keys.clear();
            vendors.clear();
            for (int i = 0; i < jKeys.length(); i++) {
                keys.add(jKeys.getString(i));
            }
            for (int i = 0; jVendors != null && i < jVendors.length(); i++) {
                vendors.add(jVendors.getString(i));
            }
            return ResultCode.VMP_SUCCESS;
        } catch (Exception e) {
            Logger.warn(logTag, "SSPHelper: parse spa config failed.");
            return ResultCode.PARSE_CONFIG_FAILED;
        }
    }

    /**
     * Names with no proxy known to VmpManager are skipped, so a list naming only unknown vendors
     * yields no targets at all.
     */
    private synchronized ArrayList<BaseProxy> targets() {
        ArrayList<BaseProxy> proxies = new ArrayList<>();
        for (String vendor : vendors) {
            BaseProxy proxy = VmpManager.getInstance().getProxy(vendor);
            if (proxy != null) {
                proxies.add(proxy);
            }
        }
        if (vendors.isEmpty()) {
            proxies.add(VmpManager.getInstance().getVendorProxy());
        }
        return proxies;
    }

    private synchronized boolean takes(String key) {
        return keys.contains(key);
    }

    public void updateGameInfo(int key, String value) {
        if (!takes(String.valueOf(key))) {
            return;
        }
        for (BaseProxy proxy : targets()) {
            proxy.forwardInfo(key, value);
        }
    }

    /**
     * Keys are matched by their String.valueOf form; only the taken pairs are sent, and when none
     * are taken nothing is sent.
     */
    public void updateGameInfoMap(HashMap map) {
        HashMap<String, String> taken = new HashMap<>();
        for (Object entry : map.entrySet()) {
            Map.Entry field = (Map.Entry) entry;
            if (takes(String.valueOf(field.getKey()))) {
                taken.put(String.valueOf(field.getKey()), String.valueOf(field.getValue()));
            }
        }
        if (taken.isEmpty()) {
            return;
        }
        for (BaseProxy proxy : targets()) {
            proxy.forwardMap(taken);
        }
    }

    /**
     * Counts the frames the game reports; every FRAME_FLUSH_THRESHOLD frames the count goes to the
     * vendors that take FPS.
     */
    public void onFloatArray() {
        frameCount++;
        // If the threshold were 60, the 60th, 120th and 180th calls would send "60", "120" and
        // "180" as FPS.
        if (frameCount % Constants.FRAME_FLUSH_THRESHOLD == 0) {
            updateGameInfo(GameInfoKey.FPS.getKey(), String.valueOf(frameCount));
        }
    }
}
