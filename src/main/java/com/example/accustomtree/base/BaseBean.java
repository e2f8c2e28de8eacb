/*
 * Converts a JSONObject once, in the constructor, into dataMap, which callers read through get,
 * getStr or the live map. isObjectArray decides per key: only an array whose every element is a
 * JSONObject becomes rows via toRows, and anything else is stored as its String.valueOf text.
 */
package com.example.accustomtree.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A server reply read into a map. Top-level scalars become Strings, and an array of objects
 * becomes a List of HashMap rows whose values are all Strings (a nested array as its JSON text,
 * JSON null as "null"). A null object gives an empty map.
 */
public class BaseBean {

	private Map<String, Object> dataMap = new HashMap<String, Object>();

	public BaseBean(JSONObject object) {
		if (object != null) {
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = object.opt(key);
				// Example: {"a":1,"b":[{"x":2}],"c":[1,2]} gives a = "1", b = a list with one row
				// {x = "2"}, and c = "[1,2]". An empty array passes isObjectArray and becomes an
				// empty list.
				if (value instanceof JSONArray && isObjectArray((JSONArray) value)) {
					dataMap.put(key, toRows((JSONArray) value));
				} else {
					// A nested object is stored as its JSON text.
					dataMap.put(key, String.valueOf(value));
				}
			}
		}
	}

	private static boolean isObjectArray(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			if (!(array.opt(i) instanceof JSONObject)) {
				return false;
			}
		}
		return true;
	}

	private static List<Map<String, String>> toRows(JSONArray array) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = 0; i < array.length(); i++) {
			// Never null here, because isObjectArray already checked every element.
			JSONObject item = array.optJSONObject(i);
			HashMap<String, String> row = new HashMap<String, String>();
			Iterator<String> keys = item.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				row.put(key, String.valueOf(item.opt(key)));
			}
			rows.add(row);
		}
		return rows;
	}

	public Map<String, Object> getDataMap() {
		// Returns the live map, so a caller's changes are seen by later get calls.
		return dataMap;
	}

	public Object get(String key) {
		return dataMap.get(key);
	}

	/**
	 * The value as text, or "" when the key is missing.
	 */
	public String getStr(String key) {
		Object value = dataMap.get(key);
		// A row list comes back as List.toString text, not as JSON.
		return value == null ? "" : value.toString();
	}
}
