package com.tencent.kgvmp.handler;

import java.io.File;
import java.util.HashMap;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.log.DeviceUtil;
import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.log.HttpClient;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportSender;
import com.tencent.kgvmp.report.ResultCode;

class ConfigDownloadTask implements Runnable {
    final VendorDispatcher owner;

    ConfigDownloadTask(VendorDispatcher dispatcher) {
        this.owner = dispatcher;
    }

    @Override
    public void run() {
        Logger.info(VendorDispatcher.logTag, "start to download spa config.");

        ResultCode result = ResultCode.VMP_SUCCESS;
        HashMap<String, String> map = new HashMap<String, String>();
        long start = System.currentTimeMillis();
        map.put("tag", "3");
        try {
            Logger.info(VendorDispatcher.logTag, "SSPHelper: download config thread start.");

            String configUrl = Constants.configUrl;
            // 是否是调试模式
            if (ReportConfig.isDebugMode()) {
                configUrl = Constants.debugConfigUrl;
                map.put("debug", "1");
            }
            configUrl = configUrl + ReportConfig.getPackageName() + "&brand=" + 
                DeviceUtil.getManufacturer().toLowerCase() + 
                "&model=" + DeviceUtil.getModel().toLowerCase();
            Logger.info(VendorDispatcher.logTag, "SSPHelper: spa config download url: " + configUrl);
            HttpClient httpClient = new HttpClient();
            // 设置连接超时为5秒
            httpClient.setConnectTimeout(5000);
            // 设置读取超时为5秒
            httpClient.setReadTimeout(5000);
            String cfg = httpClient.get(configUrl);

            result = this.owner.parseConfig(cfg);
            if (cfg != null && !cfg.isEmpty()) {
                // 将配置保存到文件
                String filePath = ReportSender.getReportDir() + File.separator + Constants.configFileName;
                Logger.warn(VendorDispatcher.logTag, "SSPHelper: save path: " + filePath);
                FileUtil.writeFile(filePath, cfg);
            } else {
                result = ResultCode.DOWNLOAD_CONFIG_EMPTY;
            }
        } catch (Throwable t) {
            Logger.warn(VendorDispatcher.logTag, "SSPHelper: : download cloud config exception.");
            t.printStackTrace();
            result = ResultCode.DOWNLOAD_CODE_EXCEPTION;
        } finally {
            try {
                long runTime = System.currentTimeMillis() - start;
                map.put("run_time", String.valueOf(runTime));
                map.put("result", result.getValue());
                Logger.info(VendorDispatcher.logTag, "SSPHelper: download config thread run time: " + runTime);
                ReportSender.sendReport(map);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warn(VendorDispatcher.logTag, "SSPHelper: report download result exception. ");
            }
        }
    }
}
