package com.tencent.kgvmp.predownload;

import android.content.Context;
import android.provider.Settings;

import com.tencent.kgvmp.log.AppContextFinder;
import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.log.StringUtil;
import com.tencent.kgvmp.report.ReportSender;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * The device's ids: the unique id the SDK keeps in the files dir, and the XID (the system's
 * ANDROID_ID).
 */
public class DeviceIdentity {

    /**
     * Made once and kept in .vmpuid; null before init set the files dir.
     */
    public static synchronized String getUniqueId() {
        if (ReportSender.getDataDir() == null) {
            return null;
        }
        String path = ReportSender.getDataDir() + File.separator + ".vmpuid";
        String uniqueId = FileUtil.readFile(path);
        if (StringUtil.isEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString().replace("-", "");
            FileUtil.writeFile(path, uniqueId);
        }
        return uniqueId;
    }

    /**
     * null when there is no context or the system has no id.
     */
    public static String getXid() {
        Context context = AppContextFinder.getContext();
        if (context == null) {
            return null;
        }
        String xid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return StringUtil.isEmpty(xid) ? null : xid;
    }

    /**
     * Reports the game's user info with the device's ids.
     */
    public static void reportUserInfo(Context context, HashMap values) {
        HashMap<String, String> info = new HashMap<>(values);
        String uniqueId = getUniqueId();
        String xid = getXid();
        info.put("unique_id", uniqueId != null ? uniqueId : "-1");
        info.put("xid", xid != null ? xid : "-1");
        ReportSender.reportUserInfo(info);
    }
}
