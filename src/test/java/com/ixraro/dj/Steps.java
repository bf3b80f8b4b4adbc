package com.ixraro.dj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.TextView;

import com.ixraro.zb.CYJSecure;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.PushDbManager;

/** Shared steps of the token tests: the app's stores, screens and the stub server. */
final class Steps {
	static final String PW = "pass1234";

	private Steps() {
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences config() {
		return app().getSharedPreferences("Config", Context.MODE_PRIVATE);
	}

	static String str(int id) {
		return app().getString(id);
	}

	/** Starts an activity the way the app does, with the given intent. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(app(), type)).setup().get();
	}

	/** Opens the screen that the activity started last, asserting its class. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " but got " + next);
		}
		return open(type, next);
	}

	/** Types the account and password on ActiveBind's first page and sends them. */
	static <T extends Activity> T login(T bind, String account, String password) {
		type(bind, R.id.act_account, account);
		type(bind, R.id.et_accountpass, password);
		bind.findViewById(R.id.bt_accountID).performClick();
		return bind;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The bind ids of the account rows in the app's database. */
	static String rows() {
		PushDbManager db = new PushDbManager(app());
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db.getDb().query(str(R.string.StrSqKeySAAccount), null)) {
			while (c.moveToNext()) {
				sb.append(sb.length() == 0 ? "" : ",").append(c.getString(2));
			}
		}
		db.closeDb();
		return sb.toString();
	}

	/** The one-time code of a serial for the app's minute counter (stored offset, 8 hours back). */
	static String code(String serial) {
		long time = System.currentTimeMillis() + config().getLong(str(R.string.StrCfgKeyOffsetTime), 0) - 28800000L;
		return CYJSecure.otp6(serial, Long.toString(time / 60000));
	}

	/** Waits until the newest alert dialog shows this message. */
	static boolean shows(String message) throws Exception {
		return StubEnv.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
	}

	static JSONObject post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("server.url") + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** A device that the server activated for an account with no verification step: serial, id and bound row stored as the app stores them. */
	static String activate(String login) throws Exception {
		StubEnv.server();
		String md = "a" + unnamed.AppSettingsManager.md5HexOfString(login);
		String id = post("api/ceruse", "CN=" + login + "@dj.example&CER=b4af804009cb036a4ccdc33431ef9ac9").getString("ID");
		JSONObject sn = post("api/getsn", "ID=" + id + "&CLIENTID=" + md);
		device(sn.getString("SN"), sn.getString("SNID"), md);
		new PushDbManager(app()).saveAccountInfo(sn.getString("BINDID"), sn.getString("CNMASTER"), login);
		return sn.getString("BINDID");
	}

	static void device(String sn, String snid, String md) {
		config().edit().putBoolean(str(R.string.StrCfgKeySerial), true).putString(str(R.string.StrCfgKeySerialValue), sn)
				.putString(str(R.string.StrCfgKeySerialId), snid).putString(str(R.string.StrKeyMD), md)
				.putBoolean(str(R.string.StrExtKeyBWelcomed), true).commit();
	}
}
