package com.valbevan.vssmobile.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssmobile.entity.SettingInfo;

public class SettingDBManager {
	private static final String DB_NAME = "zeno_setting_1_0.sqlite";
	private static final String TABLE_NAME = "SettingInfo";
	
	private static String getDBPath(){
		String dbPath = Common.getInstance().getDBPath() + "/" + DB_NAME;
		return dbPath;
	}
	
	public synchronized static SettingInfo getItem(){
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
		Cursor c = db.query(TABLE_NAME, new String[] { "alarmContent", "monitorAudio", "alarmAudio", "remote", "stream", "saveAlbum" },
				null, null, null, null, null, "1");
		SettingInfo info = new SettingInfo();
		while (c.moveToNext()) {
			info.setAlarmContent(c.getInt(0));
			info.setMonitorAudio(c.getInt(1));
			info.setAlarmAudio(c.getInt(2));
			info.setRemote(c.getInt(3));
			info.setStream(c.getInt(4));
			info.setSaveAlbum(c.getInt(5));
		}
		c.close();
		db.close();
		
		return info;
	}
	
	public synchronized static void updateItem(SettingInfo info){
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
		String sqlString = "update " + TABLE_NAME + " set alarmContent = ?,monitorAudio = ?,alarmAudio = ?,remote = ?,stream = ?,saveAlbum = ?";
		db.execSQL(sqlString, new Object[] { info.getAlarmContent(), info.getMonitorAudio(), info.getAlarmAudio(),
				info.getRemote(), info.getStream(), info.getSaveAlbum() });
		db.close();
	}
}
