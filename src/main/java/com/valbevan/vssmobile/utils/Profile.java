/*
 * Wraps the private SharedPreferences file named profile as a process-wide singleton. Setters only
 * stage values on one shared Editor, and nothing is stored until flush() commits them. Getters
 * read the stored file, so a value that was set but not flushed is not seen by its getter. Each
 * getter supplies a default when the key is absent.
 */
package com.valbevan.vssmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Profile {
	private SharedPreferences.Editor editor;
	private SharedPreferences sharedpreferences;
	private static Profile profile = null;

	private static final String REGISTRATION_ID = "registrationId";
	private static final String IS_FIRST_LAUNCH = "isFirstLaunch";
    private static final String IS_PUSH_OPEN = "isPushOpen";
    private static final String BEGIN_TIME = "begintime";
    private static final String END_TIME = "endtime";
    private static final String DB_PATH ="db_path";

	private Profile(Context context) {
		if (sharedpreferences == null) {
			sharedpreferences = context.getSharedPreferences("profile",
					Context.MODE_PRIVATE);
			editor = sharedpreferences.edit();
			editor.commit();
		}
	}

	/**
	 * Only the first call's context is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public static Profile getInstance(Context context) {
		if (profile == null) {
			profile = new Profile(context);
		}
		return profile;
	}
    /**
     * Commits every staged put at once; commit writes synchronously and returns whether it
     * succeeded, which is ignored here.
     */
    public void flush() {
        editor.commit();
    }
	public String getRegistrationId() {
		return sharedpreferences.getString(REGISTRATION_ID, "");
	}

	public void setRegistrationId(String registrationId) {
		editor.putString(REGISTRATION_ID, registrationId);
	}
	
	/**
	 * Returns true until setIsFirstLaunch(false) has been flushed.
	 */
	public boolean getIsFirstLaunch() {
		return sharedpreferences.getBoolean(IS_FIRST_LAUNCH, true);
	}
	
	public void setIsFirstLaunch(boolean isFirst) {
		editor.putBoolean(IS_FIRST_LAUNCH, isFirst);
	}

    public boolean getIsPushOpen() {
        return sharedpreferences.getBoolean(IS_PUSH_OPEN, false);
    }

    public void setIsPushOpen(boolean isPushOpen) {
        editor.putBoolean(IS_PUSH_OPEN, isPushOpen);
    }

    /**
     * The defaults match Constants.begin_time and end_time: 00:00 and 23:59.
     */
    public String getBegintime() {
        return sharedpreferences.getString(BEGIN_TIME, "00:00");
    }

    public void setBegintime(String begintime) {
        editor.putString(BEGIN_TIME, begintime);
    }

    public String getEndtime() {
        return sharedpreferences.getString(END_TIME,"23:59");
    }

    public void setEndtime(String endtime) {
        editor.putString(END_TIME, endtime);
    }
    public void setDB_PATH(String path) {
        editor.putString(DB_PATH, path);
    }

    public String getDB_PATH() {
        return sharedpreferences.getString(DB_PATH, "");
    }
    
}
