/*
 * Prepares four SQLite database files (devices, favorites, settings, history) in the app's
 * databases directory. The first time a file is missing, it is copied from a bundled raw resource,
 * and then it is opened. The constructor works out the directory, saves it to `Profile` only if no
 * path is saved there yet, publishes it through `Common` and creates the folder. `openDatabase`
 * must run after construction to fill the four handles, and `closeDatabase` closes whichever of
 * them opened. The static `PACKAGE_NAME` and `DB_PATH` are overwritten by every construction.
 */
package com.valbevan.vssmobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssmobile.utils.Profile;
import com.valbevan.vssviewer.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBManager {
	public static String PACKAGE_NAME = null;
	public static String DB_PATH = null;
	private static final String DB_NAME = "zeno_1_2.sqlite";
	private static final String DB_FAVORITES = "zeno_favorites_1_0.sqlite";
	private static final String DB_SETTING = "zeno_setting_1_0.sqlite";
	private static final String DB_HISTORY = "zeno_history_1_0.sqlite";
	/**
	 * Bytes read per step when copying a bundled database out of the raw resources.
	 */
	private final int BUFFER_SIZE = 400000;
	
	private Context context;
	private Profile profile;
	
	/**
	 * Each handle is null until openDatabase runs, and stays null if its own open failed.
	 */
	private SQLiteDatabase m_database;  
	private SQLiteDatabase m_database_favor;
	private SQLiteDatabase m_database_setting;
	private SQLiteDatabase m_database_history;

	public DBManager(Context context) {
		PACKAGE_NAME = context.getPackageName();
        // With the data directory at "/data", this gives "/data/data/<package>/databases".
        DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" +PACKAGE_NAME+"/databases";
		this.context = context;
		
		profile = Profile.getInstance(context);
        String savedPath = profile.getDB_PATH();
		// Only the first path computed is saved. Later runs keep the saved value even if the
		// computed one differs, and `getItemByUUID` reads that saved value.
		if (savedPath.equals("")){
        	profile.setDB_PATH(DB_PATH);
        	profile.flush();
        }

		// `Common` always receives the freshly computed path, not the one saved in the profile.
		Common.getInstance().setDBPath(DB_PATH);
		File dir_db = new File(DB_PATH);
		// The folder must exist before a `FileOutputStream` can create the copied database files
		// inside it.
		if (!dir_db.exists()) {
        	dir_db.mkdirs();
        }
	}

	/**
	 * The four opens are independent, so a failure in one leaves only that handle null while the
	 * others still open.
	 */
	public void openDatabase(){
		this.m_database = this.openDatabase(DB_PATH + "/" + DB_NAME);
		this.m_database_favor = this.openFavoriteDatabase(DB_PATH + "/" + DB_FAVORITES);
		this.m_database_setting = this.openSettingDatabase(DB_PATH + "/" + DB_SETTING);
		this.m_database_history = this.openHistoryDatabase(DB_PATH + "/" + DB_HISTORY);
	}
	
	// Copies the bundled raw database on first use, then opens it
    private SQLiteDatabase openDatabase(String dbfile) {
        SQLiteDatabase database = null;
		try {
			// An existing file is opened as it is and never replaced, even if the bundled resource
			// differs from it.
			if (!(new File(dbfile).exists())) {
			    try (InputStream is = this.context.getResources().openRawResource(R.raw.zeno_1_2);
			         FileOutputStream fos = new FileOutputStream(dbfile)) {
		        byte[] buffer = new byte[BUFFER_SIZE];
		        int count = 0;
		        // `read` returns -1 at the end of the stream, which ends the loop. Only the
		        // `count` bytes actually read are written.
		        while((count = is.read(buffer)) > 0) {
		            fos.write(buffer, 0, count);
		        }
			    }
			}
			
			// Only `FileNotFoundException` and `IOException` are caught below, so any other
			// exception from here propagates to the caller.
			database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		} catch (FileNotFoundException e) {
			Log.i("Database", "DB_Devices File not found");
			e.printStackTrace();
		} catch (IOException exception) {
			Log.i("Database", "DB_Devices IO exception");
			// Removes a partly written copy so that the next call finds no file and copies it
			// again. The `FileNotFoundException` branch above does not delete anything.
			new File(dbfile).delete();
			exception.printStackTrace();
		}
		
				
        return database;
    }
    
    /**
     * Same copy-then-open steps as openDatabase, but from the favorites resource, and failures are
     * logged at error level.
     */
    private SQLiteDatabase openFavoriteDatabase(String dbfile) {
        SQLiteDatabase database = null;
		try {
			if (!(new File(dbfile).exists())) {
			    try (InputStream is = this.context.getResources().openRawResource(R.raw.zeno_favorites_1_0);
			         FileOutputStream fos = new FileOutputStream(dbfile)) {
		        byte[] buffer = new byte[BUFFER_SIZE];
		        int count = 0;
		        while((count = is.read(buffer)) > 0) {
		            fos.write(buffer, 0, count);
		        }
			    }
			}
			
			database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
			} catch (FileNotFoundException e) {
			Log.e("Database", "DB_Favorite File not found");
			e.printStackTrace();
		} catch (IOException exception) {
			Log.e("Database", "DB_Favorite IO exception");
			new File(dbfile).delete();
			exception.printStackTrace();
		}
		
				
        return database;
    }
    /**
     * Same copy-then-open steps, from the settings resource.
     */
    private SQLiteDatabase openSettingDatabase(String dbfile) {
        SQLiteDatabase database = null;
		try {
			if (!(new File(dbfile).exists())) {
			    try (InputStream is = this.context.getResources().openRawResource(R.raw.zeno_setting_1_0);
			         FileOutputStream fos = new FileOutputStream(dbfile)) {
		        byte[] buffer = new byte[BUFFER_SIZE];
		        int count = 0;
		        while((count = is.read(buffer)) > 0) {
		            fos.write(buffer, 0, count);
		        }
			    }
			}
			
			database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
			} catch (FileNotFoundException e) {
			Log.e("Database", "DB_Setting File not found");
			e.printStackTrace();
		} catch (IOException exception) {
			Log.e("Database", "DB_Setting IO exception");
			new File(dbfile).delete();
			exception.printStackTrace();
		}
		
				
        return database;
    }
    /**
     * Same copy-then-open steps, from the history resource.
     */
    private SQLiteDatabase openHistoryDatabase(String dbfile) {
        SQLiteDatabase database = null;
		try {
			if (!(new File(dbfile).exists())) {
			    try (InputStream is = this.context.getResources().openRawResource(R.raw.zeno_history_1_0);
			         FileOutputStream fos = new FileOutputStream(dbfile)) {
		        byte[] buffer = new byte[BUFFER_SIZE];
		        int count = 0;
		        while((count = is.read(buffer)) > 0) {
		            fos.write(buffer, 0, count);
		        }
			    }
			}
			
			database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
			} catch (FileNotFoundException e) {
			Log.e("Database", "DB_History File not found");
			e.printStackTrace();
		} catch (IOException exception) {
			Log.e("Database", "DB_History IO exception");
			new File(dbfile).delete();
			exception.printStackTrace();
		}
		
				
        return database;
    }
    
    /**
     * Skips handles that never opened. The fields keep their closed references afterwards, so
     * openDatabase must run again before the handles are used.
     */
    public void closeDatabase(){   
    	if (this.m_database != null) this.m_database.close();
    	if (this.m_database_favor != null) this.m_database_favor.close();
    	if (this.m_database_setting != null) this.m_database_setting.close();
    	if (this.m_database_history != null) this.m_database_history.close();

    }

}
