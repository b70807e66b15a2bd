// Stand-in for Umeng push's com.umeng.message.entity.UMessage: the fields of a push message read
// from its JSON ("msg_id", "custom", and "extra" as an object of strings).
package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {

	public String msg_id;
	public String custom;
	public Map<String, String> extra = new HashMap<>();

	public UMessage(JSONObject json) {
		msg_id = json.optString("msg_id");
		custom = json.optString("custom");
		JSONObject extraJson = json.optJSONObject("extra");
		if (extraJson != null) {
			Iterator<String> keys = extraJson.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				extra.put(key, extraJson.optString(key));
			}
		}
	}
}
