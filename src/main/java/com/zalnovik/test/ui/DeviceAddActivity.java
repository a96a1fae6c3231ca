/*
 * Adds a device record to the local device table, or edits an existing one. On save it registers
 * the gid with GlnkClient and returns RESULT_OK to the caller. A non-blank _id extra switches the
 * screen to edit mode: it loads that row and fills the three fields.
 */
package com.zalnovik.test.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.zenratro.db.DB;
import com.zenratro.db.DBService;

import glnk.client.GlnkClient;

import java.util.HashMap;

public class DeviceAddActivity extends Activity {

	private EditText device_gid;
	private EditText device_username;
	private EditText device_passwd;
	private HashMap<String, Object> dev = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_device_add);
		
		device_gid = (EditText)findViewById(R.id.device_gid);
		device_username = (EditText)findViewById(R.id.device_username);
		device_passwd = (EditText)findViewById(R.id.device_passwd);
		
		String id = getIntent().getStringExtra("_id");
		// A stored null fills its field as the text null, since each value is joined to an empty
		// string.
		if (id != null && !"".equals(id.trim())) {
			DBService db = new DBService(this);
			dev = db.queryDevice(DB.Device.select1, new String[] {id});
			db.close();
			device_gid.setText(""+dev.get(DB.Device.gid));
			device_username.setText(""+dev.get(DB.Device.username));
			device_passwd.setText(""+dev.get(DB.Device.passwd));
		}
			
		findViewById(R.id.button01).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean suc = save();

				if(suc) {
					String gid = device_gid.getText().toString();
					GlnkClient.getInstance().addGID(gid);
					setResult(RESULT_OK);
					finish();
				}
			}
		});		
		
	}
	
	private boolean save() {
		boolean suc = false;
		
		String gid = device_gid.getText().toString();
		String user = device_username.getText().toString();
		String pwd = device_passwd.getText().toString();
		String ip = "";
		String port = "";
		String name = gid;
		int channels = 1;
		int alarmSW = 0;
		int alarmCount = 0;
		int validation = 0;
		String status = "";
		String version = "";
		String type = "";
		String descrip = "";
		String reserve1 = "";
		// A blank gid saves nothing and returns false, so the screen stays open.
		if (gid != null && !"".equals(gid.trim())) {
			
			DBService db = new DBService(this);

			// Updates only when a row was loaded and its gid is unchanged; a changed gid inserts a
			// new row and leaves the old one in place.
			if(dev != null && gid.equals(dev.get(DB.Device.gid))) {
	            // Keeps the stored ip and port, since the form has no fields for them.
	            ip = "" + dev.get(DB.Device.ip);
	            port = "" + dev.get(DB.Device.port);
				// Arguments follow update0's placeholders: fifteen columns from name to reserve1,
				// then the row id.
				db.executeSQL(DB.Device.update0, new Object[]{
						name,
						gid,
						ip,
						port,
						user,
						pwd,
						channels,
						alarmSW,
						alarmCount,
						validation,
						status,
						version,
						type,
						descrip,
						reserve1,
						dev.get(DB.Device.id)});
				
			}
			else {
				// The null id lets the AUTOINCREMENT key assign a new one.
				db.executeSQL(DB.Device.insert0, new Object[]{
						null,
						name,
						gid,
						ip,
						port,
						user,
						pwd,
						channels,
						alarmSW,
						alarmCount,
						validation,
						status,
						version,
						type,
						descrip,
						reserve1});
			}

			db.close();

			suc = true;

		}
		
		return suc;
	}

	@Override
	    protected void onDestroy() {
	        super.onDestroy();
	}

}
