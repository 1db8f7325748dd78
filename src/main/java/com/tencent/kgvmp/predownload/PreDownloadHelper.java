/*
 * Finds a pre-downloaded package file on external storage using two sources of channel paths. One
 * is a cloud list of channel names to relative directories, fetched by form POST and cached as
 * .vmppdcloud in the report data directory. The other is a local pdinfo file, AES-encrypted and
 * Base64-encoded, that maps channel names to paths. findPredownloadPath refreshes both lazily
 * through checkCloudConfig, probes candidate directories in order, and records a channel and
 * source flag per file name for getPredownloadChannel and getPredownloadFlag. saveGameInfo goes
 * the other way: it writes the version pair, encrypted with the same key and IV, to .vmppd and
 * reports the result.
 */
package com.tencent.kgvmp.predownload;

import android.os.Environment;
import android.util.Base64;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.f.net.HttpClient;
import com.tencent.kgvmp.onesdk.TGPAPlugin;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportSender;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.log.DeviceUtil;
import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.log.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreDownloadHelper {
    private static final String TAG = Constants.LOG_TAG;
    /**
     * Set through volatile double-checked locking in getInstance, so at most one instance is
     * created.
     */
    private static volatile PreDownloadHelper instance;
    /**
     * Maps channel name to an ArrayList of paths relative to external storage. It is null until a
     * cloud or cached reply parses, and can be an empty map if a reply had no complete entries,
     * which checkCloudConfig still treats as loaded.
     */
    private HashMap cloudConfig;
    /**
     * Maps channel name to the path from the pdinfo file. It stays null while that file is missing
     * or fails before parsing, so loading is retried on every lookup.
     */
    private HashMap localConfig;
    /**
     * Epoch seconds of the last cloud attempt, successful or not; 0 means never tried.
     */
    private long lastCloudUpdate;
    // file name -> "channel,flag" (0: found in cloud path, 1: found in local pdinfo path, -1: not found)
    private HashMap predownloadInfo;


    public static PreDownloadHelper getInstance() {
        if (instance == null) {
            synchronized (PreDownloadHelper.class) {
                if (instance == null) {
                    instance = new PreDownloadHelper();
                }
            }
        }
        return instance;
    }

    private PreDownloadHelper() {
        this.predownloadInfo = new HashMap();
        this.lastCloudUpdate = 0L;
    }

    /**
     * Returns the channel part of the record written by findPredownloadPath: for example "abc,0"
     * gives "abc" and "none,-1" gives "none". It also returns "none" for a null name or a file
     * never looked up.
     */
    public String getPredownloadChannel(String fileName) {
        if (fileName == null) {
            return "none";
        }

        String info = (String) this.predownloadInfo.get(fileName);
        if (info == null) {
            return "none";
        }

        // Records are written as channel,flag, but a channel name containing a comma splits into
        // more than two parts, and then the whole record is returned.
        String[] channelInfo = info.split(",");
        if (channelInfo.length == 2) {
            return channelInfo[0];
        } else {
            return info;
        }
    }

    /**
     * Returns "0" for a cloud path hit, "1" for a pdinfo path hit, "-1" when searched but not
     * found, "-2" when never searched, and "-3" for a null name.
     */
    public String getPredownloadFlag(String fileName) {
        if (fileName == null) {
            return "-3";
        }

        String info = (String) this.predownloadInfo.get(fileName);
        if (info == null) {
            return "-2";
        }

        String[] channelInfo = info.split(",");
        if (channelInfo.length == 2) {
            return channelInfo[1];
        } else {
            return info;
        }
    }

    /**
     * While cloudConfig is null, every call requests it again. Once it is set, a refresh happens
     * only after 43200 seconds (12 hours), and both times are in seconds. A failed request falls
     * back to the cached .vmppdcloud reply. lastCloudUpdate is stamped before the request, so a
     * failed refresh that leaves the old map in place waits another 12 hours.
     */
    private void checkCloudConfig() {
        long currTime = System.currentTimeMillis() / 1000L;
        if (this.cloudConfig == null) {
            Logger.debug(TAG, "PreDownloadHelper:checkCloudConfig: last cloud request failed, need request again.");
            this.lastCloudUpdate = currTime;
            if (!requestCloudConfig()) {
                loadLocalCloudConfig();
            }
        } else if (currTime - this.lastCloudUpdate > 43200L) {
            Logger.debug(TAG, "PreDownloadHelper:checkCloudConfig: last update > half day, need update. lastTime: " + this.lastCloudUpdate);
            this.lastCloudUpdate = currTime;
            if (!requestCloudConfig()) {
                loadLocalCloudConfig();
            }
        } else {
            Logger.debug(TAG, "PreDownloadHelper:checkCloudConfig: last update < half day, don't need update. lastTime: " + this.lastCloudUpdate);
        }
        // Once localConfig is non-null the pdinfo file is not read again, so later changes to it
        // go unseen.
        if (this.localConfig == null) {
            loadLocalPdInfo();
        }
    }

    /**
     * Sends channel, package, device and SDK identifiers as a URL-encoded form body. Returns true
     * only when the reply has ret 0, a data field, and at least one complete channel entry.
     */
    private boolean requestCloudConfig() {
        String response = "";
        StringBuilder strBuilder = new StringBuilder();
        Map params = new HashMap();
        params.put("channel_id", ReportConfig.getChannelId());
        params.put("app_name", ReportConfig.getPackageName());
        params.put("manufacturer", String.valueOf(DeviceUtil.getManufacturer()));
        params.put("model", String.valueOf(DeviceUtil.getModel()));
        params.put("sdk_version", "1.3.7.1.310");
        params.put("sdk_code", String.valueOf(37));
        try {
            boolean first = true;
            // HashMap iteration order is unspecified, so the parameter order in the body is not
            // fixed.
            for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    strBuilder.append('&');
                }
                strBuilder.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
                strBuilder.append('=');

                strBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            Logger.debug(TAG, "PreDownloadHelper:checkCloudConfig: post data: " + strBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "PreDownloadHelper:checkCloudConfig: cloud request urlencode exception.");
        }
        String strCloudUrl;
		if (ReportConfig.isTestEnv()) {
			strCloudUrl = Constants.PREDOWNLOAD_CONFIG_TEST_URL;
		} else {
			strCloudUrl = Constants.PREDOWNLOAD_CONFIG_URL;
		}
		
		// Any exception while parsing the reply is caught below and returns false, which lets
		// checkCloudConfig fall back to the cached copy.
		response = new HttpClient().post(strCloudUrl, strBuilder.toString());
		
        try {
            Logger.debug(TAG, "PreDownloadHelper:checkConfigFromCloud: response content: " + response);
            JSONObject rspObj = new JSONObject(response);
            // A missing ret field counts as failure (-1).
            int ret = -1;
            if (rspObj.has("ret")) {
                ret = rspObj.getInt("ret");
            }
            if (ret == 0) {
                if (rspObj.has("data")) {
                    // The raw reply is cached before parsing, so a reply with ret 0 and data is
                    // stored even if parseCloudConfig then finds no usable entries.
                    String recordFilePath = ReportSender.getDataDir() + File.separator + ".vmppdcloud";
                    if (FileUtil.fileExists(recordFilePath)) {
                        FileUtil.deleteFileAtPath(recordFilePath);
                    }
                    FileUtil.writeFile(recordFilePath, response);
                    return parseCloudConfig(rspObj);
                }
            }
            Logger.debug(TAG, "PreDownloadHelper:checkConfigFromCloud: parse cloud config error.");
            return false;
        } catch (Exception e) {
            Logger.debug(TAG, "PreDownloadHelper:checkConfigFromCloud: cloud config parse json exception.");
        }
        return false;
    }

    /**
     * Applies the same ret and data checks to the cached reply, which is the last one that had ret
     * 0 and data, so lookups can still proceed when the network request fails.
     */
    private boolean loadLocalCloudConfig() {
        String recordFilePath = ReportSender.getDataDir() + File.separator + ".vmppdcloud";
        if (!FileUtil.fileExists(recordFilePath)) {
            Logger.debug(TAG, "PreDownloadHelper:checkConfigFromLocal: can not find cloud config.");
            return false;
        }
        try {
            String json = FileUtil.readFile(recordFilePath);
            JSONObject rspObj = new JSONObject(json);
            int ret = -1;
            if (rspObj.has("ret")) {
                ret = rspObj.getInt("ret");
            }
            if (ret == 0 && rspObj.has("data")) {
                return parseCloudConfig(rspObj);
            }
            Logger.debug(TAG, "PreDownloadHelper:checkConfigFromLocal: parse local cloud config error.");
            return false;
        } catch (Exception e) {
            Logger.debug(TAG, "PreDownloadHelper:checkConfigFromLocal: read local cloud config exception.");
        }
        return false;
    }

    /**
     * Rebuilds cloudConfig by grouping predown_path values under channel_name, skipping entries
     * that lack channel_id, channel_name or predown_path. For example, two entries for channel "a"
     * with paths "p1" and "p2" give a -> [p1, p2]. The map is replaced before the loop, so an
     * error inside the loop or an array with no complete entries leaves it partial or empty but
     * non-null.
     */
    private boolean parseCloudConfig(JSONObject rspObj) {
        try {
            JSONArray dataArray = rspObj.getJSONArray("data");
            this.cloudConfig = new HashMap();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dataObj = dataArray.getJSONObject(i);
                if (dataObj.has("channel_id") && dataObj.has("channel_name") && dataObj.has("predown_path")) {
                    Logger.debug(TAG, "PreDownloadHelper:parseCloudConfig: 1111111");
                    String channel_name = dataObj.getString("channel_name");
                    String predown_path = dataObj.getString("predown_path");
                    Logger.debug(TAG, "PreDownloadHelper:parseCloudConfig: add map channel  " + channel_name + "  path " + predown_path);
                    if (this.cloudConfig.containsKey(channel_name)) {
                        ArrayList pathList = (ArrayList) this.cloudConfig.get(channel_name);
                        pathList.add(predown_path);
                    } else {
                        ArrayList pathList = new ArrayList();
                        pathList.add(predown_path);
                        this.cloudConfig.put(channel_name, pathList);
                    }
                } else {
                    Logger.debug(TAG, "PreDownloadHelper:parseCloudConfig: pase cloud config data exception, can not find id & channel & path.");
                }
            }
            if (this.cloudConfig.size() > 0) {
                return true;
            }
            Logger.debug(TAG, "PreDownloadHelper:parseCloudConfig: pase cloud config data failed, can not find channel & path.");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "PreDownloadHelper:parseCloudConfig: pase cloud config data exception.");
        }
        return false;
    }

    private void loadLocalPdInfo() {
        // Reads external storage plus Android/TGPA/.<package name>.pdinfo, so each package reads
        // its own file.
        String pdLocalPath = Environment.getExternalStorageDirectory() + File.separator + "Android/TGPA/." + ReportConfig.getPackageName() + ".pdinfo";
        if (FileUtil.fileExists(pdLocalPath)) {
            try {
                String json = FileUtil.readFile(pdLocalPath);
                // The file holds NO_WRAP Base64 text of AES/CBC ciphertext under the same key and
                // IV as encrypt. A wrong key or corrupt data throws here and leaves localConfig as
                // it was.
                byte[] decJsonData = decrypt(Base64.decode(json.getBytes(), Base64.NO_WRAP));
                String decJson = new String(decJsonData);
                Logger.debug(TAG, "PreDownloadHelper:checkLocalPDInfo: local pdinfo content: " + decJson);
                JSONObject rspObj = new JSONObject(decJson);
                // Each top-level key is a channel name whose object must contain a path; channels
                // without one are left out. An exception after this point leaves a partial,
                // non-null map.
                this.localConfig = new HashMap();
                Iterator pdInfoIter = rspObj.keys();
                while (pdInfoIter.hasNext()) {
                    String channelKey = (String) pdInfoIter.next();
                    JSONObject channelObj = rspObj.getJSONObject(channelKey);
                    if (channelObj.has("path")) {
                        String channelPath = channelObj.getString("path");
                        this.localConfig.put(channelKey, channelPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug(TAG, "PreDownloadHelper:checkLocalPDInfo: exception");
            }
        } else {
            Logger.debug(TAG, "PreDownloadHelper:checkLocalPDInfo: can not get pdinfo.");
        }
    }

    /**
     * Returns the directory holding fileName, or null, and records the result in predownloadInfo.
     * Cloud directories come back with a trailing separator and pdinfo directories without one.
     * Because the maps are HashMaps, which channel wins when several hold the file is not fixed.
     */
    public String findPredownloadPath(String fileName) {
        Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: get predownload path for file: " + fileName);
        checkCloudConfig();
        if (this.cloudConfig != null) {
            Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: check cloud channel path.");
            for (Map.Entry entry : (Set<Map.Entry>) this.cloudConfig.entrySet()) {
                String channel = (String) entry.getKey();
                for (String path : (ArrayList<String>) entry.getValue()) {
                    // Cloud paths are relative. With storage "/sdcard" and path "games/pd",
                    // realPath is "/sdcard/games/pd/" and the file is checked at
                    // "/sdcard/games/pd/" plus fileName.
                    String realPath = Environment.getExternalStorageDirectory().getPath() + File.separator + path + File.separator;
                    String filePathStr = realPath + fileName;
                    if (FileUtil.fileExists(filePathStr)) {
                        Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: pkg file was found by channel " + channel + " , in " + realPath);
                        this.predownloadInfo.put(fileName, channel + ",0");
                        return realPath;
                    }
                    Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: pkg file was found by channel " + channel + " , in " + realPath);
                }
            }
            Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: can not find pkg file in cloud path.");
        }
        // When cloudConfig is null and localConfig is loaded, every pdinfo channel is tried. When
        // localConfig is null, nothing more is tried.
        if ((this.cloudConfig == null) || (this.localConfig == null)) {
            if (this.localConfig != null) {
                Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: check all local pdinfo channel path .");
                for (Map.Entry entry : (Set<Map.Entry>) this.localConfig.entrySet()) {
                    String channel = (String) entry.getKey();
                    String path = (String) entry.getValue();
                    if (path != null) {
                        // The pdinfo path is first tried as a complete path, then relative to
                        // external storage, so both absolute and relative entries can match.
                        String filePathStr = path + File.separator + fileName;
                        if (FileUtil.fileExists(filePathStr)) {
                            Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: pkg file was found by channel " + channel + " , in " + path);
                            this.predownloadInfo.put(fileName, channel + ",1");
                            return path;
                        }
                        Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: can not find pkg file by channel " + channel + " , in " + path);

                        String localPath = Environment.getExternalStorageDirectory() + File.separator + path;
                        filePathStr = localPath + File.separator + fileName;
                        if (FileUtil.fileExists(filePathStr)) {
                            Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: pkg file was found by channel " + channel + " , in " + localPath);
                            this.predownloadInfo.put(fileName, channel + ",1");
                            return localPath;
                        }
                        Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: can not find pkg file by channel " + channel + " , in " + localPath);
                    }
                }
                Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: can not find pkg file in local path all channel.");
            }
        } else {
            // With both maps loaded, only channels named in the cloud config are looked up in
            // pdinfo, so other pdinfo channels are ignored, and an empty cloud map checks nothing
            // here.
            Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: check local pdinfo channel path.");
            for (String channel : (Set<String>) this.cloudConfig.keySet()) {
                String path = (String) this.localConfig.get(channel);
                if (path != null) {
                    String filePathStr = path + File.separator + fileName;
                    if (FileUtil.fileExists(filePathStr)) {
                        Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: pkg file was found by channel " + channel + " , in " + path);
                        this.predownloadInfo.put(fileName, channel + ",1");
                        return path;
                    }
                    Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: can not find pkg file by channel " + channel + " , in " + path);

                    String localPath = Environment.getExternalStorageDirectory() + File.separator + path;
                    filePathStr = localPath + File.separator + fileName;
                    if (FileUtil.fileExists(filePathStr)) {
                        Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: pkg file was found by channel " + channel + " , in " + localPath);
                        this.predownloadInfo.put(fileName, channel + ",1");
                        return localPath;
                    }
                    Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: can not find pkg file by channel " + channel + " , in " + localPath);
                } else {
                    Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: no local predown path by channel " + channel);
                }
            }
            Logger.debug(TAG, "PreDownloadHelper:getPredownloadFilePath: can not find pkg file in local path.");
        }
        // Every branch that finds nothing ends here, so a later getPredownloadFlag returns "-1"
        // rather than "-2".
        this.predownloadInfo.put(fileName, "none,-1");
        return null;
    }

    /**
     * Checks and writes the version pair only when predownload is enabled. It reports the
     * resulting code, success or failure, through ReportSender.reportPreDownloadResult in every
     * case.
     */
    public static void saveGameInfo(String version, String subversion) {
        ResultCode resultCode = ResultCode.VMP_SUCCESS;
        if (ReportConfig.isPreDownloadEnabled()) {
            Logger.debug(TAG, "PreDownloadHelper: start to save game version. ");
            // Version is checked before subversion, so when both are empty the main-version code
            // is reported.
            if (StringUtil.isEmpty(version)) {
                resultCode = ResultCode.PREDOWNLOAD_MAIN_VERSION_IS_NULL;
            } else if (StringUtil.isEmpty(subversion)) {
                resultCode = ResultCode.PREDOWNLOAD_SUB_VERSION_IS_NULL;
            } else {
                resultCode = replaceGameInfoFile(version, subversion);
            }
        } else {
            resultCode = ResultCode.PREDOWNLOAD_FUNC_IS_NOT_AVAILABLE;
        }

        if (resultCode != ResultCode.VMP_SUCCESS) {
            Logger.debug(TAG, "PreDownloadHelper: predownload error code: " + resultCode.getCode());
        }
        Logger.debug(TAG, "PreDownloadHelper:saveGameInfoForPreDownload: error: " + resultCode.getCode());

        HashMap addition = new HashMap();
        addition.put("result", resultCode.getCode());
        ReportSender.reportPreDownloadResult(addition);
    }

    /**
     * The file is .vmppd in the report data directory. An existing copy is deleted first, and a
     * failed delete returns before anything is written.
     */
    private static ResultCode replaceGameInfoFile(String version, String subversion) {
        String oldFilePath = ReportSender.getDataDir() + File.separator + ".vmppd";
        File filePath = new File(oldFilePath);
        if (filePath.exists()) {
            if (!filePath.delete()) {
                return ResultCode.PREDOWNLOAD_DELETE_FILE_FAILED;
            }
        }
        return writeEncryptedInfo(version, subversion, oldFilePath);
    }

    private static ResultCode writeEncryptedInfo(String version, String subversion, String filePath) {
        ResultCode resultCode = ResultCode.VMP_SUCCESS;
        // Builds JSON with keys pn (package name), mv (version) and sv (subversion) by
        // concatenation, inserting the values exactly as given.
        String infoJson = "{\"pn\":\"" + ReportConfig.getPackageName() + "\",\"mv\":\"" + version + "\",\"sv\":\"" + subversion + "\"}";
        byte[] encJsonData = null;
        try {
            // UTF-8 bytes are AES-encrypted and then Base64-encoded without line breaks, the
            // reverse of how loadLocalPdInfo reads pdinfo. Any failure leaves encJsonData null and
            // skips the write.
            encJsonData = Base64.encode(encrypt(infoJson.getBytes("utf-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            resultCode = ResultCode.PREDOWNLOAD_ENCRYPT_EXCEPTION;
        }
        if (encJsonData != null) {
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(filePath);
                outStream.write(encJsonData);
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResultCode.PREDOWNLOAD_SAVE_FILE_EXCEPTION;
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A close failure overwrites the result code, replacing a success or an
                        // earlier write error.
                        resultCode = ResultCode.PREDOWNLOAD_CLOSE_FILE_EXCEPTION;
                    }
                }
            }
        }
        return resultCode;
    }

    /**
     * Uses AES/CBC/PKCS5Padding, taking the key and IV as UTF-8 bytes of strings from TGPAPlugin.
     * The key must come to a valid AES key length and the IV to 16 bytes, or init throws.
     */
    public static byte[] encrypt(byte[] content) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] keyBytes = TGPAPlugin.getInstance().getKey().getBytes("utf-8");

        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(TGPAPlugin.getInstance().getIVParameter().getBytes("utf-8")));

        return cipher.doFinal(content);
    }

    /**
     * Reverses encrypt with the same key and IV. Data from another key or damaged data usually
     * fails the padding check and throws BadPaddingException.
     */
    public static byte[] decrypt(byte[] content) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = TGPAPlugin.getInstance().getKey().getBytes("utf-8");
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(TGPAPlugin.getInstance().getIVParameter().getBytes("utf-8")));

        return cipher.doFinal(content);
    }
}
