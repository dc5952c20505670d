/*
 * Exercises registration, sign-in and sign-out, push times, app settings and the version screen
 * against ApiServer, a local HTTP server started before each test with no accounts. Sign-in is
 * seen through the static Constants.token, cleared before and after every test so one test's token
 * can't satisfy another's check. register() and login() only fill the form and click; callers then
 * wait on the activity finishing, the token or the latest toast. LoginActivity.instance is set
 * before registering wherever the test expects the sign-in to complete.
 */
package com.valbevan.vssmobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valbevan.vssmobile.Jobs;
import com.valbevan.vssmobile.VssTestRunner;
import com.valbevan.vssmobile.common.SwitchButton;
import com.valbevan.vssmobile.db.LoginDBManager;
import com.valbevan.vssmobile.more.VersionActivity;
import com.valbevan.vssmobile.push.PushSetupActivity;
import com.valbevan.vssmobile.setting.SettingActivity;
import com.valbevan.vssmobile.stubs.ApiServer;
import com.valbevan.vssmobile.utils.Constants;
import com.valbevan.vssmobile.utils.Profile;
import com.valbevan.vssviewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(VssTestRunner.class)
public class AccountTest {

	@Before
	public void startServer() throws Exception {
		ApiServer.start();
		Constants.token = "";
		// Reset so waitForToast can't match a toast from an earlier test.
		ShadowToast.reset();
	}

	@After
	public void signOut() {
		Constants.token = "";
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Only the latest toast counts: "Push settings downloaded" awaited twice is met anew the
	 * second time because "Push settings uploaded" was shown in between.
	 */
	private static void waitForToast(final String text) throws Exception {
		Jobs.waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Returns right after the click without waiting for any answer.
	 */
	private static RegisterActivity register(String name, String password, String confirm, String email) {
		RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
		type(activity, R.id.edittext_loginname_activity_register, name);
		type(activity, R.id.edittext_password_activity_register, password);
		type(activity, R.id.edittext_confirm_password_activity_register, confirm);
		type(activity, R.id.edittext_email_activity_register, email);
		activity.findViewById(R.id.btn_register_activity_register).performClick();
		return activity;
	}

	private static LoginActivity login(String name, String password) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		type(activity, R.id.loginname_activity_login, name);
		type(activity, R.id.password_activity_login, password);
		activity.findViewById(R.id.login_activity_login).performClick();
		return activity;
	}

	@Test
	public void registeringSignsIn() throws Exception {
		LoginActivity.instance = Robolectric.setupActivity(LoginActivity.class);
		final RegisterActivity activity = register("alice", "secret", "secret", "alice@vss.test");
		Jobs.waitFor("sign-in", new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		// A non-empty token shows the server's answer was taken as a sign-in; the name is stored
		// as the first LoginDBManager account and the logout screen comes next.
		assertTrue(Constants.token.length() > 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogoutActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("alice", LoginDBManager.getInstance(activity).getAccount(1)[0]);

		// the sign-in screen that opened it was closed meanwhile
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		// The login screen that opens registration is destroyed before the form is sent, and
		// registering "dave" must still finish and store that name.
		login.get().findViewById(R.id.register_activity_login).performClick();
		login.pause().stop().destroy();
		final RegisterActivity again = register("dave", "secret", "secret", "dave@vss.test");
		Jobs.waitFor("sign-in", () -> again.isFinishing());
		assertEquals("dave", LoginDBManager.getInstance(again).getAccount(1)[0]);
	}

	@Test
	public void registrationIsRefusedWithItsReason() throws Exception {
		String[][] forms = {
				{ "", "secret", "secret", "a@vss.test", "User name and password are required" },
				{ "bob", "secret", "", "a@vss.test", "Please confirm the password" },
				{ "bob", "secret", "secret", "", "E-mail is required" },
				{ "bob", "secret", "other", "a@vss.test", "The passwords do not match" },
				{ "bob", "secret", "secret", "not-an-address", "The e-mail address is not valid" } };
		// Each refusal is asserted straight after the click with no wait, so these checks are made
		// before any request; the rows cover, in order, an empty name, an empty confirmation, an
		// empty e-mail, a mismatch and a malformed address.
		for (String[] form : forms) {
			register(form[0], form[1], form[2], form[3]);
			assertEquals(form[4], ShadowToast.getTextOfLatestToast());
		}
		LoginActivity.instance = Robolectric.setupActivity(LoginActivity.class);
		register("carol", "one", "one", "carol@vss.test");
		Jobs.waitFor("the first account", new Callable<Boolean>() {
			public Boolean call() {
				return Constants.token.length() > 0;
			}
		});
		// ApiServer answers state -1 for a name already registered, which the screen shows as
		// "This user name is taken".
		register("carol", "two", "two", "carol@vss.test");
		waitForToast("This user name is taken");
	}

	@Test
	public void signingInAndOut() throws Exception {
		LoginActivity.instance = Robolectric.setupActivity(LoginActivity.class);
		register("dave", "pw", "pw", "dave@vss.test");
		Jobs.waitFor("registration", new Callable<Boolean>() {
			public Boolean call() {
				return Constants.token.length() > 0;
			}
		});
		// Cleared so the check after the last login proves that login set a token of its own.
		Constants.token = "";

		// ApiServer answers -1 for a wrong password and -2 for an unknown name, each shown with
		// its own toast.
		login("dave", "wrong");
		waitForToast("Wrong password");
		login("nobody", "pw");
		waitForToast("Unknown user name");

		final LoginActivity activity = login("dave", "pw");
		Jobs.waitFor("sign-in", new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertTrue(Constants.token.length() > 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class, next).setup().get();
		assertEquals("User name: dave", ((TextView) logout.findViewById(R.id.account_activity_logout)).getText().toString());
		logout.findViewById(R.id.logout_activity_logout).performClick();
		// Logging out clears the token within the click and opens the login screen.
		assertEquals("", Constants.token);
		assertEquals(LoginActivity.class.getName(), shadowOf(logout).getNextStartedActivity().getComponent().getClassName());

		// With the server stopped the request can't connect and the screen shows "Server error";
		// the finally block starts it again even if the wait fails.
		ApiServer.stop();
		try {
			login("dave", "pw");
			waitForToast("Server error");
		} finally {
			ApiServer.start();
		}
	}

	@Test
	public void pushTimesAreDownloadedChangedAndUploaded() throws Exception {
		Profile profile = Profile.getInstance(RuntimeEnvironment.getApplication());
		// The registration id is set and flushed before any push screen opens.
		profile.setRegistrationId("gcm-phone-1");
		profile.flush();
		LoginActivity.instance = Robolectric.setupActivity(LoginActivity.class);
		register("erin", "pw", "pw", "erin@vss.test");
		Jobs.waitFor("registration", new Callable<Boolean>() {
			public Boolean call() {
				return Constants.token.length() > 0;
			}
		});

		PushSetupActivity activity = Robolectric.setupActivity(PushSetupActivity.class);
		// The first download finds no config saved under this push token, so ApiServer returns its
		// defaults.
		waitForToast("Push settings downloaded");
		SwitchButton timeSwitch = (SwitchButton) activity.findViewById(R.id.switchbutton_time_activity_pushsetup);
		timeSwitch.setChecked(true);
		((TextView) activity.findViewById(R.id.tvbegin_activity_pushsetup)).setText("22:00:00");
		((TextView) activity.findViewById(R.id.tvend_activity_pushsetup)).setText("23:30:00");
		// The navigation button tagged 2 uploads; reopening must show the typed times and the
		// switch back, so whatever conversion upload and download apply must cancel out.
		activity.findViewById(R.id.navigation_activity_pushsetup).findViewWithTag(2).performClick();
		waitForToast("Push settings uploaded");

		PushSetupActivity again = Robolectric.setupActivity(PushSetupActivity.class);
		waitForToast("Push settings downloaded");
		assertEquals("22:00:00", ((TextView) again.findViewById(R.id.tvbegin_activity_pushsetup)).getText().toString());
		assertEquals("23:30:00", ((TextView) again.findViewById(R.id.tvend_activity_pushsetup)).getText().toString());
		assertTrue(((SwitchButton) again.findViewById(R.id.switchbutton_time_activity_pushsetup)).isChecked());
	}

	@Test
	public void appSettingsAreKeptAcrossRestarts() {
		// Fresh databases give default settings; the toggles set here must survive finishing the
		// screen and be read by a new one, while the stream toggle stays off.
		Jobs.freshDatabases();
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		((ToggleButton) activity.findViewById(R.id.setting_toggle_vibrator)).setChecked(true);
		((ToggleButton) activity.findViewById(R.id.setting_toggle_album)).setChecked(true);
		activity.finish();

		SettingActivity again = Robolectric.setupActivity(SettingActivity.class);
		assertTrue(((ToggleButton) again.findViewById(R.id.setting_toggle_vibrator)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.setting_toggle_album)).isChecked());
		assertFalse(((ToggleButton) again.findViewById(R.id.setting_toggle_stream)).isChecked());
	}

	@Test
	public void versionScreenShowsTheP2PServer() {
		VersionActivity activity = Robolectric.setupActivity(VersionActivity.class);
		// The expected text keeps two spaces after the colon.
		assertEquals("P2P server:  p2p.vss.test",
				((TextView) activity.findViewById(R.id.tv_p2padd_version_activity)).getText().toString());
	}
}
