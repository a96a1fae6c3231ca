/*
 * Plays one recorded file from cloud storage and shows its progress. onCreate reads the file name
 * from the "_map" extra and the device id from "_gid", then builds an AliOSSDataSource that
 * reports back to this activity. It hands that source to a GlnkPlayer drawing into the video view.
 * onDataRate and onEnds arrive as listener callbacks and update the two text views, and onDestroy
 * shuts the player down.
 */
package com.zalnovik.test.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import glnk.media.AView;
import glnk.media.AViewRenderer;
import glnk.media.AliOSSDataSource;
import glnk.media.GlnkPlayer;

import java.util.HashMap;

/**
 * 云录像播放: plays the cloud file "_map" of the device "_gid".
 */
public class CloudPlayActivity extends Activity implements AliOSSDataSource.AliOSSDataSourceListener {

	private GlnkPlayer player = null;
	private TextView textview = null, rateview = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_play);
		textview = (TextView) findViewById(R.id.textview01);
		rateview = (TextView) findViewById(R.id.textview10);

		Intent extra = getIntent();
		// The "_map" extra must be present, because map.get is called with no null check; the cast
		// is unchecked.
		HashMap<String, Object> map = (HashMap<String, Object>) extra.getSerializableExtra("_map");
		// The string concatenation turns a missing "fileName" entry into the text "null" rather
		// than a null reference.
		String fileName = "" + map.get("fileName");
		textview.setText(fileName);

		AliOSSDataSource source = new AliOSSDataSource();
		source.setMetaData(GlnkCloudActivity.TEST_COMID, extra.getStringExtra("_gid"), fileName);
		source.setAliOSSDataSourceListener(this);

		// The display and data source are set before prepare(), and prepare() comes before
		// start().
		player = new GlnkPlayer();
		player.setDisplay(new AViewRenderer(this, (AView) findViewById(R.id.video_window0)));
		player.setDataSource(source);
		player.prepare();
		player.start();
	}

	@Override
	protected void onDestroy() {
		// stop() comes before release(), then the base class is told; the player is created in
		// onCreate, so it exists here.
		player.stop();
		player.release();
		super.onDestroy();
	}

	@Override
	public void onDataRate(int rate) {
		rateview.setText("Rate:\t" + rate);
	}

	@Override
	public void onEnds(AliOSSDataSource source, int err) {
		// Appends to the file name already shown, so the view ends up showing the name, then the
		// end code on its own line.
		textview.setText(textview.getText() + "\nonEnds: " + err);
	}
}
