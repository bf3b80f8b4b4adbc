/*
 * Robolectric tests of the account tab against a stub server and the push database. One test binds
 * a second account through the activation screen, then fills the table to five rows and checks
 * that the add row refuses. The other test seeds two bound rows and a clock five minutes off,
 * presses refresh, and checks that the list drops the row the server no longer has, that the
 * offset is synced, and that a second refresh also succeeds.
 */
package com.ixraro.dj;

import static com.ixraro.dj.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;
import unnamed.PushDbManager;

/** Jobs 5 and 6: binding another account (at most five) and the account list with its refresh. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * Opens the home screen and switches it to the account tab, which holds both the add list and
	 * the manage list.
	 */
	private static CYSecurity_ResponseShared accountTab() {
		CYSecurity_ResponseShared home = open(CYSecurity_ResponseShared.class, new Intent().putExtra(str(R.string.StrExtKeyFActive), false));
		home.findViewById(R.id.ibAccount).performClick();
		return home;
	}

	private static void addRow(CYSecurity_ResponseShared home) {
		ListView add = home.findViewById(R.id.lv_accountBind);
		// Position 0 of the add list is the row that starts a new bind.
		add.performItemClick(null, 0, 0);
	}

	@Test
	public void bindsAnotherAccountAndRefusesAtFive() throws Exception {
		activate("player1");
		CYSecurity_ResponseShared home = accountTab();
		addRow(home);
		CYSecurity_ActiveBind bind = login(follow(home, CYSecurity_ActiveBind.class), "player2", PW);
		// The bind screen finishes once the server accepts the second login, which hands control
		// back to home.
		assertTrue(StubEnv.waitFor(bind::isFinishing));
		home = follow(bind, CYSecurity_ResponseShared.class);
		// rows() lists the stored account ids separated by commas; two ids means the first account
		// plus the new bind.
		String[] ids = rows().split(",");
		assertEquals(2, ids.length);
		// The stub server's log must show the new id bound to this device's serial id and to the
		// account name.
		assertTrue(StubServer.LOG.contains("bind " + ids[1] + " " + config().getString(str(R.string.StrCfgKeySerialId), "") + " player2"));
		assertEquals(2, ((ListView) home.findViewById(R.id.lv_accountManage)).getAdapter().getCount());

		// three more bound rows make five: the add row refuses
		PushDbManager db = new PushDbManager(app());
		// These three rows with the first two make five, the limit the add row checks.
		for (String n : new String[] {"3", "4", "5"}) {
			db.saveAccountInfo("900" + n, "mplayer" + n, "player" + n);
		}
		home = accountTab();
		addRow(home);
		assertTrue(shows(str(R.string.StrNewRet14)));
		// No activity is started when the limit is hit, so the refusal stays on the home screen.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void refreshDropsBindsTheServerNoLongerHasAfterOneTimeSync() throws Exception {
		// The stub server is started first, since refresh and the time sync both call it.
		StubEnv.server();
		device("8888000011112222", "0123456789abcdef0123456789abcdef", "a00000000000000000000000000c0ffee");
		PushDbManager db = new PushDbManager(app());
		db.saveAccountInfo("1001", "mbound", "bounduser");
		db.saveAccountInfo("1999", "mgone", "goneuser");
		// a clock 5 minutes off: the server answers code 9, the app syncs time once and retries
		config().edit().putLong(str(R.string.StrCfgKeyOffsetTime), 300000L).commit();
		CYSecurity_ResponseShared home = accountTab();
		ListView list = home.findViewById(R.id.lv_accountManage);
		// Both seeded rows show before the refresh.
		assertEquals(2, list.getAdapter().getCount());
		home.findViewById(R.id.bt_helpbtn).performClick();
		// After refresh only 1001 is left, so the server's list is what decides which rows remain.
		assertTrue(StubEnv.waitFor(() -> rows().equals("1001")));
		assertTrue(StubEnv.waitFor(() -> "刷新账号列表成功。".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, list.getAdapter().getCount());
		TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_loginaccount);
		// The shown account name is masked: bounduser keeps "bou", gets "***", then keeps "er".
		assertEquals("bou***er", row.getText().toString());
		// The time sync brought the offset from 300000 ms to within 2 s of the server's clock.
		assertTrue(Math.abs(config().getLong(str(R.string.StrCfgKeyOffsetTime), 0)) < 2000);
		assertFalse(home.isFinishing());

		// the retry went through, so the clock going off again is retried again
		config().edit().putLong(str(R.string.StrCfgKeyOffsetTime), 300000L).commit();
		// Clearing toasts makes the wait below need a new toast from this second refresh, not the
		// earlier one.
		ShadowToast.reset();
		home.findViewById(R.id.bt_helpbtn).performClick();
		assertTrue(StubEnv.waitFor(() -> "刷新账号列表成功。".equals(ShadowToast.getTextOfLatestToast())));
	}
}
