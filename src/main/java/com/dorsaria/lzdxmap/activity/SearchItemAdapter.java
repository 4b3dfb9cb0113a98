/*
 * Supplies the search result rows to the list from a public list of maps, which SearchActivity
 * fills and clears directly before calling notifyDataSetChanged. Each row shows the itemId,
 * itemName and itemDesc values of the map at its position, and row views handed back by the list
 * for recycling are refilled rather than inflated again.
 */
package com.dorsaria.lzdxmap.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaria.lzdxmap.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 搜索的Item
 */
public class SearchItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Public so the activity can add and clear entries; whoever changes it must call
	 * notifyDataSetChanged so the list redraws.
	 */
	public List<Map<String, Object>> mData;
	private ListView mListView;
	
	public SearchItemAdapter(Context context,ListView listView) {
		mData = new ArrayList<Map<String, Object>>();
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mListView = listView;
	}
	
	public void clean(){
		mData.clear();
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever the list is cleared and refilled.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_item, null);
		}
		// The tag is overwritten on every bind, so a recycled view always carries its current
		// position.
		convertView.setTag(position);

		TextView itemIndex = (TextView)convertView.findViewById(R.id.item_index);
		TextView itemName = (TextView)convertView.findViewById(R.id.item_title);
		TextView itemDesc = (TextView)convertView.findViewById(R.id.item_desc);
		itemName.getPaint().setFakeBoldText(true);
		// The casts rely on SearchActivity storing these values as Strings; any other type would
		// throw ClassCastException.
		itemIndex.setText((String) mData.get(position).get("itemId"));
		itemName.setText((String) mData.get(position).get("itemName"));
		itemDesc.setText((String) mData.get(position).get("itemDesc"));
		
		return convertView;
	}
}
