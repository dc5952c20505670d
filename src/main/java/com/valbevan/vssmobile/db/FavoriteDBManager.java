package com.valbevan.vssmobile.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssmobile.entity.FavorChnListInfo;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDBManager {
	private static final String DB_NAME = "zeno_favorites_1_0.sqlite";
	private static final String TABLE_NAME = "FavoriteChnList";
	
	private static String getDBPath(){
		String dbPath = Common.getInstance().getDBPath() + "/" + DB_NAME;
		return dbPath;
	}
	
	public synchronized static void addChnToFavoriteGroup(int groupId, int devId, int chnNum){
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
		String sqlString = "insert into " + TABLE_NAME + " (groupId,dev_id,selectChnNum) VALUES (?,?,?)";
		db.execSQL(sqlString, new Object[] { groupId, devId, chnNum });
		db.close();
	}
	
	public synchronized static void deleteChnFromFavoriteGroup(int djLsh){
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
		db.execSQL("delete from " + TABLE_NAME + " where djLsh = " + djLsh);
		db.close();
	}
	
	public synchronized static void deleteChnFromFavoriteGroup(int devId, int chnNum){
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
		db.execSQL("delete from " + TABLE_NAME + " where dev_id = " + devId + " and selectChnNum = " + chnNum);
		db.close();
	}
	
	public synchronized static List<FavorChnListInfo> getChnListFromFavoriteGroup(int groupId){
		return getChnList("groupId = " + groupId);
	}
	
	public synchronized static List<FavorChnListInfo> getChnListFromFavoriteGroup(int groupId, int devId){
		return getChnList("groupId = " + groupId + " and dev_id = " + devId);
	}
	
	// distinct devices of the group, in the order they were first added
	public synchronized static List<Integer> getDevArrayInChnListFromFavoriteGroup(int groupId){
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
		Cursor c = db.rawQuery("select dev_id from " + TABLE_NAME + " where groupId = " + groupId
				+ " group by dev_id order by min(djLsh)", null);
		List<Integer> list = new ArrayList<Integer>();
		while (c.moveToNext()) {
			list.add(c.getInt(0));
		}
		c.close();
		db.close();
		
		return list;
	}
	
	private static List<FavorChnListInfo> getChnList(String where){
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
		Cursor c = db.query(TABLE_NAME, new String[] { "djLsh", "dev_id", "selectChnNum" }, where, null, null, null, "dev_id, selectChnNum");
		List<FavorChnListInfo> list = new ArrayList<FavorChnListInfo>();
		while (c.moveToNext()) {
			list.add(new FavorChnListInfo(c.getInt(0), c.getInt(1), c.getInt(2)));
		}
		c.close();
		db.close();
		
		return list;
	}
}
