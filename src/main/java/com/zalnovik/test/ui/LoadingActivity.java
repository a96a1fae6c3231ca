/*
 * Start-up screen. If the runtime reports support, it initialises and starts the GlnkClient
 * singleton, marks every stored device offline and registers its gid, then opens MainActivity two
 * seconds later. On a phone without support it only shows a toast and stays on this screen.
 */
package com.zalnovik.test.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zenratro.db.DBService;

import glnk.client.GlnkClient;
import glnk.rt.MyRuntime;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadingActivity extends Activity {

	private static final int LOAD_DONE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		
		if(MyRuntime.supported()){
			GlnkClient gClient = GlnkClient.getInstance();
			gClient.init(getApplication(), "YOUR_APP_NAME", "20141101","YOUR_APP_KEY", 1, 1);
			gClient.setStatusAutoUpdate(true);
			gClient.start();
			
			// reset all stored devices to offline and register their GIDs with the client
			ArrayList<HashMap<String, Object>> list0 = new ArrayList<HashMap<String,Object>>();
			DBService db = new DBService(LoadingActivity.this);
			// Setting every _status to 0 first means devices count as offline until the client
			// reports otherwise.
			db.executeSQL("update tb_device set _status=?", new Object[]{0});
			db.queryDevice(list0, "select * from tb_device", null);
			db.close();
			int size = list0.size();
			for(int i=0; i<size; i++){
				HashMap<String, Object> map = list0.get(i);
				// Concatenating with an empty string turns a missing _gid into the text null
				// rather than throwing.
				gClient.addGID(""+map.get("_gid"));
			}
			handler.sendEmptyMessageDelayed(LOAD_DONE, 2000);
		}else{
			Toast.makeText(LoadingActivity.this, "暂不支持的手机", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_DONE:
				Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
				startActivity(intent);
				// Finishing here removes the loading screen from the back stack, so pressing back
				// in MainActivity does not return to it.
				finish();
				break;
			default:
				break;
			}
		}
		
	};

}
