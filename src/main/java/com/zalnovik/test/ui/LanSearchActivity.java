/*
 * Searches the local network for devices and lists each one found as its gid and ip. The start
 * button clears the shared list and posts a message whose handling calls the searcher's start. The
 * searcher reports back through onSearched and onSearchFinish, which only post messages, so every
 * change to list0 and every adapter refresh happens in the handler. The searcher is created in
 * onCreate and released in onDestroy, so start and stop only work between the two.
 */
package com.zalnovik.test.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratro.db.DBService;

import glnk.client.GlnkClient;
import glnk.client.LanSearcher;
import glnk.client.OnLanSearchListener;

import java.util.ArrayList;
import java.util.HashMap;

public class LanSearchActivity extends Activity implements OnLanSearchListener{

	/**
	 * Message codes for the handler; only the fact that they differ matters.
	 */
	private static final int REFRESH = 5;
	private static final int RESEARCH = 6;
	private static final int SEARCHED = 7;
	private ListView listview = null;
	private ListViewAdapter0 adapter = null;
	/**
	 * Backing list shared by reference with the adapter, so adding to it and then calling
	 * notifyDataSetChanged is how rows appear.
	 */
	private ArrayList<HashMap<String, Object>> list0 = new ArrayList<HashMap<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lansearch);
		
		lanSearcher = new LanSearcher(GlnkClient.getInstance(), this);
		findViewById(R.id.button01).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The list is emptied and redrawn before the new search so results from an earlier
				// run are not mixed in.
				list0.clear();
				updateStatus();
				searching  = true;
				handler.sendEmptyMessage(RESEARCH);
			}
			
		});
		findViewById(R.id.button02).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				searching  = false;
				lanSearcher.stop();
			}
		});
		
		listview = (ListView) findViewById(R.id.listview0);
		adapter = new ListViewAdapter0(this, list0);
		listview.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateStatus();
	}

	/**
	 * Opens a database helper only to pass it to the overload, which just refreshes the adapter,
	 * then closes it.
	 */
	private void updateStatus() {
		DBService db = new DBService(LanSearchActivity.this);
		updateStatus(db);
		db.close();
	}

	private void updateStatus(DBService db) {
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		lanSearcher.release();
		lanSearcher = null;
		super.onDestroy();
	}
	
	class ListViewAdapter0 extends BaseAdapter{

		private Context mContext = null;
		private ArrayList<HashMap<String, Object>> items = null;
		private LayoutInflater mInflater;
		
		public ListViewAdapter0(Context context, ArrayList<HashMap<String, Object>> items){
			mContext = context;
			this.items = items;
			mInflater = LayoutInflater.from(mContext); 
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
			ListViewItem item = null;
			// A row is inflated only when no recycled view is offered, and its TextView is kept in
			// the tag so recycled rows skip the findViewById lookup.
			if(convertView == null){
				item = new ListViewItem();
				convertView = mInflater.inflate(R.layout.device_list_item, null);
				item.tv0 = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(item);
			}else{
				item = (ListViewItem)convertView.getTag();
			}
			HashMap<String, Object> map = items.get(position);
			item.tv0.setText("" + map.get("gid") + ",\t" + map.get("ip"));
			return convertView;
		}
		
	}
	class ListViewItem{
		TextView tv0;
		TextView tv1;
	}
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case RESEARCH:
				int ret = lanSearcher.start();
				System.out.println("lanSearcher.start: " + ret);
				break;
			case REFRESH:
				updateStatus();
				break;
			case SEARCHED:
				// Found devices join the list here, on the list's own thread, which is then told.
				list0.add((HashMap<String, Object>) msg.obj);
				updateStatus();
				break;
			default:
				break;
			}
		}
		
	};
	
	private LanSearcher lanSearcher = null;
	private boolean searching = false;
	
	@Override
	public void onSearchFinish() {
		System.out.println("onSearchFinish");
		// The list itself is unchanged here; this only redraws it.
		handler.sendEmptyMessage(REFRESH);
	}
	@Override
	public void onSearched(String gid, String ip) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("gid", gid);
		m.put("ip", ip);
		handler.sendMessage(handler.obtainMessage(SEARCHED, m));
	}
}
