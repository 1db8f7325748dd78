/*
 * Starts background threads that download configuration files through ConfigDownloadTask. The main
 * config address is picked in order: the default, then the mode-code address for supported
 * packages, then the alternate address, which overrides both when enabled.
 */
package com.tencent.kgvmp.predownload;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.handler.ModeCodeHelper;
import com.tencent.kgvmp.config.ConfigDownloadTask;
import com.tencent.kgvmp.report.ReportConfig;

public class ConfigDownloader {
  private static final String logTag = Constants.LOG_TAG;

  public static Thread downloadConfig() {
    String address = Constants.CONFIG_ADDRESS;
    if (ModeCodeHelper.isSupportedPackage()) {
      address = Constants.MODE_CODE_CONFIG_ADDRESS;
    }

    if (ReportConfig.useAltAddress()) {
      address = Constants.ALT_CONFIG_ADDRESS;
    }

    // Returning the thread lets callers join on the main config download; the SPA download below
    // is not returned.
    Thread downloadThread = new Thread(new ConfigDownloadTask(0, Constants.CONFIG_NAME, address), "tgpa_download_config");
    downloadThread.start();
    return downloadThread;
  }

  public static void downloadSpaConfig() {
    String address = Constants.SPA_CONFIG_ADDRESS;
    if (ReportConfig.useAltAddress()) {
      address = Constants.ALT_SPA_CONFIG_ADDRESS;
    }

    Thread downloadThread = new Thread(new ConfigDownloadTask(3, Constants.SPA_CONFIG_NAME, address), "tgpa_download_config_spa");
    downloadThread.start();
  }
}
