/*
 * Drives the settings tab of the code screen through Robolectric. openRow builds
 * CYSecurity_ResponseShared, switches to its settings list and clicks a row, and follow then
 * builds whichever activity that click queued, so each test walks the user's path. activated must
 * come first wherever a screen needs a stored serial, because it commits the Config keys those
 * screens read. row and recycled call the list adapter directly, the second one reusing row 0's
 * view, to check that rows are fully redrawn.
 */
package com.ixraro.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11, 13-17: serial, help, about, privacy page, notice browser, exit. Also holds the settings-row helpers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Sixteen digits, which the copy screen shows and copies in four groups of four joined by
	 * hyphens: 5500-1234-5678-9012.
	 */
	static final String SERIAL = "5500123456789012";

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static String key(int id) {
		return ctx().getString(id);
	}

	/** Stores the serial as activation does. */
	static void activated() {
		// Uses commit rather than apply, so the keys are stored before the next activity is built
		// and reads Config.
		ctx().getSharedPreferences("Config", 0).edit().putBoolean(key(R.string.StrCfgKeySerial), true)
				.putString(key(R.string.StrCfgKeySerialValue), SERIAL).putString(key(R.string.StrCfgKeySerialId), "0a1b").commit();
	}

	/** The code screen as the settings screens start it again; then the settings tab and its row. */
	static CYSecurity_ResponseShared openRow(int row) {
		// The active flag is false here, while the splash passes true, as SplashTest shows.
		Intent intent = new Intent(ctx(), CYSecurity_ResponseShared.class).putExtra(key(R.string.StrExtKeyFActive), false);
		CYSecurity_ResponseShared shared = Robolectric.buildActivity(CYSecurity_ResponseShared.class, intent).setup().get();
		shared.findViewById(R.id.ibSet).performClick();
		ListView list = shared.findViewById(R.id.lv_setting_list);
		// Passes no view, only a position and id equal to the row index. The tests use row 0 for
		// the start password, 2 for the serial, 4 for help, 5 for about and 6 for the privacy
		// policy.
		list.performItemClick(null, row, row);
		return shared;
	}

	/** Starts the activity that `from` started, checking its class. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns from the shadow's queue, so each
		// started activity can be followed once. The new activity is built from that same intent,
		// extras included.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	static View row(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		// A null convertView makes the adapter inflate a fresh row, so the list need not be laid
		// out.
		return list.getAdapter().getView(position, null, list);
	}

	/** Row `position` drawn into row 0's view, as a scrolling list reuses it. */
	static View recycled(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		// Passing row 0's view as convertView makes the adapter overwrite every field it set for
		// row 0. A field left untouched would still show row 0's content.
		return list.getAdapter().getView(position, row(activity, listId, 0), list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void back(Activity activity) {
		// Calls onKeyDown directly instead of dispatching through the window, so only the
		// activity's own back handling runs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String dialogMessage() {
		// Reads the most recent alert dialog, so an earlier step's dialog answers unless a newer
		// one was shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void serialShownInGroupsAndCopied() {
		activated();
		CYSecurity_CopySerial copy = follow(openRow(2), CYSecurity_CopySerial.class);
		assertEquals("5500-1234-5678-9012", text(copy.getWindow().getDecorView(), R.id.tv_serial_note));
		copy.findViewById(R.id.bt_serial_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard gets the grouped form with hyphens, not the stored digits.
		assertEquals("5500-1234-5678-9012", clipboard.getText().toString());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(copy).getNextStartedActivity().getBooleanExtra(key(R.string.StrExtKeySet), false));
	}

	@Test
	public void helpListsTheQuestionsAndReturnsWhereItCameFrom() throws Exception {
		List<String> questions = new ArrayList<String>(), answers = new ArrayList<String>();
		try (InputStream in = ctx().getAssets().open("help.txt")) {
			// Lines are split on \n only. A trailing \r would stay on the line and stop the
			// question pattern from matching, because . does not match line terminators.
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				// Answers are paired with questions by index, so the asset needs exactly one A:
				// line per question line, in the same order.
				if (line.matches("Q\\d+:.*")) questions.add(line.trim());
				if (line.startsWith("A:")) answers.add(line.substring(2).trim());
			}
		}
		activated();
		CYSecurity_Help help = follow(openRow(4), CYSecurity_Help.class);
		ListView list = help.findViewById(R.id.lv_helpList);
		assertEquals(questions.size(), list.getAdapter().getCount());
		for (int i = 0; i < questions.size(); i++) {
			View question = row(help, R.id.lv_helpList, i);
			// The row spreads the trimmed question line over two text views. Joined, their texts
			// must equal that line, wherever the split falls.
			assertEquals(questions.get(i), text(question, R.id.tv_helpQuestion) + text(question, R.id.tv_helpTitle));
		}
		View item = row(help, R.id.lv_helpList, 1);
		View answer = item.findViewById(R.id.tv_helpDetail);
		// The clicked view is passed in. The first click shows row 1's detail with the second
		// answer, and a second click on the same row hides it again.
		list.performItemClick(item, 1, 1);
		assertEquals(View.VISIBLE, answer.getVisibility());
		assertEquals(answers.get(1), text(item, R.id.tv_helpDetail));
		list.performItemClick(item, 1, 1);
		assertEquals(View.GONE, answer.getVisibility());
		back(help);
		Intent home = shadowOf(help).getNextStartedActivity();
		assertEquals(CYSecurity_ResponseShared.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra(key(R.string.StrExtKeySet), false));

		// ActiveBind's help button: back leads to ActiveBind again.
		Intent bind = new Intent(ctx(), CYSecurity_ActiveBind.class).putExtra(key(R.string.StrExtKeyFAB), true);
		// When started with the bind extra, ActiveBind's help button leads back to ActiveBind with
		// that extra kept. Help therefore returns to whichever screen opened it.
		CYSecurity_ActiveBind activeBind = Robolectric.buildActivity(CYSecurity_ActiveBind.class, bind).setup().get();
		activeBind.findViewById(R.id.iv_helpbtn).performClick();
		help = follow(activeBind, CYSecurity_Help.class);
		back(help);
		Intent again = shadowOf(help).getNextStartedActivity();
		assertEquals(CYSecurity_ActiveBind.class.getName(), again.getComponent().getClassName());
		assertTrue(again.getBooleanExtra(key(R.string.StrExtKeyFAB), false));
	}

	@Test
	public void aboutShowsItsRowsDialsAndOpensTheHomePage() {
		activated();
		CYSecurity_About about = follow(openRow(5), CYSecurity_About.class);
		assertEquals("当前版本  V1.6.2", text(row(about, R.id.lv_about, 0), R.id.tv_itemName));
		assertEquals("更新时间  " + key(R.string.lastupdate_time), text(row(about, R.id.lv_about, 1), R.id.tv_itemName));
		assertTrue(text(row(about, R.id.lv_about, 2), R.id.tv_itemName).startsWith("客服电话"));
		assertTrue(text(row(about, R.id.lv_about, 3), R.id.tv_itemName).startsWith("官方主页"));
		// Row 3 drawn into row 0's view must still show its own label and make the end icon
		// visible.
		View reused = recycled(about, R.id.lv_about, 3);
		assertTrue(text(reused, R.id.tv_itemName).startsWith("官方主页"));
		assertEquals(View.VISIBLE, reused.findViewById(R.id.iv_endicon).getVisibility());
		ListView list = about.findViewById(R.id.lv_about);
		// Row 2 starts a dial intent with a tel: URI and row 3 a view intent for the home page.
		// Only the phone number's scheme is checked.
		list.performItemClick(null, 2, 2);
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
		list.performItemClick(null, 3, 3);
		Intent page = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://support.example", page.getDataString());
	}

	@Test
	public void privacyPolicyRowAndActiveBindLinkOpenThePage() {
		activated();
		CYSecurity_ResponseShared shared = openRow(6);
		// Row 6's label must be the same whether it is drawn fresh or into row 0's reused view.
		assertEquals(text(row(shared, R.id.lv_setting_list, 6), R.id.set_itemName),
				text(recycled(shared, R.id.lv_setting_list, 6), R.id.set_itemName));
		Intent page = shadowOf(shared).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://app.example/index.html#/privacyPolicy", page.getDataString());

		Intent bind = new Intent(ctx(), CYSecurity_ActiveBind.class).putExtra(key(R.string.StrExtKeyFAB), true);
		CYSecurity_ActiveBind activeBind = Robolectric.buildActivity(CYSecurity_ActiveBind.class, bind).setup().get();
		activeBind.findViewById(R.id.tv_privacy_agreement).performClick();
		page = shadowOf(activeBind).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https", page.getData().getScheme());
	}

	private static String loaded(String url) {
		// The URL goes in the ExtendUrl extra. The result is the last URL the shadow WebView was
		// asked to load, or null if nothing was loaded.
		Intent intent = new Intent(ctx(), CYSecurity_InnerBrowser.class).putExtra("ExtendUrl", url);
		CYSecurity_InnerBrowser browser = Robolectric.buildActivity(CYSecurity_InnerBrowser.class, intent).setup().get();
		return shadowOf((WebView) browser.findViewById(R.id.wv_loadWeb)).getLastLoadedUrl();
	}

	@Test
	public void innerBrowserLoadsOnlyWebPages() {
		// https and http URLs load as given, the value 0 is replaced by a fixed portal page, and
		// file: and javascript: URLs load nothing.
		assertEquals("https://notice.example/n/1.html", loaded("https://notice.example/n/1.html"));
		assertEquals("http://m.portal.example/msg.html", loaded("0"));
		assertNull(loaded("file:///data/data/com.ixraro.dj/shared_prefs/Config.xml"));
		assertNull(loaded("javascript:alert(1)"));
	}

	@Test
	public void backHidesTheGuideThenAsksToExit() {
		Intent intent = new Intent(ctx(), CYSecurity_ResponseShared.class).putExtra(key(R.string.StrExtKeyFActive), false);
		CYSecurity_ResponseShared shared = Robolectric.buildActivity(CYSecurity_ResponseShared.class, intent).setup().get();
		View guide = shared.findViewById(R.id.iv_transparent);
		assertEquals(View.VISIBLE, guide.getVisibility());
		// The first back only hides the guide overlay and opens no dialog; the exit dialog comes
		// with the second back.
		back(shared);
		assertEquals(View.GONE, guide.getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		back(shared);
		assertEquals(key(R.string.StrIsExit), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work queued by the button click run before the results
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shared.isFinishing());
		// The default of true means this passes only if the app-running flag was written as false,
		// not merely left absent.
		assertFalse(ctx().getSharedPreferences("Config", 0).getBoolean(key(R.string.StrCfgisAppRunning), true));
	}
}
