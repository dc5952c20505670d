/*
 * Exercises the home screen against the ApiServer stub and the devices that Jobs.startWithDevices
 * saves. This covers the device list, the add and modify screens, the push toggle, history and
 * favourites. The device list is an ExpandableListView inside DevicesListLayout. Helpers either
 * expand a group and click a child by flat position, or open a device's more-menu and pick an
 * entry by index. As the tests show, entry 0 opens modify, 1 deletes, 2 adds to favourites and 3
 * toggles push, while 4 to 6 open the zero-channel, remote and settings screens. Sign-in registers
 * a user through HttpCenter and keeps its token in Constants.token, which signOut clears after
 * each test.
 */
package com.valbevan.vssmobile.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbevan.vssmobile.Jobs;
import com.valbevan.vssmobile.MainActivity;
import com.valbevan.vssmobile.VssTestRunner;
import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.db.FavoriteDBManager;
import com.valbevan.vssmobile.db.HistoryInfoDBManager;
import com.valbevan.vssmobile.entity.DevCart;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.entity.RegisterUser;
import com.valbevan.vssmobile.media.ThumbnailsManager;
import com.valbevan.vssmobile.http.HttpCenter;
import com.valbevan.vssmobile.playview.RealPlayerActivity;
import com.valbevan.vssmobile.playview.RemotePlayerActivity;
import com.valbevan.vssmobile.playview.ZeroPlayerActivity;
import com.valbevan.vssmobile.stubs.ApiServer;
import com.valbevan.vssmobile.utils.Constants;
import com.valbevan.vssmobile.utils.Profile;
import com.valbevan.vssviewer.R;
import com.zbar.lib.CaptureActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(VssTestRunner.class)
public class HomeTest {
	private MainActivity main;
	private DevicesListLayout devices;
	private ExpandableListView list;

	@Before
	public void startApp() throws Exception {
		ApiServer.start();
		Constants.token = "";
		main = Jobs.startWithDevices();
		// The device list layout is fetched from the Common singleton; every lookup below goes
		// through it rather than main's view tree.
		devices = Common.getInstance().getDevicesListLayout();
		list = (ExpandableListView) devices.findViewById(R.id.home_devslist_refreshview);
		ShadowToast.reset();
	}

	@After
	public void signOut() {
		Constants.token = "";
	}

	/**
	 * Runs every queued main-looper task, so dialog button handlers have finished before the test
	 * reads their effects.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The group is expanded first because flat positions count only rows of expanded groups. The
	 * packed child position is then turned into that flat index and clicked with a null view.
	 */
	private static void clickChild(ExpandableListView list, int group, int child) {
		list.expandGroup(group);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, 0);
	}

	/**
	 * Any menu already open is closed by clicking its parent view. The group's menu is then opened
	 * through the "more" layout of a freshly inflated group cell. The menu ListView is looked up
	 * again after opening, since it may be absent until a menu is shown.
	 */
	private void menu(int group, int item) {
		View open = devices.findViewById(R.id.home_devslist_menu_listview);
		if (open != null) {
			((View) open.getParent()).performClick();
		}
		View cell = list.getExpandableListAdapter().getGroupView(group, false, null, list);
		cell.findViewById(R.id.home_devslist_cell_morelayout).performClick();
		((ListView) devices.findViewById(R.id.home_devslist_menu_listview)).performItemClick(null, item, 0);
	}

	/**
	 * Presses the positive button of the newest AlertDialog and idles the looper so its handler
	 * has run.
	 */
	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Focus is set both on the field and in the activity's shadow, so getCurrentFocus returns this
	 * field while its text is set.
	 */
	private static void type(Activity activity, int id, String text) {
		EditText edit = (EditText) activity.findViewById(id);
		edit.requestFocus();
		shadowOf(activity).setCurrentFocus(edit);
		edit.setText(text);
	}

	/**
	 * Each call takes the next intent that main recorded, so two calls never return the same
	 * start.
	 */
	private Intent started() {
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void savedDevicesAreListedWithTheirStateAndChannels() {
		// Removes any thumbnail stored for gate's channel 3 (child row 2), so that row starts
		// without an image.
		new File(ThumbnailsManager.getThumbnailpath(Integer.valueOf(DeviceInfoDBManager.getItemByName("gate").getDjLsh()), 3)).delete();
		// Two saved devices; the first, gate, has four channel rows.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
		View cell = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals("gate", ((TextView) cell.findViewById(R.id.home_devslist_cell_txtlabel)).getText().toString());
		assertEquals("A1B2C3D4", ((TextView) cell.findViewById(R.id.home_devslist_cell_detaillabel)).getText().toString());
		assertEquals("1", DeviceInfoDBManager.getItemByName("yard").getOnline());
		View channel = list.getExpandableListAdapter().getChildView(0, 2, false, null, list);
		assertEquals("Channel  3", ((TextView) channel.findViewById(R.id.home_devslist_channel_cell_txtlabel)).getText().toString());
		assertEquals(null, ((ImageView) channel.findViewById(R.id.home_devslist_channel_cell_img)).getDrawable());

		// a live view leaves the channel's last picture, which the list then shows
		int djLsh = Integer.valueOf(DeviceInfoDBManager.getItemByName("gate").getDjLsh());
		// A 32-wide bitmap is saved for gate's channel 3. A re-inflated child view picks it up,
		// and its width shows it is this bitmap.
		ThumbnailsManager.saveThumbnails(Bitmap.createBitmap(32, 24, Bitmap.Config.RGB_565), djLsh, 3);
		channel = list.getExpandableListAdapter().getChildView(0, 2, false, null, list);
		assertEquals(32, ((BitmapDrawable) ((ImageView) channel.findViewById(R.id.home_devslist_channel_cell_img)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void devicesAreAddedCheckedAndScanned() throws Exception {
		devices.findViewById(R.id.home_devslist_bottomlayout02).performClick();
		final AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, started()).setup().get();
		View ok = add.findViewById(R.id.navigation_adddevice).findViewWithTag(2);

		type(add, R.id.home_adddevice_p2p_devname, "door");
		ok.performClick();
		// A name alone is not a complete form.
		assertEquals("Please fill in or choose everything required", ShadowToast.getTextOfLatestToast());
		type(add, R.id.home_adddevice_p2p_devname, "gate");
		type(add, R.id.home_adddevice_p2p_devuuid, "FFFF0000");
		ok.performClick();
		// gate is a saved name, so the form is refused even though FFFF0000 is a new address.
		assertEquals("A device with this name already exists", ShadowToast.getTextOfLatestToast());
		type(add, R.id.home_adddevice_p2p_devname, "door");
		type(add, R.id.home_adddevice_p2p_devuuid, "A1B2C3D4");
		ok.performClick();
		// A1B2C3D4 is gate's address, so a new name with an existing address is refused.
		assertEquals("A device with this address already exists", ShadowToast.getTextOfLatestToast());

		// the scanner hands back the code it read
		add.findViewById(R.id.home_adddevice_p2p_2code).performClick();
		Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// receiveResult feeds the scan back as if the scanner returned. A code with UUID and PWD
		// parts fills the address and password fields, while text without them only raises a
		// toast.
		shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "VSS;;UUID:D4C3B2A1;;PWD:9999"));
		assertEquals("D4C3B2A1", ((EditText) add.findViewById(R.id.home_adddevice_p2p_devuuid)).getText().toString());
		assertEquals("9999", ((EditText) add.findViewById(R.id.home_adddevice_p2p_passwd)).getText().toString());
		shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "no code here"));
		assertEquals("This code is not a device code", ShadowToast.getTextOfLatestToast());

		ok.performClick();
		// D4C3B2A1 is unknown to the stub, so the attempt ends in a failure alert rather than a
		// toast.
		Jobs.waitFor("the unknown device", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Network connection failed", alertMessage());

		add.findViewById(R.id.home_adddevice_p2ptoip).performClick();
		type(add, R.id.home_adddevice_ip_devname, "shed");
		type(add, R.id.home_adddevice_ip_ipaddr, "127.0.0.1");
		type(add, R.id.home_adddevice_ip_port, "34567");
		ok.performClick();
		assertEquals("A device with this address already exists", ShadowToast.getTextOfLatestToast());

		add.findViewById(R.id.home_adddevice_iptodomain).performClick();
		type(add, R.id.home_adddevice_domain_devname, "shop");
		type(add, R.id.home_adddevice_domain_domain, "dvr.vss.test");
		type(add, R.id.home_adddevice_domain_port, "34567");
		type(add, R.id.home_adddevice_domain_username, "admin");
		type(add, R.id.home_adddevice_domain_passwd, "wrong");
		// Reset so the wait below sees only the alert from this attempt, not the earlier
		// connection failure.
		ShadowAlertDialog.reset();
		ok.performClick();
		Jobs.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Wrong password", alertMessage());

		type(add, R.id.home_adddevice_domain_passwd, "1234");
		ok.performClick();
		// With the right password the screen finishes and the device is stored with the stub's
		// channel count, 8. The list then grows to three groups.
		Jobs.waitFor("the new device", () -> add.isFinishing());
		DeviceInfo shop = DeviceInfoDBManager.getItemByName("shop");
		assertEquals("8", shop.getnChnNum());
		Jobs.waitFor("the list", () -> list.getExpandableListAdapter().getGroupCount() == 3);
	}

	@Test
	public void aDeviceIsModified() throws Exception {
		// Group 1 is yard; only its name changes, and the stored IP address stays the same.
		menu(1, 0);
		final ModifyDeviceActivity modify = Robolectric.buildActivity(ModifyDeviceActivity.class, started()).setup().get();
		type(modify, R.id.home_modifydevice_ip_devname, "backyard");
		modify.findViewById(R.id.navigation_modifydevice).findViewWithTag(2).performClick();
		Jobs.waitFor("the change", () -> modify.isFinishing());
		assertEquals("127.0.0.1", DeviceInfoDBManager.getItemByName("backyard").getIpaddr());
	}

	/**
	 * Registers with the stub and stores the returned token as the sign-in. It returns Profile's
	 * push registration id, the key that ApiServer.pushDevices uses.
	 */
	private String signIn() throws Exception {
		RegisterUser user = new RegisterUser();
		user.setLoginname("home");
		user.setPassword("pw");
		Constants.token = new JSONObject(HttpCenter.registerUser(user)).getString("token");
		return Profile.getInstance(main).getRegistrationId();
	}

	@Test
	public void pushIsTurnedOnAndOffForADevice() throws Exception {
		// Signed out, the push entry only toasts; signed in, the same entry turns push on and then
		// off, and the stub records this per registration id.
		menu(0, 3);
		assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
		final String pushtoken = signIn();
		assertTrue(pushtoken.length() > 0);
		menu(0, 3);
		Jobs.waitFor("push on", () -> "Push turned on".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Collections.singleton("A1B2C3D4"), ApiServer.pushDevices(pushtoken));
		menu(0, 3);
		Jobs.waitFor("push off", () -> "Push turned off".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ApiServer.pushDevices(pushtoken).size());
	}

	@Test
	public void aDeviceWithPushOnIsUnregisteredThenDeleted() throws Exception {
		final String pushtoken = signIn();
		menu(0, 3);
		Jobs.waitFor("push on", () -> ApiServer.pushDevices(pushtoken).size() == 1);
		Jobs.waitFor("the refresh to end", () -> true);
		// Choosing and playing gate's first channel adds one history entry, which the deletion
		// below must also remove.
		clickChild(list, 0, 0);
		devices.findViewById(R.id.home_devslist_bottomlayout03).performClick();
		assertEquals(1, HistoryInfoDBManager.getHistoryListByTimeDesc().size());

		menu(0, 1);
		assertEquals("Delete this device?", alertMessage());
		confirm();
		// Deleting gate unregisters its push, drops its group and clears its history; a lookup of
		// gate afterwards reads djLsh "0".
		Jobs.waitFor("the deletion", () -> list.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals(0, ApiServer.pushDevices(pushtoken).size());
		assertEquals("0", DeviceInfoDBManager.getItemByName("gate").getDjLsh());
		assertEquals(0, HistoryInfoDBManager.getHistoryListByTimeDesc().size());
	}

	@Test
	public void channelsAreFavouredPlayedAndRemembered() throws Exception {
		// Four channels of gate are chosen, and a fifth, from yard, is refused. Clicking gate's
		// channel 4 again deselects it, leaving three to favour and play.
		for (int channel = 0; channel < 4; channel++) clickChild(list, 0, channel);
		clickChild(list, 1, 0);
		assertEquals("At most four channels can be chosen", ShadowToast.getTextOfLatestToast());
		clickChild(list, 0, 3);
		devices.findViewById(R.id.home_devslist_bottomlayout01).performClick();
		assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
		assertEquals(3, FavoriteDBManager.getChnListFromFavoriteGroup(1).size());

		devices.findViewById(R.id.home_devslist_bottomlayout03).performClick();
		Intent play = started();
		assertEquals(RealPlayerActivity.class.getName(), play.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		List<DevCart> chosen = (List<DevCart>) play.getSerializableExtra("RealPlayer_devices");
		assertEquals(3, chosen.size());

		// history: each viewed channel, newest first; chosen there, played and favoured
		HistoryLayout history = Common.getInstance().getHistoryLayout();
		ListView historyList = (ListView) history.findViewById(R.id.home_historylist_listview);
		// Three history rows, one per played channel; choosing row 0 and playing it from the
		// history tab adds a fourth.
		assertEquals(3, historyList.getAdapter().getCount());
		historyList.performItemClick(null, 0, 0);
		main.findViewById(R.id.home_tab_tv02).performClick();
		history.findViewById(R.id.home_historylist_bottomlayout03).performClick();
		assertEquals(RealPlayerActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(4, historyList.getAdapter().getCount());

		menu(1, 2);
		// Entry 2 on yard adds its channels to favourite group 1, growing it from 3 to 7.
		assertEquals(7, FavoriteDBManager.getChnListFromFavoriteGroup(1).size());

		// favourites: grouped by device; chosen channels played or removed
		FavoriteLayout favourites = Common.getInstance().getFavoriteLayout();
		ExpandableListView favouriteList = (ExpandableListView) favourites.findViewById(R.id.home_favorlist_listview);
		assertEquals(2, favouriteList.getExpandableListAdapter().getGroupCount());
		// Two favourite groups, gate with channels 1, 2 and 3; child 1 is channel 2, which is
		// played and then removed after confirming.
		assertEquals(3, favouriteList.getExpandableListAdapter().getChildrenCount(0));
		clickChild(favouriteList, 0, 1);
		favourites.findViewById(R.id.home_favorlist_bottomlayout03).performClick();
		@SuppressWarnings("unchecked")
		List<DevCart> favoured = (List<DevCart>) started().getSerializableExtra("RealPlayer_devices");
		assertEquals(2, favoured.get(0).getChannelNum());
		favourites.findViewById(R.id.home_favorlist_bottomlayout01).performClick();
		confirm();
		assertEquals(2, favouriteList.getExpandableListAdapter().getChildrenCount(0));
		// After removal, gate's favourites keep channel numbers 1 and 3 in that order.
		assertEquals(Arrays.asList(1, 3), Arrays.asList(FavoriteDBManager.getChnListFromFavoriteGroup(1,
				Integer.valueOf(DeviceInfoDBManager.getItemByName("gate").getDjLsh())).get(0).getSelectChnNum(),
				FavoriteDBManager.getChnListFromFavoriteGroup(1, Integer.valueOf(DeviceInfoDBManager.getItemByName("gate").getDjLsh())).get(1).getSelectChnNum()));
	}

	@Test
	public void theMenuOpensTheZeroRemoteAndSettingsScreens() throws Exception {
		// Entries 4, 5 and 6 on gate open the zero-channel, remote and settings screens, the last
		// carrying gate's DeviceInfo.
		menu(0, 4);
		assertEquals(ZeroPlayerActivity.class.getName(), started().getComponent().getClassName());
		menu(0, 5);
		assertEquals(RemotePlayerActivity.class.getName(), started().getComponent().getClassName());
		menu(0, 6);
		Intent settings = started();
		assertEquals(MyDeviceSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals("gate", ((DeviceInfo) settings.getSerializableExtra("SettingDeviceInfo")).getDevname());

		// A device with serial 00000000 is saved and the list refreshed; its settings entry then
		// toasts offline instead of opening a screen.
		Jobs.saveDevice("lost", "00000000", null, "genius", "1", 4);
		devices.pullToRefreshListView();
		Jobs.waitFor("the refresh", () -> list.getExpandableListAdapter().getGroupCount() == 3);
		menu(2, 6);
		assertEquals("The device is offline", ShadowToast.getTextOfLatestToast());
	}
}
