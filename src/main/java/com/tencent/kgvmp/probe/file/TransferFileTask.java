/*
 * Collects log files from an app-private path, zips a bounded number of them, and uploads the
 * archive to remote object storage as a probe task, while filling a report map that is sent
 * afterwards. The task runner is expected to call execute and then report. execute validates and
 * fills in the params map, lists and sizes the files, then zips them beside the log path. It then
 * either PUTs the zip to a host and auth code supplied in the params, or posts it as a signed form
 * to the manager's server address. The status and errorCode fields set by execute decide whether
 * report sends the reportData map or holds it back for a retry.
 */
package com.tencent.kgvmp.probe.file;

import android.content.Context;
import android.util.Log;

import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.f.base.Task;
import com.tencent.kgvmp.f.net.EventId;
import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.f.net.HttpClient;
import com.tencent.kgvmp.transceiver.report.ReportManager;
import com.tencent.kgvmp.f.status.ErrorCode;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.f.status.TaskStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance covers one task id; params holds the message fields and gains defaults from
 * checkParamValid, and status moves between TaskStatus codes across repeated execute calls.
 */
public class TransferFileTask extends Task {
    private Context context = null;
    /**
     * Log tag shared by every Logger and Log call in this class.
     */
    private String tag = ProbeConfig.sdkTag;

    /**
     * The message map is copied into a fresh params map, so later default-filling in
     * checkParamValid writes to this copy and not to msg.
     */
    public TransferFileTask(Context context, String taskName, long taskId, String taskType, Map msg) {
        this.context = context;
        this.taskName = taskName;
        this.taskId = taskId;
        this.taskType = taskType;
        this.reportData = new HashMap();
        this.params = new HashMap();
        this.params.putAll(msg);
        this.reportData.put("taskid", String.valueOf(taskId));
        this.reportData.put("event_id", EventId.getId());
        this.reportData.put("event_type", taskName);
        // Every report key is created up front with an empty string, so a task that fails early
        // still reports the full key set, with blanks for the steps it never reached.
        this.reportData.put("network_type", "");
        this.reportData.put("client_addr", "");
        this.reportData.put("filename", "");
        this.reportData.put("filesize", "");
        this.reportData.put("client_path", "");
        this.reportData.put("server_path", "");
        this.reportData.put("upload_time", "");
        this.reportData.put("event_code", "");
        this.reportData.put("event_total_time", "");
    }


    /**
     * @param zipFile 需要上传的文件的绝对路径，如/data/data/..../test.zip
     * @param dstName COS上的路径，如111/test.zip，相对路径，不是绝对路径
     */
    private int uploadFileToCos(String zipFile, String dstName) {
        TransceiverManager tm = TransceiverManager.getInstance();
        // Request time in whole seconds; the same value goes into both the signed string and the
        // stime form field, so both must use this one variable.
        String stime = String.valueOf(System.currentTimeMillis() / 1000);
        // The string to sign lists the fields in alphabetical key order; it must match the
        // httpFields values exactly, or the server-side signature check would differ.
        String src = String.format("accounttype=%s&appid=%s&clienttype=%s&dstname=%s&gameid=%s&openid=%s&stime=%s&type=%s",
                tm.channel,
                tm.packageName,
                tm.appVersion,
                dstName,
                tm.packageName,
                tm.openId,
                stime,
                ProbeConfig.UPLOAD_TYPE);

        // The signature goes with the other fields as the sig form field.
        String sign = EventId.sign(src, tm.logSignKey);
        Logger.info(tag, String.format("[TransferFileTask.uploadFileToCos] Client request sig info\nsrc:%s \nsig:%s", src, sign));

        Map<String, String> httpFields = new HashMap<String, String>();
        httpFields.put("accounttype", tm.channel);
        httpFields.put("appid", tm.packageName);
        httpFields.put("clienttype", tm.appVersion);
        httpFields.put("dstname", dstName);
        httpFields.put("gameid", tm.packageName);
        httpFields.put("openid", tm.openId);
        httpFields.put("stime", stime);
        httpFields.put("type", ProbeConfig.UPLOAD_TYPE);
        httpFields.put("sig", sign);

        HttpClient httpClient = new HttpClient();
        httpClient.setConnectTimeout(ProbeConfig.HTTP_TIMEOUT);
        httpClient.setReadTimeout(ProbeConfig.HTTP_TIMEOUT);

        // postForm sends the fields together with the zip file; a null result is treated below as
        // no response.
        String response = httpClient.postForm(tm.serverAddress, httpFields, zipFile);

        try {
            // A null response maps to ERROR_HTTP_RESP_NULL, which execute turns into REDO so the
            // task can be retried.
            if (response == null) {
                return ErrorCode.ERROR_HTTP_RESP_NULL.getCode();
            }
            Logger.info(tag, "[TransferFileTask.uploadFileToCos] Remote cosServer response:" + response);
            JSONObject jsonResp = new JSONObject(response);
            // getBoolean throws JSONException when "res" is missing or not boolean, which leads to
            // the parse error code below.
            Boolean isUploadSuccess = jsonResp.getBoolean("res");
            if (isUploadSuccess) {
                return ErrorCode.SUCCESS.getCode();
            } else {
                Logger.error(tag, "[TransferFileTask.uploadFileToCos] Remote cosServer response:cos auth fail");
                return ErrorCode.ERROR_AUTH_COS.getCode();
            }
        } catch (JSONException e) {
            Logger.error(tag, "[TransferFileTask.uploadFileToCos] Parse json from cosServer response fail ");
        } finally {
            //清理zip文件
            FileUtil.deleteFileAtPath(zipFile);
        }

        // Reached only after a JSONException; the finally block has already deleted the zip, as it
        // does on every return path of this method.
        return ErrorCode.ERROR_DATA_UPLOAD_PARSE.getCode();
    }

    /**
     * 直接用下发的授权信息上传到cos
     */
    private int putFileToCos(String zipFile, String dstName, String host, String authCode) {
        // Checks the host before sending anything; each failed check returns
        // ERROR_PARAM_TASK_INVALID, which execute turns into FAILED rather than a retry.
        Logger.error(tag, "[TransferFileTask.putFileToCos] host=" + host);

        if (host == null || host.length() < 10) {
            Logger.error(tag, "[TransferFileTask.putFileToCos] host==null||host.length()<10");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
        }
        // The host must begin with the configured default bucket and end with the configured
        // default domain.
        if (!host.startsWith(ProbeConfig.COS_DEFAULT_BUCKET) || !host.endsWith(ProbeConfig.COS_DEFAULT_DOMAIN)) {
            Logger.error(tag, "[TransferFileTask.putFileToCos] parse COS_DEFAULT_BUCKET or COS_DEFAULT_DOMAIN failed");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
        }
        String hostArray[] = host.split("\\.");
        // After those prefix and suffix checks, the host must split into exactly five
        // dot-separated labels; a host with four or six labels is rejected.
        if (hostArray.length != 5) {
            Logger.error(tag, "[TransferFileTask.putFileToCos] parse hostArray length failed:" + hostArray.length);
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
        }

        // The first label must end with the configured app id and the second must be "cos" in any
        // letter case; the empty if-branch means the checks passed.
        if (hostArray[0].endsWith(ProbeConfig.COS_DEFAULT_APPID) && hostArray[1].compareToIgnoreCase("cos") == 0) {
        } else {
            Logger.error(tag, "[TransferFileTask.putFileToCos] parse COS_DEFAULT_APPID or cos failed");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
        }

        String remoteFileUrl = String.format("https://%s/%s", host, dstName);
        HttpClient httpClient = new HttpClient();
        httpClient.setConnectTimeout(ProbeConfig.HTTP_TIMEOUT);
        httpClient.setReadTimeout(ProbeConfig.HTTP_TIMEOUT);

        // putFile returns an HTTP status code; 0 is handled below as no response.
        int response = httpClient.putFile(remoteFileUrl, authCode, zipFile);

        //清理zip文件
        FileUtil.deleteFileAtPath(zipFile);

        // Only 0 maps to the retryable ERROR_HTTP_RESP_NULL; any status other than 200, such as
        // 403 or 500, is reported as ERROR_AUTH_COS and ends in FAILED.
        if (response == 0) {
            //response is null
            return ErrorCode.ERROR_HTTP_RESP_NULL.getCode();
        } else if (response == HttpURLConnection.HTTP_OK) {
            //成功
            return ErrorCode.SUCCESS.getCode();
        } else {
            Logger.error(tag, "[TransferFileTask.putFileToCos] Remote cosServer response:cos auth fail");
            return ErrorCode.ERROR_AUTH_COS.getCode();
        }
    }

    /**
     * Adds up the byte lengths of the first maxFileNum entries in list order, the same entries
     * zipFiles will compress; an out-of-range maxFileNum gives 0, which isFileSizeValid rejects.
     */
    private int sumFileSize(ArrayList files, int maxFileNum) {
        if (maxFileNum < 1 || maxFileNum > ProbeConfig.MAX_FILE_NUM) {
            return 0;
        }
        int sumFileSize = 0;
        int count = 0;
        Iterator iter = files.iterator();
        while (iter.hasNext()) {
            // Example: with four entries of 100, 200, 300 and 400 bytes and maxFileNum 3, the loop
            // stops before the fourth and returns 600.
            if (count >= maxFileNum)
                break;
            FileTimeEntry entry = (FileTimeEntry) iter.next();
            sumFileSize += entry.file.length();
            count++;
        }
        return sumFileSize;
    }

    /**
     * Writes the first maxFileNum entries into a new zip at zipFilePath and returns SUCCESS,
     * ERROR_SYSTEM_NO_FILE or ERROR_SYSTEM_IO.
     */
    private int zipFiles(ArrayList files, String zipFilePath, int maxFileNum) {
        FileInputStream fileIn = null;
        ZipOutputStream zipOut = null;
        int ret = ErrorCode.SUCCESS.getCode();

        File zipFile = new File(zipFilePath);

        try {
            // FileOutputStream creates or truncates the zip, so a leftover archive from an earlier
            // run is overwritten.
            zipOut = new ZipOutputStream(new FileOutputStream(zipFile));

            int count = 0;
            Iterator iter = files.iterator();
            while (iter.hasNext()) {
                FileTimeEntry entry = (FileTimeEntry) iter.next();
                fileIn = new FileInputStream(entry.file);
                // Entries are named by bare file name; listLogFiles returns at most the direct
                // children of one directory, so these names do not collide.
                zipOut.putNextEntry(new ZipEntry(entry.file.getName()));
                byte[] buffer = new byte[1024];
                int r;
                while ((r = fileIn.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, r);
                }
                fileIn.close();
                //压缩指定数量的文件
                if (++count >= maxFileNum)
                    break;
            }
            // Closing the stream writes the zip's central directory; the finally block closes
            // again in case an exception skipped this line.
            zipOut.close();
        } catch (FileNotFoundException e) {
            ret = ErrorCode.ERROR_SYSTEM_NO_FILE.getCode();
        } catch (IOException e) {
            ret = ErrorCode.ERROR_SYSTEM_IO.getCode();
        } finally {
            try {
                if (zipOut != null)
                    zipOut.close();
                if (fileIn != null)
                    fileIn.close();
            } catch (IOException e) {
            }
            // The result is returned from finally, after both streams have been closed.
            return ret;
        }
    }

    /**
     * Returns a single entry for a file path, the direct child files of a directory
     * (subdirectories are skipped), or an empty list when the path is missing or cannot be listed.
     */
    private ArrayList listLogFiles(String path) {
        ArrayList files = new ArrayList();

        if (!FileUtil.fileExists(path)) {
            return files;
        }
        File file = new File(path);
        if (file.isFile()) {
            files.add(new FileTimeEntry(file));
        } else if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            // listFiles gives null when the directory cannot be read, and this returns the empty
            // list, which execute reports as ERROR_SYSTEM_FILELIST_EMPTY.
            if (childFiles == null)
                return files;
            for (File childFile : childFiles) {
                if (childFile.isFile())
                    files.add(new FileTimeEntry(childFile));
            }
        }
        //排序后倒序
        Collections.sort(files);
        // The final order is the reverse of FileTimeEntry's natural order, and this order decides
        // which files count toward maxFileNum in both sumFileSize and zipFiles.
        Collections.reverse(files);
        return files;
    }

    private boolean isFileSizeValid(int filesize, int maxFileSize) {
        // Accepts sizes from 1 up to and including maxFileSize; a total of 0 is refused, as is any
        // total above the limit.
        if (maxFileSize >= filesize && filesize != 0)
            return true;
        else
            return false;
    }

    private boolean isPathAllowed(String filepath) {
        // The rule is a substring test on the resolved path, not a check on a path prefix.
        String packagename = TransceiverManager.getInstance().getPackageName();
        String canonicalPath;
        try {
            // getCanonicalPath resolves "..", "." and symbolic links first, so a path that names
            // the package but then climbs out of it with ".." is judged by where it really ends
            // up.
            canonicalPath = new File(filepath).getCanonicalPath();
        } catch (IOException e) {
            return false;
        }
        //路径必须包含当前应用包名
        if (!canonicalPath.contains(packagename))
            return false;
        else
            return true;
    }

    private Boolean hasRwPermission() {
        return true;
    }

    @Override
    public void execute() {
        // Start time for event_total_time, which the finally block fills in.
        long allTimeStart = System.currentTimeMillis();
        if (status == TaskStatus.TODO.getCode()) {
            status = TaskStatus.DOING.getCode();
        } else if (status == TaskStatus.DOING.getCode()) {
            status = TaskStatus.REDO.getCode();
        } else if (status != TaskStatus.REDO.getCode()) {
            Logger.error(tag, String.format("[TransferFileTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskId, status));
            status = TaskStatus.FAILED.getCode();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
            return;
        }

        Logger.info(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Begin,Current status is %d ", taskId, status));
        Logger.info(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s", taskId, taskId, taskName, taskType, params.toString()));
        try {
            //执行任务次数
            runCount++;
            // runCount rises on every accepted run, so a task that keeps getting REDO is discarded
            // once it exceeds ProbeConfig.maxRunCount.
            if (runCount > ProbeConfig.maxRunCount) {
                Logger.error(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Discard: it has run %d times", taskId, runCount));
                status = TaskStatus.DISCARD.getCode();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
                return;
            }

            //STEP1、检查输入参数合法性
            if (!checkParamValid()) {
                Logger.error(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: CheckParamValid fail", taskId));
                status = TaskStatus.FAILED.getCode();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                return;
            }
            /**
             * 检查文件路径（GDPR），路径必须包含当前应用包名
             */
            if (!isPathAllowed((String) params.get("logPath"))) {
                // Reached when the resolved logPath does not contain the app package name; no
                // report field has been filled yet.
                Logger.error(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: checkFileGDPR fail", taskId));
                status = TaskStatus.FAILED.getCode();
                errorCode = ErrorCode.ERROR_PRIVATE_FILE.getCode();
                return;
            }

            //数据上报设置
            this.reportData.put("filename", params.get("logPath"));
            // The file name field gets the whole logPath, not just the last path segment.
            this.reportData.put("client_path", params.get("logPath"));
            this.reportData.put("server_path", params.get("destName"));
            this.reportData.put("network_type", TransceiverManager.getInstance().netAccessType);
            this.reportData.put("client_addr", TransceiverManager.getInstance().clientIp);

            //STEP2、检查存储卡可读可写权限，
            if (!hasRwPermission()) {
                Logger.error(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: No rw permission", taskId));
                status = TaskStatus.FAILED.getCode();
                errorCode = ErrorCode.ERROR_AUTH_EXTERNAL_STORAGE.getCode();
                return;
            }

            //STEP3、检查log目录/文件是否存在
            String logPath = (String) params.get("logPath");
            // Existence is checked again here because the path may have vanished since
            // isPathAllowed resolved it.
            if (!FileUtil.fileExists(logPath)) {
                Logger.error(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Can not find log file:%s", taskId, logPath));
                status = TaskStatus.FAILED.getCode();
                errorCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getCode();
                return;
            }

            //STEP4、检查上传附件大小
            //该maxfileNum配置的是最大压缩文件数，而不是序号（序号+1=文件数量）
            int maxFileNum = Integer.valueOf((String) params.get("maxFileNum"));
            // maxFileNum was clamped or defaulted by checkParamValid above, so Integer.valueOf
            // cannot throw here for a missing or bad value.
            ArrayList fileItems = listLogFiles(logPath);
            Iterator iterator = fileItems.iterator();
            while (iterator.hasNext()) {
                FileTimeEntry entry = (FileTimeEntry) iterator.next();
                Log.v(tag, String.format("%s %s %d %d", entry.file.getParent(), entry.file.getAbsolutePath(), entry.file.lastModified(), entry.file.length()));
            }
            // An existing but empty directory, or one holding only subdirectories, ends the task
            // here.
            if (fileItems.size() == 0) {
                Logger.error(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Get src filelist is empty: %s", taskId, String.valueOf(fileItems.size())));
                status = TaskStatus.FAILED.getCode();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getCode();
                return;
            }

            // The summed size is put into the report before the size check, so a rejected task
            // still reports the size that caused it.
            int filesize = sumFileSize(fileItems, maxFileNum);
            this.reportData.put("filesize", String.valueOf(filesize));

            //检查源文件大小
            if (!isFileSizeValid(filesize, Integer.valueOf((String) params.get("maxFileSize")))) {
                Logger.error(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Src filesize is not ok: %s", taskId, String.valueOf(filesize)));
                status = TaskStatus.FAILED.getCode();
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getCode();
                return;
            }

            //STEP6、开始准备zip文件路径
            String zipFilePath = logPath + "enq.zip";
            // The zip sits beside the log path, not inside it: "/x/logs/" and "/x/logs" both give
            // "/x/logsenq.zip", and a file path "/x/a.log" gives "/x/a.logenq.zip".
            if (logPath.endsWith("/")) {
                zipFilePath = logPath.substring(0, logPath.length() - 1) + "enq.zip";
            }

            /* STEP7.1、压缩日志文件 */
            errorCode = zipFiles(fileItems, zipFilePath, maxFileNum);
            // Taken after compression, so upload_time covers the existence check and the upload,
            // not the zipping.
            long compressTime = System.currentTimeMillis();
            if (errorCode != ErrorCode.SUCCESS.getCode()) {
                Logger.error(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Compress zip file %s", taskId, zipFilePath));
                status = TaskStatus.FAILED.getCode();
                return;
            }

            //STEP7.2、检查zip文件是否存在
            if (!FileUtil.fileExists(zipFilePath)) {
                Logger.error(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Can not find zip file %s", taskId, zipFilePath));
                status = TaskStatus.FAILED.getCode();
                errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getCode();
                return;
            }

            /* STEP8、上传zip文件到COS服务 */
            //动态下发URL与AUTH时直接上传到cos
            if (params.containsKey("authCode") && params.containsKey("url") && ((String) params.get("url")).length() > 1 && ((String) params.get("authCode")).length() > 1) {
                errorCode = putFileToCos(zipFilePath, (String) params.get("destName"), (String) params.get("url"), (String) params.get("authCode"));
            } else {
                //否则使用uploadFileToCos方法，上传到后台
                errorCode = uploadFileToCos(zipFilePath, (String) params.get("destName"));
            }


            long uploadTime = System.currentTimeMillis();
            this.reportData.put("upload_time", String.valueOf(uploadTime - compressTime));

            // Only a missing response (timeout) leads to REDO and a later retry; auth and parse
            // errors end in FAILED, and both upload methods have already deleted the zip in their
            // code paths shown.
            if (errorCode == ErrorCode.SUCCESS.getCode()) {
                status = TaskStatus.DONE.getCode();
            } else if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getCode()) {
                status = TaskStatus.REDO.getCode();
                Logger.error(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Fail:response is null(timeout) ", taskId));
            } else {
                status = TaskStatus.FAILED.getCode();
                Logger.error(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Faild:remote cos server error(auth fail/parse fail) ", taskId));
            }
            return;

        } catch (Exception e) {
            // Any runtime exception, such as a ClassCastException from a non-string param, ends
            // the task as FAILED with an unknown-failure code.
            status = TaskStatus.FAILED.getCode();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
            Logger.info(tag, String.format("[TransferFileTask.executeTask] Taskid=%d Fail:\n%s", taskId, e.toString()));
            return;
        } finally {
            // Runs after each return inside the try, so every run past the status gate records the
            // final errorCode and the total elapsed milliseconds.
            Logger.info(tag, String.format("[TransferFileTask.executeTask] Taskid=%d End ", taskId));
            //STEP9.1、增加上报错误码字段
            this.reportData.put("event_code", String.valueOf(errorCode));

            //STEP9.2、增加上报总耗时字段
            long allTimeEnd = System.currentTimeMillis();
            this.reportData.put("event_total_time", String.valueOf(allTimeEnd - allTimeStart));
        }
    }

    /**
     * 检查并补全任务参数
     * logPath log目录（绝对路径），必须有
     * destName 传输到COS上的文件名（相对路径），必须有
     * maxFileNum 从log目录下最多取maxFileNum个文件，可选
     * maxFileSize 最多取log目录下maxFileSize大小的文件，单位Byte，可选
     */
    public boolean checkParamValid() {
        // Returns false only when params is null or type, logPath or destName is missing or empty;
        // the optional fields are filled in or corrected rather than rejected.
        if (params == null) {
            return false;
        }
        //必须有
        if (!params.containsKey("type")) {
            return false;
        }
        //必须有
        if (!params.containsKey("logPath") || params.get("logPath") == null || ((String) params.get("logPath")).length() < 1)
            return false;
        //必须有
        if (!params.containsKey("destName") || params.get("destName") == null || ((String) params.get("destName")).length() < 1)
            return false;

        // A missing or empty bucket falls back to the configured default bucket.
        if (!params.containsKey("bucket") || params.get("bucket") == null || ((String) params.get("bucket")).length() < 1) {
            params.put("bucket", ProbeConfig.COS_DEFAULT_BUCKET);
        }

        //可选
        try {
            // Integer.valueOf throws for a null or non-numeric value, and the catch below
            // substitutes the maximum; e.g. "0", "abc" or a missing key all become MAX_FILE_NUM.
            int maxFileNum = Integer.valueOf((String) params.get("maxFileNum"));
            if (maxFileNum < 1 || maxFileNum > ProbeConfig.MAX_FILE_NUM) {
                params.put("maxFileNum", String.valueOf(ProbeConfig.MAX_FILE_NUM));
            }
        } catch (Exception e) {
            params.put("maxFileNum", String.valueOf(ProbeConfig.MAX_FILE_NUM));
        }

        //可选
        try {
            // The same rule applies to maxFileSize in bytes: any value outside 1..MAX_FILE_SIZE,
            // unparsable or missing, becomes MAX_FILE_SIZE, so the limit can only be tightened,
            // never raised.
            int maxFileSize = Integer.valueOf((String) params.get("maxFileSize"));
            if (maxFileSize < 1 || maxFileSize > ProbeConfig.MAX_FILE_SIZE) {
                params.put("maxFileSize", String.valueOf(ProbeConfig.MAX_FILE_SIZE));
            }
        } catch (Exception e) {
            params.put("maxFileSize", String.valueOf(ProbeConfig.MAX_FILE_SIZE));
        }
        return true;
    }

    @Override
    public void report() {
        // Report sending depends on status alone, so it must come after execute has set a terminal
        // status.
        Logger.info(tag, "report status=" + String.valueOf(status));
        // Unfinished tasks and tasks awaiting retry send nothing; only DONE, FAILED, DISCARD and
        // the other codes not listed here are sent.
        if (status == TaskStatus.UPLOAD.getCode() || status == TaskStatus.REDO.getCode() || status == TaskStatus.DOING.getCode() || status == TaskStatus.TODO.getCode()) { //已上报  重做  正在做  待做
            return;
        }
        ReportManager.getInstance().report(taskType, this.reportData);
        // Marking UPLOAD makes any later report call return early, so each finished task is sent
        // at most once.
        status = TaskStatus.UPLOAD.getCode();
    }
}
