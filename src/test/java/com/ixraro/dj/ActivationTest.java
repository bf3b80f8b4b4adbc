/*
 * Robolectric tests of the activation screen against the stub server. Each test logs in with an
 * account from the stub data, waits for the verification page that account gets, fills in its
 * fields and expects the home screen to follow. The tests also cover the serial page reached from
 * the name page, the result-based token-code check, and a run of wrong answers that ends the
 * session. rows() counts the binds made across a test.
 */
package com.ixraro.dj;

import static com.ixraro.dj.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** Job 3: activating the token with each verification method, and the refusals it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
	/**
	 * A verification card: each label and its two-character value; the screen asks for three
	 * labels.
	 */
	private static final String CARD = "A1=37 A2=k9 A3=05 B1=m2 B2=81 B3=x4 C1=66 C2=p7 C3=20";

	@Before
	public void setUp() throws Exception {
		// Each test needs the stub server running before the screen logs in.
		StubEnv.server();
	}

	/**
	 * Waits until the flipper shows the given child index; that index is the verification page in
	 * use.
	 */
	private static boolean page(Activity bind, int page) throws Exception {
		ViewFlipper pages = bind.findViewById(R.id.vf_ceruse);
		return StubEnv.waitFor(() -> pages.getDisplayedChild() == page);
	}

	/** An activation screen logged in with the account, on the verification page the server asked for. */
	private static CYSecurity_ActiveBind at(String account, int page) throws Exception {
		// The StrExtKeyFAB extra set to true opens the screen for activation.
		CYSecurity_ActiveBind bind = login(open(CYSecurity_ActiveBind.class, new Intent().putExtra(str(R.string.StrExtKeyFAB), true)), account, PW);
		assertTrue(account, page(bind, page));
		return bind;
	}

	/** Fills in the fields (id, text, ...), sends them and expects the token activated: the home screen opens. */
	private static void answer(CYSecurity_ActiveBind bind, int button, Object... fields) throws Exception {
		// fields holds (id, text) pairs in turn, so its length must be even and it must alternate
		// Integer and String.
		for (int i = 0; i < fields.length; i += 2) {
			type(bind, (Integer) fields[i], (String) fields[i + 1]);
		}
		bind.findViewById(button).performClick();
		// The screen finishes only when the server accepts the answer; follow then checks that
		// home was started.
		assertTrue(StubEnv.waitFor(bind::isFinishing));
		follow(bind, CYSecurity_ResponseShared.class);
	}

	private static String card(Activity bind, int point) {
		// The shown label plus "=" splits CARD; the value is the next two characters, e.g. "B2"
		// gives "81".
		return CARD.split(text(bind, point) + "=")[1].substring(0, 2);
	}

	@Test
	public void activatesFromTheHomeScreenWithTheCard() throws Exception {
		CYSecurity_AndroidActivity splash = open(CYSecurity_AndroidActivity.class, new Intent());
		// The splash screen moves on to home only after this one second of main-loop time has
		// passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		CYSecurity_ResponseShared home = follow(splash, CYSecurity_ResponseShared.class);
		home.findViewById(R.id.circle_unclick).performClick();
		CYSecurity_ActiveBind bind = login(follow(home, CYSecurity_ActiveBind.class), "carduser", PW);
		// the coordinates asked change with each session
		assertTrue(page(bind, 3));
		answer(bind, R.id.bt_sendcard, R.id.et_cardvalue1, card(bind, R.id.tv_cardpoint1),
				R.id.et_cardvalue2, card(bind, R.id.tv_cardpoint2), R.id.et_cardvalue3, card(bind, R.id.tv_cardpoint3));
		// After activation the serial flag is set and its serial id is stored.
		assertTrue(config().getBoolean(str(R.string.StrCfgKeySerial), false));
		String snid = config().getString(str(R.string.StrCfgKeySerialId), "");
		// the serial the server issued to this device, and the bind it made, are the ones stored
		assertTrue(StubServer.LOG.contains("serial " + config().getString(str(R.string.StrCfgKeySerialValue), "") + " " + snid
				+ " " + config().getString(str(R.string.StrKeyMD), "")));
		// Only one account is bound, so rows() is a single id here.
		assertTrue(StubServer.LOG.contains("bind " + rows() + " " + snid + " carduser"));
	}

	@Test
	public void everyOtherMethodVerifies() throws Exception {
		// The token page takes a serial and the code that code() derives for it.
		answer(at("tokenuser", 2), R.id.bt_sendnamePassport,
				R.id.et_namePassport, "5500112233445566", R.id.et_nameCardPassotp, code("5500112233445566"));
		answer(at("nameuser", 2), R.id.bt_sendnamePassport,
				R.id.et_namePassport, "张三", R.id.et_nameCardPassotp, "110101199001011234");
		answer(at("askuser", 4), R.id.bt_sendquestion, R.id.et_queAnswer, "李老师");
		answer(at("superuser", 5), R.id.bt_sendsuperpass, R.id.et_superPass, "Super2024");
		// the mail page asks for the code when it opens and counts down 60 s
		CYSecurity_ActiveBind mail = at("mailuser@mail.example", 1);
		// The button counts down from 60 s, so a reading of 50 to 59 shows the countdown has just
		// begun.
		assertTrue(StubEnv.waitFor(() -> text(mail, R.id.bt_sendcode).matches("确定\\(5[0-9]\\)")));
		answer(mail, R.id.bt_sendcode, R.id.et_peCercode, "246810");
		// Five accounts have been activated so far, each adding one row.
		assertEquals(5, rows().split(",").length);

		// an account that asks for a token code goes through DynamicVerificationActivity
		CYSecurity_ActiveBind bind = login(open(CYSecurity_ActiveBind.class, new Intent().putExtra(str(R.string.StrExtKeyFAB), true)), "djuser", PW);
		// This account starts DynamicVerificationActivity for a result instead of showing a page.
		assertTrue(StubEnv.waitFor(() -> shadowOf(bind).peekNextStartedActivityForResult() != null));
		Intent asked = shadowOf(bind).getNextStartedActivityForResult().intent;
		// Robolectric does not run the started activity, so the test opens it with a copy of that
		// intent.
		DynamicVerificationActivity dv = open(DynamicVerificationActivity.class, new Intent(asked));
		type(dv, R.id.edit_serial, "5500998877665544");
		type(dv, R.id.edit_dynamic_code, code("5500998877665544"));
		dv.findViewById(R.id.tv_confirm).performClick();
		assertTrue(StubEnv.waitFor(dv::isFinishing));
		// RESULT_OK is passed back to the bind screen below by hand, in the same way the system
		// would pass it back.
		assertEquals(Activity.RESULT_OK, shadowOf(dv).getResultCode());
		shadowOf(bind).receiveResult(asked, Activity.RESULT_OK, null);
		assertTrue(StubEnv.waitFor(bind::isFinishing));
		// The token-code path adds the sixth bind.
		assertEquals(6, rows().split(",").length);
	}

	@Test
	public void theSerialPageAfterTheNamePageTakesDigits() throws Exception {
		CYSecurity_ActiveBind bind = at("serialname", 2);	// the name page first
		bind.findViewById(R.id.tv_namePassportchange).performClick();	// the serial and token code
		answer(bind, R.id.bt_sendnamePassport, R.id.et_namePassport, "5500223344556677", R.id.et_nameCardPassotp, code("5500223344556677"));
	}

	@Test
	public void refusesAWrongPasswordAndWrongAnswers() throws Exception {
		CYSecurity_ActiveBind bind = open(CYSecurity_ActiveBind.class, new Intent().putExtra(str(R.string.StrExtKeyFAB), true));
		login(bind, "multiuser", "wrong123");
		// A wrong password and an unknown account each show their own message and leave the login
		// page open.
		assertTrue(shows(str(R.string.StrNewRet2)));
		login(bind, "nobody9", PW);
		assertTrue(shows(str(R.string.StrNewRet1)));
		login(bind, "multiuser", PW);
		// This account gets the super-password page first, and each change link moves it down to
		// the next method.
		assertTrue(page(bind, 5));
		type(bind, R.id.et_superPass, "Wrong2024");
		bind.findViewById(R.id.bt_sendsuperpass).performClick();
		assertTrue(shows(str(R.string.StrNewRetH1)));
		bind.findViewById(R.id.tv_superpasschange).performClick();
		assertTrue(page(bind, 4));
		type(bind, R.id.et_queAnswer, "上海");
		bind.findViewById(R.id.bt_sendquestion).performClick();
		assertTrue(shows(str(R.string.StrNewRetG1)));
		// the third wrong answer ends the session: back to the account page
		bind.findViewById(R.id.tv_questionchange).performClick();
		assertTrue(page(bind, 2));
		type(bind, R.id.et_namePassport, "李四");
		type(bind, R.id.et_nameCardPassotp, "110101198502023457");
		bind.findViewById(R.id.bt_sendnamePassport).performClick();
		// After the wrong name and ID the session is reset to page 0, nothing is bound and the
		// screen stays open.
		assertTrue(shows(str(R.string.StrNewRetF3)));
		assertTrue(page(bind, 0));
		assertEquals("", rows());
		assertFalse(bind.isFinishing());
	}
}
