/*
 * List adapter that shows one text line per cloud file entry and reuses row views through a holder
 * kept in each view's tag.
 */
package com.zalnovik.test.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

class CloudFileListViewAdapter1 extends BaseAdapter {

	/**
	 * This is the caller's list itself, not a copy, so changes to it show once the adapter is told
	 * to refresh.
	 */
	private ArrayList<HashMap<String, Object>> items = null;
	private LayoutInflater mInflater;
	private Context mContext = null;

	class ListViewItem1 {
		TextView tv0;
		TextView tv1;
	}

	public CloudFileListViewAdapter1(Context context, ArrayList<HashMap<String, Object>> items) {
		this.mContext = context;
		this.items = items;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewItem1 item;
		// Inflates a row and looks up its text view only for new rows; recycled rows reuse the
		// holder from their tag.
		if (convertView == null) {
			item = new ListViewItem1();
			convertView = mInflater.inflate(R.layout.device_list_item, null);
			item.tv0 = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(item);
		} else {
			item = (ListViewItem1) convertView.getTag();
		}

		HashMap<String, Object> map = items.get(position);
		// For example, filecount 3 and fileName x.mp4 give 3,x.mp4, and a missing key prints as
		// null.
		item.tv0.setText("" + map.get("filecount") + "," + map.get("fileName"));

		return convertView;
	}



}
