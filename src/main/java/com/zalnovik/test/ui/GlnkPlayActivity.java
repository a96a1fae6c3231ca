/*
 * Plays either a device's live stream or one of its recordings, and logs each connection event on
 * screen. onCreate looks up the device row by the "_id" extra and reads its gid, user name and
 * password. It then picks a live GlnkDataSource when "_vodfile" is absent, or a GlnkVodDataSource
 * when it is given. Either source reports to this activity, which feeds it to a GlnkPlayer. For a
 * recording, the file is requested only from onAuthorized, once the device has accepted the login.
 */
package com.zalnovik.test.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zenratro.db.DBService;

import glnk.client.GlnkClient;
import glnk.media.AView;
import glnk.media.AViewRenderer;
import glnk.media.BaseDataSource;
import glnk.media.GlnkDataSource;
import glnk.media.GlnkDataSourceListener;
import glnk.media.GlnkPlayer;
import glnk.media.GlnkVodDataSource;

import java.util.HashMap;

/**
 * 播放: the live stream of the device named by "_id", or its recording "_vodfile" when given.
 */
public class GlnkPlayActivity extends Activity implements GlnkDataSourceListener {

	private GlnkPlayer player = null;
	/**
	 * Kept as a field, unlike the live source, because onAuthorized must reach it later to request
	 * the file; it stays null in live mode.
	 */
	private GlnkVodDataSource vodSource = null;
	private String vodfile = null;
	private TextView textview = null;
	/**
	 * The full event log so far: each show() call appends one line and then redisplays the whole
	 * buffer.
	 */
	private StringBuffer sb = new StringBuffer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_glnk_play);
		textview = (TextView) findViewById(R.id.textview01);

		Intent extra = getIntent();
		DBService db = new DBService(this);
		// The row is looked up by the "_id" extra; its "_gid", "_username" and "_passwd" values
		// supply both kinds of source.
		HashMap<String, Object> dev = db.queryDevice("select * from tb_device where _id=?", new String[]{extra.getStringExtra("_id")});
		// The database is closed as soon as the single row has been read, because nothing later in
		// the activity uses it.
		db.close();
		// A null value here selects live playback in the branch below; any other value is the
		// remote file name to request.
		vodfile = extra.getStringExtra("_vodfile");

		BaseDataSource source;
		if (vodfile == null) {
			GlnkDataSource liveSource = new GlnkDataSource(GlnkClient.getInstance());
			// Appending "" converts each column value to a String, so a missing column becomes the
			// text "null".
			liveSource.setMetaData(dev.get("_gid") + "", dev.get("_username") + "", dev.get("_passwd") + "", 0, 0, 2);
			liveSource.setGlnkDataSourceListener(this);
			source = liveSource;
		} else {
			vodSource = new GlnkVodDataSource(GlnkClient.getInstance());
			vodSource.setMetaData(dev.get("_gid") + "", dev.get("_username") + "", dev.get("_passwd") + "", 0, 2, 0);
			vodSource.setGlnkDataSourceListener(this);
			source = vodSource;
		}

		player = new GlnkPlayer();
		player.setDisplay(new AViewRenderer(this, (AView) findViewById(R.id.video_window0)));
		player.setDataSource(source);
		player.prepare();
		player.start();
	}

	@Override
	protected void onDestroy() {
		player.stop();
		player.release();
		super.onDestroy();
	}

	/**
	 * Rebuilds the text from the entire buffer each time, so the view always shows every event
	 * since the activity was created.
	 */
	private void show(String s) {
		sb.append(s).append('\n');
		textview.setText(sb.toString());
	}

	@Override
	public void onConnecting() {
		show("onConnecting");
	}

	@Override
	public void onConnected(int mode, String ip, int port) {
		show("onConnected: mode: " + mode + ", ip: " + ip + ", port: " + port);
	}

	@Override
	public void onAuthorized(int result) {
		show("onAuthorized: " + result);
		// Only result 1 leads to the request, and only in recording mode, so a refused login or a
		// live stream sends no file request.
		if (result == 1 && vodSource != null) {
			vodSource.remoteFileRequest(vodfile);
		}
	}

	@Override
	public void onModeChanged(int mode, String ip, int port) {
		show("onModeChanged: mode: " + mode + ", ip: " + ip + ", port: " + port);
	}

	@Override
	public void onDisconnected(int errcode) {
		show("onDisconnected: " + errcode);
	}

	@Override
	public void onDataRate(int byteRate) {
	}

	@Override
	public void onReConnecting() {
		show("onReConnecting");
	}

	@Override
	public void onIOCtrl(int ioType, byte[] params) {
	}

	@Override
	public void onIOCtrlByManu(byte[] data) {
	}

	@Override
	public void onTalkingResp(int result) {
	}

	@Override
	public void onRemoteFileEOF() {
		show("onRemoteFileEOF");
	}

	@Override
	public void onRemoteFileResp(int version, int result_id, int reason) {
		// Only result_id is shown; version and reason are not displayed.
		show("onRemoteFileResp: " + result_id);
	}
}
