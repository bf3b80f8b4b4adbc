package com.ixraro.dj;

import static com.ixraro.dj.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Job 7: unbinding an account with its password and a reason; time repair and the retry on codes 9 to 11. */
@RunWith(RobolectricTestRunner.class)
public class UnbindTest {
	private static long offset() {
		return config().getLong(str(R.string.StrCfgKeyOffsetTime), 0);
	}

	private static void wrongClock() {
		config().edit().putLong(str(R.string.StrCfgKeyOffsetTime), 300000L).commit();
	}

	private static void unbind(CYSecurity_Unbind unbind, String password) {
		type(unbind, R.id.et_unbindPass, password);
		unbind.findViewById(R.id.bt_unbind).performClick();
	}

	@Test
	public void unbindsFromTheAccountRowAfterOneTimeSync() throws Exception {
		String bindId = activate("player3");
		CYSecurity_ResponseShared home = open(CYSecurity_ResponseShared.class, new Intent().putExtra(str(R.string.StrExtKeyFActive), false));
		home.findViewById(R.id.ibAccount).performClick();
		ListView list = home.findViewById(R.id.lv_accountManage);
		list.getAdapter().getView(0, null, list).findViewById(R.id.ib_accountUnbind).performClick();
		assertTrue(StubEnv.waitFor(home::isFinishing));
		CYSecurity_Unbind unbind = follow(home, CYSecurity_Unbind.class);

		wrongClock();
		unbind.findViewById(R.id.bt_unbindCheckTime).performClick();
		assertTrue(shows("已修复数据，请在游戏内重新尝试验证。"));
		assertTrue(Math.abs(offset()) < 2000);

		wrongClock();
		type(unbind, R.id.act_unbindReason, "准备用其他设备重新绑定");
		unbind(unbind, PW);
		// the success message comes 500 ms after the answer
		assertTrue(StubEnv.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return unbind.isFinishing();
		}));
		assertEquals("已解绑成功", ShadowToast.getTextOfLatestToast());
		assertTrue(StubServer.LOG.contains("unbind " + bindId + " player3 reason: 准备用其他设备重新绑定"));
		assertEquals("", rows());
		assertTrue(Math.abs(offset()) < 2000);
		follow(unbind, CYSecurity_ResponseShared.class);
	}

	@Test
	public void refusesAShortOrWrongPasswordAndAWrongCode() throws Exception {
		String bindId = activate("player4");
		CYSecurity_Unbind unbind = open(CYSecurity_Unbind.class, new Intent().putExtra(str(R.string.StrURLBindId), bindId));
		unbind(unbind, "abc");
		assertTrue(shows(str(R.string.StrEnterAccountPassLength)));
		unbind(unbind, "wrong123");
		assertTrue(shows(str(R.string.StrNewRet2)));
		// a serial other than the server's gives a wrong code even after the time sync
		config().edit().putString(str(R.string.StrCfgKeySerialValue), "1234567890123456").commit();
		unbind(unbind, PW);
		assertTrue(shows(str(R.string.StrNewRet9to11)));
		assertEquals(bindId, rows());
		assertFalse(StubServer.LOG.contains("unbind " + bindId + " player4 reason: "));
		assertFalse(unbind.isFinishing());
	}
}
