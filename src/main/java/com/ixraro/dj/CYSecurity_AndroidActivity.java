/*
 * Runs the launch screen. It finishes at once when Android only brought an existing task to the
 * front, or when a launcher start lands in a task that already has a root, so no second copy
 * stacks up. Otherwise it shows a full-screen background and starts the MQTT push service when the
 * serial flag is on. It builds two Base64 strings from device, SIM, screen and network facts and
 * keeps them in static fields that getDeviceInfo and getStatInfo hand to other classes. After one
 * second it opens either the start-password screen or CYSecurity_ResponseShared, and onDestroy
 * cancels that pending start and frees the background bitmap.
 */
package com.ixraro.dj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ixraro.dj.mqtt.MqttPushService;
import com.ixraro.zb.CYJSecure;

import unnamed.AppSettingsManager;
import unnamed.BitmapLoader;
import unnamed.PushDbManager;

/*
 * 启动界面
 */
public class CYSecurity_AndroidActivity extends Activity {

	private Activity activity;
	private AppSettingsManager settings;
	private Handler handler=new Handler();
	private LinearLayout launchLayout;
	/**
	 * Static, so both strings outlive this activity; they stay empty until collectDeviceInfo has
	 * run once in the process.
	 */
	private static String deviceInfo="";//server request information
	private static String statInfo="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
		// Set when a launch only brings an already running task forward; that task's own screen is
		// already on top, so this one leaves before building anything.
		if((getIntent().getFlags()& Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!=0){
			finish();
			return;
		}
	    // A launcher start in a task that already has a root would stack a second launch screen,
	    // so it is dropped.
	    if (!isTaskRoot()) {
	        final Intent intent = getIntent();
	        final String intentAction = intent.getAction();
	        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null
	                && intentAction.equals(Intent.ACTION_MAIN)) {
	            finish();
	            return;
	        }
	    }
	    setContentView(R.layout.layout_main);
	    //设置全屏
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity = this;
		//create setting manager
		settings = new AppSettingsManager(activity);
		//获取设备信息
		collectDeviceInfo();
		//从启动界面进入应用主界面
		handler.postDelayed(startTask, 1000);
		new PushDbManager(activity);
		//启动界面
		initLaunchBackground();
	  }		
	/**
	 * 初始化启动界面背景
	 */
	 private void initLaunchBackground() {
	    launchLayout = (LinearLayout) findViewById(R.id.dj_launch);
	    BitmapDrawable bmpDraw = BitmapLoader.decodeResource(getResources(), settings, R.drawable.launch);	
	    launchLayout.setBackgroundDrawable(bmpDraw);	    
	    // The same serial flag also decides in collectDeviceInfo whether the MD and sid fields are
	    // added to the device string.
	    Boolean serialFlag=settings.getBoolean(getResources().getString(R.string.StrCfgKeySerial), false);
	    if(serialFlag){
		    //启动mqtt推送服务
		    Intent service = new Intent(getApplicationContext(),MqttPushService.class);
			service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.setAction(MqttPushService.startAction);
			startService(service);
	    }
	 }
	 /**
	 * 获取设备信息
	 */
	@SuppressLint("NewApi")
	 private void collectDeviceInfo(){
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		DisplayMetrics metric=settings.getDisplayMetrics();
		String screenResolution=metric.widthPixels+"*"+metric.heightPixels;
		//获取运营商
		String subsciberId = tm.getSubscriberId();
		// Subscriber ID prefixes map to operator codes 2, 1 or 3, and any other prefix gives 0. A
		// null subscriber ID, as with no readable SIM, also leaves 0. For example, an ID starting
		// "46001" gives "1".
		String opCode="0";//未知
		if(subsciberId!=null){
			if(subsciberId.startsWith("46000")||subsciberId.startsWith("46002")||subsciberId.startsWith("46007")){
				opCode="2";//中国移动
			}
			else if(subsciberId.startsWith("46001")){
				opCode="1";//中国联通
			}
			else if(subsciberId.startsWith("46003")){
				opCode="3";//中国电信
			}else{
				opCode="0";//其他
			}
		}
		// The four listed radio types give 3 and GPRS or CDMA give 2. Any other type gives 1 only
		// when the active connection is Wi-Fi, and 0 otherwise. For example, LTE on mobile data
		// reaches the else branch without Wi-Fi and stays 0.
		String netType="0";//其他
		int networkType=tm.getNetworkType();
		if(networkType==TelephonyManager.NETWORK_TYPE_HSDPA||networkType==TelephonyManager.NETWORK_TYPE_UMTS
				||networkType==TelephonyManager.NETWORK_TYPE_EVDO_0||networkType==TelephonyManager.NETWORK_TYPE_EVDO_A){
			//联网方式3g
			netType="3";
		}else if(networkType==TelephonyManager.NETWORK_TYPE_GPRS||networkType==TelephonyManager.NETWORK_TYPE_CDMA){
			//联网方式2g
			netType="2";
		}
		else{
			//无线wifi等其他方式
			ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if(networkInfo != null && networkInfo.getType() ==ConnectivityManager.TYPE_WIFI){
				netType="1";
				
			}
		}
		//版本号:系统版本:机型:SDK:Build ID:设备号:sim标识:分辨率:sim标识:运营商:网络方式
		int versionCode= AppSettingsManager.getVersionCode(activity);
		StringBuilder builder=new StringBuilder();//用户输入信息
		builder.append(versionCode);
		builder.append(":");
		builder.append(Build.VERSION.RELEASE);
		builder.append(":");
		builder.append(Build.MODEL);
		builder.append(":");
		builder.append(Build.VERSION.SDK);
		builder.append(":");		
		builder.append(Build.ID);//手机标识编码
		builder.append(":");
		builder.append(tm.getDeviceId());//硬件序列号
		builder.append(":");
		builder.append(subsciberId);//sim唯一标识码
		builder.append(":");
		builder.append(screenResolution);//屏幕分辨率类型
		builder.append(":");
		builder.append(tm.getSubscriberId());
		builder.append(":");
		builder.append(opCode);//运营商
		builder.append(":");
		builder.append(netType);//联网方式
		//保存MD
		String MD=settings.getMd5();
		// The MD is computed only when none is stored yet. It is the MD5 hex of build ID, device
		// ID, subscriber ID and a key decoded by CYJSecure.de, with "a" put in front, and it is
		// saved so later launches reuse it.
		if(MD==null||"".equals(MD)){
			MD=AppSettingsManager.md5HexOfString(Build.ID+tm.getDeviceId()+tm.getSubscriberId()+CYJSecure.de(getResources().getString(R.string.StrMDKEY)));
			MD="a"+MD;
			//保存MD到内存
			settings.putValue(getResources().getString(R.string.StrKeyMD), MD);
		}
		Boolean isFakeFlag=settings.getBoolean(getResources().getString(R.string.StrKeyMDBool), false);
		Boolean allowPush=settings.getBoolean(getResources().getString(R.string.StrCfgKeySerial), false);
		// Fields 12 and 13 (MD and sid) are added only when the fake flag is off, push is allowed,
		// and neither value is empty; otherwise the string keeps 11 fields.
		if(!isFakeFlag&&allowPush){
			//附加MD和sid
			String deviceMd5 = settings.getMd5();
			String sid=settings.getString(getResources().getString(R.string.StrCfgKeySerialId), "");
			if(!"".equals(deviceMd5)&&!"".equals(sid)){
				builder.append(":");
				builder.append(deviceMd5);
				builder.append(":");
				builder.append(sid);
			}
		}
		String infoStr=builder.toString();
		//统计信息
		String statStr="2:"+versionCode+":"+Build.VERSION.RELEASE+":"+
				Build.MODEL+":"+screenResolution+":"+opCode+":"+netType;
		// Base64.DEFAULT wraps long output with line breaks and ends with a newline. If encoding
		// throws, the static fields keep their earlier values, which are empty on the first run.
		try {
			//base64编码
			byte[] bytes=Base64.encode(infoStr.getBytes("UTF-8"),Base64.DEFAULT);
			deviceInfo=new String(bytes,"UTF-8");
			//编码统计信息
			byte[] statBytes=Base64.encode(statStr.getBytes("UTF-8"),Base64.DEFAULT);
			statInfo=new String(statBytes,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }
	 /**
	  * 获取设备信息
	  */
	 public static String getDeviceInfo(){
		 return deviceInfo; 
	 }
	 /**
	  * 获取统计信息
	  */
	 public static String getStatInfo(){
		 return statInfo; 
	 }
	 /** 启动欢迎界面  */
	 private Runnable startTask = new Runnable() {  
	     // Posted on the main-thread handler in onCreate, so it runs one second later on the main
	     // thread unless onDestroy removes it first.
	     public void run() {  
	    	 //启动程序下一个界面
	    	 launchNextScreen();
	     }  
		//启动下一个界面
		private void launchNextScreen() { 
			Intent intent;  
			//根据启动密码开关决定下一个界面
			Boolean startPassFlag=settings.getBoolean(
					getResources().getString(R.string.StrCfgKeyStartps), false);
			// With the start-password switch on, the password screen comes next; otherwise the
			// home screen opens with FActive and ABSUC true, Set false and the StrKeyMD flag true.
			if(startPassFlag){
				//启动界面进入密码解锁界面
				intent = new Intent(activity, CYSecurity_StartPass.class);
			}
			else{
				//进入应用首页
				intent = new Intent(activity, CYSecurity_ResponseShared.class);
				intent.putExtra(getResources().getString(R.string.StrExtKeyFActive), true);
				intent.putExtra(getResources().getString(R.string.StrExtKeyABSUC), true);
				intent.putExtra(getResources().getString(R.string.StrExtKeySet), false);
				intent.putExtra(getResources().getString(R.string.StrKeyMD), true);
			}
			activity.startActivity(intent);		
		    // Finishing means back from the next screen does not return to the launch screen.
		    activity.finish();	
		}  
	  };
	  @Override  
	  protected void onDestroy() {  
	     super.onDestroy();  
	     // Removing the callback stops a pending launch when the screen closes within the first
	     // second.
	     handler.removeCallbacks(startTask);
	     startTask=null;
	     //清除背景（提前结束时背景未初始化）
	     if (launchLayout != null) {
	     BitmapDrawable bmp = (BitmapDrawable) launchLayout.getBackground();
		    bmp.setCallback(null);
		    // Recycling frees the pixels at once, and the background is removed right after so no
		    // view draws the recycled bitmap. The cast relies on initLaunchBackground having set a
		    // BitmapDrawable.
		    bmp.getBitmap().recycle();
		    launchLayout.setBackgroundResource(0);
		    launchLayout.setBackgroundDrawable(null);
		    launchLayout.destroyDrawingCache();
	     }
	  }
}
