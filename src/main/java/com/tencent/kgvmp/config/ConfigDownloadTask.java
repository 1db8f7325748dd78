/*
 * Runs as a Runnable: builds a per-device config URL, fetches it over HTTP with 5-second connect
 * and read timeouts, and lets VendorDispatcher check the body when the tag is 3. An accepted,
 * non-empty body is written to a file under the report directory. Whatever happens, a map with the
 * tag, an optional debug flag, the run time and the result code is sent through ReportSender at
 * the end.
 */
package com.tencent.kgvmp.config;

import java.io.File;
import java.util.HashMap;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.f.net.HttpClient;
import com.tencent.kgvmp.handler.VendorDispatcher;
import com.tencent.kgvmp.log.DeviceUtil;
import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportSender;
import com.tencent.kgvmp.report.ResultCode;

/**
 * Downloads one config file into the files dir and reports the result. Tag 0 is the SDK's config,
 * tag 3 the SPA config, which VendorDispatcher parses.
 */
public class ConfigDownloadTask implements Runnable {
    static final String logTag = Constants.LOG_TAG;
    /**
     * Only a tag of 3 sends the body through VendorDispatcher.parseConfig, and the tag is always
     * reported. fileName is the file name under the report directory, and address is the base URL
     * unless debug mode replaces it.
     */
    final int tag;
    final String fileName;
    final String address;

    public ConfigDownloadTask(int tag, String fileName, String address) {
        this.tag = tag;
        this.fileName = fileName;
        this.address = address;
    }

    @Override
    public void run() {
        Logger.info(logTag, "start to download config. tag: " + tag);

        ResultCode result = ResultCode.VMP_SUCCESS;
        HashMap<String, String> map = new HashMap<String, String>();
        long start = System.currentTimeMillis();
        map.put("tag", String.valueOf(tag));
        try {
            Logger.info(logTag, "SSPHelper: download config thread start.");

            String configUrl = address;
            // 是否是调试模式
            if (ReportConfig.isDebugMode()) {
                configUrl = Constants.debugConfigUrl;
                map.put("debug", "1");
            }
            // The package name is appended directly with no separator, then brand and model are
            // added lowercased, e.g. base + package + "&brand=abc&model=x1".
            configUrl = configUrl + ReportConfig.getPackageName() + "&brand=" + 
                DeviceUtil.getManufacturer().toLowerCase() + 
                "&model=" + DeviceUtil.getModel().toLowerCase();
            Logger.info(logTag, "SSPHelper: config download url: " + configUrl);
            HttpClient httpClient = new HttpClient();
            // 设置连接超时为5秒
            httpClient.setConnectTimeout(5000);
            // 设置读取超时为5秒
            httpClient.setReadTimeout(5000);
            String cfg = httpClient.get(configUrl);

            // For tag 3, a non-success parse result both blocks the save below and becomes the
            // reported code.
            if (tag == 3) {
                result = VendorDispatcher.getInstance().parseConfig(cfg);
            }
            if (cfg != null && !cfg.isEmpty() && result == ResultCode.VMP_SUCCESS) {
                // 将配置保存到文件; a config that parseConfig rejected is not saved
                String filePath = ReportSender.getReportDir() + File.separator + fileName;
                Logger.warn(logTag, "SSPHelper: save path: " + filePath);
                FileUtil.writeFile(filePath, cfg);
            } else if (cfg == null || cfg.isEmpty()) {
                result = ResultCode.DOWNLOAD_CONFIG_EMPTY;
            }
        } catch (Throwable t) {
            Logger.warn(logTag, "SSPHelper: : download cloud config exception.");
            t.printStackTrace();
            result = ResultCode.DOWNLOAD_CODE_EXCEPTION;
        } finally {
            // Reporting has its own guard so a failure here does not propagate out of run(); the
            // run time covers download, parse and write together.
            try {
                long runTime = System.currentTimeMillis() - start;
                map.put("run_time", String.valueOf(runTime));
                map.put("result", result.getCodeString());
                Logger.info(logTag, "SSPHelper: download config thread run time: " + runTime);
                ReportSender.report(map);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warn(logTag, "SSPHelper: report download result exception. ");
            }
        }
    }
}
