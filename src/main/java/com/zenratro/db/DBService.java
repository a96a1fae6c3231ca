/*
 * Opens the SQLite database, runs raw SQL on it, and turns device rows into maps keyed by column
 * name. The Context constructor goes through DBHelper, which creates the device table on first
 * open and recreates it when the version rises. The path constructor opens a file directly,
 * without DBHelper. Callers create an instance, run their statements and then call close; no
 * method works after close because the database reference is cleared.
 */
package com.zenratro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DBService {
	private DBHelper helper = null;
	private SQLiteDatabase db = null;
	
	public DBService(Context context) {
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}
	
	/**
	 * No helper is made here, so no table is created and close skips the helper step.
	 */
	public DBService(String path) {
		db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
	
	public void executeSQL(String sql) {
		db.execSQL(sql);
	}
	
	public void executeSQL(String sql, Object[] bindArgs) {
		db.execSQL(sql, bindArgs);
	}
	
	public Cursor query(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}
	
	/**
	 * Safe to call twice, because each reference is nulled after closing.
	 */
	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	
	public void clear(String table) {
		executeSQL("delete from " + table);
	}
	
	private void queryDevice(HashMap<String, Object> data, Cursor c) {
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
		// query must return every device column, as select * does.
		data.put(DB.Device.id, c.getInt(c.getColumnIndexOrThrow(DB.Device.id)));
		data.put(DB.Device.name, c.getString(c.getColumnIndexOrThrow(DB.Device.name)));
		data.put(DB.Device.gid, c.getString(c.getColumnIndexOrThrow(DB.Device.gid)));
		data.put(DB.Device.ip, c.getString(c.getColumnIndexOrThrow(DB.Device.ip)));
		data.put(DB.Device.port, c.getInt(c.getColumnIndexOrThrow(DB.Device.port)));
		data.put(DB.Device.username, c.getString(c.getColumnIndexOrThrow(DB.Device.username)));
		data.put(DB.Device.passwd, c.getString(c.getColumnIndexOrThrow(DB.Device.passwd)));
		data.put(DB.Device.channels, c.getInt(c.getColumnIndexOrThrow(DB.Device.channels)));
		data.put(DB.Device.alarmSW, c.getInt(c.getColumnIndexOrThrow(DB.Device.alarmSW)));
		data.put(DB.Device.alarmCount, c.getInt(c.getColumnIndexOrThrow(DB.Device.alarmCount)));
		data.put(DB.Device.validation, c.getInt(c.getColumnIndexOrThrow(DB.Device.validation)));
		data.put(DB.Device.status, c.getInt(c.getColumnIndexOrThrow(DB.Device.status)));
		data.put(DB.Device.version, c.getString(c.getColumnIndexOrThrow(DB.Device.version)));
		data.put(DB.Device.type, c.getInt(c.getColumnIndexOrThrow(DB.Device.type)));
		data.put(DB.Device.descrip, c.getString(c.getColumnIndexOrThrow(DB.Device.descrip)));
		data.put(DB.Device.reserve1, c.getString(c.getColumnIndexOrThrow(DB.Device.reserve1)));
	}
	
	
	public HashMap<String, Object> queryDevice(String sql, String[] selectionArgs) {
		HashMap<String, Object> data = null;
		Cursor c = query(sql, selectionArgs);
		// Reads only the first row and returns null when no row matches.
		if (c.moveToNext()) {
			data = new HashMap<String, Object>();
			queryDevice(data, c);
		}
		c.close();
		return data;
	}
	
	public void queryDevice(ArrayList<HashMap<String, Object>> data, String sql, String[] selectionArgs) {
		Cursor c = query(sql, selectionArgs);
		// Empties the caller's list first, so it ends up holding exactly the query's rows.
		data.clear();
		while (c.moveToNext()) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			queryDevice(item, c);
			data.add(item);
		}
		c.close();
	}
	

	public class DBHelper extends SQLiteOpenHelper {
		
		public DBHelper(Context context) {
			super(context, DB.DATABASE_NAME, null, DB.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB.Device.table);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping the table loses every stored device, for example when a version 2 file is
			// opened under version 3.
			if (oldVersion < newVersion) {
				dropTable(db, DB.table.tb_device);
				onCreate(db);
			}
		}
		
		private void dropTable(SQLiteDatabase db, String table) {
			db.execSQL("drop table if exists " + table);
		}
		
	}
	
	
}
