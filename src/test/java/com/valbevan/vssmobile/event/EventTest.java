package com.valbevan.vssmobile.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valbevan.vssmobile.Jobs;
import com.valbevan.vssmobile.MainActivity;
import com.valbevan.vssmobile.VssTestRunner;
import com.valbevan.vssmobile.common.PullToRefreshListView;
import com.valbevan.vssmobile.push.EventDetailActivity;
import com.valbevan.vssmobile.stubs.CloudStandIn;
import com.valbevan.vssmobile.utils.Constants;
import com.valbevan.vssmobile.utils.TimeUtil;
import com.valbevan.vssviewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(VssTestRunner.class)
public class EventTest {
	/**
	 * Serial under which the alarms and the picture are stored and the device is saved.
	 */
	private static final String SN = "E7E7E7E7";
	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		CloudStandIn.start();
		Jobs.freshDatabases();
		Constants.token = "";
		Constants.isInit = true;
		Constants.devicesn = "";
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Cleared after startup so getTextOfLatestToast only sees toasts raised by the test
		// itself.
		ShadowToast.reset();
	}

	@After
	public void signOut() {
		Constants.token = "";
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	// the time shown for an alarm at local 2026-12-01 hh:00:00
	private static String local(int hour) {
		return String.format("2026-12-01 %02d:00:00", hour);
	}

	@Test
	public void withoutSignInOrP2PDeviceTheTabSaysSo() {
		main.findViewById(R.id.main_tab_layout03).performClick();
		assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
		Constants.token = "signed-in";
		main.findViewById(R.id.main_tab_layout03).performClick();
		assertEquals("Please add a P2P device first", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alarmsAreListedPagedFilteredShownAndDeleted() throws Exception {
		for (int hour = 1; hour <= 7; hour++) {
			// hour % 4 gives types 1, 2, 3, 0, 1, 2, 3 for hours 1 to 7, and only the hour-7 alarm
			// gets 1 as its sixth argument.
			CloudStandIn.putEvent(MainActivity.clientManager, SN, hour % 4, 0, TimeUtil.transUTC(local(hour)), hour == 7 ? 1 : 0, "{}");
		}
		// Serial, type 3 (7 % 4), the 0 passed fourth and the UTC time of hour 7, so this picture
		// belongs to the newest alarm.
		String newest = SN + "_3_0_" + TimeUtil.transUTC(local(7)) + "_0.png";
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		CloudStandIn.putPicture(MainActivity.clientManager, newest, png.toByteArray());

		Jobs.saveDevice("porch", SN, null, "genius", "x", 4);
		Constants.token = "signed-in";
		main.findViewById(R.id.main_tab_layout03).performClick();
		final PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.lv_fragment_event);
		final ListAdapter adapter = list.getAdapter();
		// Counts are header plus alarms plus footer; the first page holds hours 7 down to 3, so
		// row 1 shows 07:00 and row 5 shows 03:00.
		Jobs.waitFor("the newest five", () -> adapter.getCount() == 1 + 5 + 1);
		assertTrue(text(adapter.getView(1, null, list), R.id.time_message_item_layout).startsWith(local(7)));
		assertTrue(text(adapter.getView(5, null, list), R.id.time_message_item_layout).startsWith(local(3)));
		final View footer = main.findViewById(R.id.load_more);
		assertEquals("Load more", ((TextView) footer).getText().toString());

		// the footer loads the next five, also after a cancelled filter
		main.findViewById(R.id.navigation_fragment_event).findViewWithTag(1).performClick();
		// Cancelling the filter must leave paging as it was. Flat position 6 is the footer after
		// the header and five rows, so clicking it appends hours 2 and 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel_query_dialog).performClick();
		Jobs.waitFor("the dialog to close", () -> true);
		list.performItemClick((View) footer.getParent(), 6, 0);
		Jobs.waitFor("the rest", () -> adapter.getCount() == 1 + 7 + 1);
		assertTrue(text(adapter.getView(7, null, list), R.id.time_message_item_layout).startsWith(local(1)));
		// Once no alarms remain, the footer text changes from "Load more".
		assertEquals("All loaded", ((TextView) footer).getText().toString());

		// pulling refreshes the first page
		list.pullToRefreshManually();
		// A refresh drops back to the first page of five.
		Jobs.waitFor("the refresh", () -> adapter.getCount() == 1 + 5 + 1);

		// the filter: one day, 02:30 to 05:30
		main.findViewById(R.id.navigation_fragment_event).findViewWithTag(1).performClick();
		Dialog query = ShadowDialog.getLatestDialog();
		query.findViewById(R.id.tv_date_query_dialog).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 11 is December, matching local().
		date.updateDate(2026, 11, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.waitFor("the day", () -> true);
		query.findViewById(R.id.tv_begin_query_dialog).performClick();
		TimePickerDialog begin = (TimePickerDialog) ShadowDialog.getLatestDialog();
		begin.updateTime(2, 30);
		begin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.waitFor("the begin", () -> true);
		query.findViewById(R.id.tv_end_query_dialog).performClick();
		TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
		end.updateTime(5, 30);
		end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.waitFor("the end", () -> true);
		query.findViewById(R.id.button_confirm_query_dialog).performClick();
		// Of hours 1 to 7, only 3, 4 and 5 fall between 02:30 and 05:30. That leaves three rows,
		// newest (05:00) in row 1 and 03:00 in row 3.
		Jobs.waitFor("the filtered alarms", () -> adapter.getCount() == 1 + 3 + 1);
		assertTrue(text(adapter.getView(1, null, list), R.id.time_message_item_layout).startsWith(local(5)));
		assertTrue(text(adapter.getView(3, null, list), R.id.time_message_item_layout).startsWith(local(3)));

		// the newest alarm's detail, with its picture, then deleted
		list.pullToRefreshManually();
		// The refresh brings back five rows, so the filter no longer applies and row 1 is again
		// the hour-7 alarm that has the picture.
		Jobs.waitFor("the refresh", () -> adapter.getCount() == 1 + 5 + 1);
		list.performItemClick(adapter.getView(1, null, list), 1, 0);
		// Robolectric records started activities rather than launching them, so the detail screen
		// is built from the recorded intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
		EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
		final ImageView picture = (ImageView) detail.findViewById(R.id.iv_activity_eventdetail);
		Jobs.waitFor("the picture", () -> picture.getVisibility() == View.VISIBLE);
		Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		// (20, 15) is the centre of the 40×30 all-red bitmap stored above.
		assertEquals(Color.RED, shown.getPixel(20, 15));

		detail.findViewById(R.id.delete_activity_eventdetail).performClick();
		Jobs.waitFor("the deletion", () -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
		list.pullToRefreshManually();
		// With hour 7 deleted, six alarms remain, so the first page still holds five, now starting
		// at 06:00.
		Jobs.waitFor("the list without it", () -> adapter.getCount() == 1 + 5 + 1
				&& text(adapter.getView(1, null, list), R.id.time_message_item_layout).startsWith(local(6)));
	}
}
