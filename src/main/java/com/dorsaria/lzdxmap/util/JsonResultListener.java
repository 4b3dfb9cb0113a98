/*
 * Callback pair for a request code and its parsed JSON reply.
 */
package com.dorsaria.lzdxmap.util;

import org.json.JSONObject;

public interface JsonResultListener {
	public void onSuccess(int what, JSONObject result);
	public void onFailure(int what, JSONObject result);
}
