/*
 * Holds one shared, lazily created instance that carries app-wide values between screens: display
 * metrics, storage paths for the database, pictures, videos and thumbnails, video width, height
 * and rate, and references to four home-screen layout objects. Every field starts as null or zero
 * and stays that way until its setter runs. In this program the `DBManager` constructor stores the
 * database directory here, and `DeviceInfoDBManager` reads it back to build its file path.
 */
package com.valbevan.vssmobile.common;

import android.util.DisplayMetrics;

import com.valbevan.vssmobile.home.DevicesListLayout;
import com.valbevan.vssmobile.home.FavoriteLayout;
import com.valbevan.vssmobile.home.HistoryLayout;
import com.valbevan.vssmobile.home.MyDeviceListLayout;

public class Common {
	
	/**
	 * Marked volatile so the double-checked locking in getInstance never hands another thread a
	 * reference to an instance that is not fully built.
	 */
	private volatile static Common sharedCommon = null;
	
	private DisplayMetrics displayMetrics = null;
	
	/**
	 * Null until `DBManager` sets it; a caller that joins it with a file name before then gets a
	 * path such as "null/zeno_1_2.sqlite".
	 */
	private String DBPath = null;
	private String picturePath = null;
	private String videoPath = null;
	/**
	 * Zero means not yet set, since nothing here supplies a default.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int videoRate = 0;
	
	private String thumbnailsPath = null;
	
	private DevicesListLayout devicesListLayout = null;
	private HistoryLayout historyLayout = null;
	private FavoriteLayout favoriteLayout = null;
	private MyDeviceListLayout mydevicelistlayout = null;
	private Common() {} 

	/**
	 * The first null check skips the lock once the instance exists. The second check, made inside
	 * the lock, stops two threads that both saw null from each creating their own instance.
	 */
	public static Common getInstance() {  
		if(sharedCommon == null) {
			synchronized(Common.class) {
				if(sharedCommon == null)	sharedCommon = new Common();
			}
		}
		return sharedCommon;
	}
	
	public DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}

	public void setDisplayMetrics(DisplayMetrics displayMetrics) {
		this.displayMetrics = displayMetrics;
	}
	
	public String getDBPath() {
		return DBPath;
	}

	public void setDBPath(String dBPath) {
		DBPath = dBPath;
	}
	
	public DevicesListLayout getDevicesListLayout() {
		return devicesListLayout;
	}

	public void setDevicesListLayout(DevicesListLayout devicesListLayout) {
		this.devicesListLayout = devicesListLayout;
	}

	public HistoryLayout getHistoryLayout() {
		return historyLayout;
	}

	public void setHistoryLayout(HistoryLayout historyLayout) {
		this.historyLayout = historyLayout;
	}

	public FavoriteLayout getFavoriteLayout() {
		return favoriteLayout;
	}

	public void setFavoriteLayout(FavoriteLayout favoriteLayout) {
		this.favoriteLayout = favoriteLayout;
	}

	public String getPicturePath() {
		return picturePath;
	}

	public void setPicturePath(String picturePath) {
		this.picturePath = picturePath;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getVideoRate() {
		return videoRate;
	}

	public void setVideoRate(int videoRate) {
		this.videoRate = videoRate;
	}

	public String getThumbnailsPath() {
		return thumbnailsPath;
	}

	public void setThumbnailsPath(String thumbnailsPath) {
		this.thumbnailsPath = thumbnailsPath;
	}
	
	public void setMyDeviceListLayout(MyDeviceListLayout mydevicelistlayout)
	{
		this.mydevicelistlayout = mydevicelistlayout;
	}
	
	public MyDeviceListLayout getMyDeviceListLayout()
	{
		return mydevicelistlayout;
	}
}
