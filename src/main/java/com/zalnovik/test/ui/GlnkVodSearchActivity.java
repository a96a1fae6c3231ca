/*
 * Searches a chosen device for recorded files over a GlnkChannel and lists the file names found.
 * The search button clears earlier results and posts CONNECT with the selected device index;
 * connectTo replaces any existing channel with one for that device. When onAuthorized reports 1
 * the handler runs SEARCH, which parses the two date fields and calls searchRemoteFile from hour 0
 * of the start day to hour 23 of the end day with the chosen recording type. Each
 * onRemoteFileSearchItem posts VODFILE, which appends the file name to list0 and refreshes the
 * list. Channel callbacks reach the views only through handler messages.
 */
package com.zalnovik.test.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratro.db.DBService;

import glnk.client.DataSourceListener2;
import glnk.client.GlnkChannel;
import glnk.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class GlnkVodSearchActivity extends Activity {
    private GlnkChannel vodChannel;
    private MyGlnkVodSearchDataSource vodSource;
    private Spinner spinner01;
    private EditText text1 = null;
    private EditText text2 = null;
    private TextView textview = null;
    private int spinnerItem = 0;
    /**
     * Device index of the channel actually opened, set in connectTo; spinnerItem only tracks the
     * current selection.
     */
    private int searchItem = 0;
    private CheckBox checkBox7 = null;

    private ArrayList<HashMap<String, Object>> datalist = new ArrayList<HashMap<String, Object>>();
    private ArrayList<String> devlist = new ArrayList<String>();

    private Spinner spinner = null;
    /**
     * Adapter over the recording-type choices built in onCreate.
     */
    private ArrayAdapter<SpinnerItem<Integer>> adapter0 = null;

    private ListView listview = null;
    private ListViewAdapter0 adapter = null;
    /**
     * Search results, one map per file holding "fileName"; ListViewAdapter0 reads this same list,
     * so changes show after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> list0 = new ArrayList<HashMap<String, Object>>();

    /**
     * The tapped file is sent with the _id of the device that was searched, whatever the device
     * spinner shows now.
     */
    private AdapterView.OnItemClickListener list0ClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            Intent intent = null;
            // Unchecked opens playback, checked opens the download screen; both receive the same
            // two extras.
            if(!checkBox7.isChecked()) {
                intent = new Intent(GlnkVodSearchActivity.this, GlnkPlayActivity.class);
            }else {
                intent = new Intent(GlnkVodSearchActivity.this, FileDownloadActivity.class);
            }
            HashMap<String, Object> dev = datalist.get(searchItem);
            HashMap<String, Object> map = list0.get(position);
            // The database _id is passed, not the _gid shown in the spinner.
            intent.putExtra("_id", "" + dev.get("_id"));
            intent.putExtra("_vodfile", "" + map.get("fileName"));
            startActivity(intent);
        }
    };

    /**
     * Message codes: CONNECT carries a device index in arg1, SHOW_TEXT its text in obj,
     * SHOW_AUTHORIZED the result in arg1, VODFILE a file name in obj and the announced count in
     * arg1.
     */
    private static final int SHOW_TEXT = 5;
    private static final int CONNECT = 2;
    private static final int CLOSE = 3;
    private static final int SEARCH = 7;
    private static final int UPDATE = 8;
    private static final int VODFILE = 9;
    private static final int SHOW_AUTHORIZED = 10;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case CONNECT:
                    // Runs on the UI thread, so the channel is created and started there.
                    connectTo(msg.arg1);
                    break;
                case SHOW_TEXT:
                    // Replaces the text; SHOW_AUTHORIZED below appends instead.
                    textview.setText("" + msg.obj);
                    break;
                case SHOW_AUTHORIZED:
                    textview.append("\nonAuthorized: " + msg.arg1);
                    break;
                case CLOSE:
                {
                    // Nulling the field lets a later connectTo skip stopping a channel already
                    // closed here.
                    if(vodChannel != null) {
                        vodChannel.stop();
                        vodChannel.release();
                        vodChannel = null;
                    }
                }
                break;
                case SEARCH:
                {
                    // The selected recording type is passed on as the type mask; 0xff, the "all
                    // recordings" value in the type list, asks for every type.
                    SpinnerItem<Integer> si = (SpinnerItem<Integer>)spinner.getSelectedItem();
                    String s1 = text1.getText().toString();
                    String s2 = text2.getText().toString();

                    // Both fields must parse as yyyy-MM-dd; the button handler only checks that
                    // they are not blank, so any other text ends the search here.
                    Date d1 = DateUtil.getDateFromString(s1, "yyyy-MM-dd");
                    Date d2 = DateUtil.getDateFromString(s2, "yyyy-MM-dd");
                    if(d1 == null || d2 == null) {
                        Toast.makeText(GlnkVodSearchActivity.this, "时间格式错误", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(d1);

                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(d2);

                    // Calendar.MONTH counts from 0, so 1 is added to get a calendar month, for
                    // example 2 becomes 3; start hour 0 and end hour 23 cover both days.
                    int rs = vodChannel.searchRemoteFile(0xff, si.getValue(), c1.get(Calendar.YEAR), c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DATE), 0,
                                    c2.get(Calendar.YEAR), c2.get(Calendar.MONTH) + 1, c2.get(Calendar.DATE), 23);
                    // Only a negative return is handled here; found files arrive later through the
                    // channel callbacks.
                    if(rs < 0) {
                        Toast.makeText(GlnkVodSearchActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case UPDATE:
                    // Posted by updateVodList; only redraws the list.
                    adapter.notifyDataSetChanged();
                    break;
                case VODFILE:
                {
                    String fileName = (String)msg.obj;
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("fileName", fileName);
                    // list0 is only changed on the UI thread, here and in the search button, so
                    // the adapter never sees it change mid-draw.
                    list0.add(map);
                    // refresh as each file arrives, so the list always matches what it shows,
                    // even when fewer files arrive than announced
                    adapter.notifyDataSetChanged();
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_search);

        DBService db = new DBService(this);
        // Fills datalist with one map per row, keyed by column names such as _gid, _username,
        // _passwd and _id.
        db.queryDevice(datalist, "select * from tb_device", null);
        db.close();

        devlist.clear();
        // devlist mirrors datalist index for index, so a spinner position also indexes datalist.
        if (datalist.size() > 0) {
            for (int i = 0; i < datalist.size(); i++) {
                HashMap<String, Object> map = datalist.get(i);
                devlist.add((String) map.get("_gid"));

            }
        }

        spinner01 = (Spinner) findViewById(R.id.spinner01);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(GlnkVodSearchActivity.this,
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

        textview = (TextView) findViewById(R.id.textview01);
        text1 = (EditText) findViewById(R.id.text5);
        text2 = (EditText) findViewById(R.id.text6);
        // Today's date in the same yyyy-MM-dd pattern that SEARCH parses, so the defaults always
        // parse.
        String nowDate = DateUtil.getDateOfString("yyyy-MM-dd");
        text1.setText(nowDate);
        text2.setText(nowDate);

        ArrayList<SpinnerItem<Integer>> list = new ArrayList<SpinnerItem<Integer>>();
        // The type values are bit flags 1, 2, 4 and 8, for example 1 << 2 is 4; 0xff sets all
        // eight low bits and so covers all four.
        list.add(new SpinnerItem<Integer>("全部录像", 0xff));
        list.add(new SpinnerItem<Integer>("开关量告警录像", 1 << 0));
        list.add(new SpinnerItem<Integer>("移动侦测录像", 1 << 1));
        list.add(new SpinnerItem<Integer>("常规录像", 1 << 2));
        list.add(new SpinnerItem<Integer>("手动录像", 1 << 3));

        spinner = (Spinner) findViewById(R.id.spinner1);
        adapter0 = new ArrayAdapter<SpinnerItem<Integer>>(this, android.R.layout.simple_spinner_item, list);
        adapter0.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter0);

        findViewById(R.id.button01).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String starttime = text1.getText().toString();
                String endtime = text2.getText().toString();
                // Text made only of spaces counts as empty.
                if(starttime == null || "".equals(starttime.trim())) {
                    Toast.makeText(GlnkVodSearchActivity.this, "时间不能为空", Toast.LENGTH_SHORT).show();
                }else if(endtime == null || "".equals(endtime.trim())) {
                    Toast.makeText(GlnkVodSearchActivity.this, "时间不能为空", Toast.LENGTH_SHORT).show();
                }else if(datalist.size() == 0) {
                    Toast.makeText(GlnkVodSearchActivity.this, "没有设备", Toast.LENGTH_SHORT).show();
                }else {
                    // Earlier results are cleared, and the list told so, before reconnecting.
                    list0.clear();
                    adapter.notifyDataSetChanged();

                    Message m = handler.obtainMessage(CONNECT);
                    // arg1 carries the index, so the device selected at click time is the one
                    // connected.
                    m.arg1 = spinnerItem;
                    handler.sendMessage(m);
                }
            }
        });

        checkBox7 = (CheckBox)findViewById(R.id.checkBox7);

        listview = (ListView)findViewById(R.id.listview0);
        adapter = new ListViewAdapter0(this, list0);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(list0ClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The channel is stopped and released when the activity goes away.
        if(vodChannel != null) {
            vodChannel.stop();
            vodChannel.release();
        }
    }

    private void connectTo(int spinnerIndex) {
        // The old channel is stopped and released first, so only one search channel stays open.
        if(vodChannel != null) {
            vodChannel.stop();
            vodChannel.release();
        }
        HashMap<String, Object> dev = datalist.get(spinnerIndex);
        // Recorded here so a tap on a result uses this device even if the spinner is changed
        // afterwards.
        searchItem = spinnerIndex;
        vodSource = new MyGlnkVodSearchDataSource();
        vodChannel = new GlnkChannel(vodSource);
        vodChannel.setMetaData("" + dev.get("_gid"), "" + dev.get("_username"), "" + dev.get("_passwd"), 0, 2, 0);
        vodChannel.start();
    }

    private boolean connected = false;
    private boolean authorized = false;

    private void updateVodList() {
        handler.sendEmptyMessage(UPDATE);
    }

    /**
     * Pairs a label with a value; toString returns the label, so ArrayAdapter shows it while
     * getSelectedItem still yields the value.
     */
    class SpinnerItem<T> {

        private String name;
        private T value;

        public SpinnerItem(String name, T value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name;
        }

        public String getName() {
            return name;
        }

        public T getValue() {
            return value;
        }
    }

    /**
     * Shows each result map's "fileName"; it holds list0 by reference, and because getItem returns
     * null the click listener reads list0 directly.
     */
    class ListViewAdapter0 extends BaseAdapter {

        private Context mContext = null;
        private ArrayList<HashMap<String, Object>> items = null;
        private LayoutInflater mInflater;

        public ListViewAdapter0(Context context, ArrayList<HashMap<String, Object>> items) {
            mContext = context;
            this.items = items;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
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
            ListViewItem item;
            // A new row is inflated only when no recycled view is given; the holder kept in the
            // tag saves a findViewById on each reuse.
            if (convertView == null) {
                item = new ListViewItem();
                convertView = mInflater.inflate(R.layout.device_list_item, null);

                // Uses the text1 view inside device_list_item.
                item.tv0 = (TextView) convertView.findViewById(android.R.id.text1);

                convertView.setTag(item);
            }else {
                item = (ListViewItem) convertView.getTag();
            }

            HashMap<String, Object> map = items.get(position);
            item.tv0.setText((String)map.get("fileName"));

            return convertView;
        }

    }

    class ListViewItem {
        TextView tv0;
    }

    /**
     * Channel callbacks for the search; they post messages instead of touching views.
     */
    class MyGlnkVodSearchDataSource extends DataSourceListener2 {

        /**
         * Set by onRemoteFileSearchResp and sent with each file as arg1.
         */
        private int fileCount = 0;

        @Override
        public void onConnected(int mode, String ip, int port) {
            String s = "onConnected: " + " mode: " + mode + ", ip: " + ip + ", port: " + port;
            Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, s);
            handler.sendMessage(m);
            // A non-negative mode counts as connected.
            if(mode >= 0) {
                connected = true;
            }else {
                connected = false;
            }
        }

        @Override
        public void onAuthorized(int result) {
            // The handler appends the result to the text view on its own thread.
            Message m = handler.obtainMessage(SHOW_AUTHORIZED, result, 0);
            handler.sendMessage(m);
            // Only result 1 starts the search; any other value closes the channel.
            if(result == 1) {
                authorized = true;
                Message m1 = handler.obtainMessage(SEARCH);
                handler.sendMessage(m1);
            }else if(result == 2) {
                handler.sendEmptyMessage(CLOSE);
            }else {
                handler.sendEmptyMessage(CLOSE);
            }
        }

        @Override
        public void onDisconnected(int errcode) {
            String s = "\nonDisconnected: " + errcode;
            Message m = handler.obtainMessage(SHOW_TEXT, 0, 0, s);
            handler.sendMessage(m);
        }

        @Override
        public void onIOCtrlByManu(byte[] data) {
        }

        @Override
        public void onRemoteFileSearchResp(int result, int count) {
            System.out.println("onRemoteFileSearchResp: " + result + ", count: " + count);
            // Kept so each later file message carries the count the device announced.
            fileCount = count;
        }

        @Override
        public void onRemoteFileSearchItem(String fileName, int recordType,
                int startYear, int startMonth, int startDay, int startHour,
                int startMinute, int startSecond, int startMillSecond,
                int endYear, int endMonth, int endDay, int endHour,
                int endMinute, int endSecond, int endMillSecond) {

            // Formatted only for the console; the message sent below carries just the file name.
            String fitem = String.format("onRemoteFileSearchItem, fileName: %s, recordType:%d, startTime:%d-%d-%d %d:%d:%d.%d, endTime:%d-%d-%d %d:%d:%d.%d", fileName, recordType,
                    startYear, startMonth, startDay, startHour, startMinute, startSecond, startMillSecond,
                    endYear, endMonth, endDay, endHour, endMinute, endSecond, endMillSecond);

            System.out.println(fitem);

            // fileName goes in obj and is cast back to String by the VODFILE case.
            Message m = handler.obtainMessage(VODFILE, fileCount, 0, fileName);
            handler.sendMessage(m);
        }
    }
}
