/*
 * Robolectric tests of MainActivity start-up. One checks that the Home tab shows first and that
 * push registration yields an ID starting with gcm-. It also checks that each tab click shows its
 * own fragment and hides the other three. The other test starts on a connected network that is
 * neither Wi-Fi nor mobile and checks that no thread crashed.
 */
package com.valbevan.vssmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.valbevan.vssmobile.utils.Profile;
import com.valbevan.vssviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(VssTestRunner.class)
public class MainActivityTest {

	/**
	 * Assumes the fragment is in the layout; otherwise findFragmentById gives null.
	 */
	private static boolean shown(FragmentManager fragments, int id) {
		Fragment fragment = fragments.findFragmentById(id);
		return !fragment.isHidden();
	}

	@Test
	public void startsOnTheHomeTabRegisteredForPushAndSwitchesTabs() throws Exception {
		Jobs.freshDatabases();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Jobs.waitFor("the push registration", () -> Profile.getInstance(main).getRegistrationId().startsWith("gcm-"));
		FragmentManager fragments = main.getSupportFragmentManager();
		int[] ids = { R.id.home_fragment, R.id.playback_fragment, R.id.event_fragment, R.id.more_fragment };
		int[] tabs = { R.id.main_tab_layout01, R.id.main_tab_layout02, R.id.main_tab_layout03, R.id.main_tab_layout04 };
		for (int tab = 0; tab < 4; tab++) {
			if (tab > 0) {
				main.findViewById(tabs[tab]).performClick();
				// A condition that is already true just runs the main looper once, so work posted
				// by the click is done before the check.
				Jobs.waitFor("tab " + tab, () -> true);
			}
			for (int i = 0; i < 4; i++) {
				assertEquals("tab " + tab + ", fragment " + i, i == tab, shown(fragments, ids[i]));
			}
		}
		assertTrue(main.findViewById(R.id.home_viewpager) != null);
	}

	@Test
	public void startsOnANetworkThatIsNeitherWifiNorMobile() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No Wi-Fi or mobile info at all, only an active Ethernet connection.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions from threads that have no handler of their own, such as background
		// threads. The handler is restored in finally, so later tests get the old one.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			Jobs.freshDatabases();
			Robolectric.buildActivity(MainActivity.class).setup();
			// Gives background work time to run, and to fail, before the looper is idled.
			Thread.sleep(500);
			Jobs.waitFor("the network check", () -> true);
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
