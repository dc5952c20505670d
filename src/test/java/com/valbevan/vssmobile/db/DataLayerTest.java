/*
 * Tests the database managers against fresh copies of the bundled databases, made before every
 * test. It covers device records and their online flag, favourite channels grouped by device,
 * history order, push switches with no cursor left open, and settings read and saved.
 */
package com.valbevan.vssmobile.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.vssmobile.Jobs;
import com.valbevan.vssmobile.VssTestRunner;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.entity.FavorChnListInfo;
import com.valbevan.vssmobile.entity.HistoryInfo;
import com.valbevan.vssmobile.entity.SettingInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

@RunWith(VssTestRunner.class)
public class DataLayerTest {

	@Before
	public void openDatabases() {
		Jobs.freshDatabases();
	}

	private static DeviceInfo device(String name, String uuid) {
		DeviceInfo info = new DeviceInfo();
		info.setIsP2P("1");
		info.setDevname(name);
		info.setUuid(uuid);
		info.setUserName("genius");
		info.setPasswd("123456");
		info.setnChnNum("4");
		info.setOnline("0");
		return info;
	}

	@Test
	public void bundledDatabasesAreCopiedAndDevicesKept() {
		for (String name : new String[] { "zeno_1_2", "zeno_favorites_1_0", "zeno_setting_1_0", "zeno_history_1_0" }) {
			assertTrue(name, new File(DBManager.DB_PATH, name + ".sqlite").exists());
		}
		DeviceInfoDBManager.addItem(device("gate", "A1B2C3D4"));
		DeviceInfo saved = DeviceInfoDBManager.getItemByName("gate");
		assertEquals("A1B2C3D4", saved.getUuid());
		assertEquals(saved.getDjLsh(), DeviceInfoDBManager.getItemByUUID("A1B2C3D4", RuntimeEnvironment.getApplication()).getDjLsh());

		saved.setDevname("garage");
		DeviceInfoDBManager.updateItem(saved);
		int djLsh = Integer.valueOf(saved.getDjLsh());
		assertEquals("garage", DeviceInfoDBManager.getItem(djLsh).getDevname());

		DeviceInfoDBManager.updateDeviceState(djLsh, 1);
		assertEquals("1", DeviceInfoDBManager.getItem(djLsh).getOnline());
		// Record number -1 with state 0 must also reset this device's online flag to 0.
		DeviceInfoDBManager.updateDeviceState(-1, 0);
		assertEquals("0", DeviceInfoDBManager.getItem(djLsh).getOnline());

		DeviceInfoDBManager.deleteItem(djLsh);
		// A deleted record comes back as an object whose record number is "0", not as null.
		assertEquals("0", DeviceInfoDBManager.getItem(djLsh).getDjLsh());
	}

	@Test
	public void favouritesAreGroupedByDeviceAndDeleted() {
		// Arguments are group, device, channel: group 1 gets device 7 with channels 3 and 1, and
		// device 5 with channels 2 and 4.
		FavoriteDBManager.addChnToFavoriteGroup(1, 7, 3);
		FavoriteDBManager.addChnToFavoriteGroup(1, 5, 2);
		FavoriteDBManager.addChnToFavoriteGroup(1, 7, 1);
		FavoriteDBManager.addChnToFavoriteGroup(1, 5, 4);

		// Devices come back in order of first addition, 7 before 5.
		assertEquals(Arrays.asList(7, 5), FavoriteDBManager.getDevArrayInChnListFromFavoriteGroup(1));
		List<FavorChnListInfo> channels = FavoriteDBManager.getChnListFromFavoriteGroup(1, 7);
		assertEquals(2, channels.size());
		// Channels of one device come back in ascending order, 1 before 3, though 3 was added
		// first.
		assertEquals(1, channels.get(0).getSelectChnNum());
		assertEquals(3, channels.get(1).getSelectChnNum());

		// Removes device 7 channel 1 by record number; the next call removes device 5 channel 2 by
		// device and channel.
		FavoriteDBManager.deleteChnFromFavoriteGroup(channels.get(0).getDjLsh());
		FavoriteDBManager.deleteChnFromFavoriteGroup(5, 2);
		List<FavorChnListInfo> left = FavoriteDBManager.getChnListFromFavoriteGroup(1);
		assertEquals(2, left.size());
		// The whole-group list puts device 5 before 7, unlike the device list above.
		assertEquals(5, left.get(0).getDev_id());
		assertEquals(4, left.get(0).getSelectChnNum());
		assertEquals(7, left.get(1).getDev_id());
		assertEquals(3, left.get(1).getSelectChnNum());
	}

	@Test
	public void historyComesBackNewestFirstAndIsDeleted() {
		// The second time is newest and the first oldest, so newest-first order gives channels 2,
		// 3, 1.
		String[] times = { "2026-12-01 08:00:00", "2026-12-03 07:00:00", "2026-12-02 23:59:59" };
		for (int i = 0; i < times.length; i++) {
			HistoryInfo info = new HistoryInfo();
			info.setDevID(1);
			info.setChnNum(i + 1);
			info.setTime(times[i]);
			HistoryInfoDBManager.addHistoryInfo(info);
		}
		List<HistoryInfo> list = HistoryInfoDBManager.getHistoryListByTimeDesc();
		assertEquals(2, list.get(0).getChnNum());
		assertEquals(3, list.get(1).getChnNum());
		assertEquals(1, list.get(2).getChnNum());

		// Deletes the middle entry, channel 3, leaving the oldest last.
		HistoryInfoDBManager.deleteItem(list.get(1));
		list = HistoryInfoDBManager.getHistoryListByTimeDesc();
		assertEquals(2, list.size());
		assertEquals("2026-12-01 08:00:00", list.get(1).getTime());
	}

	@Test
	public void pushSwitchesAreKeptAndTheirCursorsClosed() {
		// Clears earlier close-guard reports, so only this test's are checked.
		ShadowCloseGuard.reset();
		PushDBManager push = PushDBManager.getInstance(RuntimeEnvironment.getApplication());
		push.updatePush("A1B2C3D4", 1);
		push.updatePush("A1B2C3D4", 0);
		// The later update wins, and a UUID never stored reads as 1.
		assertEquals(0, push.getPush("A1B2C3D4"));
		assertEquals(1, push.getPush("FFFF0000"));
		// Any unclosed-resource report whose stack trace passes through PushDBManager fails the
		// test, with the trace as message.
		for (Throwable open : ShadowCloseGuard.getErrors()) {
			StringWriter trace = new StringWriter();
			open.printStackTrace(new PrintWriter(trace));
			assertFalse(trace.toString(), trace.toString().contains("PushDBManager"));
		}
	}

	@Test
	public void settingsAreReadAndSaved() {
		SettingInfo info = SettingDBManager.getItem();
		assertEquals(0, info.getRemote());
		info.setRemote(1);
		info.setSaveAlbum(1);
		SettingDBManager.updateItem(info);
		SettingInfo read = SettingDBManager.getItem();
		assertEquals(1, read.getRemote());
		assertEquals(1, read.getSaveAlbum());
		// A field left untouched keeps its value after the save.
		assertEquals(0, read.getStream());
	}
}
