/*
 * Stores notification records (IP, port, event, channel number, date-time) in one SQLite table and
 * reads them back as NotificationInfo objects. getInstance hands out one shared manager whose
 * helper creates the table on first open. Every public operation opens a writable database, runs
 * one statement or query, and closes the database before returning. Rows are read with SELECT *,
 * so cursor indices 0 to 5 follow the column order of CREATE_TABLE_SQL, which is also the argument
 * order of the NotificationInfo constructor.
 */
package com.jalroria.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class NotiDBManager {
	private static final String TAG = NotiDBManager.class.getSimpleName();
	private static NotiDBManager sInstance;
	private static Context sContext = null;
	/**
	 * Reassigned by each operation and closed at its end, so it holds no open connection between
	 * calls.
	 */
	private SQLiteDatabase db;
	private NotiDBHelper NotiDbHelper;

	private static final String TABLE_NAME          = "notilist_config";
	// Table Columns names
	private static final String COLUMN_ID           = "_id";
	private static final String COLUMN_IP           = "noti_ip";
	private static final String COLUMN_PORT         = "noti_port";
	private static final String COLUMN_EVENT        = "noti_event";
	private static final String COLUMN_CHANNEL_NUM  = "noti_channelnum";
	private static final String COLUMN_DATETIME     = "noti_datetime";

	// Table Create Statements
	private static String CREATE_TABLE_SQL = "CREATE TABLE "
			+ TABLE_NAME + "("
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_IP + " text, "
			+ COLUMN_PORT + " text, "
			+ COLUMN_EVENT + " text, "
			+ COLUMN_CHANNEL_NUM + " text, "
			+ COLUMN_DATETIME + " text" + ");";

	/**
	 * Placeholders bind in the order ip, port, event, channel, datetime; _id is left out so SQLite
	 * assigns it.
	 */
	private String insertSql = "INSERT INTO " + TABLE_NAME + " (" 
									+ COLUMN_IP + ", "
									+ COLUMN_PORT + ", "
									+ COLUMN_EVENT + ", " 
									+ COLUMN_CHANNEL_NUM + ", "
									+ COLUMN_DATETIME 
									+ ") VALUES(?, ?, ?, ?, ?)";

	private String updateSql = "UPDATE " + TABLE_NAME + " SET " 
								+ "" + COLUMN_IP + " = ?, "
								+ "" + COLUMN_PORT + " = ?, "
								+ "" + COLUMN_EVENT + " = ?, "
								+ "" + COLUMN_CHANNEL_NUM + " = ?, "
								+ "" + COLUMN_DATETIME + " = ? " 
								+ "WHERE " + COLUMN_ID + " = ?";

	private String deleteSql = "DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = ?";
	
	private String selectByIdSql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = ?";
	
	/**
	 * Newest rows come first, because autoincrement ids grow with each insert.
	 */
	private String selectAllSql = "SELECT * FROM " + TABLE_NAME + " ORDER BY _id DESC";

	private String selectByIpPortSql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_IP + " = ? AND " + COLUMN_PORT + " = ?";

	private static class NotiDBHelper extends SQLiteOpenHelper 
	{
		public static int DATABASE_VERSION = 1;

		public NotiDBHelper(Context context) {
			// The table name doubles as the database file name. With version 1 and an empty
			// onUpgrade, the schema is built by onCreate on first open and by resetDataBase.
			super(context, TABLE_NAME, null, DATABASE_VERSION);
			sContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 업그레이드 처리 없음
		}
	}

	private NotiDBManager(Context context) 
	{
		sContext = context;
		NotiDbHelper = new NotiDBHelper(sContext);
		System.gc();
	}

	private SQLiteDatabase getWritableDb()
	{
		db = NotiDbHelper.getWritableDatabase();
		return db;
	}

	/**
	 * Creates the manager on the first call and returns that same instance afterwards; the context
	 * passed on later calls is ignored.
	 */
	public static NotiDBManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NotiDBManager(context);
		}
		return sInstance;
	}

	/**
	 * Stores event and channel as their decimal text, e.g. event 3 and channel 12 become "3" and
	 * "12".
	 */
	public void addNotiInfo(String strIp, String strPort, int event, int channel, String datetime) {
		addNotiInfo(strIp, strPort, String.valueOf(event), String.valueOf(channel), datetime);
	}

	public void addNotiInfo(String strIp, String strPort, String event, String channel, String datetime) {
		db = NotiDbHelper.getWritableDatabase();
		Object[] obj = new Object[] { strIp, strPort, event, channel, datetime };
		db.execSQL(insertSql, obj);
		db.close();
	}

	public void deleteNotiInfo(String id) {
		db = NotiDbHelper.getWritableDatabase();
		db.execSQL(deleteSql, new Object[] { String.valueOf(id) });
		db.close();
	}

	/**
	 * An empty table yields an empty list, not null.
	 */
	public ArrayList<NotificationInfo> getAllNotis() {
		ArrayList<NotificationInfo> tempList = new ArrayList<NotificationInfo>();
		db = NotiDbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectAllSql, null);
		NotificationInfo notinfo;

		while (cursor.moveToNext()) {
			notinfo = new NotificationInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getString(5));
			tempList.add(notinfo);
		}
		cursor.close();
		db.close();

		return tempList;
	}

	/**
	 * Counts by loading every row into objects and taking the list size.
	 */
	public int getNotiCount() {
		return getAllNotis().size();
	}

	public NotificationInfo getNotiInfo(String id) 
	{
		db = NotiDbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectByIdSql, new String[] { String.valueOf(id) });
		NotificationInfo notinfo = null;

		// Null is returned when no row has this id; _id is unique, so at most one row matches.
		if (cursor.moveToFirst()) {
			notinfo = new NotificationInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4), cursor.getString(5));
		}

		cursor.close();
		db.close();

		return notinfo;
	}

	public ArrayList<NotificationInfo> getSelectDeviceNotis(String strIP, String strPort) {
		ArrayList<NotificationInfo> tempList = new ArrayList<NotificationInfo>();
		db = NotiDbHelper.getWritableDatabase();
		// Both values must equal the stored text exactly; String.valueOf turns a null argument
		// into the text "null", which is matched literally.
		Cursor cursor = db.rawQuery(selectByIpPortSql, new String[] { String.valueOf(strIP), String.valueOf(strPort) });
		NotificationInfo notinfo;

		while (cursor.moveToNext()) {
			notinfo = new NotificationInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getString(5));
			tempList.add(notinfo);
		}
		cursor.close();
		db.close();

		return tempList;
	}

	public void resetDataBase() 
	{
		// Dropping and recreating the table deletes every stored record and leaves the same empty
		// schema.
		db = NotiDbHelper.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL(CREATE_TABLE_SQL);
		db.close();
	}

	public void updateNotiInfo(String id, String strIP, String strPort, String event, String channel, String datetime) {
		db = NotiDbHelper.getWritableDatabase();
		// String.valueOf stores a null argument as the text "null"; the id goes last to match the
		// WHERE placeholder.
		Object[] args = new Object[] { String.valueOf(strIP), String.valueOf(strPort), String.valueOf(event),
				String.valueOf(channel), String.valueOf(datetime), String.valueOf(id) };
		db.execSQL(updateSql, args);
		db.close();
	}
}
