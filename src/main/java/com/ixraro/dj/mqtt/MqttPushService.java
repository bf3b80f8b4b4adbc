/*
 * Keeps an Android service subscribed to an MQTT push server, stores arriving push messages and
 * shows them as notifications. A repeating alarm sends a start intent every ten seconds, and each
 * one runs startConnection. That method reads the push ID, password, server IP and port from the
 * "Config" preferences; when no client is connected, it goes through disconnect into a new
 * MqttCallbackHandler, which builds the client and connects on a background thread. The static
 * client, the static preferences and flags in the application class are shared, so only one
 * connect attempt and one registration request run at a time.
 */
package com.ixraro.dj.mqtt;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.ixraro.dj.CYSecurity_InnerBrowser;
import com.ixraro.dj.CYSercurity_PushInfoDetail;
import com.ixraro.dj.R;
import com.ixraro.dj.application.CYSecurity_Application;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import unnamed.PushMessage;
import unnamed.MessageDisplay;
import unnamed.PushDbManager;
import unnamed.AppSettingsManager;
import unnamed.StringUtil;

public class MqttPushService extends Service {

	/**
	 * Prefix for the intent action names below; the actions take its value when the class
	 * initializes.
	 */
	public static String clientPrefix = "zzbClient";
	/* Android Intent Action identifiers */
	public static final String startAction = clientPrefix + ".START";
	/**
	 * Set on the alarm intent in scheduleKeepAlive; nothing checks it, because any non-null start
	 * intent leads to startConnection.
	 */
	private static final String keepAliveAction = clientPrefix + ".KEEP_ALIVE";
	/**
	 * Shared by all instances and by the handler; startConnection creates it only when null, while
	 * the handler constructor always replaces it with a fresh client bound to itself as callback.
	 */
	public static MqttClient mqttClient = null;
	/**
	 * Static so that the handler and notification code reuse the "Config" store once onStart or
	 * startConnection has loaded it.
	 */
	private static SharedPreferences configPrefs = null;
	private SharedPreferences.Editor prefsEditor = null;
	private Context context;
	private MqttConnectOptions connectOptions;
	private String clientId = "";
	private String topic;
	private String serverUri = "";
	private String password;

	/**
	 * MQTT keep-alive in seconds for the connect options, separate from the ten-second alarm that
	 * rechecks the connection.
	 */
	private final Integer keepAliveInterval = 180;

	private ConnectivityManager connectivityManager = null;
	private AlarmManager alarmManager = null;
	private PendingIntent keepAlivePendingIntent = null;
	/**
	 * Empty until startConnection has seen a valid configuration; once set, later calls skip the
	 * preference checks and reuse the stored client settings.
	 */
	private String tcpUrl = "";
	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// Binding hands out only the empty LocalBinder; all work runs through start intents.
		return this.binder;
	}

	public class LocalBinder extends Binder {
	}

	@Override
	public void onCreate() {
		this.context = MqttPushService.this;
		// Registers this instance with the application before the alarm is scheduled, so other
		// code can reach the running service.
		CYSecurity_Application.setPushService(this);

		super.onCreate();

		scheduleKeepAlive();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent skips the connection check; the alarm always delivers an intent.
		if (intent != null) {
			startConnection();
		}
		// Covers a first start with a null intent, where startConnection did not load the store or
		// the editor.
		if (configPrefs == null) {
			configPrefs = getSharedPreferences("Config", MODE_PRIVATE);
			prefsEditor = configPrefs.edit();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		// restart the service whenever it is destroyed
		Intent intent = new Intent();
		// The explicit intent targets this class, so the new start runs onCreate again and re-arms
		// the alarm.
		intent.setClass(this, MqttPushService.class);
		startService(intent);
	}

	/**
	 * Validates the stored push settings once, makes sure a client exists and hands any
	 * unconnected state to disconnect, which starts a fresh attempt. Synchronized with disconnect
	 * and reconnectIfDisconnected, so alarm starts and lost-connection callbacks do not build
	 * clients at the same time.
	 */
	private synchronized void startConnection() {
		configPrefs = getSharedPreferences("Config", MODE_PRIVATE);
		if (null == this.connectivityManager) {
			this.connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		}
		if ("".equals(this.tcpUrl)) {
			this.prefsEditor = configPrefs.edit();
			Boolean isSerial = configPrefs.getBoolean(getResources().getString(R.string.StrCfgKeySerial), false);
			// Nothing is attempted until the serial flag in the preferences is true.
			if (!isSerial) {
				return;
			}
			String pushPushID = configPrefs.getString(getResources().getString(R.string.StrParamPushPushID), "");
			String pushPassword = configPrefs.getString(getResources().getString(R.string.StrParamPushPassword), "");
			String pushDynServerIP = configPrefs.getString(getResources().getString(R.string.StrParamPushDynServerIP), "");
			String pushServerPort = configPrefs.getString(getResources().getString(R.string.StrParamPushServerPort), "");
			// The push ID must be 21 characters: nineteen lowercase hex digits or commas, then two
			// decimal digits. With a bad ID or an empty IP or port, a registration broadcast goes
			// out instead, only when online and not already registering.
			if (null == pushPushID || !pushPushID.matches("[a-f,0-9]{19}[0-9]{2}") || "".equals(pushDynServerIP) || "".equals(pushServerPort))// 待定IP与端口应号为空,以及产品ID判断
			{
				if (!CYSecurity_Application.getRegistering() && isNetworkConnected()) {
					CYSecurity_Application.setRegistering(true);
					Intent iRegister = new Intent("com.ixraro.dj.msg");
					this.sendBroadcast(iRegister);
				}
				return;
			}
			this.tcpUrl = "tcp://" + pushDynServerIP + ":" + pushServerPort;
			setClientId(pushPushID);
			setTopic(pushPushID);
			setServerUri(tcpUrl);
			setPassword(pushPassword);
		}
		try {

			// If mqtt client was not created then create it

			if (mqttClient == null) {
				mqttClient = new MqttClient(this.serverUri, this.clientId, new MemoryPersistence());
			}
			// A connected client needs nothing more; any other outcome, including an exception
			// while creating the client, falls through to disconnect.
			if (mqttClient.isConnected()) {
				return;
			}
		} catch (Exception e) {
		}
		this.disconnect();
	}

	/**
	 * Has two roles: it closes and drops a connected client, and for a missing or idle client it
	 * starts a new MqttCallbackHandler. The second happens only with a network, and only when the
	 * application's service-started flag shows no attempt already running.
	 */
	public synchronized void disconnect() {
		try {
			if (mqttClient != null && mqttClient.isConnected()) {
				mqttClient.disconnect();
				mqttClient = null;
			} else {
				if (isNetworkConnected() && !CYSecurity_Application.getServiceStarted()) {
					new MqttCallbackHandler(context);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean isNetworkConnected() {
		if (null == this.connectivityManager) {
			this.connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		}
		// No active network counts as offline; otherwise the network's connected state decides.
		NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		} else {
			return networkInfo.isConnected();
		}
	}

	/**
	 * Called from connectionLost; a client that exists but is no longer connected goes to
	 * disconnect, which takes its reconnect branch.
	 */
	private synchronized void reconnectIfDisconnected() {
		if (mqttClient != null) {
			if (!mqttClient.isConnected()) {
				this.disconnect();
			}
		}

	}

	private void scheduleKeepAlive() {

		// The PendingIntent and AlarmManager are created once and reused; setRepeating with the
		// same PendingIntent replaces the earlier schedule, so repeated onCreate calls do not
		// stack alarms.
		if (this.keepAlivePendingIntent == null) {

			Intent alarmIntent = new Intent();
			alarmIntent.setClass(this, MqttPushService.class);
			alarmIntent.setAction(keepAliveAction);
			this.keepAlivePendingIntent = PendingIntent.getService(this, 0, alarmIntent, 0);
		}

		if (this.alarmManager == null) {

			this.alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		}

		// RTC_WAKEUP wakes the device; the first start comes ten seconds from now and then one
		// every 10000 ms, each rerunning startConnection.
		this.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, 10000, this.keepAlivePendingIntent);
	}

	/**
	 * Builds and connects a new client when constructed, then serves as that client's callback for
	 * lost connections and arriving messages.
	 */
	class MqttCallbackHandler implements MqttCallback {
		private Context context;

		public MqttCallbackHandler(Context context) {
			this.context = context;
			// Set first so disconnect starts no second handler; the connect thread's finally
			// clears it whatever the outcome.
			CYSecurity_Application.setServiceStarted(true);
			String pushPushID = "";
			String pushPassword = "";
			String pushDynServerIP = "";
			String pushServerPort = "";
			try {
				pushPushID = configPrefs.getString(getResources().getString(R.string.StrParamPushPushID), "");
				pushPassword = configPrefs.getString(getResources().getString(R.string.StrParamPushPassword), "");
				pushDynServerIP = configPrefs.getString(getResources().getString(R.string.StrParamPushDynServerIP), "");
				pushServerPort = configPrefs.getString(getResources().getString(R.string.StrParamPushServerPort), "");
				// Rebuilds every connection setting from the preferences, unlike startConnection,
				// which keeps them once tcpUrl is set.
				tcpUrl = "tcp://" + pushDynServerIP + ":" + pushServerPort;
				setClientId(pushPushID);
				setTopic(pushPushID);
				setServerUri(tcpUrl);
				setPassword(pushPassword);
				// A connected client is closed before being replaced, so only the new client
				// carries this handler as its callback.
				if (mqttClient != null && mqttClient.isConnected()) {
					mqttClient.disconnect();
				}
				mqttClient = null;
				mqttClient = new MqttClient(serverUri, clientId, new MemoryPersistence());
				mqttClient.setCallback(this);
			} catch (Exception e) {
				AppSettingsManager.printLog("mqttconnect Exception", e.toString());
			}

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						connectOptions = new MqttConnectOptions();
						// The push ID doubles as the MQTT user name.
						connectOptions.setUserName(clientId);
						connectOptions.setPassword(password.toCharArray());
						connectOptions.setKeepAliveInterval(keepAliveInterval);
						synchronized (this) {

							// The connect must finish before the subscription; QoS 1 means
							// at-least-once delivery, which is why messageArrived drops
							// duplicates.
							mqttClient.connect(connectOptions);
							mqttClient.subscribe(topic, 1);
						}
					} catch (MqttException e) {
						AppSettingsManager.printLog("mqttconnect ExceptionNew", e.toString());

						// Counts failed connects in the application. Once six failures are already
						// counted, or at once on an invalid client ID or rejected credentials, a
						// registration broadcast goes out, at most three times overall, only when
						// online and not already registering.
						int connectErrTime = CYSecurity_Application.getRegisterStatus();
						CYSecurity_Application.setRegisterStatus(connectErrTime + 1);
						if (connectErrTime > 5 || e.getReasonCode() == MqttException.REASON_CODE_INVALID_CLIENT_ID || e.getReasonCode() == MqttException.REASON_CODE_FAILED_AUTHENTICATION || e.getReasonCode() == MqttException.REASON_CODE_NOT_AUTHORIZED) {
							int alertTimes = CYSecurity_Application.getReconnectCount();
							boolean isOnline = isNetworkConnected();
							if (isOnline && alertTimes < 3 && !(CYSecurity_Application.getRegistering())) {
								Intent iRegister = new Intent("com.ixraro.dj.msg");
								sendBroadcast(iRegister);
								CYSecurity_Application.setRegistering(true);
								CYSecurity_Application.setReconnectCount(alertTimes + 1);
							} else {
								return;
							}
						} else {
							return;
						}
					} catch (Exception ex) {
						AppSettingsManager.printLog("mqttconnect Exception2", ex.toString());
					} finally {
						CYSecurity_Application.setServiceStarted(false);
					}
				}
			});
			try {
				// Runs on the caller, which inside disconnect still holds the service lock, so
				// other synchronized calls also wait this second.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread.start();
		}

		@Override
		public void connectionLost(Throwable cause) {
			AppSettingsManager.printLog("mqtt connectionLost", "com.ixraro.dj.connectLost:" + cause.getMessage());
			// Offline, nothing happens here; the ten-second alarm retries later through
			// startConnection.
			boolean isOnline = isNetworkConnected();
			if (isOnline) {
				MqttPushService.this.reconnectIfDisconnected();
			}
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) {
			String ip = "";
			try {
				if (null != message) {
					byte[] payload = message.getPayload();
					if (null != payload) {
						// Decoded with the platform default charset.
						String payloadText = new String(payload);
						try {
							PushMessage pb = new PushMessage();
							pb = pb.parse(payloadText);
							MessageDisplay md = new MessageDisplay(pb, "");
							String type = pb.getSubCategory();
							// The MD5 of the received text is the duplicate key; a rebuilt message
							// below is still stored under this original hash.
							String md5 = AppSettingsManager.md5HexOfString(payloadText);
							PushDbManager db = new PushDbManager(context);
							if (!db.isNewPush(md5)) {
								db.closeDb();
								return;
							}
							if ("1".equals(type) || "2".equals(type)) {
								// Types 1 and 2 need exactly four colon-separated body fields: the
								// first is the account, the fourth the IP used for the city
								// lookup.
								String[] bodyParts = pb.getBody().split(":");
								if (4 != bodyParts.length) {
									db.closeDb();
									return;
								}
								String acc = bodyParts[0];
								ip = bodyParts[3];
								String content = "";
								if (null != acc && -1 != acc.indexOf("#")) {
									// rebuild the raw message with the resolved login account
									acc = acc.replace("#", "");
									acc = db.getLoginAccount(acc);
									acc = acc.replace(";", "");
									content = acc + ":" + bodyParts[1] + ":" + bodyParts[2] + ":" + bodyParts[3];
									// Lengths become lowercase hex padded to two digits: a
									// 10-character body gives 0a, 200 gives c8, and 256 or more
									// gives three digits.
									String bodyLengthHex = Integer.toHexString(content.length());
									if (bodyLengthHex.length() == 1) {
										bodyLengthHex = "0" + bodyLengthHex;
									}
									String titleLengthHex = Integer.toHexString(pb.getTitleLength());
									if (titleLengthHex.length() == 1) {
										titleLengthHex = "0" + titleLengthHex;
									}
									String detailLengthHex = Integer.toHexString(pb.getDetailLength());
									if (detailLengthHex.length() == 1) {
										detailLengthHex = "0" + detailLengthHex;
									}
									// The text is parsed again so that pb and the stored text both
									// carry the resolved account.
									String rebuiltText = pb.getCategory() + pb.getSubCategory() + bodyLengthHex + content + titleLengthHex + pb.getTitle() + pb.getExtra() + pb.getReadFlag() + detailLengthHex
											+ pb.getDetail();
									pb = new PushMessage();
									pb = pb.parse(rebuiltText);
									payloadText = rebuiltText;
								}
								db.insertPushInfo(payloadText, md5, "");
								// the city is looked up before the notification below, which shows it
								city = queryCityByIp(ip);
								if (!StringUtil.isBlank(city)) {
									db.saveCity(city, md5);
								}
								db.closeDb();
							} else {
								db.insertPushInfo(payloadText, md5, "");
								db.closeDb();
							}
							// The flag and broadcast tell the rest of the app a new message is
							// stored.
							prefsEditor.putBoolean(getResources().getString(R.string.StrConfKeyNew), true);
							prefsEditor.commit();
							Intent i = new Intent("com.ixraro.new.msg");
							sendBroadcast(i);
							md = new MessageDisplay(pb, "");
							String readFlag = pb.getReadFlag();
							// A read flag of N stores the message without a notification.
							if (!"N".equals(readFlag)) {
								showNotification(md, pb, context, type, city, md5);
							}
							prefsEditor.putBoolean(getResources().getString(R.string.StrConfIsNew), true).commit();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			} catch (Exception ex) {
				AppSettingsManager.printLog("messagearrived exception", "com.ixraro.messagearrived" + ex);
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	}

	private String city = "";
	private int notificationCount = 0;

	/**
	 * POSTs the IP and a key as UTF-8 form fields to the city.url system property or the built-in
	 * default, with two-second socket and connection timeouts. When msg is success, the result
	 * field is parsed as JSON for its city; a failure, timeout or other msg returns an empty
	 * string.
	 */
	public String queryCityByIp(String ip) {
		HttpPost httpPost = new HttpPost(System.getProperty("city.url", "https://apicloud.mob.com/ip/query"));
		HttpClient httpClient = new DefaultHttpClient();
		String cityLocal = "";
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		try {
			httpClient.getParams().setParameter("http.socket.timeout", 2000);
			httpClient.getParams().setParameter("http.connection.timeout", 2000);
			list.add(new BasicNameValuePair("ip", ip));
			list.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, HTTP.UTF_8);
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entityResponse = response.getEntity();
			String value = EntityUtils.toString(entityResponse);
			if (value != null && !"".equals(value)) {
				JSONObject jsonobj = new JSONObject(value);
				if ("success".equals(jsonobj.getString("msg"))) {
					String result = jsonobj.getString("result");
					JSONObject resultJson = new JSONObject(result);
					cityLocal = resultJson.getString("city");
				}
			}
			entityResponse.consumeContent();
		} catch (Exception e) {
		}
		// Abort and shutdown run after success or failure, so each call releases its own client.
		if (!httpPost.isAborted()) {
			httpPost.abort();
		}
		httpClient.getConnectionManager().shutdown();
		list.clear();
		return cityLocal;
	}

	private void showNotification(MessageDisplay md, PushMessage pb, Context ctx, String type, String city, String md5) {
		// The count is both the PendingIntent request code and the notification ID, so each
		// message gets its own entry and tap target instead of replacing the last.
		notificationCount = notificationCount + 1;
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent i = new Intent();
		Boolean startPass = configPrefs.getBoolean(getResources().getString(R.string.StrCfgKeyStartps), false);
		Boolean appRunning = configPrefs.getBoolean(getResources().getString(R.string.StrCfgisAppRunning), false);
		// Single-top when the start flag is set and the app is not running, otherwise clear-top.
		if (startPass && !appRunning) {
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if (configPrefs == null) {
			configPrefs = getSharedPreferences("Config", MODE_PRIVATE);
			prefsEditor = configPrefs.edit();
		}
		// Types 1 and 2 open the detail screen with account, action text, date, city and IP, and
		// type 1 picks its prefix by read flag Y. Types 3 and 4 open the in-app browser at the
		// detail URL.
		if ("1".equals(type) || "2".equals(type)) {
			i.putExtra("account", md.getHeader());
			String action = md.getAction().trim();
			if ("1".equals(pb.getSubCategory())) {
				if ("Y".equals(pb.getReadFlag())) {
					i.putExtra("content", "异地登录" + action);
				} else {
					i.putExtra("content", "登录" + action);
				}
			} else {
				i.putExtra("content", action);
			}
			i.putExtra("date", md.getFormattedDate());
			i.putExtra("city", city);
			i.putExtra("ip", md.getContent());
			i.setClass(this, CYSercurity_PushInfoDetail.class);
		} else if ("3".equals(type) || "4".equals(type)) {
			i.putExtra("ExtendUrl", md.getDetail());
			i.setClass(this, CYSecurity_InnerBrowser.class);
		}
		i.putExtras(new Bundle());
		PendingIntent contentIntent = PendingIntent.getActivity(this, notificationCount, i, PendingIntent.FLAG_CANCEL_CURRENT);
		String showText = md.getBody();
		// Types 1 and 2 show the detail text; all other types show the body.
		if ("2".equals(type) || "1".equals(type)) {
			showText = md.getDetail();
		}
		Notification notification = new Notification(R.drawable.icon, "刀剑英雄令", System.currentTimeMillis());
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		notification.contentIntent = contentIntent;
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, showText);
		long storageTime = configPrefs.getLong("com.ixraro.mqtt.notice.time", 0L);
		// Whole seconds since the last notification: 1999 ms gives 1 and stays silent, 2000 ms
		// gives 2 and brings sound, vibration and the green light. With no stored time, the
		// default 0 makes the gap large enough to alert.
		long distance = (System.currentTimeMillis() - storageTime) / 1000;
		if (distance > 1) {
			notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
			notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
			// 设置灯光颜色为绿色
			notification.ledARGB = 0xff00ff00;
			// 指定点亮灯光的时间间隔
			notification.ledOnMS = 300;
			// 指定闪光时间间隔和灯光熄灭的时间间隔
			notification.ledOffMS = 1000;
			notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
		}
		// Stored for every notification, silent or not, so a burst stays quiet until a two-second
		// gap.
		prefsEditor.putLong("com.ixraro.mqtt.notice.time", System.currentTimeMillis());
		prefsEditor.commit();
		notificationManager.notify(notificationCount, notification);
	}

	/**
	 * These setters only store values; they take effect when the next client is created.
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setServerUri(String serverUri) {
		this.serverUri = serverUri;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
