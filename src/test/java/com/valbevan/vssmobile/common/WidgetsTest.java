/*
 * Inflates app layouts without an activity and drives the custom widgets directly. It covers the
 * navigation bar's texts and button tags, both pull-to-refresh lists calling their listener and
 * adding one header row, and the switch button toggling.
 */
package com.valbevan.vssmobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.VssTestRunner;
import com.valbevan.vssviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(VssTestRunner.class)
public class WidgetsTest {

	/**
	 * A null parent means the root's layout parameters are ignored, which is enough for reading
	 * and driving the views.
	 */
	private View inflate(int layout) {
		return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
	}

	@Test
	public void navigationBarShowsItsTextsAndCarriesTheTags() {
		UINavigationBar bar = (UINavigationBar) inflate(R.layout.activity_adddevice).findViewById(R.id.navigation_adddevice);
		// The expected texts are the default English strings the layout sets.
		assertEquals("Add device", bar.getTv_title().getText().toString());
		assertEquals("Cancel", bar.getBtn_left().getText().toString());
		assertEquals("OK", bar.getBtn_right().getText().toString());
		// getTag returns an Object, so tags are compared as strings.
		assertEquals("1", bar.getBtn_left().getTag().toString());
		assertEquals("2", bar.getBtn_right().getTag().toString());
	}

	@Test
	public void pullToRefreshListCallsItsListenerOnlyWhenPulled() {
		View root = inflate(R.layout.fragment_event);
		PullToRefreshListView list = (PullToRefreshListView) root.findViewById(R.id.lv_fragment_event);
		final int[] refreshes = { 0 };
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshes[0]++;
			}
		});
		// One manual pull fires exactly one refresh.
		list.pullToRefreshManually();
		assertEquals(1, refreshes[0]);
		// refreshWithTime must not call the listener, so the count stays at 1.
		list.refreshWithTime();
		assertEquals(1, refreshes[0]);

		// The text passed to onRefreshComplete becomes the updated-at label exactly as given.
		list.onRefreshComplete("Last update: 12:00");
		TextView label = (TextView) root.findViewById(R.id.pull_to_refresh_updated_at);
		assertEquals("Last update: 12:00", label.getText().toString());

		// the header is row 0: the callers' position - 1 lands on their data
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
				Arrays.asList("first", "second")));
		// The test adds no header itself, so this one is the list's own pull header.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals("first", list.getItemAtPosition(1));
	}

	@Test
	public void pullToRefreshExpandableListCallsItsListener() {
		PullToRefreshExpandableListView list = (PullToRefreshExpandableListView) inflate(R.layout.layout_home_deviceslist)
				.findViewById(R.id.home_devslist_refreshview);
		final int[] refreshes = { 0 };
		list.setOnRefreshListener(new PullToRefreshExpandableListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshes[0]++;
			}
		});
		list.pullToRefreshManually();
		assertEquals(1, refreshes[0]);
		// The expandable list likewise adds exactly one header of its own.
		assertEquals(1, list.getHeaderViewsCount());
	}

	@Test
	public void switchButtonTogglesAndReportsItsOwnId() {
		SwitchButton button = (SwitchButton) inflate(R.layout.activity_pushsetup).findViewById(R.id.switchbutton_open_activity_pushsetup);
		final List<Integer> ids = new ArrayList<Integer>();
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ids.add(buttonView.getId());
			}
		});
		// Starts unchecked, so one toggle makes it checked and calls the listener once.
		button.toggle();
		assertTrue(button.isChecked());
		assertEquals(Arrays.asList(R.id.switchbutton_open_activity_pushsetup), ids);
		// findViewById on a view returns the view itself when its ID matches, so the layout ID
		// sits on the SwitchButton, not on an inner child.
		assertSame(button, button.findViewById(R.id.switchbutton_open_activity_pushsetup));
	}
}
