package com.valbevan.vssmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valbevan.vssmobile.db.DBManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

// Waits for work the app does on its own threads, running the main looper meanwhile
public class Jobs {

	// the app's databases as a new install has them (MainActivity opens them the same way)
	public static void freshDatabases() {
		DBManager dbManager = new DBManager(RuntimeEnvironment.getApplication());
		for (File file : new File(DBManager.DB_PATH).listFiles()) {
			file.delete();
		}
		dbManager.openDatabase();
		dbManager.closeDatabase();
	}

	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
