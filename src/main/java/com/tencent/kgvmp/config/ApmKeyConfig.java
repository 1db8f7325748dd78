package com.tencent.kgvmp.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * APM key config: keys[i] is the game info key of the APM key string's character i, and rules
 * holds each key's ApmKeyRule.
 */
public class ApmKeyConfig {
	public String[] keys;
	public HashMap rules = new HashMap();

	//解析 {"keys":["3",...],"rules":{"3":{...}}}
	public void parseConfig(JSONObject json) throws JSONException {
		JSONArray jKeys = json.getJSONArray("keys");
		keys = new String[jKeys.length()];
		for (int i = 0; i < jKeys.length(); i++) {
			keys[i] = jKeys.getString(i);
		}
		JSONObject jRules = json.getJSONObject("rules");
		Iterator<String> it = jRules.keys();
		while (it.hasNext()) {
			String key = it.next();
			ApmKeyRule rule = new ApmKeyRule();
			rule.parseConfig(jRules.getJSONObject(key));
			rules.put(key, rule);
		}
	}
}
