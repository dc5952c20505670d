/*
 * Keeps the device list in p2p.db, one p2pdevice row per device, and converts between those rows
 * and DeviceInfo objects. One shared instance, created by getInstance, owns the open helper; every
 * public method is synchronized on that instance, so calls from different threads run one at a
 * time, and each opens and closes the database itself. Rows are identified by djLsh:
 * insertDeviceList numbers a list from 1, insertDevice lets SQLite choose the key, getRecentDjlsh
 * reports the largest key, and the update, get and delete methods address a row by it.
 */
package com.valbevan.vssmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valbevan.vssmobile.entity.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class P2PDBManger {
	private MyOpenHelper myHelper;
	private static P2PDBManger p2pDBmanger;
	private static final String DB_NAME = "p2p.db";
	private static int VERSION = 1;
	/**
	 * djLsh is an INTEGER PRIMARY KEY, so SQLite fills it in when an insert leaves it out; no
	 * method here reads or writes photoPath or remark.
	 */
	private static final String CREATE_TABLE = "create table if not exists p2pdevice(" + "djLsh integer primary key,"
			+ "p2p varchar(1)," + "pushType varchar(1)," + "devname varchar(20)," + "uuid varchar(8),"
			+ "userName varchar(20)," + "passwd varchar(20)," + "chnNum varchar(2)," + "online varchar(1),"
			+ "photoPath varchar(20)," + "remark varchar(20))";
	private static final String TABLE_NAME = "p2pdevice";

	private P2PDBManger(Context context) {
		myHelper = new MyOpenHelper(context);
	}

	/**
	 * The context from the first call is kept by the helper; contexts passed later are ignored.
	 */
	public static P2PDBManger getInstance(Context context) {
		if (p2pDBmanger == null) {
			p2pDBmanger = new P2PDBManger(context);
		}
		return p2pDBmanger;
	}

	/**
	 * 删除所有p2p设备信息
	 */
	public synchronized void deleteAll() {
		SQLiteDatabase sdb = myHelper.getWritableDatabase();
		sdb.delete(TABLE_NAME, null, null);
		sdb.close();
	}

	/**
	 * 插入一个p2p设备
	 * 
	 * @param deviceInfo
	 */
	public synchronized void insertDevice(DeviceInfo deviceInfo) {
		// Only name, uuid, password and online state are stored; userName, p2p and chnNum stay
		// NULL and come back as null from getDevice. djLsh is chosen by SQLite, usually one more
		// than the largest existing key, so after rows 1 to 3 the new row gets 4, which
		// getRecentDjlsh then returns.
		SQLiteDatabase sdb = myHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("devname", deviceInfo.getDevname());
		values.put("uuid", deviceInfo.getUuid());
		values.put("passwd", deviceInfo.getPasswd());
		values.put("online", deviceInfo.getOnline());
		sdb.insert(TABLE_NAME, null, values);
		sdb.close();
	}
/**
 * 删除一个p2p设备
 * @param djLsh
 */
	public synchronized void deleteDevice(int djLsh) {
		SQLiteDatabase sdb=myHelper.getWritableDatabase();
		sdb.delete(TABLE_NAME, "djLsh="+djLsh, null);
		sdb.close();
	}

	/**
	 * 更新p2p设备的在线状态
	 * 
	 * @param deviceInfo
	 */
	public synchronized void updateOnline(DeviceInfo deviceInfo) {
		SQLiteDatabase sdb = myHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("online", deviceInfo.getOnline());
		// djLsh is held on DeviceInfo as text (getDevice sets it from a number plus an empty
		// string), so it goes through Integer.valueOf before joining the where clause; no matching
		// row means nothing changes.
		sdb.update(TABLE_NAME, values, "djLsh="+Integer.valueOf(deviceInfo.getDjLsh()), null);
		sdb.close();
	}
	/**
	 * 更新P2P设备在线状态
	 * @param djLsh 设备id
	 * @param online 在线状态
	 */
	public synchronized void updateOnlineByDjlsh(int djLsh,int online){
		SQLiteDatabase sdb=myHelper.getWritableDatabase();
		ContentValues values=new ContentValues();
		// The column is varchar, so SQLite stores the int as text; an online value of 1 is read
		// back by getString as "1".
		values.put("online", online);
		sdb.update(TABLE_NAME, values, "djLsh="+djLsh, null);
		sdb.close();
	}

	/**
	 * 获取P2P设备的列表
	 */
	public synchronized List<DeviceInfo> getP2PDeviceList() {
		List<DeviceInfo> listDevice = new ArrayList<DeviceInfo>();
		SQLiteDatabase sdb = myHelper.getReadableDatabase();
		Cursor cursor = sdb.query(TABLE_NAME, null, null, null, null, null, null);
		// An empty table skips the do-while and yields an empty list.
		if (cursor.moveToFirst()) {
			do {
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.setDjLsh(cursor.getInt(cursor.getColumnIndex("djLsh"))+"");
				deviceInfo.setIsP2P(cursor.getString(cursor.getColumnIndex("p2p")));
				deviceInfo.setDevname(cursor.getString(cursor.getColumnIndex("devname")));
				deviceInfo.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
				deviceInfo.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
				deviceInfo.setPasswd(cursor.getString(cursor.getColumnIndex("passwd")));
				deviceInfo.setnChnNum(cursor.getString(cursor.getColumnIndex("chnNum")));
				deviceInfo.setOnline(cursor.getString(cursor.getColumnIndex("online")));
				listDevice.add(deviceInfo);
			} while (cursor.moveToNext());
		}
		cursor.close();
		sdb.close();
		return listDevice;
	}

	/**
	 * 获取最大的djLsh
	 * 
	 * @return 无设备时返回 -1
	 */
	public synchronized int getRecentDjlsh() {
		int result = -1;
		SQLiteDatabase sdb = myHelper.getReadableDatabase();
		// Sorts by djLsh descending and keeps one row, so keys 1, 2 and 5 give 5; the -1 above
		// remains when the table is empty.
		Cursor cursor = sdb.query(TABLE_NAME, new String[] { "djLsh" }, null, null, null, null, "djLsh DESC", "1");
		if (cursor.moveToFirst()) {
			result = cursor.getInt(cursor.getColumnIndex("djLsh"));
		}
		cursor.close();
		sdb.close();
		return result;
	}

	/**
	 * 插入p2p设备列表，djLsh 从 1 开始编号
	 * 
	 * @param listDevice
	 */
	public synchronized void insertDeviceList(List<DeviceInfo> listDevice) {
		SQLiteDatabase sdb = myHelper.getWritableDatabase();
		// Keys are list positions plus one, so a three-item list becomes djLsh 1, 2 and 3. These
		// keys must be free: where a row already holds one, SQLite rejects that insert and insert
		// returns -1 without throwing, so the table should be emptied with deleteAll first.
		for (int i = 0; i < listDevice.size(); i++) {
			DeviceInfo deviceInfo = listDevice.get(i);
			ContentValues values = new ContentValues();
			values.put("devname", deviceInfo.getDevname());
			values.put("passwd", deviceInfo.getPasswd());
			values.put("online", deviceInfo.getOnline());
			values.put("uuid", deviceInfo.getUuid());
			values.put("userName", deviceInfo.getUserName());
			values.put("p2p", deviceInfo.getIsP2P());
			values.put("chnNum", deviceInfo.getnChnNum());
			values.put("djLsh", i + 1);
			sdb.insert(TABLE_NAME, null, values);
		}
		sdb.close();
	}

	/**
	 * 根据djLsh获取一个设备信息
	 * 
	 * @param djLsh
	 * @return
	 */
	public synchronized DeviceInfo getDevice(int djLsh) {
		DeviceInfo deviceInfo = null;
		SQLiteDatabase sdb = myHelper.getReadableDatabase();
		// Returns null when no row has this djLsh; both branches close the cursor and the database
		// before returning.
		Cursor cursor = sdb.query(TABLE_NAME, null, "djLsh=" + djLsh, null, null, null, null);
		if (cursor.moveToFirst()) {
			deviceInfo = new DeviceInfo();
			deviceInfo.setDjLsh(cursor.getInt(cursor.getColumnIndex("djLsh"))+"");
			deviceInfo.setIsP2P(cursor.getString(cursor.getColumnIndex("p2p")));
			deviceInfo.setDevname(cursor.getString(cursor.getColumnIndex("devname")));
			deviceInfo.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
			deviceInfo.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
			deviceInfo.setPasswd(cursor.getString(cursor.getColumnIndex("passwd")));
			deviceInfo.setnChnNum(cursor.getString(cursor.getColumnIndex("chnNum")));
			deviceInfo.setOnline(cursor.getString(cursor.getColumnIndex("online")));
			cursor.close();
			sdb.close();
		} else {
			cursor.close();
			sdb.close();
		}
		return deviceInfo;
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
