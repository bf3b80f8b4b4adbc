/*
 * Wraps an Activity to give a shared toolkit: typed access to a private preferences file named
 * Config, toasts and dialogs, list row data for three settings screens, password and MD5 hashing,
 * and soft keyboard and text size helpers. syncUsage gathers usage counts kept in preferences into
 * a query string and sends it through the HTTP client. On an accepted reply it resets the
 * counters, stores the update details and posts any update note to the handler, which decodes it
 * and opens showUpdateDialog. The row maps, string lists and item list are fields reused across
 * calls, so each rebuild clears the earlier objects in place.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixraro.dj.R;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsManager {

	/**
	 * Host activity; it supplies resources, system services and the dialog context, and it is
	 * finished from the confirm dialog.
	 */
	private Activity activity = null;
	private SharedPreferences prefs = null;
	/**
	 * One editor is shared by putValue and the confirm dialog's listener, and each write is
	 * followed by a synchronous commit.
	 */
	private SharedPreferences.Editor prefsEditor = null;

	private HttpRequestClient httpClient = null;

	/**
	 * Pads integers to at least two digits, so 5 formats as "05" and 12 stays "12".
	 */
	private NumberFormat numberFormat = null;

	/**
	 * Filled only when getDisplayMetrics is called; until then its sizes are zero and the text
	 * size helpers return their smallest values.
	 */
	private DisplayMetrics metrics = new DisplayMetrics();
	
	/**
	 * Rows for the current screen; each row maps the item name resource key to its label and the
	 * image resource key to a drawable id.
	 */
	private ArrayList<HashMap<String, Object>> items = null;
	private HashMap<String, Object> itemRow0 = null;
	private HashMap<String, Object> itemRow1 = null;
	private HashMap<String, Object> itemRow2 = null;
	private HashMap<String, Object> itemRow3 = null;
	private HashMap<String, Object> itemRow4 = null;
	private HashMap<String, Object> itemRow5 = null;
	private HashMap<String, Object> itemRow6 = null;

	private ArrayList<String> thirdStringList = null;
	private ArrayList<String> firstStringList = null;
	private ArrayList<String> secondStringList = null;

	public AppSettingsManager(Activity activity) {
		super();
		this.activity = activity;
		prefs = this.activity.getSharedPreferences("Config", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		httpClient = new HttpRequestClient(this.activity);

		// The number format is created once here and handed out by getNumberFormat, so changes a
		// caller makes to it are seen by all later users.
		numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMinimumIntegerDigits(2);
	}

	public HttpRequestClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Picks the editor method from the runtime type; any other type, or null, writes nothing, but
	 * the editor is still committed.
	 */
	public void putValue(String key, Object obj) {
		if (obj instanceof String)
			prefsEditor.putString(key, (String) obj);
		if (obj instanceof Boolean)
			prefsEditor.putBoolean(key, (Boolean) obj);
		if (obj instanceof Long)
			prefsEditor.putLong(key, (Long) obj);
		if (obj instanceof Integer)
			prefsEditor.putInt(key, (Integer) obj);

		prefsEditor.commit();
	}
	
	public String getString(String key, String def) {
		return prefs.getString(key, def);
	}
	
	public Boolean getBoolean(String key, Boolean def) {
		return prefs.getBoolean(key, def);
	}
	
	public Integer getInt(String key, Integer def) {
		return prefs.getInt(key, def);
	}
	
	public Long getLong(String key, Long def) {
		return prefs.getLong(key, def);
	}
	
	public void showToast(String msg) {
		Toast.makeText(this.activity, msg, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Refreshes the shared metrics field from the current display and returns that same object,
	 * not a copy.
	 */
	public DisplayMetrics getDisplayMetrics() {
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
	
	/**
	 * Style 0 builds seven settings rows, style 1 builds one account row and style 2 builds four
	 * version rows; any other value returns an empty list. Because resetItems clears the old list
	 * in place, a list returned by an earlier call becomes empty.
	 */
	public ArrayList<HashMap<String, Object>> getItems(int lScreenStyle){
		
		resetItems();
		
		switch (lScreenStyle) {
			case 0:
				buildSettingsItems();
				break;
			case 1:
				buildAccountItems();
				break;
			case 2:
				buildVersionItems();
				break;
			default:
				break;
		}
		
		return items;
	}
	
	private void buildAccountItems() {
		
		// The old row map is cleared in place, so a list still holding it loses that row's
		// contents.
		if (itemRow0 != null) {
			itemRow0.clear();
			itemRow0 = null;
		}
		itemRow0 = new HashMap<String, Object>();
		itemRow0.put(activity.getResources().getString(R.string.StrListItemName), "账号绑定");
		itemRow0.put(activity.getResources().getString(R.string.StrListImag), R.drawable.icon_add);
		items.add(itemRow0);
	}

	private void buildSettingsItems() {
		
		// The old row maps must be released before initMaps assigns new ones; otherwise the new
		// rows would share maps with lists handed out earlier.
		clearMaps();
		initMaps(true);
		
		itemRow0.put(activity.getResources().getString(R.string.StrListItemName), "启动密码");
		itemRow0.put(activity.getResources().getString(R.string.StrListImag), R.drawable.icon_pwd);
		items.add(itemRow0);

		itemRow1.put(activity.getResources().getString(R.string.StrListItemName), "校准时间");
		itemRow1.put(activity.getResources().getString(R.string.StrListImag), R.drawable.icon_check_time);
		items.add(itemRow1);
		
		itemRow2.put(activity.getResources().getString(R.string.StrListItemName), "查看序列号");
		itemRow2.put(activity.getResources().getString(R.string.StrListImag), R.drawable.icon_serial);
		items.add(itemRow2);
		
		itemRow3.put(activity.getResources().getString(R.string.StrListItemName), "检查版本更新");
		itemRow3.put(activity.getResources().getString(R.string.StrListImag), R.drawable.icon_update);
		items.add(itemRow3);
		
		itemRow4.put(activity.getResources().getString(R.string.StrListItemName), "帮助");
		itemRow4.put(activity.getResources().getString(R.string.StrListImag), R.drawable.icon_help);
		items.add(itemRow4);

		itemRow5.put(activity.getResources().getString(R.string.StrListItemName), "关于");
		itemRow5.put(activity.getResources().getString(R.string.StrListImag), R.drawable.icon_about);
		items.add(itemRow5);

		itemRow6.put(activity.getResources().getString(R.string.StrListItemName), "示例隐私政策");
		itemRow6.put(activity.getResources().getString(R.string.StrListImag), R.drawable.icon_about);
		
		items.add(itemRow6);
		
	}

	private void buildVersionItems() {
		
		clearMaps();
		// Passing false allocates only rows 0 to 3, which are the only rows this screen fills.
		initMaps(false);
		
		itemRow0.put(activity.getResources().getString(R.string.StrListItemName), "当前版本  V1.6.2");
		itemRow0.put(activity.getResources().getString(R.string.StrListImag), R.drawable.icon_version);
		items.add(itemRow0);

		itemRow1.put(activity.getResources().getString(R.string.StrListItemName),
				"更新时间  " + activity.getResources().getString(R.string.lastupdate_time));
		itemRow1.put(activity.getResources().getString(R.string.StrListImag), R.drawable.icon_last_time);
		items.add(itemRow1);

		itemRow2.put(activity.getResources().getString(R.string.StrListItemName), "客服电话  000–00000000");
		itemRow2.put(activity.getResources().getString(R.string.StrListImag), R.drawable.icon_tel);
		items.add(itemRow2);
		
		itemRow3.put(activity.getResources().getString(R.string.StrListItemName), "官方主页  www.vendor.example");
		itemRow3.put(activity.getResources().getString(R.string.StrListImag), R.drawable.icon_site);
		items.add(itemRow3);

	}
	
	
	/**
	 * Copies the array into a new list and empties the previously returned list in place; a null
	 * array throws NullPointerException. The two methods that follow work the same way.
	 */
	public ArrayList<String> copyToFirstList(String[] StrStatuses){
		
		if (firstStringList != null) {
			firstStringList.clear();
			firstStringList = null;
		}
		
		firstStringList = new ArrayList<String>();
		
		for (int i = 0; i < StrStatuses.length; ++i) {
			firstStringList.add(StrStatuses[i]);
		}
		
		return firstStringList;
	}
	
	public ArrayList<String> copyToSecondList(String[] StrStatuses){
		
		if (secondStringList != null) {
			secondStringList.clear();
			secondStringList = null;
		}
		
		secondStringList = new ArrayList<String>();
		
		for (int i = 0; i < StrStatuses.length; ++i) {
			secondStringList.add(StrStatuses[i]);
		}
		
		return secondStringList;
	}
	
	public ArrayList<String> copyToThirdList(String[] StrStatuses){
		
		if (thirdStringList != null) {
			thirdStringList.clear();
			thirdStringList = null;
		}
		
		thirdStringList = new ArrayList<String>();
		
		for (int i = 0; i < StrStatuses.length; ++i) {
			thirdStringList.add(StrStatuses[i]);
		}
		
		return thirdStringList;
	}
	
	/**
	 * The stored offset is read from preferences with a default of 0, so without a saved offset
	 * the result is the device clock less the fixed shift.
	 */
	public long getServerTime() {
		// 加上保存的时间偏移，再减去8小时
		return System.currentTimeMillis()
				+ getLong(activity.getResources().getString(R.string.StrCfgKeyOffsetTime), 0L)
				- 28800000L;
	}

	public String getServerDate() {
		// A new formatter is created on each call, in the default time zone, so the date is taken
		// from the shifted time.
		return new SimpleDateFormat("yyyy-MM-dd").format(getServerTime());
	}

	public NumberFormat getNumberFormat() {
		return numberFormat;
	}

	/**
	 * confirmFinish and entireExit are unboxed in the listeners, so passing null throws when a
	 * button is pressed. A Cancel button appears only when confirmFinish is true.
	 */
	public void showConfirmDialog(String msg, Boolean confirmFinish, Boolean entireExit,
			ActivityTask task) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.StrTip));
		builder.setMessage(msg);
		builder.setPositiveButton(
				activity.getResources().getString(R.string.str_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(task != null){
							task.dismissDialog();
						}
						if (entireExit) 
							getHttpClient().closeConnection();
						if (confirmFinish) 
							activity.finish();
						// This runs on every OK press, after the optional finish, so the
						// app-running flag is cleared even when the activity stays open.
						prefsEditor.putBoolean(
								activity.getResources().getString(R.string.StrCfgisAppRunning),
								false).commit();
					}
				});

		if (confirmFinish) {
			builder.setNegativeButton(
					activity.getResources().getString(R.string.StrCancle),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(task != null){
								task.dismissDialog();
							}
							
							if (entireExit) 
								getHttpClient().closeConnection();
						}
					});
		}

		builder.create().show();
	}
	
	/**
	 * Returns -1 when the package lookup fails. The Context overload below does the same for any
	 * context.
	 */
	public static int getVersionCode(Activity ctx) {
		int versionCode = -1;
		try {
			versionCode = ctx.getPackageManager().getPackageInfo(
					"com.ixraro.dj", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public static int getVersionCode(Context ctx) {
		int versionCode = -1;
		try {
			versionCode = ctx.getPackageManager().getPackageInfo(
					"com.ixraro.dj", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public static String md5Hex(byte[] pBytes) {
	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(pBytes);
	        return toHexString(digest.digest());
	    }
	    catch (NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	        return null;
	    }
	}
	
	/**
	 * Hashes the bytes of the text in the platform default charset and returns 32 lowercase hex
	 * characters, or null if MD5 is unavailable.
	 */
	public static String md5HexOfString(String text) {
	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(text.getBytes());
	        return toHexString(digest.digest());
	    }
	    catch (NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	        return null;
	    }
	}
	
	/**
	 * The start password as it is stored: a random salt and the PBKDF2 hash of the password with it, in hex.
	 * Given the stored value, its salt is taken again, so the result equals it only for the right password;
	 * a password stored as plain text before comes back as it is, to be compared plainly.
	 */
	public static String hashPassword(String password, String stored) {
		// A stored value is treated as hashed only when it is 32 hex characters, a colon and 40
		// hex characters. A UUID without its dashes gives exactly 32 hex characters, and the
		// 160-bit key gives 20 bytes, or 40 hex characters, so each newly hashed value matches
		// this pattern.
		if (stored != null && !stored.matches("[0-9a-f]{32}:[0-9a-f]{40}"))
			return password;
		String salt = stored != null ? stored.substring(0, 32) : UUID.randomUUID().toString().replace("-", "");
		try {
			// 10000 iterations with a 160-bit key length; the salt's text bytes, not decoded hex,
			// are the salt input.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 10000, 160);
			return salt + ":" + toHexString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String toHexString(byte[] pBytes) {
	    if (pBytes == null) {
	        return null;
	    }
	    StringBuffer sb = new StringBuffer();
	    for(int i = 0; i < pBytes.length; i++) {
	        // Masking turns the signed byte into 0 to 255, so the byte -1 becomes "ff" and 10
	        // becomes "a", which the next step pads to "0a".
	        String hexString = Integer.toHexString(pBytes[i] & 0xFF);
	        if (hexString.length() == 1)
	        	hexString = '0' + hexString;
	        sb.append(hexString.toLowerCase());
	    }
	    return sb.toString();
	}
	
	/**
	 * Builds the same query string as syncUsage without sending it. When ifNeedExecution is false
	 * the string is never empty, so the result is true whenever the network is available.
	 */
	public Boolean hasUsageToReport(Boolean ifNeedExecution){
		String queryString = "";
		
		if(!httpClient.isNetworkAvailable())
			return false;
		
		if (getBoolean(activity.getResources().getString(R.string.StrBoolFirstUse), false))
			queryString = getString(
					activity.getResources().getString(R.string.StrFirstInstall), "");
		
		// The stored value is a semicolon-separated list of keys, and each key names its own int
		// count. With "A;B" and counts 3 and 0, the query becomes "A-3;". An empty value splits to
		// one empty key whose count is 0, so it is skipped.
		String[] subs = (getString(
						activity.getResources().getString(R.string.StrUseDateCount), "")).split(";", -1);
		if (subs != null) {
			for (int i = 0; i < subs.length; i++) {
				
				Integer count = getInt(subs[i], 0);
				
				if (count != 0) {
					queryString = queryString + subs[i] + "-" + count;
					queryString = queryString + ";";
				}
			}
		}
		
		if (!ifNeedExecution) {
			// 不需要执行时，只上报一条本机日期、使用次数为0的记录
			queryString = getServerDate() + "-" + "0" + ";";
		}
		
		return queryString == null || queryString.equals("") ? false : true;
	}

	/**
	 * Must run where blocking network calls are allowed; results reach the user only through the
	 * handler, which shows its dialog on the handler's thread.
	 */
	public void syncUsage(String deviceInfo, Boolean ifNeedExecution) {
		
		/* 同步使用次数 */
		
		String queryString = "";

		if(!httpClient.isNetworkAvailable())
			return;
		
		if (getBoolean(activity.getResources().getString(R.string.StrBoolFirstUse), false)) {
			queryString = getString(activity.getResources().getString(R.string.StrFirstInstall), "");
		}
		String[] subs = (getString(
				activity.getResources().getString(R.string.StrUseDateCount), "")).split(";", -1);
		
		if (subs != null) {
			for (int i = 0; i < subs.length; i++) {
				
				Integer count = getInt(subs[i], 0);
				
				if (count != 0) {
					queryString = queryString + subs[i] + "-" + count;
					queryString = queryString + ";";
				}
			}
		}
		
		if (!ifNeedExecution) {
			// 不需要执行时，只上报一条本机日期、使用次数为0的记录
			queryString = getServerDate() + "-" + "0" + ";";
		}
		
		if (queryString == null || queryString.equals(""))
			return;

		/* 将使用信息发送到后台 */
		String strResponse = httpClient.checkVersion(queryString, deviceInfo);

		try {
			JSONObject nObject = new JSONObject(strResponse);
			// getString throws JSONException for a missing key, which ends processing at the catch
			// below.
			String shouldSync = nObject.getString("format");
			String osType = nObject.getString("type");

			if (shouldSync.equals("Y") && osType.equals("AND")) {
				// 同步成功：1. 清空首次使用标记、安装日期和使用日期记录；2. 清空每个日期对应的使用次数
				putValue(activity.getResources().getString(R.string.StrBoolFirstUse), false);
				putValue(activity.getResources().getString(R.string.StrFirstInstall), "");
				putValue(activity.getResources().getString(R.string.StrUseDateCount), "");
				putValue(activity.getResources().getString(R.string.StrKeyMDBool), true);
				if (subs != null) {
					for (int i = 0; i < subs.length; i++) {
						// Each date key's count is set to 0 rather than removed, which getInt
						// treats the same as a missing key.
						putValue(subs[i], 0);
					}
				}

				String noteString = nObject.getString("vernote");
				putValue(activity.getResources().getString(R.string.StrVersionNote), noteString);
				String urlString = nObject.getString("apkname");
				putValue(activity.getResources().getString(R.string.StrURLApkname), urlString);
				String updateFlag = nObject.getString("update");
				putValue("update", updateFlag);
				String autoFlag = nObject.getString("auto");
				putValue("auto", autoFlag);

				// When ifNeedExecution is true, the prompt needs both auto and update set to "Y";
				// otherwise update set to "Y" alone is enough. In both cases the stored note must
				// not be empty.
				if (ifNeedExecution) {
					if (autoFlag.equals("Y") && updateFlag.equals("Y")) {
						String infoStr = getString(
								activity.getResources().getString(R.string.StrVersionNote), "");
						if (infoStr != null && !infoStr.equals("")
								&& infoStr.length() != 0) {
							// Message 2 carries the note as it was received; the handler
							// Base64-decodes it before showing it.
							handler.obtainMessage(2, infoStr).sendToTarget();
						}
					}
				} else {
					String infoStr = getString(
							activity.getResources().getString(R.string.StrVersionNote), "");
					if (updateFlag.equals("Y") && infoStr != null && !infoStr.equals("")
							&& infoStr.length() != 0) {
						handler.obtainMessage(2, infoStr).sendToTarget();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Type 0 offers the update download, type 1 opens application settings and type 2 opens
	 * wireless settings. Any other type gives an empty OK label and a button that only dismisses.
	 */
	public void showUpdateDialog(String msg, final int dialogType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.StrTip));
		builder.setMessage(msg);
		
		String positiveButtonText = "";
		switch (dialogType) {
		
		case 0:
			positiveButtonText = activity.getResources().getString(R.string.str_update);
			break;
		case 1:
		case 2:
			positiveButtonText = activity.getResources().getString(R.string.shared_set);
			break;
		default:
			break;
		}
		
	    builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            switch (dialogType) {
				case 0:
					handleUpdate();
					break;
				case 1:
					openAppSettings();
					break;
				case 2:
					openWirelessSettings();
					break;
				default:
					break;
				}
	        }
	        
	        private void handleUpdate() {
	        	// A value of 0 means installs from outside the store are blocked, so a settings
	        	// prompt of type 1 is shown instead of the download.
	        	int nonMarketAppsAllowed = Settings.Secure.getInt(activity.getContentResolver(),
	        			Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
	        	if (nonMarketAppsAllowed == 0) {
					String noteString = activity.getResources().getString(R.string.StrVerNote10);
					showUpdateDialog(noteString, 1);
	        	} else {
	        		ActivityTask task = new ActivityTask(activity);
					task.showDialog("下载版本", true);
					// The download task is run with argument 2; how that argument is used is
					// decided by ActivityTask.
					task.execute(2);
	        	}
	        }
	        
	        private void openAppSettings() {
	        	Intent intent = new Intent();
	        	intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
	        	activity.startActivity(intent);
	        }
	        
	        private void openWirelessSettings() {
	        	Intent intent = null;
	        	
	        	// Versions above 2.3.3 have a settings action for this screen. Older ones open the
	        	// settings activity by its component name.
	        	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
					intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				else {
					intent = new Intent();
					ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
					intent.setComponent(comp);
					intent.setAction(Intent.ACTION_VIEW);
				}
	        	activity.startActivity(intent);
	        }
	    });
	    
		builder.setNegativeButton(activity.getResources().getString(R.string.StrCancle), new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int which) {  
	             dialog.dismiss();
	        }  
	   });
	    
	    AlertDialog ad = builder.create();
	    ad.show();
	}
	
	public String getApkName() {
		return getString(activity.getResources().getString(R.string.StrURLApkname), "");
	}
	
	/**
	 * Installation goes through the handler, so it runs on the handler's thread even when this is
	 * called from a background task.
	 */
	public void triggerInstall() {
		handler.obtainMessage(4).sendToTarget();
	}

	// 2: 显示更新提示（Base64 编码的说明文字），4: 安装下载的 APK
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				installApk();
				break;

			case 2:
				try {
					String data = (String) msg.obj;
					// Any decode or charset failure is caught and printed, so a bad note shows no
					// dialog.
					String note = new String(Base64.decode(data, Base64.DEFAULT), "UTF-8");
					showUpdateDialog(note, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	private void installApk() {
		File baseDir = Environment.getExternalStorageDirectory();
		// The file name comes from the apkname stored during syncUsage and is resolved under
		// external storage.
		File apkFile = new File(baseDir, getApkName());
		try {
			String basePath = baseDir.getCanonicalPath();
			// The trailing separator makes the prefix check exact: a base of "/x/0" becomes
			// "/x/0/", so "/x/0b/a.apk" is not accepted. A name such as "../a.apk" resolves
			// outside the base and the method returns without installing.
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			if (!apkFile.getCanonicalPath().startsWith(basePath))
				return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		activity.startActivity(intent);
	}
	
	/**
	 * The task runs once on the Timer's thread after delay milliseconds, toggles the soft
	 * keyboard, then cancels the timer so its thread ends.
	 */
	public void scheduleKeyboard(int delay) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
						0, InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}

		}, delay);
	}
	
	/**
	 * Toggling shows the keyboard if it is hidden and hides it if it is shown.
	 */
	public void showKeyboard() {
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
				InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public void hideSoftKeyboard() {
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				activity.getWindow().getDecorView().getWindowToken(), 0);
	}
	
	/**
	 * Also accepts general punctuation, CJK punctuation and halfwidth or fullwidth forms, so the
	 * em dash and fullwidth letters return true, while ASCII letters return false.
	 */
	public Boolean isChineseChar(char input) {
		Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(input);
		if (unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| unicodeBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION
				|| unicodeBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
			return true;
		}
		return false;
	}
	
	public float getLargeTextSize() {
		float retSize = 18f;
		// Uses the height stored at the last getDisplayMetrics call: above 800 pixels gives 23,
		// otherwise 18.
		if (metrics.heightPixels > 800)
			retSize = 23f;
		else 
			retSize = 18f;
		
		return retSize;
	}
	
	public float getMediumTextSize() {
		float retSize = 18f;
		// Width above 480 gives 23, width 320 or below gives 18, and widths between give 20; for
		// example, 720 gives 23 and 480 gives 20.
		if (metrics.widthPixels > 480) 
			retSize = 23f;
		else if (metrics.widthPixels <= 320)
			retSize = 18f;
		else
			retSize = 20f;
		
		return retSize;
	}
	
	public float getSmallTextSize() {
		float retSize = 16f;
		// Same width bands as the medium size, one step smaller: 20, 18 and 16. For example, 400
		// gives 18.
		if (metrics.widthPixels > 480) 
			retSize = 20f;
		else if (metrics.widthPixels <= 320)
			retSize = 16f;
		else
			retSize = 18f;
		
		return retSize;
	}
	
	public String getMd5() {
		return getString(activity.getResources().getString(R.string.StrKeyMD), "");
	}

	/**
	 * Empties any earlier list in place before replacing it, so callers still holding it see an
	 * empty list.
	 */
	private void resetItems() {
		if (items != null) {
			clearItems();
		}
		items = new ArrayList<HashMap<String, Object>>();
	}
	
	public void clearItems() {
		if (items != null) {
			items.clear();
			items = null;
		}
	}
	
	public void clearLists() {
		if (firstStringList != null) {
			firstStringList.clear();
			firstStringList = null;
		}
		if (secondStringList != null) {
			secondStringList.clear();
			secondStringList = null;
		}
		if (thirdStringList != null) {
			thirdStringList.clear();
			thirdStringList = null;
		}
	}
	
	/**
	 * Rows 4 to 6 are allocated only for the settings screen; the version screen uses rows 0 to 3.
	 */
	private void initMaps(Boolean withSettingsRows) {
		itemRow0 = new HashMap<String, Object>();
		itemRow1 = new HashMap<String, Object>();
		itemRow2 = new HashMap<String, Object>();
		itemRow3 = new HashMap<String, Object>();
		if (withSettingsRows) {
			itemRow4 = new HashMap<String, Object>();
			itemRow5 = new HashMap<String, Object>();
			itemRow6 = new HashMap<String, Object>();
		}
	}
	
	public void clearMaps() {
		if (itemRow0 != null) {
			itemRow0.clear();
			itemRow0 = null;
		}
		if (itemRow1 != null) {
			itemRow1.clear();
			itemRow1 = null;
		}
		if (itemRow2 != null) {
			itemRow2.clear();
			itemRow2 = null;
		}
		if (itemRow3 != null) {
			itemRow3.clear();
			itemRow3 = null;
		}
		if (itemRow4 != null) {
			itemRow4.clear();
			itemRow4 = null;
		}
		if (itemRow5 != null) {
			itemRow5.clear();
			itemRow5 = null;
		}
	}

	// 日志输出已关闭，不做任何事
	public static void printLog(String tag, String msg) {
	}
	
}
