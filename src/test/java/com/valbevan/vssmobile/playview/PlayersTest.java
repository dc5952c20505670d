/*
 * Drives the live-view, zero-channel, remote-control and device-settings screens under Robolectric
 * and checks them through ShadowZlvss, the thumbnail files ThumbnailsManager writes, the views on
 * screen and the latest toast. Each test builds an activity from an explicit intent with one
 * Serializable extra, then waits with Jobs.waitFor before asserting, since the screens finish
 * their work after setup returns. Stream counts and zero-channel requests are read from
 * ShadowZlvss, so closing a screen through pause, stop and destroy is part of what is checked.
 */
package com.valbevan.vssmobile.playview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.valbevan.vssmobile.Jobs;
import com.valbevan.vssmobile.VssTestRunner;
import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssmobile.common.SwitchButton;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.entity.DevCart;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.home.MyDeviceSettingActivity;
import com.valbevan.vssmobile.media.ThumbnailsManager;
import com.valbevan.vssmobile.stubs.ShadowZlvss;
import com.valbevan.vssviewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(VssTestRunner.class)
public class PlayersTest {
	/**
	 * Device named "gate", read from the database again before every test, after
	 * Jobs.startWithDevices has run.
	 */
	private DeviceInfo gate;

	@Before
	public void startApp() throws Exception {
		Jobs.startWithDevices();
		gate = DeviceInfoDBManager.getItemByName("gate");
	}

	/**
	 * Both kinds of value the tests pass, a DeviceInfo and an ArrayList of DevCart, go through the
	 * same Serializable overload of putExtra.
	 */
	private static Intent with(Class<?> activity, String key, Serializable value) {
		return new Intent(RuntimeEnvironment.getApplication(), activity).putExtra(key, value);
	}

	/**
	 * One DevCart per channel number, all bound to the same device and in argument order, so
	 * channels(gate, 1, 2, 3, 4) gives four carts and channels(gate) an empty list.
	 */
	private static ArrayList<DevCart> channels(DeviceInfo device, int... numbers) {
		ArrayList<DevCart> carts = new ArrayList<DevCart>();
		for (int number : numbers) {
			DevCart cart = new DevCart();
			cart.setDeviceInfo(device);
			cart.setChannelNum(number);
			carts.add(cart);
		}
		return carts;
	}

	// the channel's thumbnail, once written whole
	private static boolean saved(int djLsh, int channel) {
		// decodeFile gives null both for a missing file and for one it can't decode, so a partly
		// written picture still counts as not saved.
		return BitmapFactory.decodeFile(ThumbnailsManager.getThumbnailpath(djLsh, channel)) != null;
	}

	/**
	 * Channel numbers start at 1, so channel 2 is compared with CHANNEL_COLORS[1].
	 */
	private void assertThumbnailColour(int channel) {
		Bitmap thumbnail = BitmapFactory.decodeFile(ThumbnailsManager.getThumbnailpath(Integer.valueOf(gate.getDjLsh()), channel));
		// For a 1280 by 720 picture this samples the pixel at (640, 360).
		int pixel = thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
		int expected = ShadowZlvss.CHANNEL_COLORS[channel - 1];
		// The expected colour is packed as 0xRRGGBB and each component is taken out by shift and
		// mask; each must lie within 23 of the pixel's, so an expected red of 0x33 (51) accepts 60
		// but not 75.
		assertTrue("red of " + channel, Math.abs(Color.red(pixel) - ((expected >> 16) & 0xff)) < 24);
		assertTrue("green of " + channel, Math.abs(Color.green(pixel) - ((expected >> 8) & 0xff)) < 24);
		assertTrue("blue of " + channel, Math.abs(Color.blue(pixel) - (expected & 0xff)) < 24);
	}

	@Test
	public void liveViewOfOneAndOfFourChannels() throws Exception {
		// Deleting the thumbnails first means saved() only turns true for pictures written during
		// this test; a file left from an earlier run would end the wait at once.
		final int djLsh = Integer.valueOf(gate.getDjLsh());
		for (int channel = 1; channel <= 4; channel++) {
			new File(ThumbnailsManager.getThumbnailpath(djLsh, channel)).delete();
		}
		ActivityController<RealPlayerActivity> one = Robolectric.buildActivity(RealPlayerActivity.class,
				with(RealPlayerActivity.class, "RealPlayer_devices", channels(gate, 2))).setup();
		Jobs.waitFor("channel 2's picture", () -> saved(djLsh, 2));
		assertThumbnailColour(2);
		// With one channel on screen and nothing failing, the detail text over the first cell
		// stays hidden.
		assertEquals(View.GONE, one.get().findViewById(R.id.realplayer_detailtext1).getVisibility());
		View cell = one.get().findViewById(R.id.realplayer_surface1);
		int[] at = new int[2];
		cell.getLocationInWindow(at);
		// The cell needs a height and must end within the window: top at y 100 with height 600
		// passes in an 800-pixel decor view and fails in a 650-pixel one.
		assertTrue("the cell has room on screen", cell.getHeight() > 0 && at[1] + cell.getHeight() <= one.get().getWindow().getDecorView().getHeight());
		// Closing through pause, stop and destroy must release the stream, leaving the ShadowZlvss
		// count at 0.
		one.pause().stop().destroy();
		assertEquals(0, ShadowZlvss.getStreamCount());

		// the thumbnails folder was cleared away meanwhile
		File folder = new File(ThumbnailsManager.getThumbnailpath(djLsh, 1)).getParentFile();
		// Files go first because File.delete does not remove a non-empty directory; listFiles
		// finds the folder only because channel 2's picture was just saved into it.
		for (File file : folder.listFiles()) file.delete();
		folder.delete();
		ActivityController<RealPlayerActivity> four = Robolectric.buildActivity(RealPlayerActivity.class,
				with(RealPlayerActivity.class, "RealPlayer_devices", channels(gate, 1, 2, 3, 4))).setup();
		// All four pictures must decode before any colour is checked, each against its own
		// CHANNEL_COLORS entry.
		Jobs.waitFor("four pictures", () -> saved(djLsh, 1) && saved(djLsh, 2) && saved(djLsh, 3) && saved(djLsh, 4));
		for (int channel = 1; channel <= 4; channel++) {
			assertThumbnailColour(channel);
		}
		// One stream is open per channel while the four-channel screen plays, and none after it
		// closes.
		assertEquals(4, ShadowZlvss.getStreamCount());
		four.pause().stop().destroy();
		assertEquals(0, ShadowZlvss.getStreamCount());
	}

	@Test
	public void liveViewOfA720pChannel() throws Exception {
		final int djLsh = Integer.valueOf(Jobs.saveDevice("hall", "HD720P00", null, "admin", "admin", 1).getDjLsh());
		new File(ThumbnailsManager.getThumbnailpath(djLsh, 1)).delete();
		// The device list is refreshed and the test waits for the database to mark the new device
		// online as "1", then opens the player on the stored device rather than the one returned
		// by saveDevice.
		Common.getInstance().getDevicesListLayout().pullToRefreshListView();
		Jobs.waitFor("the device online", () -> "1".equals(DeviceInfoDBManager.getItem(djLsh).getOnline()));
		Robolectric.buildActivity(RealPlayerActivity.class,
				with(RealPlayerActivity.class, "RealPlayer_devices", channels(DeviceInfoDBManager.getItem(djLsh), 1))).setup();
		Jobs.waitFor("the 720p picture", () -> saved(djLsh, 1));
		// The saved thumbnail keeps the full width of a 720p frame, 1280 pixels.
		assertEquals(1280, BitmapFactory.decodeFile(ThumbnailsManager.getThumbnailpath(djLsh, 1)).getWidth());
	}

	@Test
	public void aDeviceThatRefusesTheLoginShowsWhy() throws Exception {
		DeviceInfo wrong = Jobs.saveDevice("wrong", "dvr.vss.test", "34567", "admin", "0000", 8);
		wrong.setDomain("dvr.vss.test");
		wrong.setIpaddr("");
		final RealPlayerActivity player = Robolectric.buildActivity(RealPlayerActivity.class,
				with(RealPlayerActivity.class, "RealPlayer_devices", channels(wrong, 1))).setup().get();
		final TextView detail = (TextView) player.findViewById(R.id.realplayer_detailtext1);
		// Any text other than "Connecting…" ends the wait, so the test checks that some reason
		// replaces the progress text and is visible, not which reason.
		Jobs.waitFor("the failure", () -> !detail.getText().toString().equals("Connecting…"));
		assertEquals(View.VISIBLE, detail.getVisibility());
	}

	@Test
	public void zeroChannelViewSwitchesLayoutsAndPages() throws Exception {
		ZeroPlayerActivity zero = Robolectric.buildActivity(ZeroPlayerActivity.class,
				with(ZeroPlayerActivity.class, "ZeroDeviceInfo", gate)).setup().get();
		// ShadowZlvss records each zero-channel request as a string; opening must send exactly
		// one, "4/0", before any click.
		Jobs.waitFor("the four-view layout", () -> ShadowZlvss.getZeroRequests().equals(Arrays.asList("4/0")));
		Jobs.waitFor("the picture", () -> zero.findViewById(R.id.zeroplayer_progress).getVisibility() == View.GONE);
		zero.findViewById(R.id.zeroview_control_1).performClick();
		Jobs.waitFor("one view", () -> ShadowZlvss.getZeroRequests().size() == 2);
		Thread.sleep(200);
		Jobs.waitFor("idle", () -> true);
		zero.findViewById(R.id.zeroview_control_right).performClick();
		Jobs.waitFor("the next page", () -> ShadowZlvss.getZeroRequests().size() == 3);
		// Each step adds one request: opening gives "4/0", the one-view button "1/0" and the right
		// arrow "1/1", in that order with no repeats.
		assertEquals(Arrays.asList("4/0", "1/0", "1/1"), ShadowZlvss.getZeroRequests());
		// Leaving through the navigation button tagged 1 must leave no stream open.
		zero.findViewById(R.id.navigation_zeroplayer).findViewWithTag(1).performClick();
		assertEquals(0, ShadowZlvss.getStreamCount());
	}

	@Test
	public void zeroChannelViewOfADeviceWithoutOneSaysSo() throws Exception {
		DeviceInfo yard = DeviceInfoDBManager.getItemByName("yard");
		ZeroPlayerActivity zero = Robolectric.buildActivity(ZeroPlayerActivity.class,
				with(ZeroPlayerActivity.class, "ZeroDeviceInfo", yard)).setup().get();
		final TextView detail = (TextView) zero.findViewById(R.id.zeroplayer_detailtext);
		Jobs.waitFor("the answer", () -> detail.getText().toString().equals("The device has no zero channel"));
		// The empty request list shows the screen reached its answer, with the four-view control
		// disabled and progress hidden, without sending any zero-channel request.
		assertEquals(false, zero.findViewById(R.id.zeroview_control_4).isEnabled());
		assertEquals(View.GONE, zero.findViewById(R.id.zeroplayer_progress).getVisibility());
		assertTrue(ShadowZlvss.getZeroRequests().isEmpty());
	}

	@Test
	public void zeroChannelViewOfADeviceThatIsNoLongerLoggedInStops() throws Exception {
		// ShadowZlvss is reset before the screen opens; the test then expects "Login failed" and a
		// visible refresh button instead of a picture.
		ShadowZlvss.reset();
		ZeroPlayerActivity zero = Robolectric.buildActivity(ZeroPlayerActivity.class,
				with(ZeroPlayerActivity.class, "ZeroDeviceInfo", gate)).setup().get();
		final TextView detail = (TextView) zero.findViewById(R.id.zeroplayer_detailtext);
		Jobs.waitFor("the failure", () -> detail.getText().toString().equals("Login failed"));
		assertEquals(View.VISIBLE, zero.findViewById(R.id.zeroplayer_refresh).getVisibility());
	}

	@Test
	public void remoteControlSendsKeysWhileThePicturePlays() throws Exception {
		final RemotePlayerActivity remote = Robolectric.buildActivity(RemotePlayerActivity.class,
				with(RemotePlayerActivity.class, "RemoteDeviceInfo", gate)).setup().get();
		Jobs.waitFor("the picture", () -> ShadowZlvss.getStreamCount() == 1
				&& remote.findViewById(R.id.remoteplayer_progress).getVisibility() == View.GONE);
		remote.findViewById(R.id.remoteplayer_up).performClick();
		remote.findViewById(R.id.remoteplayer_01).performClick();
		remote.findViewById(R.id.remoteplayer_enter).performClick();
		// Keys reach ShadowZlvss one per click in click order, so up, 01 and enter give 0x03, 0x08
		// and 0x01.
		assertEquals(Arrays.asList(0x03, 0x08, 0x01), ShadowZlvss.getRemoteKeys());
	}

	@Test
	public void deviceSettingsAreReadAndSavedToTheDevice() throws Exception {
		MyDeviceSettingActivity settings = Robolectric.buildActivity(MyDeviceSettingActivity.class,
				with(MyDeviceSettingActivity.class, "SettingDeviceInfo", gate)).setup().get();
		Jobs.waitFor("the settings", () -> "Settings read".equals(ShadowToast.getTextOfLatestToast()));
		SwitchButton push = (SwitchButton) settings.findViewById(R.id.switchbutton_push_activity_devicesetting);
		SwitchButton detection = (SwitchButton) settings.findViewById(R.id.switchbutton_detection_activity_devicesetting);
		// For "gate" the push switch starts enabled and unchecked, so a checked switch on the
		// second screen can only come from the save.
		assertTrue(push.isEnabled());
		assertEquals(false, push.isChecked());
		push.setChecked(true);
		detection.setChecked(true);
		// The navigation button tagged 2 saves both changed switches in one go.
		settings.findViewById(R.id.navigation_activity_devicesetting).findViewWithTag(2).performClick();
		Jobs.waitFor("the save", () -> "Settings saved".equals(ShadowToast.getTextOfLatestToast()));

		ShadowToast.reset();
		// ShadowToast was reset just before, so the first screen's "Settings read" toast can't end
		// this wait early.
		MyDeviceSettingActivity again = Robolectric.buildActivity(MyDeviceSettingActivity.class,
				with(MyDeviceSettingActivity.class, "SettingDeviceInfo", gate)).setup().get();
		Jobs.waitFor("the settings", () -> "Settings read".equals(ShadowToast.getTextOfLatestToast()));
		// Both switches read back checked, so the values made the round trip through the device.
		assertTrue(((SwitchButton) again.findViewById(R.id.switchbutton_push_activity_devicesetting)).isChecked());
		assertTrue(((SwitchButton) again.findViewById(R.id.switchbutton_detection_activity_devicesetting)).isChecked());

		// a device without push: the rest is saved
		ShadowToast.reset();
		MyDeviceSettingActivity yard = Robolectric.buildActivity(MyDeviceSettingActivity.class,
				with(MyDeviceSettingActivity.class, "SettingDeviceInfo", DeviceInfoDBManager.getItemByName("yard"))).setup().get();
		Jobs.waitFor("the settings", () -> "Settings read".equals(ShadowToast.getTextOfLatestToast()));
		// For "yard" the push switch is disabled, yet saving the other settings still succeeds.
		assertEquals(false, yard.findViewById(R.id.switchbutton_push_activity_devicesetting).isEnabled());
		yard.findViewById(R.id.navigation_activity_devicesetting).findViewWithTag(2).performClick();
		Jobs.waitFor("the save", () -> "Settings saved".equals(ShadowToast.getTextOfLatestToast()));

		// a device that no longer answers: the switches still work, the save fails
		ShadowZlvss.reset();
		// After ShadowZlvss.reset the read fails; no toast reset is needed because the last toast,
		// "Settings saved", differs from the one awaited.
		MyDeviceSettingActivity gone = Robolectric.buildActivity(MyDeviceSettingActivity.class,
				with(MyDeviceSettingActivity.class, "SettingDeviceInfo", gate)).setup().get();
		Jobs.waitFor("the failure", () -> "Reading the settings failed".equals(ShadowToast.getTextOfLatestToast()));
		((SwitchButton) gone.findViewById(R.id.switchbutton_audio_activity_devicesetting)).setChecked(true);
		// A switch changed after the failed read still reaches the save, which reports its own
		// failure.
		gone.findViewById(R.id.navigation_activity_devicesetting).findViewWithTag(2).performClick();
		Jobs.waitFor("the save", () -> "Saving the settings failed".equals(ShadowToast.getTextOfLatestToast()));
	}
}
