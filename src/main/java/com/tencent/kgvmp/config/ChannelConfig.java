/*
 * Holds a per-manufacturer list of channel names parsed from the "vendorChannelControl" JSON
 * object, and picks the list for the device's lowercased manufacturer, falling back to the
 * "default" entry. parseConfig must succeed first; until then getChannels returns null.
 */
package com.tencent.kgvmp.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tencent.kgvmp.log.DeviceUtil;

/**
 * 厂商通道配置，按厂商保存通道列表
 */
public class ChannelConfig {
	public HashMap channelMap;

	//获取当前厂商的通道列表，没有则取default
	public ArrayList getChannels() {
		ArrayList channels = null;
		if (channelMap != null) {
			// Lookup uses the lowercased manufacturer, so only lowercase config keys can match; a
			// key such as "Vivo" is never found.
			String manu = DeviceUtil.getManufacturer().toLowerCase();
			if (channelMap.containsKey(manu)) {
				channels = (ArrayList) channelMap.get(manu);
			} else {
				channels = (ArrayList) channelMap.get("default");
			}

			// A missing or empty list comes back as null, so callers need only one null check.
			if (channels == null || channels.size() <= 0) {
				return null;
			}
		}
		return channels;
	}

	//解析厂商通道配置
	public boolean parseConfig(JSONObject json) {
		try {
			JSONObject jChannelControl = json.getJSONObject("vendorChannelControl");
			// An empty object returns false and keeps any earlier map; otherwise a fresh map
			// replaces the previous one.
			if (jChannelControl.length() <= 0) {
				return false;
			} else {
				channelMap = new HashMap();
			}
			Iterator<String> it = jChannelControl.keys();
			String manu;
			JSONArray jArr;
			ArrayList channelArr;
			while (it.hasNext()) {
				manu = it.next();
				jArr = jChannelControl.getJSONArray(manu);
				// A manufacturer with an empty array gets no entry, so getChannels falls back to
				// "default" for it.
				if (jArr.length() <= 0) {
					continue;
				}
				channelArr = new ArrayList();
				for (int i = 0; i < jArr.length(); i++) {
					channelArr.add(jArr.getString(i));
				}
				channelMap.put(manu, channelArr);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
