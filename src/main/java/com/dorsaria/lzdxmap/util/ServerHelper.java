/*
 * Sends form-encoded POST requests on Pool threads and reports the JSON reply to a
 * JsonResultListener. asyncRequest picks onSuccess or onFailure from the reply's "success" field.
 * The fire methods then call the listener directly when no Context is set, or post the call to the
 * Context's main looper. Any exception on the way is reported as a failure.
 */
package com.dorsaria.lzdxmap.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ServerHelper {
	
	private final String LOG_TAG = "ServerHelper";
	
	/**
	 * When null, listeners run on the Pool thread; otherwise they run on the main thread.
	 */
	private Context context;
	
	public ServerHelper(Context context) {
		this.context = context;
	}
	
	public ServerHelper() {
		this(null);
	}
	
	/**
	 * Returns at once, and the listener later receives the same what value.
	 */
	public void asyncRequest(final int what, final String url,final List<NameValuePair> params,final JsonResultListener listener) throws Exception {
		Pool.exec(new Runnable() {
			@Override
			public void run() {
				HttpPost post = new HttpPost(url);
				
				// Stays null if sending or parsing fails, so onFailure may receive null.
				JSONObject jobj = null;
				try {
					
					Log.d(LOG_TAG,"send datas: " + params);
					post.setEntity(new UrlEncodedFormEntity(params,"utf-8"));
					HttpClient client = new DefaultHttpClient(); 
					// Waits up to 20 s to connect and 30 s between reads.
					client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
					client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
					
					Log.d(LOG_TAG,"开始POST请求");
					HttpResponse response = client.execute(post);
					Log.d(LOG_TAG,"完成POST请求");
					
					String resultString   = EntityUtils.toString(response.getEntity());
					jobj                  = new JSONObject(resultString);
					// Both true and "true" count as success. A missing "success" key throws and is
					// reported as a failure carrying the parsed body.
					Boolean success  	  = Boolean.valueOf(jobj.get("success").toString());
					Log.d(LOG_TAG,"返回数据：" + resultString);
					
					if (success)
						fireOnSuccessEvent(what,jobj,listener);
					else
						fireOnFailureEvent(what, jobj, listener);
				} catch (Exception e) {
					e.printStackTrace();
					fireOnFailureEvent(what,jobj,listener);
				}
			}
		});
	}
	
	private void fireOnSuccessEvent(final int what,final JSONObject result,final JsonResultListener listener) {
		if (context == null)
			listener.onSuccess(what, result);
		else {
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(what, result);
				}
			});
		}
	}
	
	private void fireOnFailureEvent(final int what,final JSONObject result,final JsonResultListener listener) {
		if (context == null)
			listener.onFailure(what, result);
		else {
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFailure(what, result);
				}
			});
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
}
