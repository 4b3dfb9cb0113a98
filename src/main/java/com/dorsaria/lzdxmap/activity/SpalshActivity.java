/*
 * Startup screen that decides which screen opens next. onCreate checks for a mobile or Wi-Fi
 * connection; without one, a non-cancelable dialog offers network settings or exit, and both
 * choices end the process. With a connection, checkVersion reads the installed app version and the
 * local map version from a properties file on external storage, then asks the server for the
 * newest versions. onSuccess opens UpdateActivity if the app is older, otherwise UpdateMapActivity
 * if the map is older, otherwise MainActivity after a delay. Errors while reading the reply go to
 * onFailure, which only shows a toast and leaves this screen open.
 */
package com.dorsaria.lzdxmap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorsaria.lzdxmap.R;
import com.dorsaria.lzdxmap.helper.AutoUpdateHelper;
import com.dorsaria.lzdxmap.util.JsonResultListener;
import com.dorsaria.lzdxmap.util.ReadProperties;
import com.dorsaria.lzdxmap.util.ServerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 闪现窗口
 */
public class SpalshActivity extends Activity implements JsonResultListener{
	private static final int DIALOG_SETTING_NETWORK = 1;
	/**
	 * These defaults are overwritten by checkVersion before the server request is sent.
	 */
	private int verCode = 1;
	/**
	 * Set to 0 when no local map data can be read, so any positive server map version starts a map
	 * update.
	 */
	private int mapVerCode;
	private String verName = "1.0";
	private int mapNewVerCode;
	private int newVerCode = 1;
	private String newVerName = "1.0";
	/**
	 * Request code; onSuccess ignores replies that carry any other code.
	 */
	private int  WHAT_CHECK_VERSION = 1;
	private int WHAT_CHECK_MAP = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏顶部标题栏
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_spalsh);
		if(checkNetwork()){
			checkVersion();
		}else{
			showDialog(DIALOG_SETTING_NETWORK);
		}
	}
	/*
	 *检查网络是否打开 
	 */
	private boolean checkNetwork(){
		ConnectivityManager conMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 移动数据网络
		NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// wifi
		NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// True when either network type is connected; other connection types are not counted.
		return (mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected());
	}
	//对话框监听器
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		// showDialog builds this dialog through onCreateDialog once per id and reuses it
		// afterwards.
		case DIALOG_SETTING_NETWORK:
			builder.setTitle("未连接网络")
					.setMessage("系统检测到您的网络连接没有打开，请完成网络设置后再访问本系统。")
					.setCancelable(false)
					.setPositiveButton("设置网络",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									// 打开网络设置
									startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
									SpalshActivity.this.finish();
									System.exit(0);
								}})
					.setNegativeButton("退出系统",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
									SpalshActivity.this.finish();
									System.exit(0);
								}});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	/*
	 * 检查版本是否需要更新
	 */
	private void  checkVersion(){
		//获得当前版本信息
		this.verCode = AutoUpdateHelper.getVerCode(this);
		this.verName = AutoUpdateHelper.getVerName(this);	
		//获得地图版本信息
		File file=new File(Environment.getExternalStorageDirectory()+"/ldmapdata/ver.properties");
		// A missing file and an unreadable value both give 0.
		if(!file.exists()){
			mapVerCode = 0;
		}else{
			try{
				// If the key is absent, String.valueOf gives "null", parseInt throws, and the
				// catch below sets 0.
				mapVerCode = Integer.parseInt(String.valueOf(ReadProperties.loadConfig(Environment.getExternalStorageDirectory()+"/ldmapdata/"+"ver.properties").get("mapVerCode")));
			}catch(Exception e){
				mapVerCode = 0;
			}
		}
		// 构造异步请求
		ServerHelper serverHelper = new ServerHelper(this);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			// 提起请求，结果回调到onSuccess或onFailure方法
			serverHelper.asyncRequest(WHAT_CHECK_VERSION,"http://map.campus.example/mapweb/login!checkVersionForPhone.do",params,this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onFailure(int what, JSONObject result) {
		Toast.makeText(this,"系统在检查版本更新时出现异常！",Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSuccess(int what, JSONObject result) {
		// Only the version-check reply is handled.
		if(what==WHAT_CHECK_VERSION){
			//json字段：newVerCode、newVerName、newMapVerCode
			try {
				newVerCode = result.getInt("newVerCode");
				newVerName = result.getString("newVerName");
				mapNewVerCode = result.getInt("newMapVerCode");
				// The app update takes priority. Example: verCode 3 with newVerCode 4 opens
				// UpdateActivity, and the map versions are not compared at all.
				if (verCode < newVerCode) {
					//系统版本需要更新,启动程序更新器
					Intent updateIntent = new Intent(this, UpdateActivity.class);
					updateIntent.putExtra("verCode", String.valueOf(verCode));
					updateIntent.putExtra("verName", String.valueOf(verName));
					updateIntent.putExtra("newVerCode", String.valueOf(newVerCode));
					updateIntent.putExtra("newVerName", String.valueOf(newVerName));
					// Finishing removes the splash screen from the back stack, so pressing back
					// from the next screen does not return here.
					SpalshActivity.this.finish();
					startActivity(updateIntent);
				}else if(mapVerCode < mapNewVerCode){
					//地图版本需要更新,启动程序更新器
					Intent updateIntent = new Intent(this, UpdateMapActivity.class);
					// Map version numbers are passed as strings under the same verName and
					// newVerName keys.
					updateIntent.putExtra("verName", String.valueOf(mapVerCode));
					updateIntent.putExtra("newVerName", String.valueOf(mapNewVerCode));
					SpalshActivity.this.finish();
					startActivity(updateIntent);
				}else{
					//进入主界面
					Handler handler = new Handler(); 
					// Keeps the splash screen visible for 2.9 seconds before MainActivity opens
					// and this activity closes.
					handler.postDelayed(new Runnable(){
						public void run(){
				            Intent mainIntent = new Intent(SpalshActivity.this, MainActivity.class);
				           // 跳转
				            SpalshActivity.this.startActivity(mainIntent);
				            SpalshActivity.this.finish();
					}
					}, 2900);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A malformed reply produces the same toast as a failed request.
				onFailure(what, result);
			}
		}
	}
}
