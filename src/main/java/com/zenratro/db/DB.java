/*
 * Holds the database name and version, the device table schema, its column names, and the
 * parameterized SQL used by DBService and the screens. Raising DATABASE_VERSION makes DBHelper
 * drop and recreate the table on the next open.
 */
package com.zenratro.db;

public final class DB {

	public static final String DATABASE_NAME = "Glnk.db";
	public static final int DATABASE_VERSION = 3;

	public static class table {
		public static final String tb_device = "tb_device";
	}

	public static class Device {
		/**
		 * SQLite column affinity applies, so the INTEGER PRIMARY KEY AUTOINCREMENT _id gets a new
		 * value when it is inserted as null.
		 */
		public static final String table = "CREATE TABLE IF NOT EXISTS [" + DB.table.tb_device + "] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,[_name] VARCHAR2(32),[_gid] VARCHAR2(32),[_ip] VARCHAR2(64),[_port] INTEGER,[_username] VARCHAR2(32),[_passwd] VARCHAR2(32),[_channels] INTEGER,[_alarmSW] INTEGER,[_alarmCount] INTEGER,[_validation] INTEGER,[_status] INTEGER,[_version] VARCHAR2(8),[_type] VARCHAR2(8),[_descrip] VARCHAR2(128),[_reserve1] VARCHAR2(32))";
		/**
		 * These column names are also the keys of the maps DBService builds from each row.
		 */
		public static final String id = "_id";
		public static final String name = "_name";
		public static final String gid = "_gid";
		public static final String ip = "_ip";
		public static final String port = "_port";
		public static final String username = "_username";
		public static final String passwd = "_passwd";
		public static final String channels = "_channels";
		public static final String alarmSW = "_alarmSW";
		public static final String alarmCount = "_alarmCount";
		public static final String validation = "_validation";
		public static final String status = "_status";
		public static final String version = "_version";
		public static final String type = "_type";
		public static final String descrip = "_descrip";
		public static final String reserve1 = "_reserve1";

		/**
		 * Each ? is bound in order by executeSQL or query; delete0 and select1 each take one _id.
		 */
		public static final String delete0 = "delete from " + DB.table.tb_device + " where " + Device.id + "=?";
		public static final String select0 = "select * from " + DB.table.tb_device;
		public static final String select1 = "select * from " + DB.table.tb_device + " where " + Device.id + "=?";
		/**
		 * Takes sixteen arguments: the fifteen columns name through reserve1, then _id.
		 */
		public static final String update0 = "update " + DB.table.tb_device + " set " + Device.name + "=?," + Device.gid + "=?," + Device.ip + "=?," + Device.port + "=?," + Device.username + "=?," + Device.passwd + "=?," + Device.channels + "=?," + Device.alarmSW + "=?," + Device.alarmCount + "=?," + Device.validation + "=?," + Device.status + "=?," + Device.version + "=?," + Device.type + "=?," + Device.descrip + "=?," + Device.reserve1 + "=? where " + Device.id + "=?";
		/**
		 * Has no where clause, so it sets the status of every row.
		 */
		public static final String update1 = "update " + DB.table.tb_device + " set " + Device.status + "=?";
		public static final String update2 = "update " + DB.table.tb_device + " set " + Device.status + "=? where " + Device.gid + "=?";
		/**
		 * Takes sixteen arguments, starting with _id, in the same column order as the schema.
		 */
		public static final String insert0 = "insert into "+DB.table.tb_device+" ("+Device.id+","+Device.name+","+Device.gid+","+Device.ip+","+Device.port+","+Device.username+","+Device.passwd+","+Device.channels+","+Device.alarmSW+","+Device.alarmCount+","+Device.validation+","+Device.status+","+Device.version+","+Device.type+","+Device.descrip+","+Device.reserve1+") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	}

}
