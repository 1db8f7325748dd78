package com.tencent.kgvmp.config;

import android.content.Context;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.handler.SceneIdMapper;
import com.tencent.kgvmp.log.DeviceUtil;
import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.predownload.ConfigDownloader;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportSender;
import com.tencent.kgvmp.report.ResultCode;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Loads the SDK's config: downloads a fresh copy into the files dir, falling back to the copy saved
 * there by an earlier run, and fills ReportConfig from it.
 */
public class ConfigLoader {
	private static final String TAG = Constants.LOG_TAG;
	private final Context context;
	private JSONObject json = null;

	public ConfigLoader(Context context) {
		this.context = context;
	}

	public ResultCode load() {
		// Waits for the download even when init's timeout interrupts this thread: the download
		// ends within its own timeouts, and init has reported the timeout by then.
		Thread download = ConfigDownloader.downloadConfig();
		while (download.isAlive()) {
			try {
				download.join();
			} catch (InterruptedException e) {
				Logger.debug(TAG, "ConfigLoader: interrupted while downloading.");
			}
		}
		String cfg = FileUtil.readFile(ReportSender.getReportDir() + File.separator + Constants.CONFIG_NAME);
		if (cfg == null) {
			return ResultCode.LOAD_CONFIG_FAILED;
		}
		try {
			json = new JSONObject(cfg);
		} catch (Exception e) {
			return ResultCode.PARSE_CONFIG_FAILED;
		}
		return ResultCode.VMP_SUCCESS;
	}

	/**
	 * Every switch is off unless the loaded config turns it on with 1.
	 */
	public ConfigLoader parse() {
		ReportConfig.disableSwitches();
		if (json == null) {
			return this;
		}
		for (String name : ReportConfig.SWITCH_NAMES) {
			ReportConfig.setSwitch(name, json.optInt(name, 0) == 1);
		}
		ReportConfig.setTransceiverConfig(json.optString("transceiverConfig", ""));
		ReportConfig.setBusinessId(json.optString("businessId", ""));
		ReportConfig.setOptConfig(json.optString("optConfig", "-1"));
		ReportConfig.setFpsStrategy(json.optString("fpsStrategyConfig", null));
		ReportConfig.platformType = json.optString("platformType", "");
		ReportConfig.modeCode = json.optString("modeCode", "");
		ReportConfig.bitFlagV = json.optString("bitFlagV", "");
		ReportConfig.bitFlagW = json.optString("bitFlagW", "");
		ReportConfig.bitFlagX = json.optString("bitFlagX", "");
		SceneIdMapper.getInstance().load(json.optJSONObject("sceneIdMap"));
		try {
			ApmKeyConfig apmKeyConfig = null;
			if (json.has("apmKeyConfig")) {
				apmKeyConfig = new ApmKeyConfig();
				apmKeyConfig.parseConfig(json.getJSONObject("apmKeyConfig"));
			}
			ReportConfig.setApmKeyConfig(apmKeyConfig);
		} catch (Exception e) {
			Logger.debug(TAG, "ConfigLoader: bad apm key config.");
		}
		ChannelConfig channelConfig = new ChannelConfig();
		ReportConfig.setChannelConfig(json.has("vendorChannelControl") && channelConfig.parseConfig(json) ? channelConfig : null);
		VersionConfig versionConfig = new VersionConfig();
		if (json.has("versionPropertyConfig")) {
			versionConfig.parseConfig(json);
		}
		ReportConfig.RomInfo romInfo = new ReportConfig.RomInfo();
		romInfo.romVersion = DeviceUtil.getSystemProperty(versionConfig.rom);
		romInfo.romVersionFallback = DeviceUtil.getSystemProperty(versionConfig.defaultRom);
		romInfo.swVersion = DeviceUtil.getSystemProperty(versionConfig.software);
		romInfo.swVersionFallback = DeviceUtil.getSystemProperty(versionConfig.defaultSoftware);
		ReportConfig.setRomInfo(romInfo);
		checkVendor();
		return this;
	}

	/**
	 * With a vendor config, frequency tuning stays on only for the manufacturers and models it
	 * lists.
	 */
	private void checkVendor() {
		JSONObject jVendor = json.optJSONObject("vendorConfig");
		if (jVendor == null) {
			return;
		}
		VendorConfig vendorConfig = new VendorConfig();
		try {
			vendorConfig.parseConfig(jVendor);
		} catch (Exception e) {
			Logger.debug(TAG, "ConfigLoader: bad vendor config.");
			return;
		}
		String manufacturer = DeviceUtil.getManufacturer().toLowerCase();
		String model = DeviceUtil.getModel().toLowerCase();
		if (!Arrays.asList(vendorConfig.manufacturers).contains(manufacturer) && !Arrays.asList(vendorConfig.mobiles).contains(model)) {
			Logger.debug(TAG, "ConfigLoader: device not in vendor config, sdk off.");
			ReportConfig.setSdkOpen(false);
		}
	}

	/**
	 * Before the config's startTime (seconds) every switch is off.
	 */
	public ConfigLoader checkStartTime() {
		if (json != null && System.currentTimeMillis() / 1000L < json.optLong("startTime", 0)) {
			Logger.debug(TAG, "ConfigLoader: config not started yet.");
			ReportConfig.disableSwitches();
		}
		return this;
	}

	/**
	 * After the config's validTime (seconds) every switch is off.
	 */
	public ConfigLoader checkValidTime() {
		long validTime = json == null ? 0 : json.optLong("validTime", 0);
		if (validTime > 0 && System.currentTimeMillis() / 1000L > validTime) {
			Logger.debug(TAG, "ConfigLoader: config expired.");
			ReportConfig.disableSwitches();
		}
		return this;
	}
}
