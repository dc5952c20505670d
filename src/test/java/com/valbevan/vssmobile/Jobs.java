package com.valbevan.vssmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valbevan.vssmobile.db.DBManager;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.stubs.ShadowZlvss;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

// Waits for work the app does on its own threads, running the main looper meanwhile
public class Jobs {

	// the app's databases as a new install has them (MainActivity opens them the same way)
	public static void freshDatabases() {
		DBManager dbManager = new DBManager(RuntimeEnvironment.getApplication());
		// DB_PATH must already exist, otherwise listFiles returns null. Deleting every file makes
		// openDatabase start from the bundled databases.
		for (File file : new File(DBManager.DB_PATH).listFiles()) {
			file.delete();
		}
		dbManager.openDatabase();
		dbManager.closeDatabase();
	}

	// a device saved as AddDeviceActivity saves it: P2P when port is null
	public static DeviceInfo saveDevice(String name, String address, String port, String user, String password, int channels) {
		DeviceInfo info = new DeviceInfo();
		// With no port, the address is stored as the uuid. Otherwise it goes into ipaddr and
		// nPort.
		info.setIsP2P(port == null ? "1" : "0");
		info.setDevname(name);
		if (port == null) {
			info.setUuid(address);
		} else {
			info.setIpaddr(address);
			info.setnPort(port);
		}
		info.setUserName(user);
		info.setPasswd(password);
		info.setnChnNum(String.valueOf(channels));
		info.setOnline("0");
		DeviceInfoDBManager.addItem(info);
		// Read back by name to get the row with its djLsh, so names must be unique within a test.
		return DeviceInfoDBManager.getItemByName(name);
	}

	// the app started from scratch with the stand-in's P2P and IP devices saved, once the Home tab has logged in to them
	public static MainActivity startWithDevices() throws Exception {
		// Reset ShadowZlvss before anything else, so no connection state from an earlier test
		// carries over.
		ShadowZlvss.reset();
		freshDatabases();
		final DeviceInfo p2p = saveDevice("gate", "A1B2C3D4", null, "genius", "123456", 4);
		final DeviceInfo ip = saveDevice("yard", "127.0.0.1", "34567", "admin", "admin", 4);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The online flags are written by the Home tab's login threads, so this polls for them.
		waitFor("the devices to come online", new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(DeviceInfoDBManager.getItem(Integer.valueOf(p2p.getDjLsh())).getOnline())
						&& "1".equals(DeviceInfoDBManager.getItem(Integer.valueOf(ip.getDjLsh())).getOnline());
			}
		});
		return activity;
	}

	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Gives up after 15 seconds. Each round idles the main looper, checks the condition, then
		// sleeps 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checked after idling, so messages that background threads posted to the main looper
			// have already run.
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
