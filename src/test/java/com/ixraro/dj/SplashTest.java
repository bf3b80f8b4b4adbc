/*
 * Checks the splash screen end to end. It routes only after about a second, exposes Base64-encoded
 * device and stat lines through static getters, and stores an MD value in Config. A second run
 * with a stored serial and the start-password flag set must also start the push service and route
 * to the start password screen.
 */
package com.ixraro.dj;

import static com.ixraro.dj.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.ixraro.dj.mqtt.MqttPushService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppSettingsManager;

/** Job 2: the splash collects the device and stat lines, starts push once a serial is held, and routes after 1 s. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	/**
	 * Flag 0 selects the default Base64 alphabet. The decoded bytes become text in the platform
	 * charset.
	 */
	private static String decoded(String line) {
		return new String(Base64.decode(line, 0));
	}

	private static Intent after(CYSecurity_AndroidActivity splash, long millis) {
		// Advances the main looper's clock by the given time, running delayed tasks that fall due,
		// then takes the next queued activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void opensHomeAfterASecondOrTheStartPasswordWhenSet() throws Exception {
		CYSecurity_AndroidActivity splash = open(CYSecurity_AndroidActivity.class, new Intent());
		// Nothing starts at 900 ms and home has started by 1100 ms, so the routing delay lies
		// between the two.
		assertNull(after(splash, 900));
		Intent next = after(splash, 200);
		assertEquals(CYSecurity_ResponseShared.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(str(R.string.StrExtKeyFActive), false));
		assertTrue(splash.isFinishing());
		int version = AppSettingsManager.getVersionCode(app());
		assertTrue(decoded(CYSecurity_AndroidActivity.getDeviceInfo()).startsWith(version + ":"));
		assertTrue(decoded(CYSecurity_AndroidActivity.getStatInfo()).startsWith("2:" + version + ":"));
		String md = config().getString(str(R.string.StrKeyMD), "");
		assertTrue(md, md.matches("a[0-9a-f]{32}"));

		device("8888000011112222", "0123456789abcdef0123456789abcdef", md);
		config().edit().putBoolean(str(R.string.StrCfgKeyStartps), true).commit();
		// Clearing the queue makes sure the service checked next was started by the second splash.
		shadowOf(app()).clearStartedServices();
		splash = open(CYSecurity_AndroidActivity.class, new Intent());
		assertEquals(MqttPushService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertTrue(decoded(CYSecurity_AndroidActivity.getDeviceInfo()).endsWith(":" + md + ":0123456789abcdef0123456789abcdef"));
		assertEquals(CYSecurity_StartPass.class.getName(), after(splash, 1000).getComponent().getClassName());
	}
}
