/*
 * Downloads one recording file from a device over a GlnkChannel and saves it under SAVE_PATH.
 * onCreate loads the device row and the file path from the intent, and the button either starts a
 * channel with that row's credentials or stops the running one. MyDataSource callbacks append
 * status text to the shared sb and post messages to the handler, which sets the views and, once
 * authorization is reported, sends the download request. Replies come back through onIOCtrl in a
 * fixed order: an accepted response opens `out`, each data chunk is appended to it, and the EOF
 * closes it.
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

import com.zenratro.db.DBService;

import glnk.client.DataSourceListener2;
import glnk.client.GlnkChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 文件下载
 *
 */
public class FileDownloadActivity extends Activity {
	
	// 下载请求
	private static final int TLV_T_DOWNLOAD_RECORD_REQ = 0x152;
	// 下载响应
	private static final int TLV_T_DOWNLOAD_RECORD_RSP = 0x153;
	// 文件信息
	private static final int TLV_T_FILEDATA_INFO = 0x1C7;
	// 文件数据
	private static final int TLV_T_FILEDATA = 0x1C8;
	// 文件结束
	private static final int TLV_T_RECORD_EOF = 0x1D7;
	
	// 保存路径
	private static final String SAVE_PATH = "/mnt/sdcard/Download";
	
	/**
	 * Handler message codes; SHOW_RATE carries the byte rate in arg1.
	 */
	private static final int SHOW_TEXT = 5;
	private static final int SHOW_RATE = 6;
	
	private static final int DOWNLOAD_REQ = 10;
	
	
	/**
	 * Null means no download is running; the button and the DOWNLOAD_REQ case both test this.
	 */
	private GlnkChannel dChannel = null;
	private MyDataSource dSource = null;
	
	private Button button01;
	private TextView textview = null, rateview = null;
	
	/**
	 * Device row read in onCreate; it stays null when the intent has no usable "_id".
	 */
	private HashMap<String, Object> dev = null;
	/**
	 * Path of the file on the device; it is sent in the request and its last segment names the
	 * local file.
	 */
	private String vodfile = null;
	/**
	 * Open only between an accepted response and the EOF, a write failure or stop; while it is
	 * null, chunks are ignored.
	 */
	private FileOutputStream out = null;
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_TEXT:
				textview.setText(sb.toString());
				break;
			case SHOW_RATE:
				rateview.setText("Rate:\t"+msg.arg1);
				break;
			case DOWNLOAD_REQ:
				// A stop since authorization has left no channel to send on.
				if (vodfile==null || "".equals(vodfile.trim()) || dChannel==null)
					break;
				// Request body is 268 bytes: a 4-byte channel int, the path padded with zeros to
				// 260 bytes, then four single-byte fields. For example, a 20-byte path is followed
				// by 240 zero bytes.
				ByteBuffer buf = ByteBuffer.allocate(4+260+4);
				// The int channel field is written low byte first.
				buf.order(ByteOrder.LITTLE_ENDIAN);
				buf.putInt(0);	// 通道
				// getBytes() uses the platform default charset, so the padding is computed from
				// the encoded length, not the character count.
				byte[] filebytes = vodfile.getBytes();
				buf.put(filebytes);
				buf.put(new byte[260-filebytes.length]);
				buf.put((byte)0);	// 录像类型
				buf.put((byte)1);	// 文件类型
				buf.put((byte)1);	// 发送方式（0：双向；1：单向）
				buf.put((byte)0);	// 保留字节
				// The send result is only printed; a failed send leaves the channel open and no
				// file is opened.
				int downloadrs = dChannel.sendData(TLV_T_DOWNLOAD_RECORD_REQ, buf.array());
				System.out.println("downloadrs: "+downloadrs);
				break;
			}
		}
	};

	/**
	 * Recreated on each start, so every download shows a fresh log.
	 */
	private StringBuffer sb = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filedownload);
		Intent extra = getIntent();
		// dev and vodfile are loaded only for a non-blank "_id".
		String id = extra.getStringExtra("_id");
		if (id!=null && !"".equals(id.trim())) {
			DBService db = new DBService(this);
			dev = db.queryDevice("select * from tb_device where _id=?", new String[]{id});
			db.close();
			
			vodfile = extra.getStringExtra("_vodfile");
		}

		button01 = (Button)findViewById(R.id.button01);
		button01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dChannel==null) {
					sb = new StringBuffer();
					downloadStart();
					button01.setText("停止");
				} else {
					stop();
					button01.setText("下载");
				}
			}
		});
		
		TextView fileview = (TextView)findViewById(R.id.textview00);
		textview = (TextView)findViewById(R.id.textview01);
		rateview = (TextView)findViewById(R.id.textview10);
		fileview.setText(vodfile);
	}
	
	@Override
	protected void onDestroy() {
		stop();
		super.onDestroy();
	}
	
	private void downloadStart() {
		dSource = new MyDataSource();
		dChannel = new GlnkChannel(dSource);
		// Each field is concatenated with "", so a null column becomes the text "null" rather than
		// a null argument.
		dChannel.setMetaData(dev.get("_gid")+"", dev.get("_username")+"", dev.get("_passwd")+"", 0, 3, 0);
		// Connection progress arrives through the MyDataSource callbacks, not through a return
		// value.
		dChannel.start();
	}

	/**
	 * Also called from onDestroy; nulling dChannel lets the next click start a new channel.
	 */
	private void stop() {
		if (dChannel != null) {
			dChannel.stop();
			dChannel.release();
			dChannel = null;
		}
		// A download cut short closes its file; what was written stays.
		closeOut();
	}

	/**
	 * out is cleared even when close throws, so later chunks and the EOF find no stream.
	 */
	private void closeOut() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			out = null;
		}
	}

	/**
	 * Only a leading little-endian int of 1 opens the file; any other value leaves out null, so
	 * the data that follows is dropped.
	 */
	private void onDownloadResp(byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		int resp = buf.getInt();
		System.out.println("onDownloadResp: "+resp);
		if (resp==1) {
			// For example, "/rec/a.mp4" gives index 4 and the name "a.mp4", saved as
			// SAVE_PATH/a.mp4. A path with no slash is used whole.
			int index = vodfile.lastIndexOf("/");
			String filename = null;
			if (index>=0)
				filename = vodfile.substring(index+1);
			else
				filename = vodfile;
			System.out.println("save file: "+filename);
			File saveFile = new File(SAVE_PATH +"/"+ filename);
			try {
				// Opening with append set to false truncates any file already at that path. If
				// opening fails, out stays null and the download is silently discarded.
				out = new FileOutputStream(saveFile, false);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				out = null;
			}
		}
	}
	
	/**
	 * Chunks are written in arrival order with no offset, so the file is only correct if packets
	 * arrive in sequence. A failed write closes the file, so later chunks and the EOF are dropped
	 * and the download is not reported complete.
	 */
	private void onDownloadData(byte[] data) {
		if (out != null) {
			try {
				out.write(data);
			} catch (IOException e) {
				e.printStackTrace();
				closeOut();
			}
		}
	}
	
	/**
	 * The data payload is not read; the completion line is printed only when a file was open.
	 */
	private void onDownloadEOF(byte[] data) {
		if (out != null) {
			try {
				out.close();
				out = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("下载完成.");
		}
	}

	/**
	 * 数据源
	 * 
	 */
	class MyDataSource extends DataSourceListener2 {
		/**
		 * Each status callback appends one line to sb and posts SHOW_TEXT, so the handler redraws
		 * the whole log.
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

		/**
		 * The request is posted whatever the result value is; the handler skips it if the channel
		 * was stopped in the meantime.
		 */
		@Override
		public void onAuthorized(int result) {
			String s = "\nonAuthorized: "+result;
			sb.append(s);
			Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
			handler.sendMessage(m);
			
			m = handler.obtainMessage(DOWNLOAD_REQ, 0, 0, null);
			handler.sendMessage(m);
		}

		@Override
		public void onDataRate(int bytesPersecond) {
			Message m = handler.obtainMessage(SHOW_RATE, bytesPersecond, 0, null);
			handler.sendMessage(m);
		}
		
		/**
		 * Dispatches replies by TLV type. TLV_T_FILEDATA_INFO and all other types fall to the
		 * default case and are ignored.
		 */
		@Override
		public void onIOCtrl(int type, byte[] data) {
			switch (type) {
			case TLV_T_DOWNLOAD_RECORD_RSP:
				onDownloadResp(data);
				break;
			case TLV_T_FILEDATA:
				onDownloadData(data);
				break;
			case TLV_T_RECORD_EOF:
				onDownloadEOF(data);
				break;
			default:
				break;
			}
		}
	}
}
