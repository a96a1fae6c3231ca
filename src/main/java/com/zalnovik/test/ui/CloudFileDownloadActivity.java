/*
 * Downloads one cloud file for a device into the sdcard Download folder, with a button that
 * toggles between starting and stopping. The device gid and a map holding the file name arrive in
 * the launching Intent. Each start builds an AliOSSSource with a callback. The callback opens the
 * output file when the length arrives, writes each data chunk, closes the file at the end and
 * appends status lines to a shared buffer. The handler redraws the text view from that buffer.
 */
package com.zalnovik.test.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenratro.db.DB;

import glnk.cloud.AliOSSSource;
import glnk.cloud.AliOSSSourceCB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class CloudFileDownloadActivity extends Activity {

	private HashMap<String, Object> dev = null;
	private static final String SAVE_PATH = "/mnt/sdcard/Download";
	private static final int SHOW_TEXT = 5;
	private static final int SHOW_RATE = 6;
	private TextView textview = null;
	/**
	 * Created while the activity is constructed, so it is bound to the main looper and lets
	 * callbacks update the view from any thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_TEXT:
				textview.setText(sb.toString());
				break;

			default:
				break;
			}
		};
	};
	private String gid;
	/**
	 * Replaced with a fresh buffer on each start, so the view shows only the current download's
	 * lines.
	 */
	private StringBuffer sb = null;
	private AliOSSSource cloudFile;
	private Button button01;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloudfiledownload);
		Intent extra = getIntent();
		gid = extra.getStringExtra(DB.Device.gid);
		dev = (HashMap<String, Object>) extra.getSerializableExtra("_map");

		TextView textview00 = (TextView) findViewById(R.id.textview00);

		button01 = (Button) findViewById(R.id.button01);
		button01.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A non-null cloudFile means a download is active; stop() nulls it so the next tap
				// starts over.
				if (cloudFile == null) {
					sb = new StringBuffer();
					downloadStart();
					button01.setText("停止");
				} else {
					stop();
					button01.setText("下载");
				}
			}
		});
				
		textview = (TextView) findViewById(R.id.textview01);
		textview00.setText("" + dev.get("fileName"));

	}


	private void downloadStart() {
		if (dev != null) {
			cloudFile = new AliOSSSource(new MyAliOSSSourceCB()) ;
			cloudFile.setMetaData("YOUR_APP_ID", gid, ""+dev.get("fileName"), true);
			cloudFile.start();
		}
	}

	private void stop() {
		if (cloudFile != null) {
			cloudFile.stop();
			cloudFile = null;
		}
	}
	
	@Override
	    protected void onDestroy() {
	        super.onDestroy();
	        stop();
	}

	class MyAliOSSSourceCB extends AliOSSSourceCB {
		private FileOutputStream out = null;

		@Override
		public void onFileData(byte[] data) {
			if (out != null) {
				try {
					out.write(data);
				} catch (IOException e) {
					e.printStackTrace();
					// A failed write closes the file, so onEnds does not report the download done.
					try {
						out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					out = null;
				}
			}
		}

		@Override
		public void onFileLength(int length) {
			// Closes any file left open by an earlier length report before a new one is opened.
			if (out != null) {
				try {
					out.close();
					out = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			String s = "\nonFileLength: "+length;
			sb.append(s);
			Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
			handler.sendMessage(m);
			System.out.println("onFileLength:" + length);
			// A length of 0 or less opens no file, so later onFileData chunks are dropped.
			if (length > 0) {
				String vodfile = "" + dev.get("fileName");
				// Keeps only the part after the last slash, so rec/2/a.mp4 saves as a.mp4, and a
				// name without a slash is used whole.
				int index = vodfile.lastIndexOf("/");
				String filename = vodfile;
				if (index >= 0) {
					filename = vodfile.substring(index+1);
				}
				System.out.println("save file: " + filename);
				File saveFile = new File(SAVE_PATH + "/" + filename);
				try {
					// false truncates any existing file of the same name.
					out = new FileOutputStream(saveFile, false);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					out = null;
				}
			}
		}

		@Override
		public void onEnds(int ret) {
			System.out.println("onEnds:" + ret);
			if (out != null) {
				try {
					out.close();
					out = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
				String s = "\n下载完成.";
				sb.append(s);
				Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
				handler.sendMessage(m);
			}
		}
	}

}
