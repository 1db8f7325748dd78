/*
 * Processes queued messages on VmpHandler's worker looper, decoding message codes 1 to 4 into
 * calls on the owning VmpHandler and its reporter and dispatcher. Handling is throttled so
 * consecutive messages are spaced by at least about 20 ms. Any failure is caught, logged and
 * reported, with at most ten reports per handler instance.
 */
package com.tencent.kgvmp.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportSender;

import java.util.HashMap;
import java.util.Map;

class VmpMessageHandler extends Handler {
    /**
     * Counts failures that have been reported; reporting stops once it reaches 10.
     */
    private int errorCount = 0;
    private long lastHandleTime = 0;
    final VmpHandler owner;

    VmpMessageHandler(VmpHandler ownerHandler, Looper looper)
    {
        super(looper);
        this.owner = ownerHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        boolean hasException = false;
        try
        {
            // Example: last handled at 1000 ms and now 1005 ms gives an offset of 5, which is
            // under 20, so the thread sleeps a full 20 ms rather than the remaining 15 and blocks
            // the looper meanwhile.
            long offsetTime = System.currentTimeMillis() - lastHandleTime;
            if (offsetTime < 20) {
                SystemClock.sleep(20);
            }
            lastHandleTime = System.currentTimeMillis();
            switch (msg.what) {
                case 1:
                    // The key arrives in arg2, matching postKeyValue.
                    owner.dispatchMessage(msg.arg2, String.valueOf(msg.obj));
                    break;
                case 2:
                    Logger.debug(VmpHandler.TAG, "handleMessage: 2 key float array.");
                    if (ReportConfig.isReportEnabled()) {
                        owner.reporter.onData(msg.arg2, (float[]) msg.obj);
                    }
                    if (owner.dispatcher != null && ReportConfig.isMultiVendorEnabled()) {
                        // The dispatcher is only notified; the array itself is not passed on.
                        owner.dispatcher.onFloatArray();
                    }
                    break;
                case 3:
                    Logger.debug(VmpHandler.TAG, "handleMessage: 3 hashmap.");
                    HashMap<?, ?> map = (HashMap<?, ?>) msg.obj;
                    // Keys are rebuilt with String.valueOf so that Integer keys from callers
                    // become the String keys dispatchApmMap parses; values are copied unchanged.
                    HashMap newMap = new HashMap<>();
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        String key = String.valueOf(entry.getKey());
                        newMap.put(key, entry.getValue());
                    }
                    owner.dispatchApmMap(newMap);
                    break;
                case 4:
                    // 需要进行apmkey 转换。
                    Logger.debug(VmpHandler.TAG, "handleMessage: 4 apmkey.");
                    String apmkey = String.valueOf(msg.obj);
                    owner.handleApmKey(apmkey);
                    break;
                // Unknown what codes are ignored without any error.
                default:
                    break;
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            Logger.debug(VmpHandler.TAG, "handleMessage: exception. msg what: " + msg.what);
            hasException = true;
        }

        // Once ten failures have been reported, later ones are only printed and logged.
        if (hasException == true && errorCount < 10) {
            errorCount++;
            try {
                HashMap<String, String> report = new HashMap<>();
                report.put("where", "handler");
                report.put("type", String.valueOf(msg.what));
                ReportSender.reportException(report);
            }
            catch (Exception e) {
                Logger.debug(VmpHandler.TAG, "handleMessage: report exception except. ");
            }
        }

    }
}
