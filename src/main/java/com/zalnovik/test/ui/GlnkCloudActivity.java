/*
 * Lists the files that the cloud service holds for a chosen device and opens one for playing or
 * downloading. Device ids from the database fill the spinner. The first button requests a new list
 * and the second requests the next page. pendingRequest blocks further requests until the response
 * callback clears it. MyAliOSSMgrCb callbacks post messages to the handler, which alone edits
 * list0 and refreshes the adapter. Clicking an item starts a play or download activity depending
 * on the checkbox, passing the device id and the item map.
 */
package com.zalnovik.test.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenratro.db.DBService;

import glnk.cloud.AliOSSMgrCb;
import glnk.cloud.GlnkAliOSSMgr;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 云平台测试页面
 * 
 */
public class GlnkCloudActivity extends Activity {
	
	
	// 测试comid
	public static final String TEST_COMID = "YOUR_COMID";
	
	/**
	 * Handler message codes; LIST_SIZE carries the result in arg1, the size in arg2 and the text
	 * in obj.
	 */
	private static final int LIST_DONE = 2;
	private static final int LIST_SIZE = 5;
	private static final int LIST_CLEAR = 6;
	private static final int LIST_ITEM = 7;
	
	private GlnkAliOSSMgr cloud;
	private HashMap<String, Object> dev;
	private ArrayList<HashMap<String, Object>> datalist = new ArrayList<HashMap<String, Object>>();
	/**
	 * Filled in the same order as datalist, so a spinner position indexes datalist directly.
	 */
	private ArrayList<String> devlist = new ArrayList<String>();
	private Spinner spinner01;
	private Button button01, button02;
	private CheckBox checkBox20;
	
	private int spinnerItem = 0;
	
	private ListView listview = null;
	/**
	 * Backs the ListView and shares list0 with the handler, which is its only writer.
	 */
	private CloudFileListViewAdapter1 adapter = null;
	private ArrayList<HashMap<String, Object>> list0 = new ArrayList<HashMap<String,Object>>();
	/**
	 * 0 means idle, 1 means a new list was requested and 2 means a next page was requested. The
	 * value decides whether the response clears list0.
	 */
	private int pendingRequest = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_list);
		
		// 初始化
		cloud = new GlnkAliOSSMgr(new MyAliOSSMgrCb());
		
		// 读取设备列表
		DBService db = new DBService(this);
		db.queryDevice(this.datalist, "select * from tb_device",null);
		db.close();
		this.devlist.clear();
		
		// 界面
		if (this.datalist.size()>0) {
			for (int i=0; i<this.datalist.size(); i++) {
				HashMap<String, Object> map = this.datalist.get(i);
				this.devlist.add((String)map.get("_gid"));
			}
		}
		spinner01 = (Spinner) this.findViewById(R.id.spinner01);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, devlist);
		spinner01.setAdapter(spinnerAdapter);
		spinner01.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				spinnerItem = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		button01 = (Button)findViewById(R.id.button01);
		button01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pendingRequest == 0) {
					// The chosen row is kept in dev because item clicks later read its "_gid".
					dev = datalist.get(spinnerItem);
					int rs = cloud.requestFileList(TEST_COMID, dev.get("_gid")+"", "201601", 50);
					System.out.println("requestFileList, rs: "+rs);
					// The flag is set only when the call returns 0, so a rejected call leaves both
					// buttons usable.
					if (rs==0) pendingRequest = 1;
				}
			}
		});
		
		button02 = (Button)findViewById(R.id.button02);
		button02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pendingRequest == 0) {
					int rs = cloud.nextList();
					System.out.println("nextList, rs: "+rs);
					// Setting 2 instead of 1 keeps the current items, and the new page's items are
					// appended.
					if (rs==0) pendingRequest = 2;
				}
			}
		});
		
		checkBox20 = (CheckBox) findViewById(R.id.checkBox20);
		
		listview = (ListView)findViewById(R.id.listview0);
		adapter = new CloudFileListViewAdapter1(this, list0);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(list0ClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy(); 
		// release runs after super.onDestroy, and the field is nulled afterward.
		cloud.release();
		cloud = null;
	}
	
	private AdapterView.OnItemClickListener list0ClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = null;
			if (!checkBox20.isChecked()) { 
				intent = new Intent(GlnkCloudActivity.this, CloudPlayActivity.class);
			} else {
				intent = new Intent(GlnkCloudActivity.this, CloudFileDownloadActivity.class);
			}
			HashMap<String, Object> map = list0.get(position);
			// The id comes from the row used for the last list request, not from the current
			// spinner selection.
			intent.putExtra("_gid", ""+dev.get("_gid"));
			// The row is passed as a Serializable extra.
			intent.putExtra("_map", map);
			startActivity(intent);
		}
	};
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LIST_SIZE:
			{
				// Shown for every response, including failures, with the status, the announced
				// size and the service message.
				String str = String.format("result: %d, listSize: %d, %s",msg.arg1,msg.arg2,""+msg.obj);
				Toast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT).show();
			}
				break;
			case LIST_DONE:
				adapter.notifyDataSetChanged();
				break;
			// The list changes only here, on its own thread, and is told of each change.
			case LIST_CLEAR:
				list0.clear();
				adapter.notifyDataSetChanged();
				break;
			case LIST_ITEM:
				list0.add((HashMap<String, Object>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	/**
	 * Holds per-page counters that are touched only by these callbacks.
	 */
	class MyAliOSSMgrCb extends AliOSSMgrCb {
		int fileListSize = 0;
		int filecount = 0;
		public void onFileListResp(int result, int listSize, String msg) {
			// Only status 200 resets the page counters. LIST_CLEAR is posted only for a new list,
			// and because the handler runs messages in the order sent, the clear lands before the
			// items that follow it.
			if (result==200) {
				fileListSize = listSize;
				filecount = 0;
				if (pendingRequest==1)
					handler.sendEmptyMessage(LIST_CLEAR);
			} else {
				System.out.println("result: "+result+", msg: "+msg);
			}
			Message m = handler.obtainMessage(LIST_SIZE, result, listSize, msg);
			handler.sendMessage(m);
			// Cleared for every result, so a failed request still unblocks the buttons.
			pendingRequest = 0;
		}
		public void onFileListItem(String fileName, int fileSize) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("fileName", fileName);
			item.put("fileSize", fileSize);
			
			// Stores the item's position within the current page as text; for a page of 3, the
			// items get "0", "1" and "2", and after the third one filecount equals 3.
			item.put("filecount", ""+filecount);
			
			handler.sendMessage(handler.obtainMessage(LIST_ITEM, item));
			filecount++;
			// Each item redraws the list as it is added; LIST_DONE redraws it once more when the
			// count reaches the announced size.
			if (filecount==fileListSize) {
				handler.sendEmptyMessage(LIST_DONE);
			}
		}
	}

}
