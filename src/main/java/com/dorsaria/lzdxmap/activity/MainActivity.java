/*
 * Shows one of two campus maps, each drawn from two offline tile packages seen from two
 * directions, with a marker layer per package that is filled from a server hotspot list.
 * currentMap and currentView together pick which of the four tile and marker layer pairs is on the
 * MapView. Every campus or view switch removes the pair returned by getCurrentLayer and
 * getCurrentLayerMark before adding the new pair, so those two fields may change only after the
 * removal. mapNumber tracks the popup list position shown in the title, and positions 0 and 1 both
 * use the currentMap 1 layers. Search results from SearchActivity arrive in onActivityResult and
 * are drawn on both marker layers of the matching campus.
 */
package com.dorsaria.lzdxmap.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.dorsaria.lzdxmap.R;
import com.dorsaria.lzdxmap.util.JsonResultListener;
import com.dorsaria.lzdxmap.util.ServerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements JsonResultListener {
	
	/**
	 * Id returned by addGraphic for the search marker on searchLayer1, with searchIconId2 doing
	 * the same for searchLayer2; -1 means no marker has been placed yet.
	 */
	private int searchIconId1 = -1;
	private int searchIconId2 = -1;
	private MapView map = null;
	private TextView textTitle;
	private Graphic graphicSearch1;  //搜索
	private Graphic graphicSearch2;
	private GraphicsLayer searchLayer1;  //搜索标点所在的图层
	private GraphicsLayer searchLayer2;
	private ArcGISLocalTiledLayer local1;  //本部东北视角图
	private ArcGISLocalTiledLayer local2;   //本部西南视角图
	private ArcGISLocalTiledLayer local3;  //榆中东北视角图
	private ArcGISLocalTiledLayer local4;  //榆中西南视角图
	
	private GraphicsLayer layerMark1;  //本部东北视角标点图层
	private GraphicsLayer layerMark2;   //本部西南视角标点图层
	private GraphicsLayer layerMark3;  //榆中东北视角标点图层
	private GraphicsLayer layerMark4;  //榆中西南视角标点图层
	private ProgressDialog waitDialog;  //等待进度框
	
	private int currentMap;   //1：本部 2：榆中
	private int currentView;  //1: 东北视角 2：西南视角
	/**
	 * Index into mapNames of the area named in the title, set from the popup list position;
	 * onConvertButtonClick reads it to choose between the position 0 and position 1 centres on
	 * currentMap 1.
	 */
	private int mapNumber;
	/**
	 * Request code passed to ServerHelper and handed back as what; neither callback here branches
	 * on it.
	 */
	private final int WHAT_UNIT_LIST=1;

	private PopupWindow popupWindow;
	/**
	 * Popup rows come from this array in order, so an entry's index equals the item position
	 * handled in onItemClick.
	 */
	private String[] mapNames={"本部","医学院","榆中"};
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		textTitle=(TextView) this.findViewById(R.id.dh_title);
		mapNumber=0;
		
		initPopupWindow();
		
		map = (MapView) this.findViewById(R.id.map);
		currentMap=1;  //默认显示本部
		currentView=1;  //默认显示东北视角
		// Tile packages are loaded from fixed paths on external storage; only local1 goes on the
		// map now, and the others are added when the view or campus changes.
		local1 = new ArcGISLocalTiledLayer("file:///mnt/sdcard/ldmapdata/lzdx.tpk"); 
		local2= new ArcGISLocalTiledLayer("file:///mnt/sdcard/ldmapdata/lzdx1.tpk");  
		local3 = new ArcGISLocalTiledLayer("file:///mnt/sdcard/ldmapdata/lzdx2.tpk"); 
		local4= new ArcGISLocalTiledLayer("file:///mnt/sdcard/ldmapdata/lzdx3.tpk");  
		
		map.addLayer(local1);
		// All four marker layers must exist before drawMarks, because the asynchronous response
		// draws into each of them, including those not yet on the map.
		layerMark1=new GraphicsLayer();  //本部标点图层
		layerMark2=new GraphicsLayer();
		layerMark3=new GraphicsLayer();  //榆中标点图层
		layerMark4=new GraphicsLayer();
		
		drawMarks();  //加载热点数据
		map.addLayer(layerMark1);
		
		// currentMap is already 1 here, so this call only sets the resolution and centres on the
		// view-1 point.
		showBenBuMainMapCenter();
		
		
	}

	/**
	 * Toggles currentView within the current campus by swapping the tile and marker layer pair,
	 * then recentres. The two campus blocks are separate ifs, but the currentMap 1 block never
	 * sets currentMap to 2, so only one block runs per click.
	 */
	public void onConvertButtonClick(View v){
		if(currentMap==1){
			if(currentView==1){  //由东北视角切换为西南视角
				currentView=2;
				map.removeLayer(local1);
				map.removeLayer(layerMark1);
				map.addLayer(local2);
				map.addLayer(layerMark2);
				map.postInvalidate();
				// Position 1 keeps its own centre; any other mapNumber, including a 2 left over
				// after a search switched campus, is reset to 0.
				if(mapNumber==1){  //医学院在本部图层上，保持医学院
					showYiXueYuanMainMapCenter();
				}else{
					showBenBuMainMapCenter();
					mapNumber=0;
				}
				textTitle.setText(mapNames[mapNumber]);
				Toast.makeText(this, "地图已切换为西南视角", Toast.LENGTH_LONG).show();
				
			}else{  //由西南视角切换为东北视角
				currentView=1;
				map.removeLayer(local2);
				map.removeLayer(layerMark2);
				map.addLayer(local1);
				map.addLayer(layerMark1);
				map.postInvalidate();
				if(mapNumber==1){  //医学院在本部图层上，保持医学院
					showYiXueYuanMainMapCenter();
				}else{
					showBenBuMainMapCenter();
					mapNumber=0;
				}
				textTitle.setText(mapNames[mapNumber]);
				Toast.makeText(this, "地图已切换为东北视角", Toast.LENGTH_LONG).show();
			}

		}
	
	if(currentMap==2){
		if(currentView==1){  //由东北视角切换为西南视角
			currentView=2;
			map.removeLayer(local3);
			map.removeLayer(layerMark3);
			
			map.addLayer(local4);
			map.addLayer(layerMark4);
			map.postInvalidate();
			
			// currentMap is already 2, so this only recentres and keeps the view just chosen.
			showYuZhongMainMapCenter();
			mapNumber=2;
			textTitle.setText(mapNames[mapNumber]);
			Toast.makeText(this, "地图已切换为西南视角", Toast.LENGTH_LONG).show();
			
		}else{  //由西南视角切换为东北视角
			currentView=1;
			map.removeLayer(local4);
			map.removeLayer(layerMark4);
			
			map.addLayer(local3);	
			map.addLayer(layerMark3);
			map.postInvalidate();
			
			showYuZhongMainMapCenter();
			mapNumber=2;
			textTitle.setText(mapNames[mapNumber]);
			Toast.makeText(this, "地图已切换为东北视角", Toast.LENGTH_LONG).show();
		}
		
	}
	
	}
	
	/** 加载热点数据 */
	private void drawMarks() {
		// The wait dialog stays up until onSuccess or onFailure calls hideMessage.
		showMessage("","正在加载数据...");
		
		// Hotspot type codes are sent as one quoted, comma-separated string; onSuccess puts "01"
		// and "02" on the currentMap 1 layers and every other type on the currentMap 2 layers.
		String spotType="'01','02','03'";
		ServerHelper serverHelper=new ServerHelper(MainActivity.this);
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mapHotspot.spotType",spotType));
		try {
			// The response comes back through onSuccess/onFailure with what = WHAT_UNIT_LIST.
			serverHelper.asyncRequest(WHAT_UNIT_LIST,"http://map.campus.example/mapweb/map/mapHotspot!listForPhoneByType.do",params,this);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * 显示本部地图中心
	 */
	private void showBenBuMainMapCenter(){
		// Leaving currentMap 2 swaps in the view-1 pair of currentMap 1. The old pair must be
		// removed while currentMap still names it, which is why the fields change last, and the
		// view reset to 1 makes the centre below the view-1 point.
		if(currentMap==2){
			map.removeLayer(getCurrentLayer());
			map.removeLayer(getCurrentLayerMark());
			map.addLayer(local1);
			map.addLayer(layerMark1);
			map.postInvalidate();
			currentMap=1;
			currentView=1;
		}
		// Each centring method sets this same resolution before centring, so choosing an area also
		// resets the zoom.
		map.setResolution(6.614596562526459);
		currentMap=1;
		// The two views are different tile packages, so one spot has different coordinates in
		// each; that is why each view has its own centre.
		if(currentView==1){  //当前视角为东北视角
			map.centerAt(new Point(10734,-7294), true);
		}else{  //当前视角为西南视角
			map.centerAt(new Point(4786,-6862), true);
		}
		
	}
	
	/**
	 * 显示医学院地图中心
	 */
	private void showYiXueYuanMainMapCenter(){
		if(currentMap==2){
			map.removeLayer(getCurrentLayer());
			map.removeLayer(getCurrentLayerMark());
			map.addLayer(local1);
			map.addLayer(layerMark1);
			map.postInvalidate();
			currentMap=1;
			currentView=1;
		}
		map.setResolution(6.614596562526459);
		if(currentView==1){  //当前视角为东北视角
			
			map.centerAt(new Point(12734,-10294), true);
		}else{
			
			map.centerAt(new Point(3269,-3791), true);
		}
		
	}
	
	/**
	 * 显示榆中地图中心
	 */
	private void showYuZhongMainMapCenter(){
		// Mirror of the switch in showBenBuMainMapCenter for currentMap 2, landing on the view-1
		// pair local3 and layerMark3.
		if(currentMap==1){
			map.removeLayer(getCurrentLayer());
			map.removeLayer(getCurrentLayerMark());
			map.addLayer(local3);
			map.addLayer(layerMark3);
			map.postInvalidate();
			currentMap=2;
			currentView=1;
		}
		map.setResolution(6.614596562526459);
		if(currentView==1){  //当前视角为东北视角
			map.centerAt(new Point(10734,-10294), true);
		}else{  //当前视角为西南视角
			map.centerAt(new Point(5069,-5600), true);
		}
		
	}

	/**
	 * 获取当前图层(地图)
	 */
	private ArcGISLocalTiledLayer getCurrentLayer() {
		// Only the four combinations of currentMap and currentView set to 1 or 2 give a layer; any
		// other value gives null.
		if(currentMap==1){
			if(currentView==1){
				return local1;
			}else if(currentView==2){
				return local2;
			}
		}
		
		if(currentMap==2){
			if(currentView==1){
				return local3;
			}else if(currentView==2){
				return local4;
			}
		}
		return null;
	}
	
	/**
	 * 获取当前的标注图层
	 */
	private GraphicsLayer getCurrentLayerMark(){
		if(currentMap==1){
			if(currentView==1){
				return layerMark1;
			}else if(currentView==2){
				return layerMark2;
			}
		}
		if(currentMap==2){
			if(currentView==1){
				return layerMark3;
			}else if(currentView==2){
				return layerMark4;
			}
		}
		return null;
	}
	
	
	@SuppressWarnings("deprecation")
	public void initPopupWindow(){  
		   
         // Builds the drop-down that onTitleButtonClick shows; it must run before that handler,
         // which uses popupWindow without a null check.
         View customView=LayoutInflater.from(this).inflate(R.layout.ui_list_dialog, null);  
      
        // One row per mapNames entry, with each row's "text" value bound to item_text.
        SimpleAdapter adapter=new SimpleAdapter(this,getData(),
                R.layout.ui_listdialog_item,
                new String[]{"text"},
                new int[]{R.id.item_text});
        
        ListView listViews=(ListView) customView.findViewById(R.id.list);
        listViews.setAdapter(adapter);
        popupWindow = new PopupWindow(customView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
        // 设置好参数之后再show  
        popupWindow.setBackgroundDrawable(new BitmapDrawable());  
        // Outside touches dismiss the popup because a background drawable is set together with
        // setOutsideTouchable.
        popupWindow.setOutsideTouchable(true);  
        popupWindow.setAnimationStyle(android.R.style.Animation_Toast);  
        popupWindow.update();  
        popupWindow.setTouchable(true);  
        popupWindow.setFocusable(true);  
        
        //绑定ListView的事件处理
        listViews.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			    // The list position is used directly as mapNumber and as the mapNames index, and
			    // it also picks which centring method runs.
			    mapNumber=position;
				textTitle.setText(mapNames[mapNumber]);
				
				if(position==0){
					showBenBuMainMapCenter();
				}
				if(position==1){
					showYiXueYuanMainMapCenter();
				}
				if(position==2){
					showYuZhongMainMapCenter();
				}
				popupWindow.dismiss();
			}
        	
        });
        
        
	}
	
	public void onTitleButtonClick(View v){
		// Toggles the popup, anchored directly under the title text.
		if(!popupWindow.isShowing()){
			popupWindow.showAsDropDown(textTitle, 0,0);
		}else{
			 popupWindow.dismiss();
		}
	}
	
	
	/**
	 * 标题栏搜索按钮的单击事件
	 */
	public void onSearchButtonClick(View view){
		Intent intent = new Intent(MainActivity.this, SearchActivity.class);
        // Request code 0; onActivityResult does not check it and acts only on resultCode 1.
        startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// The expected extras are centerX and centerY for the view-1 point, centerX1 and centerY1
		// for the view-2 point, markerType, and itemDesc; a missing coordinate makes
		// Double.parseDouble throw.
		if(resultCode == 1){
			
			// Only one search marker is kept: the previous one is removed from the layers it was put
			// on before the new one is added.
			if(searchIconId1>0){
				searchLayer1.removeGraphic(searchIconId1);
			}
			if(searchIconId2>0){
				searchLayer2.removeGraphic(searchIconId2);
			}
			
			PictureMarkerSymbol picSymbol=new PictureMarkerSymbol(this.getResources().getDrawable(R.drawable.searched));
			// Both search graphics share this one symbol, shifted by -28 on x.
			picSymbol.setOffsetX(-28.0f);
			graphicSearch1=new Graphic(new Point(Double.parseDouble(data.getExtras().getString("centerX")),
					Double.parseDouble(data.getExtras().getString("centerY"))), picSymbol,null,null);
			graphicSearch2=new Graphic(new Point(Double.parseDouble(data.getExtras().getString("centerX1")),
					Double.parseDouble(data.getExtras().getString("centerY1"))), picSymbol,null,null);
			
			// The search marker goes on both marker layers of the unit's campus, as in onSuccess.
			String markerType = data.getExtras().getString("markerType");
			// Types "01" and "02" go to the currentMap 1 layers and any other type to the
			// currentMap 2 layers, as in onSuccess; searchLayer2 is the other-view layer of the
			// same campus.
			searchLayer1 = markerType.equals("01") || markerType.equals("02") ? layerMark1 : layerMark3;
			searchLayer2 = searchLayer1 == layerMark1 ? layerMark2 : layerMark4;
			searchIconId1=searchLayer1.addGraphic(graphicSearch1);
			searchIconId2=searchLayer2.addGraphic(graphicSearch2);
			
			Point centerPoint1 = new Point(Double.parseDouble(data.getExtras().getString("centerX")),
					Double.parseDouble(data.getExtras().getString("centerY")));
			Point centerPoint2 = new Point(Double.parseDouble(data.getExtras().getString("centerX1")),
					Double.parseDouble(data.getExtras().getString("centerY1")));
			
			if(markerType.equals("01") || markerType.equals("02")){
				
				// Switching campus here always lands in view 1, while an already shown campus
				// keeps its current view.
				if(currentMap!=1){  //切换到本部地图
					map.removeLayer(getCurrentLayer());
					map.removeLayer(getCurrentLayerMark());
					map.addLayer(local1);
					map.addLayer(layerMark1);
					map.postInvalidate();
					currentMap=1;
					currentView=1;
				}
				
			}else{
				
				if(currentMap!=2){  //切换到榆中地图
					map.removeLayer(getCurrentLayer());
					map.removeLayer(getCurrentLayerMark());
					map.addLayer(local3);
					map.addLayer(layerMark3);
					map.postInvalidate();
					currentMap=2;
					currentView=1;
				}
				
			}
		
			// Centres on whichever of the two points belongs to the view that is now active.
			if(currentView==1){
				map.centerAt(centerPoint1, true);
			}
			if(currentView==2){
				map.centerAt(centerPoint2, true);
			}

			Toast.makeText(this, data.getExtras().getString("itemDesc"), Toast.LENGTH_LONG).show();
		
		}
	}

	
	/**
	 * Popup rows, each a one-entry map keyed "text" as the SimpleAdapter in initPopupWindow
	 * expects.
	 */
	private List<Map<String, String>> getData() {
        List<Map<String, String>> list=new ArrayList<Map<String,String>>();
        for(int i=0;i<mapNames.length;i++){
        	Map<String, String> map=new HashMap<String, String>();
        	map.put("text", mapNames[i]);
        	list.add(map);
        }
		
		return list;
	}
	
	/**
	 * The coordinates go into Point unchanged, with no projection, so they must already be in the
	 * tile package's coordinate space.
	 */
	private void drawOneMark(GraphicsLayer layer,String markName,double wgs84X,double wgs84Y){
		PictureMarkerSymbol picSymbol=new PictureMarkerSymbol(getMarkPicture(markName));
		Graphic graphicNew=new Graphic(new Point(wgs84X,wgs84Y), picSymbol,null,null);
		layer.addGraphic(graphicNew);
	}
	
	/** 获取一个标示物体的图片 */
	public Drawable getMarkPicture(String markName){
		Paint paint=new Paint();
		// Width is 11 px per chineseLength unit, so "A图" (1+2=3) gives a 33 by 35 bitmap. The text
		// is drawn white at size 20, with its baseline at y 25, on an orange fill.
		Bitmap mpBitmap=Bitmap.createBitmap(chineseLength(markName)*11, 35, Config.ARGB_8888);
		Canvas canvas=new Canvas(mpBitmap);
		canvas.drawColor(Color.rgb(255, 122, 0));
		paint.setColor(Color.WHITE);
		paint.setTextSize(20f);
		canvas.drawText(markName, 5, 25, paint);
		canvas.save();
		return new BitmapDrawable(mpBitmap);
	}
	
	/** 计算中文个数，一个中文等于2个英文**/
	public int chineseLength(String value){
		int valueLength = 0;
        String chinese = "[\u0391-\uFFE5]";
        for (int i = 0; i < value.length(); i++) {
            String temp = value.substring(i, i + 1);
            if (temp.matches(chinese)) {
                valueLength += 2;
            } else {
                valueLength += 1;
            }
        }
        return valueLength;
	}
	
	/** 显示等待框**/
    private void showMessage(String title, String message) {
		// The dialog is created once and reused on later calls.
		if (waitDialog == null) {
			waitDialog = ProgressDialog.show(MainActivity.this, title, message,true);
		} else {
			waitDialog.setTitle(title);
			waitDialog.setMessage(message);
			waitDialog.show();
		}
	}

	/** 取消显示等待框 **/
    private void hideMessage() {
		if (waitDialog != null) {
			waitDialog.cancel();
		}
	}
	
	@Override
	public void onFailure(int what, JSONObject result) {
		// A failure only hides the dialog and shows a toast; no marks are drawn and the request is
		// not retried.
		hideMessage();
		Toast.makeText(MainActivity.this, "系统出现异常，请与系统管理员联系！", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSuccess(int what, JSONObject result) {
		
		try {
			// Each result fills two marker layers of one campus: centerX and centerY go to the
			// view-1 layer, centerX1 and centerY1 to the view-2 layer.
			JSONArray jsonDatas=result.getJSONArray("results");
			
			for(int i=0;i<jsonDatas.length();i++){
				JSONObject tempData=jsonDatas.getJSONObject(i);
				String spotType=tempData.getString("spotType");
				if(spotType.equals("01") || spotType.equals("02")){  //本部热点
					drawOneMark(layerMark1,tempData.getString("title"),
							Double.parseDouble(tempData.getString("centerX")),
							Double.parseDouble(tempData.getString("centerY")));
					drawOneMark(layerMark2,tempData.getString("title"),
							Double.parseDouble(tempData.getString("centerX1")),
							Double.parseDouble(tempData.getString("centerY1")));
					
				}else{
					drawOneMark(layerMark3,tempData.getString("title"),
							Double.parseDouble(tempData.getString("centerX")),
							Double.parseDouble(tempData.getString("centerY")));
					drawOneMark(layerMark4,tempData.getString("title"),
							Double.parseDouble(tempData.getString("centerX1")),
							Double.parseDouble(tempData.getString("centerY1")));
					
				}
			
			}
			
		} catch (Exception e) {
			
			// An exception on one entry ends the loop but leaves the marks already added, and the
			// dialog is hidden either way.
			e.printStackTrace();
		}
		hideMessage();
	}
	
}
