package com.tencent.kgvmp.config;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * How one APM key field is translated: the value map, and whether the result goes to the vendor
 * and to reports.
 */
public class ApmKeyRule {
	public HashMap valueMap = new HashMap();
	public boolean toVendor;
	public boolean toReport;

	//解析规则 {"vendor":1,"report":1,"values":{"0":"low",...}}
	public void parseConfig(JSONObject json) {
		toVendor = json.optInt("vendor", 0) == 1;
		toReport = json.optInt("report", 0) == 1;
		JSONObject jValues = json.optJSONObject("values");
		if (jValues != null) {
			Iterator<String> it = jValues.keys();
			while (it.hasNext()) {
				String key = it.next();
				valueMap.put(key, jValues.optString(key));
			}
		}
	}
}
