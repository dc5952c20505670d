/*
 * Keeps a peer-to-peer account's username and password in a local SQLite database, appinfo.db, as
 * a single row whose _id is 1. One shared instance, built on the first getInstance call, owns a
 * nested SQLiteOpenHelper that creates the appinfo table the first time the database is opened.
 * updateAccount writes the row and getAccount reads it back. Each method opens the database itself
 * and closes it before returning, so calls need no setup or ordering.
 */
package com.valbevan.vssmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LoginDBManager {
	
	/**
	 * Static, so it is replaced each time a LoginDBManager is constructed; through getInstance
	 * that happens only once.
	 */
	private static MyOpenHelper mHelper;
	private static final String DB_NAME="appinfo.db";
	private static final String TABLE_NAME="appinfo";
	private static final int VERSION=1;
	
	/**
	 * Only p2pusername, p2ppassword and _id are written or read by this class; no method here
	 * touches the other columns.
	 */
	private static final String CREATE_TABLE="create table if not exists appinfo(_id Integer parmary key,"
			+ "devicename varchar(20),deviceversion varchar(20),devicetype varchar(10),devicetoken text,"
			+ "apsaddress text,apsimageurl text,p2ploginstate varchar(1),p2pusername varchar(20),"
			+ "p2ppassword varchar(20),p2papitoken text,p2plogindate varchar(20),p2pcurrentstate varchar(1),"
			+ "p2pisonlinedevices varchar(1))";
	private static LoginDBManager ldb;
	private LoginDBManager(Context context) {
		mHelper=new MyOpenHelper(context);
	}
	/**
	 * The context from the first call is handed to the helper; contexts passed on later calls are
	 * ignored.
	 */
	public static LoginDBManager getInstance(Context context){
		if(ldb==null){
			ldb=new LoginDBManager(context);
		}
		return ldb;
	}
	/**
	 * 更新account属性
	 * @param username
	 * @param password
	 */
	public void updateAccount(String username,String password){
		SQLiteDatabase sdb=mHelper.getWritableDatabase();
		String table=TABLE_NAME;
		// Row 1 is looked up only to choose between update and insert: an existing row gets both
		// fields overwritten, otherwise a new row is inserted with _id set explicitly to 1 so
		// later calls find it.
		Cursor cursor=sdb.query(table, new String[]{"p2pusername","p2ppassword"}, "_id=1", null, null, null, null);
		if(cursor!=null){
			if(cursor.moveToFirst()){
				ContentValues values=new ContentValues();
				values.put("p2pusername", username);
				values.put("p2ppassword", password);
				sdb.update(table, values, "_id=1", null);
			}else{
				ContentValues values=new ContentValues();
				values.put("p2pusername", username);
				values.put("p2ppassword", password);
				values.put("_id", 1);
				sdb.insert(table, null, values);
			}
			cursor.close();
		}
		sdb.close();
	}
	/**
	 * 获取Account
	 * @param _id
	 * @return
	 */
	public String[] getAccount(int _id){
		String[] result=null;
		SQLiteDatabase sdb=mHelper.getReadableDatabase();
		String table=TABLE_NAME;
		// Returns {username, password} for the given _id, or null when no row matches;
		// getAccount(1) reads what updateAccount stored.
		Cursor cursor=sdb.query(table, new String[]{"p2pusername","p2ppassword"}, "_id="+_id, null, null, null, null);
		if(cursor!=null&&cursor.moveToFirst()){
			result=new String[]{cursor.getString(cursor.getColumnIndex("p2pusername")),
					cursor.getString(cursor.getColumnIndex("p2ppassword"))};
		}
		if(cursor!=null){
			cursor.close();
		}
		sdb.close();
		return result;
	}
	private class MyOpenHelper extends SQLiteOpenHelper{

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
