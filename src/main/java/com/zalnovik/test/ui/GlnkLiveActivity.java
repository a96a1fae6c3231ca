/*
 * Connects to a device chosen from a spinner over a GlnkChannel and shows the connection progress
 * as text. Device rows come from the database, and the spinner position selects a row. The button
 * starts a channel with that row's credentials, or stops and releases the running one.
 * MyLiveDataSource callbacks append lines to sb and post SHOW_TEXT, so the handler redraws the
 * whole log. The stream format, video, audio and manufacturer data callbacks have empty bodies, so
 * received media is dropped, and the data rate is only printed.
 */
package com.zalnovik.test.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenratro.db.DBService;

import glnk.client.DataSourceListener2;
import glnk.client.GlnkChannel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 直播
 *
 */
public class GlnkLiveActivity extends Activity {
	
	private static final int SHOW_TEXT = 5;
	
	private Button button01;
	private Spinner spinner01;
	/**
	 * Null means not connected; the button tests this to choose between connecting and
	 * disconnecting.
	 */
	private GlnkChannel liveChannel = null;
	private MyLiveDataSource liveSource = null;
	
	private ArrayList<HashMap<String, Object>> datalist = new ArrayList<HashMap<String, Object>>();
	/**
	 * Filled in the same order as datalist, so spinnerItem indexes datalist directly.
	 */
	private ArrayList<String> devlist = new ArrayList<String>();
	
	private TextView textview = null;
	
	/**
	 * Starts at 0 and is updated only by the spinner listener.
	 */
	private int spinnerItem = 0;
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_TEXT:
				textview.setText(sb.toString());
				break;
			}
		}
	};
	
	/**
	 * Recreated on each connect, so the log restarts with every connection.
	 */
	private StringBuffer sb = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live);
		DBService db = new DBService(this);
		db.queryDevice(this.datalist, "select * from tb_device",null);
		db.close();
		this.devlist.clear();
		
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
				if (liveChannel == null) {
					// With no devices in the database, the click does nothing.
					if (datalist.size()==0)
						return;
					sb = new StringBuffer();
					HashMap<String, Object> dev = datalist.get(spinnerItem);
					play(dev.get("_gid")+"", dev.get("_username")+"", dev.get("_passwd")+"");
					button01.setText("断开");
				} else {
					stop();
					button01.setText("连接");
				}
			}
		});
		textview = (TextView)findViewById(R.id.textview01);
	}
	
	@Override
	protected void onDestroy() {
		stop();
		super.onDestroy();
	}
	
	private void play(String gid, String user, String passwd) {
		System.out.println("connect: " + gid);
		liveSource = new MyLiveDataSource();
		liveChannel = new GlnkChannel(liveSource);
		// The three trailing numbers differ from those used by the download screen; they are
		// passed through unchanged.
		liveChannel.setMetaData(gid, user, passwd, 0, 0, 2);
		liveChannel.start();
	}

	/**
	 * This does nothing when no channel is open, so onDestroy can always call it.
	 */
	private void stop() {
		if (liveChannel != null) {
			liveChannel.stop();
			liveChannel.release();
			liveChannel = null;
		}
	}

	/**
	 * 直播数据源
	 */
	class MyLiveDataSource extends DataSourceListener2 {
		/**
		 * Each status callback below adds one line to sb and asks the handler to redraw the whole
		 * text.
		 */
		@Override
		public void onConnecting() {
			String s = "onConnecting";
			sb.append(s);
			Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
			handler.sendMessage(m);
		}

		@Override
		public void onConnected(int mode, String ip, int port) {
			String s = "\nonConnected:\n mode: "+mode+", ip: "+ip+", port: "+port;
			sb.append(s);
			Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
			handler.sendMessage(m);
		}

		@Override
		public void onModeChanged(int mode, String ip, int port) {
			String s = "\nonModeChanged:\n mode: "+mode+", ip: "+ip+", port: "+port;
			sb.append(s);
			Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
			handler.sendMessage(m);
		}

		@Override
		public void onDisconnected(int errcode) {
			String s = "\nonDisconnected ("+errcode+")";
			sb.append(s);
			Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
			handler.sendMessage(m);
		}

		@Override
		public void onReConnecting() {
			String s = "\nonReConnecting";
			sb.append(s);
			Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
			handler.sendMessage(m);
		}

		@Override
		public void onAuthorized(int result) {
			String s = "\nonAuthorized: "+result;
			sb.append(s);
			Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
			handler.sendMessage(m);
		}

		@Override
		public void onDataRate(int bytesPersecond) {
			// The rate is only printed and is not shown on screen.
			System.out.println("onDataRate: "+bytesPersecond);
		}
		
		/**
		 * This body and the three below it are empty, so the stream format, frames, audio and
		 * manufacturer data are all discarded.
		 */
		@Override
		public void onAVStreamFormat(byte[] data) {
		}
		
		@Override
		public void onVideoData(byte[] data, int frameIndex, int timestamp, boolean isIFrame) {
		}

		@Override
		public void onAudioData(byte[] data, int timestamp) {
		}
		
		@Override
		public void onIOCtrlByManu(byte[] data) {
		}
	}

}
