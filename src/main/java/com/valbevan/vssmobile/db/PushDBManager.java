/*
 * Remembers, per device serial, an on/off push flag in push.db. One shared instance owns the open
 * helper. updatePush inserts or updates the row for a serial, getPush reads it and returns 1 for
 * an unknown serial, and deleteDevice drops it. Serials are passed as bound arguments rather than
 * joined into the SQL text, and each call opens and closes the database itself.
 */
package com.valbevan.vssmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PushDBManager {
	private static PushDBManager pdb;
	private static MyOpenHelper mHelper;
	private static final String DB_NAME = "push.db";
	private static final int VERSION = 1;
	private static final String TABLE_NAME = "push";
	/**
	 * devicesn carries no unique constraint; updatePush checks for an existing row before
	 * inserting, so it adds at most one row per serial.
	 */
	private static final String CREATE_TABLE = "create table if not exists push("
			+ "_id integer primary key autoincrement," + "devicesn varchar(10)," + "isopen integer(1))";

	public static PushDBManager getInstance(Context context) {
		if (pdb == null) {
			pdb = new PushDBManager(context);
		}
		return pdb;
	}

	private PushDBManager(Context context) {
		mHelper = new MyOpenHelper(context);
	}

	/**
	 * 更新推送信息
	 * 
	 * @param devicesn
	 * @param isOpen
	 */
	public void updatePush(String devicesn, int isOpen) {
		SQLiteDatabase sdb = mHelper.getWritableDatabase();
		// Checks whether the serial already has a row: if not, a row is inserted with the given
		// flag; if so, only isopen is updated, on every row with that serial.
		Cursor cursor = sdb.query(TABLE_NAME, new String[] { "devicesn" }, "devicesn=?",
				new String[] { devicesn }, null, null, null);
		if (!cursor.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("devicesn", devicesn);
			values.put("isopen", isOpen);
			sdb.insert(TABLE_NAME, null, values);
			cursor.close();
			sdb.close();
		} else {
			ContentValues values = new ContentValues();
			values.put("isopen", isOpen);
			sdb.update(TABLE_NAME, values, "devicesn=?", new String[] { devicesn });
			cursor.close();
			sdb.close();
		}
	}

	/**
	 * 
	 * @param devicesn
	 *            设备唯一标识
	 * @return 若不存在，则返回 1 ；存在 则返回查询到的值
	 */
	public int getPush(String devicesn) {
		// Default for a serial with no row, so getPush returns 1 until updatePush stores another
		// value for it.
		int result = 1;
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		Cursor cursor = sdb.query(TABLE_NAME, new String[] { "isopen" }, "devicesn=?",
				new String[] { devicesn }, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(cursor.getColumnIndex("isopen"));
		}
		cursor.close();
		sdb.close();
		return result;
	}

	/***
	 * 删除设备时，也删除其推送信息
	 * 
	 * @param devicesn
	 */
	public void deleteDevice(String devicesn) {
		SQLiteDatabase sdb = mHelper.getWritableDatabase();
		// Removes every row for the serial; an unknown serial deletes nothing.
		sdb.delete(TABLE_NAME, "devicesn=?", new String[] { devicesn });
		sdb.close();
	}

	private class MyOpenHelper extends SQLiteOpenHelper {

		public MyOpenHelper(Context context) {
			super(context, DB_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}
}
