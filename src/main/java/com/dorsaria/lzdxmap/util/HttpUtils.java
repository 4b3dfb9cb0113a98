/*
 * Sends URL-encoded form POSTs and wraps each outcome in a JsonResult of status code, message and
 * body text, so callers get a result rather than an exception. createEntity turns a parameter map
 * into the form body, getContent reads that body back for logging, and post executes the request
 * with connection and read timeouts. tmppost and convert fetch corrected coordinates with a GET
 * and write them into a Location.
 */
package com.dorsaria.lzdxmap.util;

import android.location.Location;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * POST/JSON数据交换工具类
 *
 */
public class HttpUtils {
	
	public static final String STATUS_CODE_OK = "_SC_200";
	
	private static final String LOG_TAG = "PostUtils";

	/**
	 * Null params produce a null entity, so the request is sent without a body.
	 */
	public static JsonResult post(String url, Map<String, Object> params) {
		HttpEntity sendEntity = createEntity(params);
		return post(url, sendEntity);
	}
	
	public static JsonResult post(String url, HttpEntity sendEntity) {
		HttpPost post = new HttpPost(url);
		// A form entity keeps its text in memory, so reading it here for the log leaves it intact
		// for sending; for a null entity, getContent catches the failure and logs an empty string.
		Log.d(LOG_TAG, "send datas: " + getContent(sendEntity));
		
		post.setEntity(sendEntity);
		HttpClient client = new DefaultHttpClient();
		//设置20秒请求超时,30秒数据接收超时
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
	    HttpResponse response = null;
	    try {
	    	Log.d(LOG_TAG, "开始POST请求");
			response = client.execute(post);
			Log.d(LOG_TAG, "完成POST请求");
		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "执行POST请求时出现异常");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(LOG_TAG, "执行POST请求时出现异常");
			e.printStackTrace();
		}
	    
		JsonResult result = null;
		
		// Outcomes map to codes. No response gives -10 with a network message. A 200 status gives
		// 200 with the body, or a null body when there is no entity. A failure to read the body
		// gives -1. Any other status gives that status and its reason phrase. Each failure case
		// carries a JSON body with success false.
		if(response==null) {
			result = new JsonResult(-10, "连接服务器时出现异常，请检查网络连接！", "{\"success\":false}");
		} else {
			int statusCode = response.getStatusLine().getStatusCode();
			String statusText = response.getStatusLine().getReasonPhrase();
			Log.d(LOG_TAG, "statusCode: " + statusCode + " statusText: " + statusText);
			
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				
				if(entity!=null) {
					try {
						String receiveDatas = EntityUtils.toString(entity);
						Log.d(LOG_TAG, "receive datas: " + receiveDatas);
						
						result = new JsonResult(HttpStatus.SC_OK, null, receiveDatas);
					} catch (Exception e) {
						e.printStackTrace();
						result = new JsonResult(-1, "构造JsonResult时出现异常：" + e.getMessage(), "{\"success\":false}");
					}
				} else {
					result = new JsonResult(HttpStatus.SC_OK, null, null);
				}
			} else {
				result = new JsonResult(statusCode, statusText, "{\"success\":false}");
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the form body: null values are skipped, Map values are serialised to a JSON string,
	 * and all other values use toString, e.g. {page=2, filter={type=1}} yields page=2 plus a
	 * filter field holding the inner map's JSON text.
	 */
	private static HttpEntity createEntity(Map<String, Object> params) {
		
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		
		// 封装POST发送数据
		if(params!=null) {
			Set<String> keySet = params.keySet();
			Iterator<String> iterator = keySet.iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				Object value = params.get(key);
				
				if(value==null) {
					continue;
				}
				
				if(value instanceof Map<?,?>) {
					@SuppressWarnings("unchecked")
					String json = JsonUtils.generateString((Map<String, Object>)value);
					
					list.add(new BasicNameValuePair(key, json));
				} else {
					list.add(new BasicNameValuePair(key, value.toString()));
				}
			}
			
			HttpEntity entity = null;
			
			try {
				entity = new UrlEncodedFormEntity(list, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return entity;
		} else {
			return null;
		}
	}
	/**
	 * Encodes the two coordinates as lat and lon form fields in UTF-8.
	 */
	private static HttpEntity createTmpEntity( double lat, double lon ) {	
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		
		// 封装POST发送数据
		
		list.add(new BasicNameValuePair("lat", lat + ""));
		list.add(new BasicNameValuePair("lon", lon + ""));				
		HttpEntity entity = null;
			
			try {

				entity = new UrlEncodedFormEntity(list, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		   return entity;		
	}
	
	/**
	 * Fetches the corrected position as plain text, with the coordinates in the query string;
	 * returns null on connection failure, a non-200 status, a missing entity or a read error, and
	 * sets no timeouts on this client.
	 */
	public static String tmppost(double lat, double lon ) {
		HttpGet get = new HttpGet("http://offset.example/goffset/goffset1.php?lat="+lat+"&lon="+lon);
		
		HttpEntity sendEntity = createTmpEntity(lat, lon);
		Log.d(LOG_TAG, "send datas: " + "lat="+lat+"&lon="+lon );
		
		HttpClient client = new DefaultHttpClient();
	    HttpResponse response = null;
	    try {
	    	Log.d(LOG_TAG, "开始get请求");
			response = client.execute(get);
			Log.d(LOG_TAG, "完成get请求");
		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "执行get请求时出现异常");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(LOG_TAG, "执行get请求时出现异常");
			e.printStackTrace();
		}

		String result = null;
		
		if(response==null) {
			result = null;
		} else {
			int statusCode = response.getStatusLine().getStatusCode();
			String statusText = response.getStatusLine().getReasonPhrase();
			Log.d(LOG_TAG, "statusCode: " + statusCode + " statusText: " + statusText);
			
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				
				if(entity!=null) {
					try {
						String receiveDatas = EntityUtils.toString(entity);
						Log.d(LOG_TAG, "receive datas: " + receiveDatas);
						
						result = receiveDatas;
					} catch (Exception e) {
						e.printStackTrace();
					
					}
				} 
			} 
		}
		
		return result;
	}
	/**
	 * Blocks on the network request, then changes and returns the same Location; a null Location
	 * or a null reply leaves it unchanged.
	 */
	public static Location convert(Location loc) {
		if(loc!=null) {
			
			// 地图纠偏
			String result = HttpUtils.tmppost(loc.getLatitude(), loc.getLongitude());
			if(result!=null) {
				// The reply is read as latitude,longitude, e.g. "36.05,103.86" sets latitude 36.05
				// and longitude 103.86.
				String[] results = result.split(",");
				
				loc.setLatitude(Double.valueOf(results[0]));
				loc.setLongitude(Double.valueOf(results[1]));
			}
		}
		return loc;
	}
	/**
	 * Reads the entity in 1 KB chunks and URL-decodes the whole text once the stream ends, so the
	 * logged form data reads as plain text; any error leaves the empty string.
	 */
	private static String getContent(HttpEntity entity) {
		String ret = "";
		
		InputStream is = null;
		
		try {
			is = entity.getContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(is!=null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[1024];
			try {
				while(true) {
					int count = is.read(buffer);
					
					if(count==-1) {
						ret = URLDecoder.decode(os.toString());
						break;
					} else {
						os.write(buffer, 0, count);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
}
