/*
 * Lists organisations whose name matches the search field, one page at a time, and returns the
 * tapped one to the calling screen as a result. loadData sends the current offset and search text
 * through ServerHelper. onSuccess appends the returned rows to the adapter's shared mData list,
 * advances startNum, and locks or unlocks the footer pull depending on whether totalCount has been
 * reached. Pull-down and the search button clear the list and reset the offset before loading,
 * while pull-up loads the next page. refType remembers which gesture started the request so that
 * onSuccess can end the matching refresh animation.
 */
package com.dorsaria.lzdxmap.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaria.lzdxmap.R;
import com.dorsaria.lzdxmap.config.ServerConfig;
import com.dorsaria.lzdxmap.util.JsonResultListener;
import com.dorsaria.lzdxmap.util.ServerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索界面
 */
public class SearchActivity extends Activity implements JsonResultListener,PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	private SearchItemAdapter adapter;
	private PullToRefreshView mPullToRefreshView;
	private ListView lv;
	private TextView searchViewText;
	/**
	 * Request code passed to asyncRequest; the callbacks here don't check it because this screen
	 * sends only one kind of request.
	 */
	private final int WHAT_UNIT_LIST = 1;
	/**
	 * Offset sent as "start" with each request; it moves forward only in onSuccess, so after a
	 * failure the next load asks for the same page again.
	 */
	private int  startNum = 0;
	private int  dataCount = 0;//记录查询得到的结果总数
	private int  refType = 0;//0=普通刷新，1：下拉刷新，2：上拉刷新
	/**
	 * Created on the first showMessage call and reused for every later load.
	 */
	private ProgressDialog waitDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		// 刷新控件
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		TextView titleView = (TextView)findViewById(R.id.title_txt);
		searchViewText = (TextView)findViewById(R.id.deal_search_txt);
		titleView.setText("单位搜索");
		// 列表
		lv = (ListView) findViewById(R.id.list);
		// The activity fills and reads the adapter's mData list directly, so that list is the
		// single store of search results for this screen.
		adapter = new SearchItemAdapter(this,this.lv);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,View view, 
					int position, long id) {
						Intent data = new Intent();
						//往data中传入选中项的数据
						data.putExtra("itemName", String.valueOf(adapter.mData.get(position).get("itemName")));
						data.putExtra("itemDesc", String.valueOf(adapter.mData.get(position).get("itemDesc")));
						data.putExtra("centerX", String.valueOf(adapter.mData.get(position).get("centerX")));
						data.putExtra("centerY", String.valueOf(adapter.mData.get(position).get("centerY")));
						data.putExtra("centerX1", String.valueOf(adapter.mData.get(position).get("centerX1")));
						data.putExtra("centerY1", String.valueOf(adapter.mData.get(position).get("centerY1")));
						data.putExtra("markerType", String.valueOf(adapter.mData.get(position).get("markerType")));
						
						//将结果返回给调用者并关闭界面
						SearchActivity.this.setResult(1, data);
						SearchActivity.this.finish();
					}
			});
		// The adapter was created just above, so mData is empty here and the first page is always
		// requested using whatever text the field starts with.
		if(adapter.mData.size()<=0){
			loadData();
		}
	}
	private void loadData(){
		// The dialog stays up until onSuccess or onFailure calls hideMessage.
		showMessage("","正在加载数据...");
		// 构造异步请求
		ServerHelper serverHelper = new ServerHelper(this);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 构造请求参数
		params.add(new BasicNameValuePair("start","" + startNum));
		// The field is read on every request, so each page uses the field's current text.
		params.add(new BasicNameValuePair("mapOrgan.organName",searchViewText.getText().toString()));
		try {
			// 提起请求，结果回调到onSuccess或onFailure方法
			serverHelper.asyncRequest(WHAT_UNIT_LIST,"http://map.campus.example/mapweb/map/mapOrgan!listForPhone.do",params,this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void onBackButtonClick(View view) {
		finish();
	}
	public void onSearchButtonClick(View view) {
		//清空数据并查询第0~20条记录
		adapter.mData.clear();
		adapter.notifyDataSetChanged();
		startNum=0;
		loadData();
	}
	/**
	 * 操作失败
	 */
	@Override
	public void onFailure(int what, JSONObject result) {
		// Only the dialog is closed; startNum, the list and refType stay as they were, so the next
		// load repeats the same offset.
		hideMessage();
	}

	/**
	 * 操作成功，调用该方法并传入JSONObject结果集
	 * 
	 * @param result
	 */
	@Override
	public void onSuccess(int what, JSONObject result) {
		// Advanced before parsing, so the offset moves on even if reading the JSON below throws.
		startNum+=ServerConfig.PAGE_SIZE;//每次请求是20条记录
		try {
			JSONArray jsonDatas = result.getJSONArray("results");
			// Total number of matches on the server, compared with startNum below to decide
			// whether more pages exist.
			dataCount = result.getInt("totalCount");
			HashMap<String, Object> tempMap;
			for(int i=0;i<jsonDatas.length();i++){
				JSONObject tempData = jsonDatas.getJSONObject(i);
				tempMap = new HashMap<String, Object>();
				tempMap.put("itemId", tempData.getString("typeCodeName"));
				tempMap.put("itemName", tempData.getString("organName"));
				tempMap.put("itemDesc", tempData.getString("organAddress"));
				tempMap.put("centerX", tempData.getString("centerX"));
				tempMap.put("centerY", tempData.getString("centerY"));
				tempMap.put("centerX1", tempData.getString("centerX1"));
				tempMap.put("centerY1", tempData.getString("centerY1"));
				tempMap.put("markerType", tempData.getString("markerType"));
				adapter.mData.add(tempMap);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Example: if PAGE_SIZE is 20 and totalCount is 45, startNum is 20, then 40, then 60 after
		// three pages; 60 >= 45, so the footer pull is locked.
		if(startNum>=dataCount){
			mPullToRefreshView.setFootLock(true);//不能滑动到底部
		}else{
			mPullToRefreshView.setFootLock(false);//可以滑动
		}
		//停止刷新
		if(refType==1)mPullToRefreshView.onHeaderRefreshComplete("");
		if(refType==2)mPullToRefreshView.onFooterRefreshComplete();
		// Reset so that a later load started by the search button does not end a refresh gesture
		// that never began.
		refType=0;
		hideMessage();
	}
	//上拉
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Loads the next page after a one-second delay; refType is set inside the Runnable, just
		// before the request starts.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				refType=2;
				loadData();
			}
		}, 1000);
	}
	//下拉
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Same reset as the search button, plus refType 1 so that onSuccess closes the
				// header animation.
				adapter.mData.clear();
				adapter.notifyDataSetChanged();
				startNum=0;
				refType=1;
				loadData();
			}
		}, 1000);
	}
	private void showMessage(String title,String msg){
		// ProgressDialog.show creates and shows an indeterminate dialog the first time; later
		// calls only retitle the same dialog and show it again.
		if(waitDialog==null){
			waitDialog = ProgressDialog.show(this, title, msg, true);
		}else{
			waitDialog.setTitle(title);
			waitDialog.setMessage(msg);
			waitDialog.show();
		}
	} 
	
	private void hideMessage(){
		if(waitDialog!=null){
			// The dialog is hidden but the object is kept, so showMessage can reuse it.
			waitDialog.cancel();
		}
	}
}
