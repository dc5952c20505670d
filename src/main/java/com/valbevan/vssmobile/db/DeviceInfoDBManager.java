/*
 * Reads and writes rows of the `DeviceInfo` table in the main device database through static
 * methods. Each method opens the database file by path, runs one statement or query, and closes
 * the database before returning. All of them are synchronized on the class, so calls run one at a
 * time. The path comes from `Common`, which the `DBManager` constructor fills, so `DBManager` must
 * be created first; `getItemByUUID` instead reads the path saved in `Profile`. Query results are
 * mapped by column position into `DeviceInfo` string setters, and a lookup that matches nothing
 * returns an empty `DeviceInfo`, not null.
 */
package com.valbevan.vssmobile.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.utils.Profile;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoDBManager {
	private static final String DB_NAME = "zeno_1_2.sqlite";
	private static final String TABLE_NAME = "DeviceInfo";
	
	/**
	 * For example, a directory of "/data/data/pkg/databases" gives
	 * "/data/data/pkg/databases/zeno_1_2.sqlite".
	 */
	private static String getDBPath(){
		String dbPath = Common.getInstance().getDBPath() + "/" + DB_NAME;
		return dbPath;
	}
	
	/**
	 * Returns false only for null input. A failing statement throws from execSQL instead of
	 * returning false.
	 */
	public synchronized static boolean addItem(DeviceInfo info){
		if (info == null){
			return false;
		}
		
		String dbPath = getDBPath();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
	
		// The column list leaves out djLsh and the column read back as push type, so new rows get
		// the table's values for those.
		String sqlString = "insert into " + TABLE_NAME + " (p2p,devName,uuid,IP,domain,userName,passwd,port,chnNum,online,photoPath,remark)";
		sqlString += "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
		// These twelve values must stay in the same order as the column list above; each one is
		// bound as its string form.
		Object[] bindArgs = new Object[] {
				String.valueOf(info.getIsP2P()), String.valueOf(info.getDevname()), String.valueOf(info.getUuid()), String.valueOf(info.getIpaddr()),
				String.valueOf(info.getDomain()), String.valueOf(info.getUserName()), String.valueOf(info.getPasswd()), String.valueOf(info.getnPort()),
				String.valueOf(info.getnChnNum()), String.valueOf(info.getOnline()), String.valueOf(info.getPhotoPath()), String.valueOf(info.getRemark())
		};
		
		db.execSQL(sqlString, bindArgs);	
		db.close();
		
		return true;
	}
	
	/**
	 * Matches the row by djLsh, which is bound last as the thirteenth value. If no row matches,
	 * nothing changes and the method still returns true.
	 */
	public synchronized static boolean updateItem(DeviceInfo info){
		if (info == null){
			return false;
		}
		
		String dbPath = getDBPath();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
	
		String sqlString = "update " + TABLE_NAME + " set";
		sqlString += " p2p = ?";
		sqlString += ",devname = ?";
		sqlString += ",uuid = ?";
		sqlString += ",IP = ?";
		sqlString += ",domain = ?";
		sqlString += ",userName = ?";
		sqlString += ",passwd = ?";
		sqlString += ",port = ?";
		sqlString += ",chnNum = ?";
		sqlString += ",online = ?";
		sqlString += ",photoPath = ?";
		sqlString += ",remark = ?";
		sqlString += " where djLsh = ?";
		Object[] bindArgs = new Object[] {
				String.valueOf(info.getIsP2P()),
				String.valueOf(info.getDevname()),
				String.valueOf(info.getUuid()),
				String.valueOf(info.getIpaddr()),
				String.valueOf(info.getDomain()),
				String.valueOf(info.getUserName()),
				String.valueOf(info.getPasswd()),
				String.valueOf(info.getnPort()),
				String.valueOf(info.getnChnNum()),
				String.valueOf(info.getOnline()),
				String.valueOf(info.getPhotoPath()),
				String.valueOf(info.getRemark()),
				String.valueOf(info.getDjLsh())
		};
		
		db.execSQL(sqlString, bindArgs);	
		db.close();
		
		return true;
	}
	
	/**
	 * An index of 0 is refused. For example, (5, 1) builds "update DeviceInfo set online = '1'
	 * where djLsh = 5", with the state stored as quoted text.
	 */
	public synchronized static boolean updateDeviceState(int nIndex, int onLine){
		if (nIndex == 0){
			return false;
		}
		
		String dbPath = getDBPath();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		
		String sqlString = "update " + TABLE_NAME + " set";
		sqlString += " online = '"+onLine+"'";
		// -1 updates every device
		if (nIndex != -1){
			sqlString += " where djLsh = "+nIndex;
		}
		
		db.execSQL(sqlString);	
		db.close();
		
		return true;
	}
	
	/**
	 * An index of 0 is refused. The int is joined straight into the SQL, and a djLsh with no
	 * matching row deletes nothing but still returns true.
	 */
	public synchronized static boolean deleteItem(int djLsh){
		if (djLsh  == 0){
			return false;
		}
		
		String dbPath = getDBPath();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		
		String sqlString = "delete from " + TABLE_NAME + " where djLsh = " + djLsh;
		db.execSQL(sqlString);	
		db.close();
		
		return true;
	}
	
	/**
	 * Returns null for 0, and an empty `DeviceInfo` when no row matches. If several rows matched,
	 * the loop would leave the last one read.
	 */
	public synchronized static DeviceInfo getItem(int djLsh){
		if (djLsh == 0){
			return null;
		}
		
		String dbPath = getDBPath();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

		Cursor c = db.query(TABLE_NAME, null, "djLsh = "+djLsh, null, null, null, null, null);
		DeviceInfo devInfo = new DeviceInfo();
		while (c.moveToNext()) {
			// A null column list returns every column in table order, so positions 0 to 13 assume
			// djLsh, p2p, push type, device name and so on through remark. Reordering the table's
			// columns breaks this mapping.
			devInfo.setDjLsh(c.getString(0));
			devInfo.setIsP2P(c.getString(1));
			devInfo.setPushType(c.getString(2));
			devInfo.setDevname(c.getString(3));
			devInfo.setUuid(c.getString(4));
			devInfo.setIpaddr(c.getString(5));
			devInfo.setDomain(c.getString(6));
			devInfo.setUserName(c.getString(7));
			devInfo.setPasswd(c.getString(8));
			devInfo.setnPort(c.getString(9));
			devInfo.setnChnNum(c.getString(10));
			devInfo.setOnline(c.getString(11));
			devInfo.setPhotoPath(c.getString(12));
			devInfo.setRemark(c.getString(13));
		}
		c.close();
		db.close();
		
		return devInfo;
	}
	
	public synchronized static DeviceInfo getRecentItem(){
		String dbPath = getDBPath();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		
		// Sorting by djLsh descending with a limit of "1" returns the row with the highest djLsh;
		// an empty table gives an empty `DeviceInfo`.
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, "djLsh DESC", "1");
		DeviceInfo devInfo = new DeviceInfo();
		while (c.moveToNext()) {
			devInfo.setDjLsh(c.getString(0));
			devInfo.setIsP2P(c.getString(1));
			devInfo.setPushType(c.getString(2));
			devInfo.setDevname(c.getString(3));
			devInfo.setUuid(c.getString(4));
			devInfo.setIpaddr(c.getString(5));
			devInfo.setDomain(c.getString(6));
			devInfo.setUserName(c.getString(7));
			devInfo.setPasswd(c.getString(8));
			devInfo.setnPort(c.getString(9));
			devInfo.setnChnNum(c.getString(10));
			devInfo.setOnline(c.getString(11));
			devInfo.setPhotoPath(c.getString(12));
			devInfo.setRemark(c.getString(13));
		}
		c.close();
		db.close();
		
		return devInfo;
	}
	
	/**
	 * The name is bound as a parameter. A null name becomes the text "null" through
	 * String.valueOf, and if names repeat, the last row read wins.
	 */
	public synchronized static DeviceInfo getItemByName(String name){
		String dbPath = getDBPath();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

		Cursor c = db.query(TABLE_NAME, null, "devname = ?", new String[] { String.valueOf(name) }, null, null, null, null);
		DeviceInfo devInfo = new DeviceInfo();
		while (c.moveToNext()) {
			devInfo.setDjLsh(c.getString(0));
			devInfo.setIsP2P(c.getString(1));
			devInfo.setPushType(c.getString(2));
			devInfo.setDevname(c.getString(3));
			devInfo.setUuid(c.getString(4));
			devInfo.setIpaddr(c.getString(5));
			devInfo.setDomain(c.getString(6));
			devInfo.setUserName(c.getString(7));
			devInfo.setPasswd(c.getString(8));
			devInfo.setnPort(c.getString(9));
			devInfo.setnChnNum(c.getString(10));
			devInfo.setOnline(c.getString(11));
			devInfo.setPhotoPath(c.getString(12));
			devInfo.setRemark(c.getString(13));
		}
		c.close();
		db.close();
		return devInfo;
	}
	
	/**
	 * Uses the path saved in `Profile` rather than `Common`, so it works before a `DBManager`
	 * exists. It reads a different file if the saved path differs from the current one.
	 */
	public synchronized static DeviceInfo getItemByUUID(String uuid, Context context){
		String dbPath = Profile.getInstance(context).getDB_PATH() + "/" + DB_NAME;
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

		Cursor c = db.query(TABLE_NAME, null, "uuid = ?", new String[] { String.valueOf(uuid) }, null, null, null, null);
		DeviceInfo devInfo = new DeviceInfo();
		while (c.moveToNext()) {
			devInfo.setDjLsh(c.getString(0));
			devInfo.setIsP2P(c.getString(1));
			devInfo.setPushType(c.getString(2));
			devInfo.setDevname(c.getString(3));
			devInfo.setUuid(c.getString(4));
			devInfo.setIpaddr(c.getString(5));
			devInfo.setDomain(c.getString(6));
			devInfo.setUserName(c.getString(7));
			devInfo.setPasswd(c.getString(8));
			devInfo.setnPort(c.getString(9));
			devInfo.setnChnNum(c.getString(10));
			devInfo.setOnline(c.getString(11));
			devInfo.setPhotoPath(c.getString(12));
			devInfo.setRemark(c.getString(13));
		}
		c.close();
		db.close();
		return devInfo;
	}
	
	/**
	 * Builds a new `DeviceInfo` for each row; an empty table gives an empty list, not null.
	 */
	public synchronized static List<DeviceInfo> getDeviceInfoList(){
		String dbPath = getDBPath();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null, null);
		List<DeviceInfo> devInfolist = new ArrayList<DeviceInfo>();
		while (c.moveToNext()) {
			DeviceInfo devInfo = new DeviceInfo();
			devInfo.setDjLsh(c.getString(0));
			devInfo.setIsP2P(c.getString(1));
			devInfo.setPushType(c.getString(2));
			devInfo.setDevname(c.getString(3));
			devInfo.setUuid(c.getString(4));
			devInfo.setIpaddr(c.getString(5));
			devInfo.setDomain(c.getString(6));
			devInfo.setUserName(c.getString(7));
			devInfo.setPasswd(c.getString(8));
			devInfo.setnPort(c.getString(9));
			devInfo.setnChnNum(c.getString(10));
			devInfo.setOnline(c.getString(11));
			devInfo.setPhotoPath(c.getString(12));
			devInfo.setRemark(c.getString(13));
			devInfolist.add(devInfo);
		}
		c.close();
		db.close();
		
		return devInfolist;
	}
	
	public synchronized static List<DeviceInfo> getP2PDeviceInfoList(){
		String dbPath = getDBPath();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

		// Compares p2p against the text '1', so only rows that store exactly that value are
		// returned.
		Cursor c = db.query(TABLE_NAME, null, "p2p = \'1\'", null, null, null, null, null);
		List<DeviceInfo> devInfolist = new ArrayList<DeviceInfo>();
		while (c.moveToNext()) {
			DeviceInfo devInfo = new DeviceInfo();
			devInfo.setDjLsh(c.getString(0));
			devInfo.setIsP2P(c.getString(1));
			devInfo.setPushType(c.getString(2));
			devInfo.setDevname(c.getString(3));
			devInfo.setUuid(c.getString(4));
			devInfo.setIpaddr(c.getString(5));
			devInfo.setDomain(c.getString(6));
			devInfo.setUserName(c.getString(7));
			devInfo.setPasswd(c.getString(8));
			devInfo.setnPort(c.getString(9));
			devInfo.setnChnNum(c.getString(10));
			devInfo.setOnline(c.getString(11));
			devInfo.setPhotoPath(c.getString(12));
			devInfo.setRemark(c.getString(13));
			devInfolist.add(devInfo);
		}
		c.close();
		db.close();
		
		return devInfolist;
	}
}
