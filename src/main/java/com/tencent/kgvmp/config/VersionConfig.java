/*
 * Chooses which system property names give the ROM and software version, taking the current
 * manufacturer's entry of "versionPropertyConfig" when it has one and the built-in names
 * otherwise.
 */
package com.tencent.kgvmp.config;

import org.json.JSONObject;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.log.DeviceUtil;
import com.tencent.kgvmp.log.Logger;

/**
 * 系统版本属性配置，按厂商读取rom与software属性名
 */
public class VersionConfig {
	public String defaultRom = "ro.build.version.release";
	public String defaultSoftware = "ro.build.display.id";
	/**
	 * rom and software copy the defaults at construction only, so a "default" entry parsed later
	 * changes defaultRom and defaultSoftware but not rom or software.
	 */
	public String rom = defaultRom;
	public String software = defaultSoftware;
	public String manufacturer;

	public boolean parseConfig(JSONObject json) {
		try {
			manufacturer = DeviceUtil.getManufacturer().toLowerCase();
			JSONObject jvpc = json.getJSONObject("versionPropertyConfig");
			JSONObject jMan = null;
			JSONObject jDef = null;
			// has() is checked before each lookup, so a missing manufacturer or default entry is
			// not an error; only a missing "versionPropertyConfig" or a wrongly typed value
			// reaches the catch and returns false.
			if (jvpc.has(manufacturer)) {
				jMan = jvpc.getJSONObject(manufacturer);
			}
			if (jvpc.has("default")) {
				jDef = jvpc.getJSONObject("default");
			}
			if (jDef != null) {
				if (jDef.has("rom")) {
					defaultRom = jDef.getString("rom");
				}
				if (jDef.has("software")) {
					defaultSoftware = jDef.getString("software");
				}
			}
			if (jMan != null) {
				if (jMan.has("rom")) {
					rom = jMan.getString("rom");
				}
				if (jMan.has("software")) {
					software = jMan.getString("software");
				}
			}
			Logger.info(Constants.LOG_TAG, "manufacturer: " + manufacturer + ", rom: " + rom + ", software: " + software);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
