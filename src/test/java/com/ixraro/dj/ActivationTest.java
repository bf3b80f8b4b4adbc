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

/** Job 3: activating the token, each verification method, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
	private static final String CARD = "A1=37 A2=k9 A3=05 B1=m2 B2=81 B3=x4 C1=66 C2=p7 C3=20";

	@Before
	public void setUp() throws Exception {
		StubEnv.server();
	}

	private static CYSecurity_ActiveBind login(String account, String password) {
		CYSecurity_ActiveBind bind = open(CYSecurity_ActiveBind.class, new Intent().putExtra(str(R.string.StrExtKeyFAB), true));
		type(bind, R.id.act_account, account);
		type(bind, R.id.et_accountpass, password);
		bind.findViewById(R.id.bt_accountID).performClick();
		return bind;
	}

	private static boolean page(Activity bind, int page) throws Exception {
		ViewFlipper pages = bind.findViewById(R.id.vf_ceruse);
		return StubEnv.waitFor(() -> pages.getDisplayedChild() == page);
	}

	@Test
	public void activatesFromTheHomeScreenWithTheCard() throws Exception {
		CYSecurity_AndroidActivity splash = open(CYSecurity_AndroidActivity.class, new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		CYSecurity_ResponseShared home = follow(splash, CYSecurity_ResponseShared.class);
		home.findViewById(R.id.circle_unclick).performClick();
		CYSecurity_ActiveBind bind = follow(home, CYSecurity_ActiveBind.class);
		type(bind, R.id.act_account, "carduser");
		type(bind, R.id.et_accountpass, PW);
		bind.findViewById(R.id.bt_accountID).performClick();
		assertTrue(page(bind, 3));
		int[][] ids = {{R.id.tv_cardpoint1, R.id.et_cardvalue1}, {R.id.tv_cardpoint2, R.id.et_cardvalue2}, {R.id.tv_cardpoint3, R.id.et_cardvalue3}};
		for (int[] id : ids) {
			type(bind, id[1], CARD.split(text(bind, id[0]) + "=")[1].substring(0, 2));
		}
		bind.findViewById(R.id.bt_sendcard).performClick();
		assertTrue(StubEnv.waitFor(bind::isFinishing));
		follow(bind, CYSecurity_ResponseShared.class);
		assertTrue(config().getBoolean(str(R.string.StrCfgKeySerial), false));
		String snid = config().getString(str(R.string.StrCfgKeySerialId), "");
		// the serial the server issued to this device, and the bind it made, are the ones stored
		assertTrue(StubServer.LOG.contains("serial " + config().getString(str(R.string.StrCfgKeySerialValue), "") + " " + snid
				+ " " + config().getString(str(R.string.StrKeyMD), "")));
		assertTrue(StubServer.LOG.contains("bind " + rows() + " " + snid + " carduser"));
	}

	@Test
	public void everyMethodVerifies() throws Exception {
		Object[][] methods = {
				{"tokenuser", 2, R.id.et_namePassport, "5500112233445566", R.id.et_nameCardPassotp, null, R.id.bt_sendnamePassport},
				{"mailuser@mail.example", 1, R.id.et_peCercode, "246810", 0, null, R.id.bt_sendcode},
				{"nameuser", 2, R.id.et_namePassport, "张三", R.id.et_nameCardPassotp, "110101199001011234", R.id.bt_sendnamePassport},
				{"askuser", 4, R.id.et_queAnswer, "李老师", 0, null, R.id.bt_sendquestion},
				{"superuser", 5, R.id.et_superPass, "Super2024", 0, null, R.id.bt_sendsuperpass}};
		int count = 0;
		for (Object[] m : methods) {
			CYSecurity_ActiveBind bind = login((String) m[0], PW);
			assertTrue((String) m[0], page(bind, (Integer) m[1]));
			if (m[0].equals("mailuser@mail.example")) {
				assertTrue(StubEnv.waitFor(() -> text(bind, R.id.bt_sendcode).matches("确定\\(5[0-9]\\)")));
			}
			type(bind, (Integer) m[2], (String) m[3]);
			if ((Integer) m[4] != 0) {
				type(bind, (Integer) m[4], m[5] == null ? code("5500112233445566") : (String) m[5]);
			}
			bind.findViewById((Integer) m[6]).performClick();
			assertTrue((String) m[0], StubEnv.waitFor(bind::isFinishing));
			follow(bind, CYSecurity_ResponseShared.class);
			assertEquals(++count, rows().split(",").length);
		}
		CYSecurity_ActiveBind bind = login("djuser", PW);
		assertTrue(StubEnv.waitFor(() -> shadowOf(bind).peekNextStartedActivityForResult() != null));
		Intent asked = shadowOf(bind).getNextStartedActivityForResult().intent;
		DynamicVerificationActivity dv = open(DynamicVerificationActivity.class, new Intent(asked));
		type(dv, R.id.edit_serial, "5500998877665544");
		type(dv, R.id.edit_dynamic_code, code("5500998877665544"));
		dv.findViewById(R.id.tv_confirm).performClick();
		assertTrue(StubEnv.waitFor(dv::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(dv).getResultCode());
		shadowOf(bind).receiveResult(asked, Activity.RESULT_OK, null);
		assertTrue(StubEnv.waitFor(bind::isFinishing));
		assertEquals(6, rows().split(",").length);
	}

	@Test
	public void refusesAWrongPasswordAndWrongAnswers() throws Exception {
		CYSecurity_ActiveBind bind = login("multiuser", "wrong123");
		assertTrue(shows(str(R.string.StrNewRet2)));
		type(bind, R.id.act_account, "nobody9");
		type(bind, R.id.et_accountpass, PW);
		bind.findViewById(R.id.bt_accountID).performClick();
		assertTrue(shows(str(R.string.StrNewRet1)));
		type(bind, R.id.act_account, "multiuser");
		type(bind, R.id.et_accountpass, PW);
		bind.findViewById(R.id.bt_accountID).performClick();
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
		assertTrue(shows(str(R.string.StrNewRetF3)));
		assertTrue(page(bind, 0));
		assertEquals("", rows());
		assertFalse(bind.isFinishing());
	}
}
