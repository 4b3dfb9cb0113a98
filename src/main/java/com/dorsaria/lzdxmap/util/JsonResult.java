/*
 * Wraps an HTTP response's status code, status text and body, and parses the body into a JSON
 * object once, in the constructor. Lookups go through JsonUtils.get, and each result comes back
 * wrapped in a JsonValue, which converts it to booleans, numbers, strings, arrays, lists or maps.
 * The map and array converters recurse, so nested JSON becomes HashMaps with lower-cased keys and
 * Object arrays. If parsing fails, jsonParse stays null, so every lookup yields a JsonValue
 * holding null until setJsonParse supplies an object.
 */
package com.dorsaria.lzdxmap.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResult {
	
	private final String LOG_TAG = "JsonResult";
	
	private int  		statusCode;
	private String 		statusText;
	private String 		result;
	/**
	 * True only when the constructor saw status 200; otherwise it stays false unless
	 * setHttpSuccess changes it.
	 */
	private boolean		httpSuccess;
	private JSONObject 	jsonParse;
	
	public  JsonResult(int  statusCode, String statusText, String result) {
		this.statusCode = statusCode;
		this.statusText	= statusText;
		this.result		= result;
		if (statusCode == HttpStatus.SC_OK)
			httpSuccess = true;
		// A body that is not a JSON object, such as an HTML error page or a top-level array,
		// leaves jsonParse null without rethrowing.
		try {
			jsonParse   = new JSONObject(result);	
		} catch (JSONException e) {
			Log.d(LOG_TAG,"解析JsonResult时出现异常");
			e.printStackTrace();
		} 
	}
	
	/**
	 * Names form a path: each one is an object key or, inside an array, a decimal index, as in
	 * get("data","items","0","id"). A missing key or a JSON null gives a JsonValue holding null,
	 * and a scalar met before the path ends is returned early.
	 */
	public JsonValue get(String... names) {
 		return new JsonValue(JsonUtils.get(jsonParse, names));
	}
	
	/**
	 * Returns an empty map when the body did not parse.
	 */
	public Map<String,Object> mapValue() {
		return new JsonValue(jsonParse).mapValue();
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}

	public boolean isHttpSuccess() {
		return httpSuccess;
	}

	public void setHttpSuccess(boolean httpSuccess) {
		this.httpSuccess = httpSuccess;
	}

	public String getResult() {
		return result;
	}

	public JSONObject getJsonParse() {
		return jsonParse;
	}

	public void setJsonParse(JSONObject jsonParse) {
		this.jsonParse = jsonParse;
	}
	
	
	public static final class JsonValue {
		
		/**
		 * Holds whatever the lookup returned, or null when nothing was found or the path ended on
		 * JSON null.
		 */
		private Object value;
		
		private JsonValue(Object value) {
			this.value = value;
		}
		
		/**
		 * Strict: only a Boolean passes, so the string "true" throws ClassCastException and an
		 * absent value throws NullPointerException.
		 */
		public boolean booleanValue() {
			if (value != null) {
				if (value instanceof Boolean)
					return (Boolean)value;
				else
					throw new ClassCastException(value.toString() + " can not cast to Boolean");
			} else
				throw new NullPointerException("Json value is null and no default value provided");
		}
		
		/**
		 * A String goes through Boolean.valueOf, so "TRUE" gives true but "yes" gives false rather
		 * than the default; other types fall back to the default.
		 */
		public boolean booleanValue(boolean defaultValue) {
			boolean r = defaultValue;
			if (value != null) {
				if (value instanceof Boolean)
					r = (Boolean)value;
				else if (value instanceof String) 
					r = Boolean.valueOf((String)value);
			} 
			return r;
		}
		
		/**
		 * Strict like booleanValue(): a Long such as 3000000000 or a Double such as 1.5 throws
		 * ClassCastException.
		 */
		public int intValue() {
			if (value != null) {
				if (value instanceof Integer)
					return (Integer)value;
				else
					throw new ClassCastException(value.toString() + " can not cast to Integer");
			} else
				throw new NullPointerException("Json value is null and no default value provided");
		}
		
		/**
		 * A numeric string such as "42" is parsed, while "4.2" or a Double 4.2 yields the default.
		 */
		public int intValue(int defaultValue) {
			int r = defaultValue;
			if (value != null) {
				if (value instanceof Integer)
					r = (Integer)value;
				else if (value instanceof String) 
					try {
						r = Integer.parseInt((String) value);
					} catch (NumberFormatException e) {}
			}
			return r;
		}
		
		/**
		 * Converts through toString, so the String "3.5" gives 3.5 and the Integer 7 gives 7.0. A
		 * non-numeric String throws NumberFormatException, and a Boolean or a JSON container
		 * throws ClassCastException.
		 */
		public double doubleValue() {
			if (value != null) {
				if (value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double)
					return Double.valueOf(value.toString());
				else
					throw new ClassCastException(value.toString() + " can not cast to Integer");
			} else
				throw new NullPointerException("Json value is null and no default value provided");
		}
		
		/**
		 * Accepts the same types as doubleValue(), but an unparsable String returns the default
		 * instead of throwing.
		 */
		public double doubleValue(double defaultValue) {
			double r = defaultValue;
			if (value != null) {
				if (value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double)
					try {
						r = Double.valueOf(value.toString());
					} catch (NumberFormatException e) {}
				else if (value instanceof String) 
					r = Double.valueOf((String)value);
			}
			return r;
		}
		
		/**
		 * An absent value yields an empty string here, whereas toString() yields null.
		 */
		public String stringValue() {
			return value == null ? "" : value.toString();
		}
		
		public String stringValue(String defaultValue) {
			return value != null ? value.toString() : defaultValue;
		}
		
		/**
		 * Only a JSONArray converts; anything else, null included, yields a zero-length array, and
		 * the elements come out through parseArray as maps, nested Object arrays or scalars.
		 */
		public Object[] arrayValue() {
			if (value == null)
				return new Object[0];
			else if (value instanceof JSONArray) {
				return parseArray((JSONArray)value);
			} else
				return new Object[0];
		}
		
		/**
		 * Arrays.copyOf throws ArrayStoreException if an element is not a T, for example when
		 * String.class is requested for an array of numbers.
		 */
		public <T> T[] arrayValue(Class<T> type) {
			Object[] o = this.arrayValue();
			return Arrays.copyOf(o, o.length, (Class<T[]>) java.lang.reflect.Array.newInstance(type, 0).getClass());
		}
		
		/**
		 * Every element must be a converted JSON object, because a scalar or nested-array element
		 * makes the cast throw ClassCastException. Each map is copied shallowly into a new
		 * HashMap.
		 */
		public List<Map<String,Object>> listValue() {
			List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
			Object[] mapArray = this.arrayValue();
			if (mapArray != null && mapArray.length > 0) {
				for(int i=0;i<mapArray.length;i++) {
					Map<String, Object> map = (Map)mapArray[i];
				    Map<String, Object> newMap = new HashMap<String, Object>();
					for (String key : map.keySet())
						newMap.put(key, map.get(key));
					list.add(newMap);
				}
				
			}
			return list;
		}
		
		public <T> List<T> listValue(Class<T> clazz) {
			List<T> list = new ArrayList<T>();
			list.addAll((List)Arrays.asList(arrayValue(clazz)));
			return list;
		}
		
		/**
		 * Unlike arrayValue(), a value that is not an object throws instead of returning an empty
		 * result.
		 */
		public Map<String,Object> mapValue() {
			if (value == null) 
				return new HashMap<String, Object>();
			else if (value instanceof JSONObject) {
				return parseMap((JSONObject) value);
			} else
				throw new ClassCastException("can not cast " + value.getClass().getName() + " to map");
		}
		
		// Converts a JSONObject into a map with lower-cased keys, recursing into nested objects and arrays
		private Map<String,Object> parseMap(JSONObject o) {
			if (o == null) 
				return null;
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> iter = o.keys();
			while(iter.hasNext()) {
				String key 	 = iter.next();
				Object value = null;
				try {
					value = o.get(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Lower-casing happens after the lookup so that o.get still uses the original key.
				// Keys that differ only in case, such as "Id" and "id", collide, and whichever the
				// iterator gives later wins.
				key = key.toLowerCase();
				// Java null appears only when o.get threw; a JSON null is stored as
				// JSONObject.NULL.
				if (value == null)
					map.put(key,  null);
				else if (value instanceof JSONArray) {
					// Arrays nested in objects become Lists, while parseArray keeps arrays nested
					// in arrays as Object[].
					List<Object> list = new ArrayList<Object>();
					list.addAll((List)Arrays.asList(parseArray((JSONArray)value)));
					map.put(key,  list);
				} else if (value instanceof JSONObject)
					map.put(key, parseMap((JSONObject) value));
				else
					map.put(key, value);
			}
			return map;
		}
		
		private Object[] parseArray(JSONArray array)  {
			if (array == null)
				return new Object[0];
			else
				try {
					// Each element lands at the same index; any JSONException discards the partial
					// result and returns an empty array.
					Object[] ret = new Object[array.length()]; 
					    
					for (int i=0;i<array.length();i++) {
						Object item = array.get(i);
						if (item instanceof JSONArray) {
							Object[] objArray = parseArray((JSONArray) item);
							ret[i] = objArray;
						} else if (item instanceof JSONObject) {
							Map<String,Object> map = parseMap((JSONObject) item);
							ret[i] = map;
						} else {
							ret[i] = item;
						}
					}
					return ret;
				} catch (JSONException e) {
					e.printStackTrace();
					return new Object[0];
				}
		}
		
		@Override
		public String toString() {
			// Returns null for an absent value, unlike stringValue().
			return value == null ? null : value.toString();
		}
		
	}
	
}
