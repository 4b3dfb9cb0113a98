/*
 * Downloads a new APK and hands it to the package installer. startUpdate reads the verName and
 * newVerName extras and shows a non-cancelable confirmation dialog. Accepting opens a horizontal
 * progress dialog and runs downFile on a Pool worker; declining exits the process. The worker
 * streams the HTTP body into a file under the external ldmapdata directory, updating the shared
 * fileSize and downLoadFileSize fields and posting messages to handler, which updates the progress
 * bar on the main thread. On success, down() posts update(), which opens the installer and exits;
 * on an HTTP or I/O error, the handler shows a toast, dismisses the progress bar and shows the
 * confirmation again so the user can retry.
 */
package com.dorsaria.lzdxmap.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;

import com.dorsaria.lzdxmap.R;
import com.dorsaria.lzdxmap.util.Pool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 系统更新控制器，该Activity提供系统更新的操作
 */
public class UpdateActivity extends Activity {
	private String verName = "";
	private String newVerName = "";
	private String verDesc = "";
	/**
	 * Created anew on each confirm click; the handler uses it only after a download has started.
	 */
	public ProgressDialog pBar;
	/**
	 * Written by the worker thread and read by the handler; under the HttpEntity contract it is -1
	 * when the response has no Content-Length.
	 */
	private long fileSize = 0;
	private long downLoadFileSize = 0;
	private final int DIALOG_UPDATE_CONFIRM = 1;

	@SuppressLint("HandlerLeak")
	private android.os.Handler handler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Sent once before the first read: sets the bar's maximum to the file size and
				// resets progress.
				case 0:
					pBar.setMax((int) fileSize);
					pBar.onStart();
					pBar.setProgress(0);
					pBar.setProgress((int) downLoadFileSize);
					long r = (msg.arg1 * 100) / fileSize;
					break;
				case 1:
					// Sent after every chunk; the handler reads the shared downLoadFileSize field,
					// not anything carried in the message.
					pBar.setProgress((int) downLoadFileSize);
					r = (msg.arg1 * 100) / fileSize;
					break;
				// After the error toast, reopening the confirmation dialog lets the user start the
				// download again.
				case -1:
					String error = msg.getData().getString("error");
					Toast.makeText(UpdateActivity.this, error, Toast.LENGTH_LONG).show();
					// 关掉进度框，重新显示升级对话框
					pBar.dismiss();
					showDialog(DIALOG_UPDATE_CONFIRM);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update);
		startUpdate();
	}

	private void startUpdate() {
		//获得外部传入的需要参数
		verName = this.getIntent().getExtras().getString("verName");
		newVerName = this.getIntent().getExtras().getString("newVerName");
		//显示系统升级对话框
		showDialog(DIALOG_UPDATE_CONFIRM);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_UPDATE_CONFIRM:
			// showDialog builds this dialog once and caches it, so the text uses the values
			// startUpdate read just before.
			builder.setTitle("系统升级").setMessage("系统发现新版本，版本号为："+newVerName+"，您的当前版本号为："+verName)
					.setCancelable(false)
					.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									Log.w("update", "go to update");
									pBar = new ProgressDialog(UpdateActivity.this);
									pBar.setTitle("正在下载");
									pBar.setMessage("请稍候...");
									pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									// The bar can't be dismissed, so the user stays on this screen
									// until the download finishes or fails.
									pBar.setCancelable(false);
									pBar.setCanceledOnTouchOutside(false);
									pBar.show();
									downFile("http://map.campus.example/mapweb/lzdxmap.apk");
								}})
					.setNegativeButton("退出系统", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
									UpdateActivity.this.finish();
									System.exit(0);
								}});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	// 下载更新文件
	public void downFile(final String url) {
		// Network and file I/O run on a Pool worker because Android forbids networking on the main
		// thread.
		Pool.exec(new Runnable() {
			//获取下载的文件
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					File dir_apk=new File(Environment.getExternalStorageDirectory() +"/ldmapdata/");
					if(!dir_apk.exists()){
						// mkdir creates only the last directory level; if it fails, opening the
						// output file below throws an IOException, which is reported through
						// sendError.
						dir_apk.mkdir();
					}
					
					response = client.execute(get);
					// 服务器返回错误页时不保存，按下载失败处理
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						throw new IOException(response.getStatusLine().toString());
					HttpEntity entity = response.getEntity();

					fileSize = entity.getContentLength();

					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					File file=new File(Environment.getExternalStorageDirectory() + "/ldmapdata/lzdxmap.apk");
					if (is != null) {
						fileOutputStream = new FileOutputStream(file);
						// Reads in chunks of up to 4096 bytes; a 10000-byte file might arrive as
						// 4096, 4096 and 1808, though a read may return fewer bytes.
						byte[] buf = new byte[4096];
						int ch = -1;
						downLoadFileSize = 0;
						// 初始化，默认为0
						sendMsg(0);
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							downLoadFileSize += ch;
							sendMsg(1);
						}
					}
					is.close();
					fileOutputStream.close();
					//通知客户端更新，相当于安装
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

	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	/**
	 * Message.getData creates the Bundle if none exists, so the error text can be stored directly.
	 */
	private void sendError(Exception e) {
		Message msg = new Message();
		msg.what = -1;
		msg.getData().putString("error", "下载文件时出现异常：" + e.getMessage());
		handler.sendMessage(msg);
	}

	void down() {
		// Posting to the handler runs the installer launch and finish on the main thread, not on
		// the worker thread.
		handler.post(new Runnable() {
			public void run() {
				update();
			}
		});
	}
	// 更新，也就是安装新的应用程序
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment
				.getExternalStorageDirectory() + "/ldmapdata/", "lzdxmap.apk")),
				"application/vnd.android.package-archive");
		// NEW_TASK starts the installer in its own task, so it keeps running after this process
		// exits.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		this.finish();
		System.exit(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added means no options menu items are shown.
		return true;
	}

}
