/*
 * Home screen listing the devices stored in tb_device, with buttons that open the add, search and
 * cloud screens. Tapping a row opens playback for its _id, and a long press opens the add screen
 * with that _id. The activity registers itself with the GlnkClient singleton for status changes,
 * writes each new status to the table and reloads the list. It releases that singleton in
 * onDestroy.
 */
package com.zalnovik.test.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenratro.db.DBService;

import glnk.client.GlnkClient;
import glnk.io.OnDeviceStatusChangedListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity implements OnDeviceStatusChangedListener{

	private ListView listview = null;
	private ListViewAdapter1 adapter = null;
	/**
	 * Shared by reference with the adapter and read by position in both click listeners, so row
	 * positions must match list indexes.
	 */
	private ArrayList<HashMap<String, Object>> list0 = new ArrayList<HashMap<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.button00).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, DeviceAddActivity.class);
				startActivity(intent);
			}
			
		});
		findViewById(R.id.button04).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, GlnkVodSearchActivity.class);
				startActivity(intent);
			}
			
		});
		findViewById(R.id.button05).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, GlnkCloudActivity.class);
				startActivity(intent);
			}
			
		});
		listview = (ListView) findViewById(R.id.listview0);
		adapter = new ListViewAdapter1(this, list0);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(list0ClickListener);
		listview.setOnItemLongClickListener(list0LongClickListener);
		
		GlnkClient.getInstance().setOnDeviceStatusChangedListener(this);
	}

		@Override
		public void onResume() {
			super.onResume();
			// Reloading on each resume picks up devices added or edited in the screens started
			// from here.
			updateStatus();
		}
	
		private void updateStatus() {
			DBService db = new DBService(MainActivity.this);
			updateStatus(db);
			db.close();
		}

		private void updateStatus(DBService db) {
			db.queryDevice(list0, "select * from tb_device", null);
			adapter.notifyDataSetChanged();
		}
	
	private AdapterView.OnItemClickListener list0ClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The _id travels as a string extra, so a missing value arrives as the text null.
			HashMap<String, Object> map = list0.get(position);
			Intent intent = new Intent(MainActivity.this, GlnkPlayActivity.class);
			intent.putExtra("_id", map.get("_id")+"");
			startActivity(intent);
		}
	};

	private AdapterView.OnItemLongClickListener list0LongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			HashMap<String, Object> map = list0.get(position);
			Intent intent = new Intent(MainActivity.this, DeviceAddActivity.class);
			intent.putExtra("_id", map.get("_id")+"");
			startActivity(intent);
			// Returning true consumes the long press so it does not also fire as a normal click.
			return true;
		}
	};

	
	long t0=0; int clicks=0;
	// back must be pressed twice within 3 seconds to exit
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Example: the first press, with t0 at 0, gives a large t, so t0 is set and clicks
			// becomes 1. A second press 1500 ms later makes clicks 2 and finishes, while one 4000
			// ms later resets clicks to 1. super.onKeyDown is skipped for back, so the default
			// back handling does not run here.
			long t1 = System.currentTimeMillis();
			long t = t1-t0;
			clicks++;
			if(t > 3000){
				t0 = t1;
				clicks = 1;
			}
			if(clicks==1)
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
			else if(clicks==2)
				finish();
		}else{
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlnkClient.getInstance().release();
	}

	@Override
	public void onChanged(String gid, int status) {
		DBService db = new DBService(MainActivity.this);
		System.out.println("gid: " + gid + ", status: " + status);
		// Stores the reported status against the matching gid, then reloads the whole list from
		// the table through the same open helper.
		db.executeSQL("update tb_device set _status=? where _gid=?", new Object[]{status,gid});
		updateStatus(db);
		db.close();
	}
	
}
