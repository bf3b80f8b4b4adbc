/*
 * Robolectric tests of the check-time screen, with helpers shared from SettingsTest. setUp starts
 * the stub server, activates the device, puts the stored offset three days ahead and opens the
 * screen from settings row 1. The tests compare the date and time rows with the app's server clock
 * formatted in GMT, both after the automatic sync and after setting the date and time by hand,
 * including under another default time zone.
 */
package com.ixraro.dj;

import static com.ixraro.dj.SettingsTest.activated;
import static com.ixraro.dj.SettingsTest.ctx;
import static com.ixraro.dj.SettingsTest.follow;
import static com.ixraro.dj.SettingsTest.key;
import static com.ixraro.dj.SettingsTest.openRow;
import static com.ixraro.dj.SettingsTest.recycled;
import static com.ixraro.dj.SettingsTest.row;
import static com.ixraro.dj.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettingsManager;

/** Job 10: check time, from the server or by hand; the shown date and time follow the offset. */
@RunWith(RobolectricTestRunner.class)
public class CheckTimeTest {
	private CYSecurity_CheckTime checkTime;

	@Before
	public void setUp() throws Exception {
		StubEnv.server();
		activated();
		// A three-day lead means the shown date only matches the server after the sync, and a
		// stale date would fail the test.
		config().edit().putLong(key(R.string.StrCfgKeyOffsetTime), 3 * 86400000L).commit();	// three days ahead
		checkTime = follow(openRow(1), CYSecurity_CheckTime.class);
	}

	private static SharedPreferences config() {
		// The same prefs file the app keeps its offset in.
		return ctx().getSharedPreferences("Config", 0);
	}

	/**
	 * Text of the given row in the display list: row 0 holds the date and row 1 holds the time.
	 */
	private String shown(int position) {
		return text(row(checkTime, R.id.lv_displaytime, position), R.id.tv_itemText);
	}

	/**
	 * Item positions on the check list: 0 is auto and 1 is manual; once manual is chosen, 0 is
	 * date and 1 is time.
	 */
	private void click(int position) {
		((ListView) checkTime.findViewById(R.id.lv_checkTime)).performItemClick(null, position, position);
	}

	/** "time" on the manual list: sets this time in the picker. */
	private void pickTime(int hour, int minute) {
		click(1);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the picker posted, so the rows update before the
		// test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Date and time rows as the app's server clock gives them now. */
	private String[] clock() {
		// Formatting in GMT makes the expected strings the same as what the screen should show,
		// whatever the machine's zone.
		long serverTime = new AppSettingsManager(checkTime).getServerTime();
		SimpleDateFormat day = new SimpleDateFormat("yyyy年MM月dd日"), time = new SimpleDateFormat("HH:mm");
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		time.setTimeZone(TimeZone.getTimeZone("GMT"));
		return new String[] {day.format(serverTime), time.format(serverTime)};
	}

	/** The stub server's time answer as an offset to this machine's clock. */
	private static long serverOffset() throws Exception {
		// Sends an empty POST to the same time path the app uses and reads the time string from
		// its JSON reply.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("server.url") + key(R.string.StrURLTime)).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(new byte[0]);
		}
		String time = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString(key(R.string.StrURLTimeString));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The reply holds whole seconds, so this offset can lag by up to a second; the callers
		// allow 2 s.
		return f.parse(time).getTime() - System.currentTimeMillis();
	}

	@Test
	public void autoTakesTheServerTime() throws Exception {
		assertEquals(clock()[0], shown(0));
		click(0);
		// The sync is done once its result toast shows.
		assertTrue(StubEnv.waitFor(() -> key(R.string.StrURLTimeResult).equals(ShadowToast.getTextOfLatestToast())));
		long offset = config().getLong(key(R.string.StrCfgKeyOffsetTime), 0);
		// The stored offset must be within 2 s of the stub's time, which is why the date falls
		// back three days.
		assertTrue(offset + " vs " + serverOffset(), Math.abs(offset - serverOffset()) < 2000);
		assertEquals(clock()[0], shown(0));	// three days back
	}

	@Test
	public void datePickerAndTimePickerSetTheShownTime() {
		click(1);	// manual: the list turns into "date", "time"
		click(0);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 0 is January.
		date.updateDate(2030, 0, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2030年01月15日", shown(0));
		pickTime(9, 41);
		assertEquals("2030年01月15日", shown(0));
		assertEquals("09:41", shown(1));
		assertEquals("09:41", clock()[1]);
		// A recycled row view also shows the new time, so the adapter's data was updated and not
		// just one view.
		assertEquals("09:41", text(recycled(checkTime, R.id.lv_displaytime, 1), R.id.tv_itemText));
	}

	@Test
	public void pickersTakeTheDeviceZoneTheScreenShows() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is global to the JVM, so it is restored in finally for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// the app's clock at noon GMT, 07:00 in New York, on 2030-01-15
			config().edit().putLong(key(R.string.StrCfgKeyOffsetTime),
					Instant.parse("2030-01-15T12:00:00Z").toEpochMilli() - System.currentTimeMillis() + 28800000L).commit();
			checkTime = follow(openRow(1), CYSecurity_CheckTime.class);
			assertEquals("2030年01月15日", shown(0));
			click(1);
			click(0);
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// At 07:00 New York time it is still the 15th, so the picker opens on the same day the
			// screen shows.
			assertEquals(15, date.getDatePicker().getDayOfMonth());
			date.dismiss();
			pickTime(9, 41);
			assertEquals("2030年01月15日", shown(0));
			assertEquals("09:41", shown(1));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
