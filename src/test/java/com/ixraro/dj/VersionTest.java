package com.ixraro.dj;

import static com.ixraro.dj.SettingsTest.activated;
import static com.ixraro.dj.SettingsTest.ctx;
import static com.ixraro.dj.SettingsTest.dialogMessage;
import static com.ixraro.dj.SettingsTest.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Job 12: version update from the settings row. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
	@Before
	public void setUp() throws Exception {
		StubEnv.server();
		activated();
	}

	private static AlertDialog updateDialog() throws Exception {
		StubEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionShowsItsNoteAndInstallsTheDownload() throws Exception {
		Settings.Secure.putInt(ctx().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		Robolectric.buildActivity(CYSecurity_AndroidActivity.class).setup();	// the splash collects the device line
		CYSecurity_ResponseShared shared = openRow(3);
		AlertDialog dialog = updateDialog();
		assertTrue(dialogMessage(), dialogMessage().startsWith("1.7.0版本"));
		assertTrue(StubServer.LOG.stream().anyMatch(line -> line.matches("usage \\d{4}-\\d\\d-\\d\\d-0; device 16:.*")));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(StubEnv.waitFor(() -> shadowOf(shared).peekNextStartedActivity() != null));
		Intent install = shadowOf(shared).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "cysecurity_1.7.0.apk").getCanonicalPath(), apk.getCanonicalPath());
		assertTrue(apk.length() > 1024);
	}

	@Test
	public void anErrorPageIsNoDownload() throws Exception {
		Settings.Secure.putInt(ctx().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		Robolectric.buildActivity(CYSecurity_AndroidActivity.class).setup();
		CYSecurity_ResponseShared shared = openRow(3);
		AlertDialog dialog = updateDialog();
		// the update file's server answers with an error page of 2 KB
		HttpServer errors = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		errors.createContext("/", ex -> {
			ex.sendResponseHeaders(404, 2048);
			ex.getResponseBody().write(new byte[2048]);
			ex.close();
		});
		errors.start();
		String server = System.getProperty("server.url");
		System.setProperty("server.url", "http://127.0.0.1:" + errors.getAddress().getPort() + "/");
		try {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(StubEnv.waitFor(() -> ctx().getString(R.string.StrURLResultError).equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			System.setProperty("server.url", server);
			errors.stop(0);
		}
		assertNull(shadowOf(shared).getNextStartedActivity());
	}

	@Test
	public void nothingNewerSaysAlreadyNewest() throws Exception {
		shadowOf(ctx().getPackageManager()).getInternalMutablePackageInfo(ctx().getPackageName()).versionCode = 17;
		Robolectric.buildActivity(CYSecurity_AndroidActivity.class).setup();
		openRow(3);
		assertTrue(StubEnv.waitFor(() -> "当前已是最高版本。".equals(ShadowToast.getTextOfLatestToast())));
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();	// the note would have come before the toast
		assertTrue(latest == null || latest instanceof ProgressDialog);
	}
}
