/*
 * Stores messages in message.db as rows of text fields (data, extend, mediakey, num, title) keyed
 * by an autoincrement _id. One shared instance owns the open helper. insertMsg copies those fields
 * out of a Bundle, deleteMsg and deleteAll remove rows, and queryMsg returns every row as a string
 * map in the reverse of the order the query yields them. Each call opens and closes the database
 * on its own.
 */
package com.valbevan.vssmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息本地化，数据库管理
 */
public class MessageDBManager {

	private static MessageDBManager mdb;
	private static MyOpenHelper mHelper;
	private static final String DB_NAME = "message.db";
	private static final String TABLE_NAME = "message";
	private static final int VERSION = 1;
	/**
	 * AUTOINCREMENT means ids of deleted rows are not reused, so later inserts always get larger
	 * ids.
	 */
	private static final String CREATE_TABLE = "create table if not exists message(_id integer primary key autoincrement,"
			+ "data text," + "extend varchar(10)," + "mediakey text," + "num varchar(5)," + "title text)";

	/**
	 * The context from the first call is kept by the helper; later contexts are ignored.
	 */
	public static MessageDBManager getInstance(Context context) {
		if (mdb == null) {
			mdb = new MessageDBManager(context);
		}
		return mdb;
	}

	private MessageDBManager(Context context) {
		mHelper = new MyOpenHelper(context);
	}

	/**
	 * 插入一条信息
	 * 
	 * @param bundle 包含data、extend、mediakey、num、title
	 */
	public void insertMsg(Bundle bundle) {
		SQLiteDatabase sdb = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// A key absent from the bundle gives null from getString, and that column is stored as
		// NULL.
		values.put("data", bundle.getString("data"));
		values.put("extend", bundle.getString("extend"));
		values.put("mediakey", bundle.getString("mediakey"));
		values.put("num", bundle.getString("num"));
		values.put("title", bundle.getString("title"));
		sdb.insert(TABLE_NAME, null, values);
		sdb.close();
	}

	/**
	 * 根据id删除一条消息记录
	 * 
	 * @param _id
	 */
	public void deleteMsg(int _id) {
		SQLiteDatabase sdb = mHelper.getWritableDatabase();
		// The id is an int, so joining it into the where clause cannot change the statement's
		// shape; an id with no row deletes nothing.
		sdb.delete(TABLE_NAME, "_id=" + _id, null);
		sdb.close();
	}

	/**
	 * 删除所有信息
	 */
	public void deleteAll() {
		SQLiteDatabase sdb = mHelper.getWritableDatabase();
		sdb.delete(TABLE_NAME, null, null);
		sdb.close();
	}

	/**
	 * 查询所有信息
	 * 
	 * @return
	 */
	public List<Map<String, String>> queryMsg() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		Cursor cursor = sdb.query(TABLE_NAME, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			// Column positions follow CREATE_TABLE: 0 is _id, turned into a string, and 1 to 5 are
			// data, extend, mediakey, num and title, each stored under its own column name as the
			// map key.
			map.put(cursor.getColumnName(0), String.valueOf(cursor.getInt(0)));
			map.put(cursor.getColumnName(1), cursor.getString(1));
			map.put(cursor.getColumnName(2), cursor.getString(2));
			map.put(cursor.getColumnName(3), cursor.getString(3));
			map.put(cursor.getColumnName(4), cursor.getString(4));
			map.put(cursor.getColumnName(5), cursor.getString(5));
			list.add(map);
		}
		cursor.close();
		sdb.close();
		List<Map<String, String>> resList = new ArrayList<Map<String, String>>();
		// Copies rows back to front, so rows read as ids 1, 2, 3 come out as 3, 2, 1; an empty
		// table gives an empty list, not null.
		for (int i = list.size() - 1; i >= 0; i--) {
			resList.add(list.get(i));
		}
		return resList;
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
