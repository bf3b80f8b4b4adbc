/*
 * Exercises the start password through the screen behind settings row 0 and through the check
 * screen shown at the next start. Each test first starts the stub server and stores an activated
 * serial. The helpers type into the screen's fields and press its buttons. Results are read from
 * toasts, the latest alert dialog, the next started activity and the Config preferences.
 */
package com.ixraro.dj;

import static com.ixraro.dj.SettingsTest.activated;
import static com.ixraro.dj.SettingsTest.ctx;
import static com.ixraro.dj.SettingsTest.dialogMessage;
import static com.ixraro.dj.SettingsTest.follow;
import static com.ixraro.dj.SettingsTest.key;
import static com.ixraro.dj.SettingsTest.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the start password: set, modify, delete, and asked for on the next start. */
@RunWith(RobolectricTestRunner.class)
public class StartPassTest {
	@Before
	public void setUp() throws Exception {
		// StubEnv starts the server only once per run, so calling it before every test does not
		// start it again.
		StubEnv.server();
		activated();
	}

	private static SharedPreferences config() {
		return ctx().getSharedPreferences("Config", 0);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Fills in the new entry and its repeat, then presses confirm.
	 */
	private static void enterNew(Activity setPass, String first, String second) {
		type(setPass, R.id.et_startpass, first);
		type(setPass, R.id.et_startpass_again, second);
		setPass.findViewById(R.id.bt_startpass_again).performClick();
	}

	/** Enters the old password on the check page (StartPass, or SetPass after modify/delete). */
	private static void enterOld(Activity activity, String password) {
		type(activity, R.id.et_startpass_update, password);
		activity.findViewById(R.id.bt_startpass_update).performClick();
	}

	@Test
	public void setPasswordThenTheNextStartAsksForIt() throws Exception {
		CYSecurity_SetPass setPass = follow(openRow(0), CYSecurity_SetPass.class);
		enterNew(setPass, "4321", "4321");
		assertEquals(key(R.string.StrOkStartPass), ShadowToast.getTextOfLatestToast());
		assertEquals(CYSecurity_ResponseShared.class.getName(),
				shadowOf(setPass).getNextStartedActivity().getComponent().getClassName());

		// A fresh splash built without extras reads the stored flag and, once a second has passed,
		// routes to the check screen.
		CYSecurity_AndroidActivity splash = Robolectric.buildActivity(CYSecurity_AndroidActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		CYSecurity_StartPass startPass = follow(splash, CYSecurity_StartPass.class);
		// A wrong entry shows the error dialog and starts nothing, so the user stays on the check
		// screen.
		enterOld(startPass, "1234");
		assertEquals(key(R.string.StrOldStartPassError), dialogMessage());
		assertNull(shadowOf(startPass).getNextStartedActivity());
		enterOld(startPass, "4321");
		assertEquals(CYSecurity_ResponseShared.class.getName(),
				shadowOf(startPass).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void setNeedsTwoEqualEntriesAndModifyOrDeleteTheOldPassword() {
		CYSecurity_SetPass setPass = follow(openRow(0), CYSecurity_SetPass.class);
		enterNew(setPass, "", "");
		assertEquals(key(R.string.StrEmptyStartPass), ShadowToast.getTextOfLatestToast());
		enterNew(setPass, "1111", "2222");
		assertEquals(key(R.string.StrDisStartPass), dialogMessage());
		// A mismatched pair shows a dialog and leaves the flag unset.
		assertFalse(config().getBoolean(key(R.string.StrCfgKeyStartps), false));

		// Stores a password directly in Config, so the next SetPass screen has one to modify or
		// delete.
		config().edit().putBoolean(key(R.string.StrCfgKeyStartps), true).putString(key(R.string.StrCfgKeyStartPsValue), "1111").commit();
		setPass = follow(openRow(0), CYSecurity_SetPass.class);
		ListView options = setPass.findViewById(R.id.lv_updateStartpass);
		// Option 0, modify, asks for the old password before a new one can be entered.
		options.performItemClick(null, 0, 0);	// modify
		enterOld(setPass, "2222");
		assertEquals(key(R.string.StrOldStartPassError), dialogMessage());
		enterOld(setPass, "1111");
		enterNew(setPass, "3333", "3333");
		// stored hashed, never as typed
		String stored = config().getString(key(R.string.StrCfgKeyStartPsValue), "");
		assertFalse(stored, stored.isEmpty() || stored.contains("3333"));

		setPass = follow(openRow(0), CYSecurity_SetPass.class);
		options = setPass.findViewById(R.id.lv_updateStartpass);
		options.performItemClick(null, 1, 1);	// delete
		// Clearing the dialog shadow makes dialogMessage read this step's dialog rather than the
		// earlier error dialog.
		ShadowAlertDialog.reset();
		// 1111 no longer passes, because the modify step replaced it with the stored form of 3333.
		enterOld(setPass, "1111");
		assertEquals(key(R.string.StrOldStartPassError), dialogMessage());
		assertTrue(config().getBoolean(key(R.string.StrCfgKeyStartps), false));
		enterOld(setPass, "3333");
		assertEquals(key(R.string.StrDelStartPass), ShadowToast.getTextOfLatestToast());
		// The default of true means this passes only if the flag was written as false.
		assertFalse(config().getBoolean(key(R.string.StrCfgKeyStartps), true));
	}

	@Test
	public void pushDetailAndBrowserAskForThePasswordWhenTheAppIsNotRunning() {
		// With a password set and the app-running flag false, both screens below finish at once
		// and start the check screen.
		config().edit().putBoolean(key(R.string.StrCfgKeyStartps), true).putString(key(R.string.StrCfgKeyStartPsValue), "1111")
				.putBoolean(key(R.string.StrCfgisAppRunning), false).commit();
		// The detail screen is given an account and a content extra.
		Intent detail = new Intent(ctx(), CYSercurity_PushInfoDetail.class).putExtra("account", "player1").putExtra("content", "登录");
		Activity activity = Robolectric.buildActivity(CYSercurity_PushInfoDetail.class, detail).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(CYSecurity_StartPass.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Intent notice = new Intent(ctx(), CYSecurity_InnerBrowser.class).putExtra("ExtendUrl", "https://notice.example/n/1.html");
		activity = Robolectric.buildActivity(CYSecurity_InnerBrowser.class, notice).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(CYSecurity_StartPass.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
