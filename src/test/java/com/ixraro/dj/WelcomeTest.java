package com.ixraro.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 1: first start, the privacy agreement, its update, the welcome pages and later starts. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		StubEnv.server();
		context = RuntimeEnvironment.getApplication();
		java.lang.reflect.Field agreed = CYSecurity_Welcome.class.getDeclaredField("privacyAgreed");
		agreed.setAccessible(true);
		agreed.set(null, false);
	}

	private SharedPreferences config() {
		return context.getSharedPreferences("Config", Context.MODE_PRIVATE);
	}

	private static DialogFragment dialog(CYSecurity_Welcome welcome, String tag) throws Exception {
		StubEnv.waitFor(() -> welcome.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void swipeLeft(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	@Test
	public void firstStartAsksForAgreementThenShowsThePages() throws Exception {
		CYSecurity_Welcome welcome = Robolectric.buildActivity(CYSecurity_Welcome.class).setup().get();
		DialogFragment privacy = dialog(welcome, "UserPrivacyAgreementDialog");
		assertNotNull(privacy);
		View view = privacy.getView();

		view.findViewById(R.id.tv_not_use).performClick();
		assertEquals(context.getString(R.string.tip_need_agree_privacy_agreement), ShadowToast.getTextOfLatestToast());
		assertTrue(privacy.isAdded());
		assertFalse(config().getBoolean("is_agree_privacy_agreement", false));
		// The version request made before the agreement stores the server's privacy version.
		assertTrue(StubEnv.waitFor(() -> config().getInt("user_privacy_version", 0) == 3));

		view.findViewById(R.id.tv_agree).performClick();
		StubEnv.waitFor(() -> !privacy.isAdded());
		assertFalse(privacy.isAdded());
		assertTrue(config().getBoolean("is_agree_privacy_agreement", false));

		ViewFlipper flipper = welcome.findViewById(R.id.vf_welcome);
		swipeLeft(flipper);
		swipeLeft(flipper);
		swipeLeft(flipper);
		assertEquals(2, flipper.getDisplayedChild());
		welcome.findViewById(R.id.bt_welcome).performClick();
		assertEquals(CYSecurity_AndroidActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(context.getSharedPreferences("hello", 0).contains("ifopen"));
	}

	@Test
	public void newerPrivacyVersionShowsTheUpdateDialog() throws Exception {
		config().edit().putBoolean("is_agree_privacy_agreement", true).putInt("user_privacy_version", 1).commit();
		CYSecurity_Welcome welcome = Robolectric.buildActivity(CYSecurity_Welcome.class).setup().get();
		DialogFragment update = dialog(welcome, "UserPrivacyAgreementUpdateDialog");
		assertNotNull(update);
		String text = ((TextView) update.getView().findViewById(R.id.tv_content)).getText().toString();
		assertTrue(text, text.contains("隐私政策已更新"));
		assertNull(shadowOf(welcome).getNextStartedActivity());

		update.getView().findViewById(R.id.tv_agree).performClick();
		assertEquals(3, config().getInt("user_privacy_version", 0));
		assertNotNull(welcome.findViewById(R.id.bt_welcome));
	}

	@Test
	public void laterStartCountsTheDayAndGoesStraightOn() throws Exception {
		config().edit().putBoolean("is_agree_privacy_agreement", true).putInt("user_privacy_version", 3).commit();
		context.getSharedPreferences("hello", 0).edit().putString("ifopen", "1").commit();
		CYSecurity_Welcome welcome = Robolectric.buildActivity(CYSecurity_Welcome.class).setup().get();
		assertTrue(StubEnv.waitFor(welcome::isFinishing));
		assertEquals(CYSecurity_AndroidActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(1, config().getInt(today, 0));
		assertTrue(config().getString(context.getString(R.string.StrUseDateCount), "").contains(today));
	}
}
