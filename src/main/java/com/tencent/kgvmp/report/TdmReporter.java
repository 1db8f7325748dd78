/*
 * Wraps TDataMaster calls. checkTdm probes for the library and caches the result in tdmAvailable,
 * which gates reportEvent2. Events are therefore dropped until checkTdm has succeeded. setXid is
 * not gated and instead catches any failure itself.
 */
package com.tencent.kgvmp.report;

import android.util.Log;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.log.Logger;
import com.tencent.tdm.TDataMaster;

import java.util.HashMap;

/**
 * TDM reporter
 */
public class TdmReporter {

    private static final String TAG = Constants.LOG_TAG;
    private static boolean tdmAvailable = false;

    public static void checkTdm() {
        try {
            String uuid = TDataMaster.getInstance().getTDMUID();
            tdmAvailable = true;
            Logger.log(TAG, "TDMReport: check tdm exsit, uuid: " + uuid);
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.log(TAG, "TDMReport: check tdm not exsit.");
            tdmAvailable = false;
        }
    }

    public static void reportEvent2(ReportEvent eventCode, HashMap values) {
        if (tdmAvailable) {
            // Sends the event id together with the caller's map under a fixed category number.
            TDataMaster.getInstance().reportEvent(10009, eventCode.getId(), values);
        }
    }

    public static void setXid(String xid) {
        try {
            TDataMaster.getInstance().setDeviceInfo("xid", xid);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "set xid to tdm exception." +
                    " maybe tdm version is too low.");
        }
    }

}
