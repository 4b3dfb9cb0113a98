package com.dorsaria.lzdxmap.util;

import android.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	
	/**
	 * Uses JSONObject's map constructor. The result is compact JSON text.
	 */
	public static String generateString(Map<String, ? extends Object> datas) {
		JSONObject j = new JSONObject(datas);
		return j.toString();
	}
	
	public static Object get(JSONObject jsonParse, String... names) {
 		return getObject(jsonParse,names);
	}
	
	// Walks the path of names through nested objects/arrays; scalars are returned as parsed (String, Boolean, Integer...)
	private static Object getObject(JSONObject jsonParse, String... names) {
		if (jsonParse == null)
			return null;
		if (names == null || names.length == 0)
			return null;
		
		Object o = jsonParse, value = null;
		// Inside an array the name must be a decimal index, e.g. "0".
		for(int i=0;i<names.length;i++) {
			String name = names[i];
			try {
				if (o instanceof JSONObject)
					value = ((JSONObject) o).get(name);
				else if (o instanceof JSONArray)
					value = ((JSONArray) o).get(Integer.parseInt(name));
				
				Log.d("JsonResult.getString()", "" + Thread.currentThread().getId() + " " + name + ":" + value.getClass().getName());
				// A JSON null and a missing value both end the walk with null.
				if (value == JSONObject.NULL || value == null)
					return null;
				// Objects and arrays are returned as-is only at the last name. A scalar is
				// returned as-is even if more names follow.
				if (value instanceof JSONObject) {
					o = value;
					if (i == names.length-1)
						return o;
				} else if(value instanceof JSONArray) {
					o = value;
					if (i == names.length-1)
						return o;
				} else
					return value;
			} catch (JSONException e) {
				// 缺少该名称时结束查找
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
}
