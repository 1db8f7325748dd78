/*
 * Works out the ROM and software version strings from ReportConfig's ROM info and stores them back
 * in ReportConfig, so each is computed once and read from there afterwards.
 */
package com.tencent.kgvmp.predownload;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.log.StringDefaults;
import com.tencent.kgvmp.log.StringUtil;

public final class DeviceVersions {
    /**
     * Uses romVersion unless it is empty, otherwise romVersionFallback with the literal "null" as
     * the default. While ROM info is absent nothing is stored, so the call returns null and tries
     * again next time.
     */
    public static String getRomVersion() {
        if (ReportConfig.getRomVersion() == null) {
            if (ReportConfig.getRomInfo() != null) {
                String romVersion = StringDefaults.orEmpty(ReportConfig.getRomInfo().romVersion);
                if (StringUtil.isEmpty(romVersion)) {
                    romVersion = StringDefaults.orDefault(ReportConfig.getRomInfo().romVersionFallback, "null");
                }
                Logger.info(Constants.LOG_TAG, "romVersion: " + romVersion);
                ReportConfig.setRomVersion(romVersion);
            }
        }
        return ReportConfig.getRomVersion();
    }

    /**
     * Follows the same lazy rule as getRomVersion, using swVersion and then swVersionFallback.
     */
    public static String getSwVersion() {
        if (ReportConfig.getSwVersion() == null) {
            if (ReportConfig.getRomInfo() != null) {
                String swVersion = StringDefaults.orEmpty(ReportConfig.getRomInfo().swVersion);
                if (StringUtil.isEmpty(swVersion)) {
                    swVersion = StringDefaults.orDefault(ReportConfig.getRomInfo().swVersionFallback, "null");
                }
                Logger.info(Constants.LOG_TAG, "swVersion: " + swVersion);
                ReportConfig.setSwVersion(swVersion);
            }
        }
        return ReportConfig.getSwVersion();
    }
}
