package com.tencent.kgvmp.notch;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.DisplayCutout;

import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.report.ReportSender;

import java.io.File;

/**
 * The screen's notch: "0" for none, or "1,<top inset px>". A probe's result is cached in the files
 * dir, so later starts report it as cached info.
 */
public class NotchManager {
    private static final NotchManager instance = new NotchManager();

    private String notchInfo = null;

    public static NotchManager getInstance() {
        return instance;
    }

    private static String cacheFile() {
        return ReportSender.getDataDir() + File.separator + ".vmpnotch";
    }

    /**
     * The probed or cached notch info, or null before any probe.
     */
    public synchronized String getNotchInfo() {
        if (notchInfo == null) {
            notchInfo = FileUtil.readFile(cacheFile());
        }
        return notchInfo;
    }

    public synchronized void notchProbe(Context context) {
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        DisplayCutout cutout = manager.getDisplay(Display.DEFAULT_DISPLAY).getCutout();
        notchInfo = cutout == null ? "0" : "1," + cutout.getSafeInsetTop();
        FileUtil.writeFile(cacheFile(), notchInfo);
    }
}
