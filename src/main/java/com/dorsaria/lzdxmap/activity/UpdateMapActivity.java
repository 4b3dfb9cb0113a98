/*
 * Downloads the map data files one after another from the server into an ldmapdata folder on
 * external storage, once the user confirms in a dialog. onCreate fills the file list and shows the
 * confirm dialog. The positive button opens a progress dialog and calls downFile, which fetches
 * the current file on a Pool thread and reports progress and errors through the main-thread
 * handler. Each finished file advances downLoadIndex, and down() starts the next file on the main
 * thread until update() opens MainActivity. A failure brings the confirm dialog back without
 * advancing the index.
 */
package com.dorsaria.lzdxmap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.dorsaria.lzdxmap.R;
import com.dorsaria.lzdxmap.config.ServerConfig;
import com.dorsaria.lzdxmap.util.Pool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateMapActivity extends Activity{
	/**
	 * Installed and offered version names, read from the launching intent's extras; a verName of
	 * "0" switches the dialog to first-time download wording and makes declining exit the process.
	 */
	private String verName = "";
	private String newVerName = "";
	private String verDesc = "";
	/**
	 * Reported length of the current file and bytes written so far; the download thread writes
	 * them and the handler reads them to drive the progress bar.
	 */
	private long fileSize = 0;
	private long downLoadFileSize = 0;
	private final int DIALOG_UPDATE_CONFIRM = 1;
	/**
	 * Remote file names in download order; each name is appended to the download base URL and also
	 * used as the local file name.
	 */
	private List fileList = new ArrayList();
	/**
	 * Index into fileList of the file being downloaded; it only advances after a file is fully
	 * written, so a retry restarts that same file.
	 */
	private int downLoadIndex=0;
	public ProgressDialog pBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update_map);
		
		fileList.add(ServerConfig.SERVER_NEW_MAP_DOWNLOAD_FILE1);
		fileList.add(ServerConfig.SERVER_NEW_MAP_DOWNLOAD_FILE2);
		fileList.add(ServerConfig.SERVER_NEW_MAP_DOWNLOAD_FILE3);
		fileList.add(ServerConfig.SERVER_NEW_MAP_DOWNLOAD_FILE4);
		fileList.add(ServerConfig.SERVER_NEW_MAP_DOWNLOAD_FILE5);
		
		startUpdate();
	}
	private void startUpdate() {
		// The extras must carry verName and newVerName, since both the dialog text and the decline
		// behaviour depend on them.
		Bundle bundle = getIntent().getExtras();
		verName = bundle.getString("verName");
		newVerName = bundle.getString("newVerName");
		showDialog(DIALOG_UPDATE_CONFIRM);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The text is built from the version fields at creation time; showDialog caches the dialog
		// per id, so later calls reuse the text built the first time.
		String message = "地图数据发现新版本，版本号为："+newVerName+"，您的当前版本号为："+verName+"。下载地图数据需要100M左右的流量，建议您使用Wifi进行下载。";
		String button1 = "立即升级";
		String button2 = "暂不升级";
		String titleName = "地图数据升级";
		if(verName.equals("0")){
			message = "您还没有安装地图数据包，是否现在进行下载？下载地图数据需要200M左右的流量，建议您使用Wifi进行下载。";
			button1 = "立即下载";
			button2 = "暂不下载";
			titleName = "地图数据下载";
		}
		switch(id) {
			case DIALOG_UPDATE_CONFIRM:
				builder.setTitle(titleName).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(button1, new DialogInterface.OnClickListener() {	// 立即升级按钮
					public void onClick(DialogInterface dialog, int id) {
						pBar = new ProgressDialog(UpdateMapActivity.this);
						pBar.setTitle("正在下载");
						// Shows a one-based position, e.g. downLoadIndex 0 with five files gives
						// 1/5.
						pBar.setMessage("正在下载"+(downLoadIndex+1)+"/"+fileList.size()+"...");
						pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						pBar.setCancelable(false);
						pBar.setCanceledOnTouchOutside(false);
						pBar.show();

						downFile();
					}
				})
				.setNegativeButton(button2, new DialogInterface.OnClickListener() {		// 暂不升级按钮
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
						// Declining with map data already installed still opens the main screen;
						// declining with none leaves nothing usable, so the process ends.
						if(!verName.equals("0")){
							Intent mainIntent = new Intent(UpdateMapActivity.this,
									MainActivity.class);
							UpdateMapActivity.this.startActivity(mainIntent);
						}
						else{//没下载地图数据，直接退出系统
							System.exit(0);
						}
					}});
				dialog = builder.create();
				break;
			default:
				break;
		}
		return dialog;
	}
	
	public void downFile() {

		// Built on the calling thread before the task is queued, so the URL is fixed to the index
		// current at this moment.
		final String url = ServerConfig.SERVER_BASE_DOWNMAP_URL + fileList.get(downLoadIndex);
		Log.w("url:", url);
		Pool.exec(new Runnable(){            
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
                try {
                	// mkdir creates only the last folder level, which is the folder the file below
                	// is written into.
                	File dir = new File(Environment.getExternalStorageDirectory()
        					+ "/ldmapdata/");
        			if (!dir.exists())
        				dir.mkdir();
                	response = client.execute(get);
                	// 服务器返回错误页时不保存，按下载失败处理
                	if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                		throw new IOException(response.getStatusLine().toString());
                	HttpEntity entity = response.getEntity();
                    // The server's content length becomes the progress maximum in the handler's
                    // case 0.
                    fileSize = entity.getContentLength();
                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;  
            
					File file = new File(Environment.getExternalStorageDirectory()
							+ "/ldmapdata/" + fileList.get(downLoadIndex));
                    if (is != null) {  
                        fileOutputStream = new FileOutputStream(file);  
                           byte[] buf = new byte[4096];  
                           int ch = -1;
                           downLoadFileSize = 0;
                           // Message 0 resets the bar to the new file's size before any chunk is
                           // counted; each chunk read then sends message 1 after the running total
                           // is updated.
                           sendMsg(0);
                           while ((ch = is.read(buf)) != -1) {
       							fileOutputStream.write(buf, 0, ch);		// 将获取到的流写入文件中

       							downLoadFileSize += ch;
       							sendMsg(1);
       						}
                    }
                    is.close(); 
                    fileOutputStream.close();  
                    // Advancing only after both streams close means an exception anywhere above
                    // leaves the index on the failed file.
                    downLoadIndex++;
                    down();
                } catch (ClientProtocolException e) {  
                	e.printStackTrace();  
                	sendError(e);
                } catch (IOException e) {  
                	e.printStackTrace();  
                	sendError(e);
                }  
            }  
        });  
	}

    void down() { 
        // Posted to the main thread because the progress dialog may only be touched there; the
        // dialog is cancelled and reshown with the next file's count and zero progress.
        handler.post(new Runnable() {  
            public void run() {
            	pBar.cancel();
            	if(downLoadIndex<fileList.size()){
            		pBar.setMessage("正在下载"+(downLoadIndex+1)+"/"+fileList.size()+"...");
            		pBar.setProgress(0);
            		pBar.show();
            		downFile();
            	}
            	else{
            		update(); 
            	}
            }  
        });        
    } 
	
    /**
     * Reached after every file is downloaded; opens the main screen and finishes this activity.
     */
    void update() { 
        Intent mainIntent = new Intent(UpdateMapActivity.this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }  
	
	/**
	 * Messages carry only a code in what; the handler reads the sizes from the shared fields, not
	 * from the message.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	private void sendError(Exception e) {
		Message msg = new Message();
		msg.what = -1;
		msg.getData().putString("error", "下载文件时出现异常：" + e.getMessage());
		handler.sendMessage(msg);
	}

	/**
	 * Created with the activity on the main thread, so every case runs on the UI thread: 0
	 * prepares the bar for a new file, 1 updates progress, and -1 shows the error and offers the
	 * download again.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()){
				switch (msg.what) {
					case 0:				
						pBar.setMax((int) fileSize);
						pBar.onStart();
						pBar.setProgress(0);
						pBar.setProgress((int) downLoadFileSize);
						long progress2 = msg.arg1 * 100 / fileSize;
						break;
					case 1:
						pBar.setProgress((int) downLoadFileSize);
						long progress = msg.arg1 * 100 / fileSize;
						break;
					case -1:
						String error = msg.getData().getString("error");
						Toast.makeText(UpdateMapActivity.this, error, Toast.LENGTH_LONG).show();
						// 关掉进度框，重新显示升级对话框，可从未下载完的文件继续
						pBar.dismiss();
						showDialog(DIALOG_UPDATE_CONFIRM);
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
}
