package com.valbevan.vssmobile.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssmobile.entity.HistoryInfo;

import java.util.ArrayList;
import java.util.List;

public class HistoryInfoDBManager {
	private static final String DB_NAME = "zeno_history_1_0.sqlite";
	private static final String TABLE_NAME = "HistoryInfo";
	
	private static String getDBPath(){
		String dbPath = Common.getInstance().getDBPath() + "/" + DB_NAME;
		return dbPath;
	}
	
	public synchronized static void addHistoryInfo(HistoryInfo info){
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
		String sqlString = "insert into " + TABLE_NAME + " (devID,chnNum,time) VALUES (?,?,?)";
		db.execSQL(sqlString, new Object[] { info.getDevID(), info.getChnNum(), info.getTime() });
		db.close();
	}
	
	public synchronized static void deleteItem(HistoryInfo info){
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
		db.execSQL("delete from " + TABLE_NAME + " where id = " + info.getId());
		db.close();
	}
	
	public synchronized static List<HistoryInfo> getHistoryListByTimeDesc(){
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
		Cursor c = db.query(TABLE_NAME, new String[] { "id", "devID", "chnNum", "time" }, null, null, null, null, "time DESC, id DESC");
		List<HistoryInfo> list = new ArrayList<HistoryInfo>();
		while (c.moveToNext()) {
			HistoryInfo info = new HistoryInfo();
			info.setId(c.getInt(0));
			info.setDevID(c.getInt(1));
			info.setChnNum(c.getInt(2));
			info.setTime(c.getString(3));
			list.add(info);
		}
		c.close();
		db.close();
		
		return list;
	}
}
