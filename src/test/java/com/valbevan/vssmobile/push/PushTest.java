/*
 * Checks how push messages delivered as GCM broadcasts are filtered, stored, listed, opened,
 * deleted and, with the main screen in the background, turned into notifications. Before each test
 * the databases are fresh, the message table empty, two devices saved with push settings 0 and 1,
 * and MainActivity set up. deliver() sends a broadcast and idles the main looper so its handling
 * ends before the asserts, which read the message database, the main list, Buttons added to the
 * window manager and the notification manager.
 */
package com.valbevan.vssmobile.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbevan.vssmobile.Jobs;
import com.valbevan.vssmobile.MainActivity;
import com.valbevan.vssmobile.VssTestRunner;
import com.valbevan.vssmobile.db.MessageDBManager;
import com.valbevan.vssmobile.db.PushDBManager;
import com.valbevan.vssmobile.stubs.CloudStandIn;
import com.valbevan.vssmobile.utils.TimeUtil;
import com.valbevan.vssviewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;

@RunWith(VssTestRunner.class)
public class PushTest {
	/**
	 * Alarm time in local time; deliver() sends it as UTC, and the list must show it back as
	 * local.
	 */
	private static final String LOCAL_TIME = "2026-12-02 09:15:00";
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private Context context;

	@Before
	public void startApp() throws Exception {
		CloudStandIn.start();
		Jobs.freshDatabases();
		context = RuntimeEnvironment.getApplication();
		MessageDBManager.getInstance(context).deleteAll();
		Jobs.saveDevice("porch", "A1B2C3D4", null, "genius", "123456", 4);
		Jobs.saveDevice("attic", "B2B2B2B2", null, "genius", "123456", 4);
		PushDBManager.getInstance(context).updatePush("A1B2C3D4", 0);
		PushDBManager.getInstance(context).updatePush("B2B2B2B2", 1);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	// a message as GCM delivers it
	private void deliver(String uuid, int channel, int alarmtype) {
		// The mediakey joins serial, channel, alarm type and UTC time with underscores, e.g.
		// "A1B2C3D4_2_260_" followed by the converted time.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.setPackage(context.getPackageName());
		intent.putExtra("mediakey", uuid + "_" + channel + "_" + alarmtype + "_" + TimeUtil.transUTC(LOCAL_TIME));
		intent.putExtra("data", "{\"channelMask\":5}");
		intent.putExtra("extend", ".png");
		intent.putExtra("num", "1");
		intent.putExtra("title", "Alarm");
		context.sendBroadcast(intent);
		// Without idling the main looper, work the receiver posts would not have run when the test
		// asserts.
		shadowOf(main.getMainLooper()).idle();
	}

	/**
	 * Any Button among the views added straight to the window manager counts as the floating
	 * button.
	 */
	private boolean floatingButtonShown() {
		ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews()) {
			if (view instanceof Button) return true;
		}
		return false;
	}

	@Test
	public void messagesAreStoredListedShownAndDeleted() throws Exception {
		Bitmap blue = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		blue.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The picture's name repeats the second delivery's mediakey plus "_0.png", so it belongs
		// to the message for channel 2, alarm type 260.
		CloudStandIn.putPicture(MainActivity.clientManager, "A1B2C3D4_2_260_" + TimeUtil.transUTC(LOCAL_TIME) + "_0.png", png.toByteArray());

		deliver("C3C3C3C3", 0, 0);
		deliver("B2B2B2B2", 0, 0);
		// Neither the unknown serial C3C3C3C3 nor B2B2B2B2, set to 1 above, gives a stored message
		// or the floating button; A1B2C3D4, set to 0, does.
		assertEquals(0, MessageDBManager.getInstance(context).queryMsg().size());
		assertTrue(!floatingButtonShown());

		deliver("A1B2C3D4", 0, 0);
		deliver("A1B2C3D4", 2, 260);
		assertEquals(2, MessageDBManager.getInstance(context).queryMsg().size());
		assertTrue(floatingButtonShown());
		ListView list = (ListView) main.findViewById(R.id.lv_msg_activity_main);
		assertEquals(2, list.getAdapter().getCount());
		// newest first
		View first = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) first.findViewById(R.id.time_message_item_layout)).getText().toString().startsWith(LOCAL_TIME));

		list.performItemClick(first, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageDetailActivity.class.getName(), intent.getComponent().getClassName());
		MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
		final ImageView picture = (ImageView) detail.findViewById(R.id.iv_activity_eventdetail);
		Jobs.waitFor("the picture", () -> picture.getVisibility() == View.VISIBLE);
		// The 40 by 30 blue picture is checked at its centre pixel, (20, 15).
		assertEquals(Color.BLUE, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(20, 15));
		assertEquals(4, ((ListView) detail.findViewById(R.id.lv_activity_eventdetail)).getAdapter().getCount());

		detail.findViewById(R.id.delete_activity_eventdetail).performClick();
		detail.findViewById(R.id.hide_activity_eventdetail).performClick();
		// Robolectric does not hand the detail screen's result to the main screen by itself, so
		// the test passes it on; the list then drops from two rows to one.
		shadowOf(main).receiveResult(intent, 0, shadowOf(detail).getResultIntent());
		assertEquals(1, list.getAdapter().getCount());

		// The navigation button tagged 2 deletes every stored message, and the floating button
		// goes with them.
		main.findViewById(R.id.navigation_activity_main).findViewWithTag(2).performClick();
		assertEquals(0, MessageDBManager.getInstance(context).queryMsg().size());
		assertTrue(!floatingButtonShown());
	}

	@Test
	public void inTheBackgroundAMessageIsANotification() {
		// In the background a message becomes a notification yet is still stored; the floating
		// button and the list row appear on resuming.
		controller.pause().stop();
		deliver("A1B2C3D4", 1, 0);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals(1, MessageDBManager.getInstance(context).queryMsg().size());
		controller.start().resume();
		assertTrue(floatingButtonShown());
		assertEquals(1, ((ListView) main.findViewById(R.id.lv_msg_activity_main)).getAdapter().getCount());
	}
}
