/*
 * Loads the device rows from the local tb_device table, lists their _gid values in a spinner, and
 * lets one button open or close a GlnkChannel to the chosen device with its stored _gid, _username
 * and _passwd. A second button sends the edit text's bytes over the open channel, but only once
 * the channel's onAuthorized callback has stored 1 in authorized. Each channel callback except
 * onDataRate appends a line to the shared StringBuffer sb and posts SHOW_TEXT, and the handler
 * copies the whole buffer into the text view. Whether settingChannel is null is the connect
 * button's only record of being connected or not.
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratro.db.DBService;

import glnk.client.DataSourceListener2;
import glnk.client.GlnkChannel;

import java.util.ArrayList;
import java.util.HashMap;

public class GlnkSettingChannelActivity extends Activity {

    /**
     * Non-null exactly while a connection is open; the connect button and the send button both
     * test it.
     */
    private GlnkChannel settingChannel = null;
    private MySettingDataSource settingSource = null;
    private Spinner spinner01;
    private Button button01;
    /**
     * Rows of datalist and entries of devlist share indexes, so a spinner position also indexes
     * datalist.
     */
    private ArrayList<HashMap<String, Object>> datalist = new ArrayList<HashMap<String, Object>>();
    private ArrayList<String> devlist = new ArrayList<String>();
    private EditText text = null;
    private TextView textview = null;
    /**
     * Starts at 0, so the first device is used if the selection listener has not fired yet.
     */
    private int spinnerItem = 0;

    private static final int SHOW_TEXT = 5;

    /**
     * Built with the looper of the thread that creates the activity, so handleMessage runs on the
     * UI thread and may touch the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case SHOW_TEXT:
                    // The whole accumulated log is shown each time, not only the newest line.
                    textview.setText(sb.toString());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_channel);

        DBService db = new DBService(this);
        // Fills datalist with one map per row, keyed by column names such as _gid, _username and
        // _passwd.
        db.queryDevice(datalist, "select * from tb_device", null);
        db.close();

        devlist.clear();
        // With no rows the spinner stays empty and the connect button does nothing.
        if (datalist.size() > 0) {
            for (int i = 0; i < datalist.size(); i++) {
                HashMap<String, Object> map = datalist.get(i);
                devlist.add((String) map.get("_gid"));

            }
        }

        spinner01 = (Spinner) findViewById(R.id.spinner01);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(GlnkSettingChannelActivity.this,
                android.R.layout.simple_spinner_dropdown_item, devlist);

        spinner01.setAdapter(spinnerAdapter);

        spinner01.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) { // 利用回调函数获取用户选择的项
                spinnerItem = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        button01 = (Button) this.findViewById(R.id.button01);
        button01.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(settingChannel == null) {
                    if (datalist.size() != 0) {
                        // A fresh buffer per connection, so the log of a new connection starts
                        // empty.
                        sb = new StringBuffer();
                        HashMap<String, Object> dev = datalist.get(spinnerItem);
                        // String concatenation turns a missing column into the text "null" instead
                        // of throwing.
                        connectTo("" + dev.get("_gid"), "" + dev.get("_username"), "" + dev.get("_passwd"));

                        // The label is switched so the next click on the same button disconnects.
                        button01.setText("断开");
                    }
                }else {
                    stop();

                    button01.setText("连接");
                }
            }
        });

        text = (EditText) this.findViewById(R.id.editText1);

        findViewById(R.id.button10).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Sending is refused until onAuthorized has delivered 1; authorized starts at -1
                // and each connect resets it.
                if(authorized != 1) {
                    Toast.makeText(GlnkSettingChannelActivity.this, "no authorized, waiting..", Toast.LENGTH_SHORT).show();
                }else {
                    String s = text.getText().toString();
                    if(settingChannel != null) {
                        // The result code is only printed.
                        int rs = settingChannel.sendManuData(s.getBytes());
                        System.out.println("send rs: " + rs);
                    }
                }
            }
        });

        textview = (TextView) findViewById(R.id.textview01);

    }

    @Override
    protected void onDestroy() {
        // The channel is stopped and released before the activity is torn down.
        stop();

        super.onDestroy();
    }

    private void connectTo(String gid, String user, String passwd) {
        System.out.println("connect: " + gid);

        // Reset so that a 1 left from an earlier connection cannot allow sending before the new
        // channel authorizes.
        authorized = -1;
        settingSource = new MySettingDataSource();
        settingChannel = new GlnkChannel(settingSource);
        settingChannel.setMetaData(gid, user, passwd, 0, 3, 0);
        settingChannel.start();
    }

    private void stop() {
        if (settingChannel != null) {
            // Stop, then release, then null, so the next click builds a new channel and the send
            // button skips sending.
            settingChannel.stop();
            settingChannel.release();
            settingChannel = null;
        }

    }

    private StringBuffer sb = null;

    /**
     * Written by the channel callback and read by the send button; volatile makes the write
     * visible when the callback runs on another thread.
     */
    private volatile int authorized = -1;

    /**
     * Callbacks for the setting channel; apart from onDataRate, which only prints, each turns its
     * event into one log line and asks the handler to redraw.
     */
    class MySettingDataSource extends DataSourceListener2 {
        @Override
        public void onConnecting() {
            String s = "onConnecting";
            sb.append(s);
            Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
            handler.sendMessage(m);
        }

        @Override
        public void onConnected(int mode, String ip, int port) {
            String s = "\nonConnected:\n mode: " + mode + ", ip: " + ip + ", port: " + port;
            sb.append(s);
            Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
            handler.sendMessage(m);
        }

        @Override
        public void onModeChanged(int mode, String ip, int port) {
            String s = "\nonModeChanged:\n mode: " + mode + ", ip: " + ip + ", port: " + port;
            sb.append(s);
            Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
            handler.sendMessage(m);
        }

        @Override
        public void onDisconnected(int errcode) {
            String s = "\nonDisconnected (" + errcode + ")";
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
            // Stored before the redraw message, so the send button can use it even before the log
            // shows it.
            authorized = result;
            String s = "\nonAuthorized: " + result;
            sb.append(s);
            Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
            handler.sendMessage(m);
        }

        @Override
        public void onDataRate(int bytesPersecond) {
            System.out.println("onDataRate: " + bytesPersecond);
        }

        @Override
        public void onIOCtrlByManu(byte[] data) {
            // The received bytes are decoded with the platform default charset.
            String s = "\nonIOCtrlByManu: " + new String(data);
            sb.append(s);
            Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, null);
            handler.sendMessage(m);
        }
    }
}
