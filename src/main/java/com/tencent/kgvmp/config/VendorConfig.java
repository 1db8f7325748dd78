/*
 * Copies the three required JSON string arrays "manufacturer", "mobile" and "qimei" into plain
 * String arrays. The fields are replaced in that order, so a JSONException on a later key leaves
 * earlier fields already updated and later ones unchanged.
 */
package com.tencent.kgvmp.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 厂商配置，包含厂商、机型与qimei列表
 */
public class VendorConfig {
	public String[] manufacturers;
	public String[] mobiles;
	public String[] qimeis;

	public void parseConfig(JSONObject json) throws JSONException {
		JSONArray jManu = json.getJSONArray("manufacturer");
		manufacturers = new String[jManu.length()];
		for (int i = 0; i < jManu.length(); i++) {
			manufacturers[i] = jManu.getString(i);
		}
		JSONArray jMobile = json.getJSONArray("mobile");
		mobiles = new String[jMobile.length()];
		for (int i = 0; i < jMobile.length(); i++) {
			mobiles[i] = jMobile.getString(i);
		}
		JSONArray jQimei = json.getJSONArray("qimei");
		qimeis = new String[jQimei.length()];
		for (int i = 0; i < jQimei.length(); i++) {
			qimeis[i] = jQimei.getString(i);
		}
	}
}
