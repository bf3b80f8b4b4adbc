/*
 * Robolectric tests of push delivery through a stub MQTT broker. setUp stores an issued serial and
 * resets the application's static push flags; startPush runs the service from the start request
 * the application made and returns the push id, which is the topic. The tests publish texts built
 * by text(), then check the stored rows, the notifications and their tap intents, the message tab
 * list and the screens its rows open, and clearing, which keeps the first, welcome row.
 */
package com.ixraro.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraro.dj.application.CYSecurity_Application;
import com.ixraro.dj.mqtt.MqttPushService;
import com.ixraro.dj.selfview.NewMsgTipView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;
import unnamed.PushDbManager;

/** Job 8: push registration, delivery over the broker, storage, notification and the message screens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Taken from Robolectric in setUp; each test gets the application instance set up for it.
	 */
	private Application app;
	/**
	 * Broker address on the local port the stub broker listens on.
	 */
	private String broker;

	@Before
	public void setUp() throws Exception {
		StubEnv.server();
		broker = "tcp://127.0.0.1:" + StubEnv.broker();
		app = RuntimeEnvironment.getApplication();
		// Both flags are static, so they are reset here to keep an earlier test's values from
		// affecting this one.
		CYSecurity_Application.setRegistering(false);
		CYSecurity_Application.setServiceStarted(false);
		// the serial issued in the stub data, stored as activation stores it
		config().edit().putBoolean("has_serial", true).putString("serial_value", "8888000011112222")
				.putString("serial_id", "0123456789abcdef0123456789abcdef").putString("md", "a00000000000000000000000000c0ffee").commit();
	}

	@After
	public void tearDown() throws Exception {
		// The client is a static field of the service, so it is disconnected and cleared after
		// each test.
		if (MqttPushService.mqttClient != null && MqttPushService.mqttClient.isConnected()) {
			MqttPushService.mqttClient.disconnect();
		}
		MqttPushService.mqttClient = null;
	}

	private SharedPreferences config() {
		return app.getSharedPreferences("Config", Context.MODE_PRIVATE);
	}

	/** A push text as PushMessage.parse reads it: category, subcategory, type, title, extra, read flag, detail. */
	private static String text(String sub, String type, String title, String detail) {
		// Each length is two hex digits, e.g. a 31-character type gives "1f" and an empty title
		// gives "00"; this holds for lengths under 256.
		return "1" + sub + String.format("%02x", type.length()) + type + String.format("%02x", title.length()) + title
				+ "0Y" + String.format("%02x", detail.length()) + detail;
	}

	/** Starts the push service from the application's start request and waits until it has subscribed. */
	private String startPush() throws Exception {
		// Robolectric only records the start request the application made, so the test builds the
		// service and delivers the command itself.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(MqttPushService.startAction, start.getAction());
		Robolectric.buildService(MqttPushService.class, start).create().startCommand(0, 1);
		// The service is ready once its client is connected and the application's started flag has
		// gone back to false.
		assertTrue(StubEnv.waitFor(() -> MqttPushService.mqttClient != null && MqttPushService.mqttClient.isConnected()
				&& !CYSecurity_Application.getServiceStarted()));
		String pushId = config().getString("PUSHID", "");
		// The id is 21 characters with two digits at the end, and it serves as the subscription
		// topic.
		assertTrue(pushId.matches("[a-f,0-9]{19}[0-9]{2}"));
		return pushId;
	}

	/** The stored messages, each as its payload and city. */
	private List<String> stored() {
		List<String> rows = new ArrayList<String>();
		PushDbManager db = new PushDbManager(app);
		// Rows come back in the order of the query held in the string resource; row 0 is the
		// welcome message.
		Cursor c = db.getDb().query(app.getString(R.string.StrSqKeyAllPushInfo), null);
		while (c.moveToNext()) {
			rows.add(c.getString(c.getColumnIndex("payload")) + " " + c.getString(c.getColumnIndex("city")));
		}
		// Both the cursor and the database are closed before returning, so each call opens them
		// again.
		c.close();
		db.closeDb();
		return rows;
	}

	/** "clear" on the message tab, confirmed. */
	private static void clear(CYSecurity_ResponseShared main) {
		main.findViewById(R.id.bt_helpbtn).performClick();
		// The positive button confirms the deletion; idling lets the list update before the
		// checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		// Every notification the manager has posted in this test.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void loginMessageReachesTheListAndTheDetail() throws Exception {
		CYSecurity_ResponseShared main = Robolectric.buildActivity(CYSecurity_ResponseShared.class).setup().get();
		NewMsgTipView dot = main.findViewById(R.id.ivRedPoint);
		// The red dot starts at zero, before any push arrives.
		assertEquals(0, dot.getNum());
		String topic = startPush();

		StubServer.publish(broker, topic, text("1", "player1:202612161230:2:10.0.0.8", "", ""));
		assertTrue(StubEnv.waitFor(() -> notifications().size() == 1 && dot.getNum() == 1));
		// Index 1 is the first push after the welcome row; its city column is filled with the
		// place shown in the detail below.
		assertTrue(StubEnv.waitFor(() -> stored().get(1).endsWith(" 北京")));
		Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(CYSercurity_PushInfoDetail.class.getName(), tap.getComponent().getClassName());
		assertEquals("player1", tap.getStringExtra("account"));
		assertEquals("异地登录《刀剑英雄》", tap.getStringExtra("content"));
		// The timestamp 202612161230 in the type field is shown as month-day hour:minute, 12-16
		// 12:30.
		assertEquals("12-16 12:30", tap.getStringExtra("date"));
		assertEquals("10.0.0.8", tap.getStringExtra("ip"));
		assertEquals("北京", tap.getStringExtra("city"));

		main.findViewById(R.id.ibMessage).performClick();
		ListView list = main.findViewById(R.id.lv_aqMsg);
		assertEquals(2, list.getAdapter().getCount());
		// Opening the message tab resets the dot count to zero.
		assertEquals(0, dot.getNum());
		list.performItemClick(null, 1, 0);
		Intent row = shadowOf(main).getNextStartedActivity();
		assertEquals(CYSercurity_PushInfoDetail.class.getName(), row.getComponent().getClassName());
		CYSercurity_PushInfoDetail detail = Robolectric.buildActivity(CYSercurity_PushInfoDetail.class, row).setup().get();
		assertEquals("player1", ((TextView) detail.findViewById(R.id.tv_account)).getText().toString());
		assertEquals("异地登录《刀剑英雄》", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
		// The detail screen shows the full year, 2026-12-16, which the notification extra left
		// out.
		assertEquals("时间  :    2026-12-16 12:30 ", ((TextView) detail.findViewById(R.id.tv_date)).getText().toString());
		assertEquals("地点  :    北京", ((TextView) detail.findViewById(R.id.tv_city)).getText().toString());
		assertEquals("IP  :        10.0.0.8", ((TextView) detail.findViewById(R.id.tv_ip)).getText().toString());
		// only back leaves the detail, a volume key does not
		detail.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// A volume key leaves the detail screen open.
		assertFalse(detail.isFinishing());
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void repeatIsStoredOnceNoticeOpensItsPageAndClearKeepsWelcome() throws Exception {
		CYSecurity_ResponseShared main = Robolectric.buildActivity(CYSecurity_ResponseShared.class).setup().get();
		// Saved before any push, so that clear can be checked against it at the end.
		String welcome = stored().get(0);
		String topic = startPush();
		// StubEnv.server() returns the stub server's port, which is used here to build the page
		// address.
		String page = "http://127.0.0.1:" + StubEnv.server() + "/notice.html";
		String notice = text("3", "系统维护通知", page, "");

		StubServer.publish(broker, topic, notice);
		// The same notice is sent twice, but it must be stored and notified only once.
		StubServer.publish(broker, topic, notice);
		// a security message for a bound account ("#" and its main account) shows the bound login
		new PushDbManager(app).saveAccountInfo("2002", "mplayer2", "player2");
		StubServer.publish(broker, topic, text("2", "#mplayer2:202612161300:E:192.168.1.20", "安全", "提醒"));
		// Three rows (welcome, notice, security) and two notifications prove that the repeat was
		// dropped.
		assertTrue(StubEnv.waitFor(() -> stored().size() == 3 && notifications().size() == 2));
		// A notice row keeps its raw payload and has an empty city, hence the trailing space.
		assertEquals(notice + " ", stored().get(1));
		Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(CYSecurity_InnerBrowser.class.getName(), tap.getComponent().getClassName());
		// Tapping the notice opens the in-app browser on the page carried in the title field.
		assertEquals(page, tap.getStringExtra("ExtendUrl"));

		main.findViewById(R.id.ibMessage).performClick();
		ListView list = main.findViewById(R.id.lv_aqMsg);
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 1, 0);
		Intent row = shadowOf(main).getNextStartedActivity();
		CYSecurity_InnerBrowser browser = Robolectric.buildActivity(CYSecurity_InnerBrowser.class, row).setup().get();
		// The browser's WebView loads that same page.
		assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.wv_loadWeb)).getLastLoadedUrl());

		list.performItemClick(null, 2, 0);
		row = shadowOf(main).getNextStartedActivity();
		assertEquals(CYSercurity_PushInfoDetail.class.getName(), row.getComponent().getClassName());
		// The security row names the bound account masked: player2 becomes "pla" + "***" + "r2".
		assertTrue(row.getStringExtra("account").startsWith("pla***r2 "));
		assertEquals("修改密码", row.getStringExtra("content"));

		clear(main);
		assertEquals("消息已删除成功", ShadowToast.getTextOfLatestToast());
		// Clearing deletes every row except the welcome one.
		assertEquals(List.of(welcome), stored());
		assertEquals(1, list.getAdapter().getCount());
		clear(main);
		// A second clear finds only the welcome row and refuses to delete it.
		assertEquals("默认消息不能删除", ShadowToast.getTextOfLatestToast());
	}
}
