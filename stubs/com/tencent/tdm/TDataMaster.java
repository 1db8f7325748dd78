// Stand-in for the TDM data reporting library that the host game links (not part of this
// project): only the members the SDK calls. Events and device info are logged and kept in memory.
package com.tencent.tdm;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TDataMaster {
    private static final TDataMaster instance = new TDataMaster();
    /** Each reported event as {srcId, eventId, values}, in the order reported. */
    public final List<Object[]> events = new ArrayList<>();
    public final Map<String, String> deviceInfo = new HashMap<>();
    private final String uid = UUID.randomUUID().toString();

    public static TDataMaster getInstance() {
        return instance;
    }

    public String getTDMUID() {
        return uid;
    }

    public void reportEvent(int srcId, int eventId, Map<String, String> values) {
        Log.i("TDataMaster", "reportEvent " + srcId + "/" + eventId + " " + values);
        synchronized (events) {
            events.add(new Object[] {srcId, eventId, new HashMap<>(values)});
        }
    }

    public void setDeviceInfo(String key, String value) {
        Log.i("TDataMaster", "setDeviceInfo " + key + "=" + value);
        synchronized (deviceInfo) {
            deviceInfo.put(key, value);
        }
    }
}
