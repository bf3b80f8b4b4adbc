/*
 * Shows a six-digit time-based code for a bound serial as digit images over a ring that counts
 * down each minute, plus a ViewFlipper with push-message, bound-account and settings pages driven
 * by the bottom tab buttons. A Timer posts message 1 every 100 ms through ActivityHandler to
 * dispatchMessage, which calls updateCountdown to redraw the seconds and regenerate the code when
 * a new minute starts. Network work runs in ActivityTask instances chosen by an operation number,
 * and refreshAccounts and syncTime report results back as handler message types 9, 12, 13 and 14.
 * Shared state such as serialValue, retryFlag, runningTask, boundAccounts and the single
 * inputStream ties these paths together, so readIntentExtras must run before initViews and the
 * handler must exist before the timer and receiver start.
 */
package com.ixraro.dj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baidu.mobstat.StatService;
import com.ixraro.dj.progress.RoundProgressBar;
import com.ixraro.dj.selfview.NewMsgTipView;
import com.ixraro.zb.CYJSecure;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unnamed.AccountBindAdapter;
import unnamed.ActivityTask;
import unnamed.AppSettingsManager;
import unnamed.BitmapLoader;
import unnamed.IconListAdapter;
import unnamed.ImageLoaderFactory;
import unnamed.LayoutItem;
import unnamed.LayoutScaler;
import unnamed.MessageAdapter;
import unnamed.MessageDisplay;
import unnamed.PushDbManager;
import unnamed.PushMessage;
import unnamed.RequestManager;
import unnamed.SetListAdapter;
import unnamed.WebLauncher;

// Main activity showing dynamic tokens, bound accounts, push messages, and settings
public class CYSecurity_ResponseShared extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Same object as this; kept so that anonymous listeners and intents can name the activity
	 * directly.
	 */
	private Activity activity;
	private AppSettingsManager prefs;
	private RequestManager imageLoader;
	private ViewFlipper viewFlipper;
	private LinearLayout tabLayout;
	private ImageButton passButton, messageButton, accountButton, settingButton;
	private ListView msgListView, accountListView;
	private RelativeLayout titleLayout;
	private TextView titleText;
	private Button helpButton;
	private ImageView passImage = null,countDownImage=null;
	/**
	 * Read from prefs in initViews; while false, every click and the first touch send the user to
	 * the bind screen instead of working the tabs.
	 */
	private Boolean hasSerial = false;
	private DisplayMetrics displayMetrics;
	private float textSize;
	/**
	 * Passed to LayoutScaler.applyLayout each time a list tab is prepared; cleared and nulled in
	 * onDestroy.
	 */
	private List<LayoutItem> layoutItems = new ArrayList<LayoutItem>();
	private Boolean isSettingsMode = false;
	private ImageView transparentImage, circleUnclickView, circleClickView;
	/**
	 * Cached copy of the welcomed preference; onClick, onKeyDown and onTouchEvent re-read the
	 * preference before using it.
	 */
	private Boolean welcomed = false;
	private PushDbManager dbHelper = null;
	private AccountBindAdapter accountCursorAdapter = null;
	/**
	 * Maps bind id to main account name, filled from the local table by loadAccountBindings; a
	 * repeated bind id overwrites its old entry, and message 14 hands the map to the database
	 * helper when pruning.
	 */
	private HashMap<String, String> boundAccounts = new HashMap<String, String>();
	private ListView settingsList = null, accountBindList = null;
	private ActivityHandler handler;
	/**
	 * Length of one code period in seconds, matching the 60000 ms slot used by generateOtp.
	 */
	private final int cycleSeconds = 60;
	/**
	 * usageSyncTask runs operation 12 and timeSyncTask operation 16 at start; runningTask holds
	 * the single user-triggered operation that runTask replaces.
	 */
	private ActivityTask usageSyncTask, timeSyncTask, runningTask;
	/**
	 * isVisibleActive gates the timer posts, so the countdown is only redrawn while the code page
	 * is visible and the activity is in the foreground.
	 */
	private Boolean isActivated = true, bindSucceeded = true, isVisibleActive = false;
	/**
	 * serialValue must hold at least 16 characters, because initViews slices it into four groups
	 * of four for formattedSerial.
	 */
	private String serialValue, formattedSerial;
	private SoundPool soundPool;
	private int soundId;
	/**
	 * Each bitmap is recycled before it is replaced, so only the latest drawing of each kind stays
	 * alive.
	 */
	private Bitmap passBitmap = null, countDownBitmap = null, digitBitmap = null;
	private RoundProgressBar progressBar;
	private Timer timer = new Timer();
	/**
	 * Reused by refreshAccounts, which clears it before adding the two request fields.
	 */
	private List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	/**
	 * One stream slot shared by all drawing methods; each closes the previous stream through
	 * closeInputStream before opening the next resource.
	 */
	private InputStream inputStream = null;
	/**
	 * Remaining-seconds value from the previous tick; starts at 0, so the first tick always counts
	 * as a change.
	 */
	private int lastSecond = 0;
	private SimpleDateFormat dateFormat, secondFormat;
	private Date currentDate;
	private SetListAdapter settingsAdapter = null;
	private IconListAdapter accountBindAdapter = null;
	/**
	 * Shared by refreshAccounts and syncTime to allow exactly one time resync before a refresh is
	 * reported as failed.
	 */
	private Boolean retryFlag = false;
	private MessageAdapter msgAdapter;
	/**
	 * The same list instance is handed to msgAdapter, so loadPushMessages refills it in place and
	 * then notifies the adapter.
	 */
	private ArrayList<HashMap<String, Object>> pushItems = new ArrayList<HashMap<String, Object>>();
	private NewMsgReceiver msgReceiver;
	private NewMsgTipView msgTipView;
	private NotificationManager notificationManager;
	/**
	 * Holds the message of the last parsed row or the last clicked item; overwritten on each use.
	 */
	private PushMessage pushPayload;

	// Timer task for updating the OTP countdown progress bar
	private TimerTask tickTask = new TimerTask() {
		// Runs on the Timer thread, so it only posts message 1 and lets the main-thread handler
		// touch the views.
		public void run() {
			if (isVisibleActive) {
				Message refreshMsg = Message.obtain();
				refreshMsg.what = 1;
				handler.sendMessage(refreshMsg);
			}
		}
	};

	// Broadcast receiver for incoming push notifications
	public class NewMsgReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Type 20 makes dispatchMessage reload the push list from the database.
	    	handler.obtainMessage(20).sendToTarget();
	    	// Marks the message tab with the new-message tip until the tab is opened.
	    	msgTipView.setNum(1);
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_responseshared);

		// Created before the receiver is registered and the timer scheduled, since both post to
		// it.
		handler = new ActivityHandler(this);
		msgAdapter = new MessageAdapter(this, pushItems);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		activity = this;
		prefs = new AppSettingsManager(activity);
		imageLoader = ImageLoaderFactory.create(activity);
		dbHelper = new PushDbManager(this.getApplicationContext());
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);//获取系统服务来初始化对象 
		// Clears any shown notifications once this screen opens.
		notificationManager.cancelAll();//清除所有notification
		
		msgReceiver = new NewMsgReceiver();//注册广播接收者  
        IntentFilter filter = new IntentFilter();  
        filter.addAction("com.ixraro.new.msg");
        registerReceiver(msgReceiver, filter);
		
		// Must run before initViews and the tab checks below, because isActivated, bindSucceeded
		// and isSettingsMode steer both.
		readIntentExtras();
		
		// initViews also draws the first code, so prefs and the serial must be ready here.
		this.initViews();
				
		this.initSound();
		
		// Open settings tab if requested
		if (isSettingsMode) {
			// Index 2 here selects the settings list; setupListsForTab uses 1 for accounts and 2
			// for settings, unlike the flipper indices passed to setTabState.
			this.setupListsForTab(2);
			this.setTabState(3, R.drawable.pass_notclick, R.drawable.message_notclick, R.drawable.account_notclick, R.drawable.set_click);
			titleText.setText("更多");
			isVisibleActive = false;
		}
				
		// Open account bindings tab when the bind did not succeed
		if (bindSucceeded == false) {
			// Runs after the settings branch, so when both flags apply the account page ends up
			// shown.
			this.setupListsForTab(1);
			this.setTabState(2, R.drawable.pass_notclick, R.drawable.message_notclick, R.drawable.account_click, R.drawable.set_notclick);
			titleText.setText("账号管理");
			helpButton.setText("刷新");
			this.loadAccountBindings(false);
			isVisibleActive = false;
		}
		
		// Start the timer for OTP countdown display
		timer.schedule(tickTask, 800, 100);
		
		// Skipped when the launch extras marked the device inactive or there is no network, which
		// leaves usageSyncTask null and disables the usage report in onClick.
		if (isActivated && prefs.getHttpClient().isNetworkAvailable() == true) {
			usageSyncTask = new ActivityTask(activity);
			usageSyncTask.showDialog(null, false);
			usageSyncTask.execute(12);
			
			timeSyncTask = new ActivityTask(activity);
			timeSyncTask.showDialog(null, false);
			timeSyncTask.execute(16);
		}
		
		// Initialize native push message if not yet done
		if (prefs.getBoolean(getResources().getString(R.string.StrConfKeyNative), false) == false)
		{
			// initNative sets StrConfKeyNative only after a successful insert, so a failed attempt
			// is retried on the next launch.
			this.initNative();
		}
		
		prefs.putValue(getResources().getString(R.string.StrCfgisAppRunning), true);

		StatService.onEvent(this, "TongJiYanZhengMa", "查看验证码", 1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The timer keeps running while paused, but posts nothing until a later lifecycle call
		// sets the flag again.
		isVisibleActive = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		isVisibleActive = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisibleActive = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		isVisibleActive = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isVisibleActive = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Ensure the view only refreshes when focused and on home tab
		super.onWindowFocusChanged(hasFocus);
		// Child 0 is the code page; the time may have moved on while focus was elsewhere, so the
		// code is recomputed and redrawn.
		if (hasFocus && viewFlipper != null && viewFlipper.getDisplayedChild() == 0) {
			generateOtp(true);
		}
	}

	private void initSound() {
		// Setup touch feedback sound effect
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundId = soundPool.load(this, R.raw.click_syn, 1);
	}

	private void initViews() {

		// Initialize title bar and help button
		titleLayout = (RelativeLayout) findViewById(R.id.layout_rsTitle);
		titleText = (TextView) titleLayout.findViewById(R.id.tv_titleName);
		titleText.setText("动态密码");
		titleText.setTextSize(prefs.getLargeTextSize());

		// Configure the help button shown in the title bar
		helpButton = (Button) findViewById(R.id.bt_helpbtn);
		helpButton.setOnClickListener(this);
		// The help button stays hidden until the message or account tab shows it with its own
		// label.
		helpButton.setBackgroundDrawable(null);
		helpButton.setVisibility(View.INVISIBLE);
		// The help button text is 80 percent of the title size, e.g. a title size of 20 gives 16.
		helpButton.setTextSize(prefs.getLargeTextSize() * 8f / 10f);

		// Initialize bottom tab bar with pass, message, account, settings
		tabLayout = (LinearLayout) findViewById(R.id.layout_shared);
		passButton = (ImageButton) tabLayout.findViewById(R.id.ibPass);
		passButton.setOnClickListener(this);
		messageButton = (ImageButton) tabLayout.findViewById(R.id.ibMessage);
		messageButton.setOnClickListener(this);
		accountButton = (ImageButton) tabLayout.findViewById(R.id.ibAccount);
		accountButton.setOnClickListener(this);
		settingButton = (ImageButton) tabLayout.findViewById(R.id.ibSet);
		settingButton.setOnClickListener(this);
		msgTipView = (NewMsgTipView) tabLayout.findViewById(R.id.ivRedPoint);
		msgTipView.setNumVisible(false);
		// StrConfIsNew remains true until the message tab is opened, so the tip survives a
		// restart.
		if (prefs.getBoolean(getResources().getString(R.string.StrConfIsNew), false)) {
			msgTipView.setNum(1);
		}
		
		// Initialize the main view flipper (OTP / push messages / accounts / settings)
		viewFlipper = (ViewFlipper) this.findViewById(R.id.vf_shared);
		
		passImage = (ImageView) findViewById(R.id.iv_passimg);//6位数字(123456)显示
		countDownImage=(ImageView) findViewById(R.id.count_down);//秒数显示
		progressBar = (RoundProgressBar) findViewById(R.id.progressBar);
		circleUnclickView = (ImageView) findViewById(R.id.circle_unclick);
		circleUnclickView.setOnClickListener(this);

		// Set background images for the circle display
		circleUnclickView.setBackgroundDrawable(BitmapLoader.decodeResource(getResources(), prefs, R.drawable.circle_unclick));
		circleClickView = (ImageView) findViewById(R.id.circle_click);
		circleClickView.setBackgroundDrawable(BitmapLoader.decodeResource(getResources(), prefs, R.drawable.circle_click));
		transparentImage = (ImageView) findViewById(R.id.iv_transparent);//透视显示
		BitmapLoader.loadImage(imageLoader, null, R.drawable.transparent, transparentImage);
		// layoutViews below reads displayMetrics, so it must be set before that call.
		displayMetrics = prefs.getDisplayMetrics();

		hasSerial = prefs.getBoolean(getResources().getString(R.string.StrCfgKeySerial), false);
		if (hasSerial) {
			// Decrypt the stored serial number if already bound
			serialValue = prefs.getString(getResources().getString(R.string.StrCfgKeySerialValue), "");
			// The stored serial is kept encoded and only decoded into memory here.
			serialValue = CYJSecure.de(serialValue);
		} else {
			// Show the transparent welcome overlay until it has been dismissed once
			serialValue = "0000000000000000";
			welcomed = prefs.getBoolean(getResources().getString(R.string.StrExtKeyBWelcomed), false);
			if (welcomed) {
				transparentImage.setVisibility(View.GONE);
			} else {
				// bringToFront puts the overlay above its siblings so it covers the code page
				// until dismissed.
				transparentImage.setVisibility(View.VISIBLE);
				transparentImage.bringToFront();//请求将这个视图在包含同一个根视图的其他相邻视图前面显示。
			}
		}

		// Format the 16-digit serial number as four dash-separated groups
		formattedSerial = serialValue.substring(0, 4) + "-" + serialValue.substring(4, 8) + "-" + serialValue.substring(8, 12) + "-" + serialValue.substring(12, 16);	
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
		// Seconds plus milliseconds as five digits, e.g. 42.357 s formats as 42357, which
		// updateCountdown turns into progress.
		secondFormat = new SimpleDateFormat("ssSSS");
		TimeZone timeZone = TimeZone.getTimeZone("England");
		dateFormat.setTimeZone(timeZone);//时区
		msgListView = (ListView) findViewById(R.id.lv_aqMsg);
		msgListView.setOnItemClickListener(this);
		msgListView.setSelector(R.drawable.hide_listview_yellow);
		accountListView = (ListView) findViewById(R.id.lv_accountManage);
		accountListView.setOnItemClickListener(this);
		accountListView.setSelector(R.drawable.hide_listview_yellow);
		// Sizes depend on displayMetrics and the views found above, so this comes after both.
		this.layoutViews();
		this.initLayoutDefaults();

		//first generate otp（动态密码）
		generateOtp(true);
		displayMetrics = prefs.getDisplayMetrics();
	}

	private void layoutViews() {
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		
		// Center, resize the countdown progress bar within the circle view
		// For example, a 1080 px wide screen gives a 911 px square for the progress bar
		// (1080*27/32, rounded down), and 901 px for the circles.
		int progressBarSize = screenWidth * 27 / 32;
		int circleSize = progressBarSize - 10;// circles are slightly smaller than the progress bar
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(progressBarSize, progressBarSize);
		progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarParams);
		
		// Size and offset the OTP number display relative to the screen
		RelativeLayout.LayoutParams passImageParams = new RelativeLayout.LayoutParams(screenWidth*8/10, screenHeight*9/10);//passImage
		passImageParams.setMargins(screenWidth/7, 0, 0, 0);
		passImage.setLayoutParams(passImageParams);

		// Position the countdown image inside the circle, aligned to the circle's top
		int countDownHeight=screenHeight/6;
		// The countdown image is a quarter of the screen wide, e.g. 270 px on a 1080 px screen.
		RelativeLayout.LayoutParams countDownParams = new RelativeLayout.LayoutParams(screenWidth/4, countDownHeight);
		// For example, on a 1920 px tall screen countDownHeight is 320. With a 901 px circle, the top
		// margin is (901-320)/2 + 80 = 370, measured from the circle's top edge.
		countDownParams.setMargins(screenWidth*3/8,(circleSize-countDownHeight)/2+countDownHeight/4, 0, 0);
		countDownParams.addRule(RelativeLayout.ALIGN_TOP, R.id.circle_unclick);
		countDownImage.setLayoutParams(countDownParams);

		// The circle views sized and centered 
		int circleWidth = circleSize;
		int circleHeight = circleSize;
		RelativeLayout.LayoutParams circleUnclickViewParams = new RelativeLayout.LayoutParams(circleWidth, circleHeight);
		circleUnclickViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		circleUnclickView.setLayoutParams(circleUnclickViewParams);
		RelativeLayout.LayoutParams circleClickViewParams = new RelativeLayout.LayoutParams(circleWidth, circleHeight);
		circleClickViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		circleClickView.setLayoutParams(circleClickViewParams);

		// Register touch listener for bound users to trigger the sound
		if (hasSerial) {
			// Added only for a bound serial; without one the first touch leads to the bind screen
			// instead.
			circleUnclickView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
						
					if (event.getAction() == MotionEvent.ACTION_UP) {   
						v.setBackgroundDrawable(BitmapLoader.decodeResource(getResources(), prefs, R.drawable.circle_unclick));
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {   
						v.setBackgroundDrawable(BitmapLoader.decodeResource(getResources(), prefs, R.drawable.circle_click));
						soundPool.play(soundId, 1f, 1f, 0, 0, 1);
					} 
								
					// Returning false leaves the event unconsumed, so the view's click still
					// reaches onClick as circle_unclick.
					return false;
				}
			});
		}
	}

	private void initLayoutDefaults() {
		int displayHeight = displayMetrics.heightPixels;
		int displayWidth = displayMetrics.widthPixels;
	}

	private void setupListsForTab(int tabIndex) {
		// Recomputes item scaling and the list text size each time a list tab is opened.
		LayoutScaler scaler = new LayoutScaler(activity, 22.0, 22.0);
		scaler.applyLayout(layoutItems);
		
		// Screens at least 800 px tall get the larger factor 2.2, shorter ones 1.8, both passed
		// through the scaler.
		if (displayMetrics.heightPixels >= 800) {
			textSize = scaler.scaleTextSize(2.2);
		}else{
			textSize = scaler.scaleTextSize(1.8);
		}
		
		// Load account binding list for tab 1
		if (tabIndex == 1) {
			// The list view is looked up and wired only on first use, then cached in the field.
			if (accountBindList == null) {
				accountBindList = (ListView) findViewById(R.id.lv_accountBind);
				accountBindList.setOnItemClickListener(this);
				accountBindList.setSelector(R.drawable.hide_listview_yellow);
			}
			// The adapter is rebuilt on every visit with the freshly scaled textSize.
			this.setupAccountBindList(textSize);
		}
		
		// Load settings list for tab 2
		if (tabIndex == 2) {
			if (settingsList == null) {
				settingsList = (ListView) findViewById(R.id.lv_setting_list);
				settingsList.setOnItemClickListener(this);
				settingsList.setSelector(R.drawable.hide_listview_yellow);
			}
			this.setupSettingsList(textSize);
		}
	}

	private void setTabState(int tabIndex, int passIcon, int messageIcon, int accountIcon, int settingIcon) {
		// tabIndex is also the ViewFlipper child index, so 0 to 3 map to code, messages, accounts
		// and settings pages.
		switch (tabIndex) {
		case 0:
			// Pass tab: hide help button, refresh one-time password display
			isVisibleActive = true;
			// Only the code page turns the timer posts back on and redraws the code right away.
			generateOtp(true);
			helpButton.setVisibility(View.INVISIBLE);
			tabLayout.setBackgroundResource(R.drawable.pc_tab);
			break;
		case 1:
			// Message tab: show help button and tab layout background
			isVisibleActive = false;
			helpButton.setVisibility(View.VISIBLE);
			tabLayout.setBackgroundResource(R.drawable.mg_tab);
			break;
		case 2:
			// Account tab: show help button and tab layout background
			isVisibleActive = false;
			helpButton.setVisibility(View.VISIBLE);
			tabLayout.setBackgroundResource(R.drawable.ac_tab);
			break;
		case 3:
			// Settings tab: hide help button, show tab layout background
			isVisibleActive = false;
			helpButton.setVisibility(View.INVISIBLE);
			tabLayout.setBackgroundResource(R.drawable.sc_tab);
			break;
		}
		// The icon arguments let callers mark the selected tab with its clicked icon and the
		// others with the unclicked ones.
		viewFlipper.setDisplayedChild(tabIndex);
		passButton.setImageResource(passIcon);
		messageButton.setImageResource(messageIcon);
		accountButton.setImageResource(accountIcon);
		settingButton.setImageResource(settingIcon);
	}

	private void readIntentExtras() {
		// Retrieve extras from the launching intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Read the activation, bind result and settings flags
			isActivated = extras.getBoolean(getResources().getString(R.string.StrExtKeyFActive));
			// bindSucceeded and isSettingsMode have explicit defaults, so a missing key leaves the
			// normal code page.
			bindSucceeded = extras.getBoolean(getResources().getString(R.string.StrExtKeyABSUC), true);
			isSettingsMode = extras.getBoolean(getResources().getString(R.string.StrExtKeySet), false);
		}
	}

	/*动态密码计算
	 * */
	private String generateOtp(Boolean display) {
		long serverTime = prefs.getServerTime();
		// Whole minutes since the epoch, e.g. a server time of 1700000040000 ms gives slot
		// 28333334, so the code changes once per 60-second cycle.
		long timeSlot = serverTime/60000;
		// The code depends only on the decoded serial and the slot, so any device with the same
		// serial and clock offset gets the same six digits.
		String otpValue = CYJSecure.otp6(serialValue, Long.toString(timeSlot));
		
		// refreshAccounts passes false to get the value without touching any views.
		if(display){
			this.drawOtp(otpValue);
		}
		
		return otpValue;
	}

	private void closeInputStream() {
		// Close the current InputStream so the inputStream field can be reused
		try {
			// Setting the field to null after closing keeps a later call from closing the same
			// stream twice.
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void drawOtp(String otpDigits) {
		// Generate the OTP digit images and draw them precisely onto a canvas
		
		// Get the size of the background image
		if (passBitmap != null && passBitmap.isRecycled() == false) {
			passBitmap.recycle();
			passBitmap = null;
		}
		this.closeInputStream();
		inputStream = this.getResources().openRawResource(R.drawable.num_back);
		// Decoded resources come back immutable, so a mutable ARGB_8888 copy is made for the
		// Canvas to draw on.
		passBitmap = BitmapFactory.decodeStream(inputStream, null, null).copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(passBitmap);
		
		// Any other length returns before setImageBitmap, so the view keeps whatever it showed
		// before.
		if (otpDigits.length() == 6) {
			// Proceed only if the OTP contains exactly 6 digits
			for (int i = 0; i < otpDigits.length(); i++) {
				
				int imageResId = R.drawable.num0;
				// Subtracting 48 turns the characters '0' to '9' into 0 to 9; any other character
				// keeps the num0 image chosen above.
				switch (otpDigits.charAt(i) - 48) {
				case 0:
					imageResId = R.drawable.num0;
					break;
				case 1:
					imageResId = R.drawable.num1;
					break;
				case 2:
					imageResId = R.drawable.num2;
					break;
				case 3:
					imageResId = R.drawable.num3;
					break;
				case 4:
					imageResId = R.drawable.num4;
					break;
				case 5:
					imageResId = R.drawable.num5;
					break;
				case 6:
					imageResId = R.drawable.num6;
					break;
				case 7:
					imageResId = R.drawable.num7;
					break;
				case 8:
					imageResId = R.drawable.num8;
					break;
				case 9:
					imageResId = R.drawable.num9;
					break;
				}
						
				this.closeInputStream();
				inputStream = this.getResources().openRawResource(imageResId);
						
				if (digitBitmap != null && digitBitmap.isRecycled() == false) {
					digitBitmap.recycle();
					digitBitmap = null;
				}
				digitBitmap = BitmapFactory.decodeStream(inputStream, null, null).copy(Bitmap.Config.ARGB_8888, true);
				// The integer divisions happen before widening to double, e.g. a 900 x 350
				// background gives top 10 and a step of 100.
				double digitTop = passBitmap.getHeight() / 35;
				double digitWidth = passBitmap.getWidth() / 9;
				double digitLeft = passBitmap.getWidth() / 9 * i;
				
				// Digit i is drawn at (i + 1) ninths of the width, e.g. x = 100, 200, ... 600 on a
				// 900 px background, leaving a ninth on the left.
				canvas.drawBitmap(digitBitmap, (float)(digitWidth + digitLeft), (float)digitTop, null);
			}
		}else{	
			return;
		}

		canvas.save();
		canvas.restore();
				
				
		passImage.setImageBitmap(passBitmap);
	}
	/**
	 * Called by updateCountdown with a two-character string for 11 to 60 seconds left.
	 */
	private void drawCountDown(String secondsText) {
		// Draw the remaining seconds onto the countdown background
		
		// Get the size of the background image
		if (countDownBitmap != null && countDownBitmap.isRecycled() == false) {
			countDownBitmap.recycle();
			countDownBitmap = null;
		}
		this.closeInputStream();
		inputStream = this.getResources().openRawResource(R.drawable.count_down);
		countDownBitmap = BitmapFactory.decodeStream(inputStream, null, null).copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(countDownBitmap);
		
			// Same character-to-image mapping as drawOtp, using the small digit set.
			for (int i = 0; i < secondsText.length(); i++) {
				
				int imageResId = R.drawable.num0_small;
				switch (secondsText.charAt(i) - 48) {
				case 0:
					imageResId = R.drawable.num0_small;
					break;
				case 1:
					imageResId = R.drawable.num1_small;
					break;
				case 2:
					imageResId = R.drawable.num2_small;
					break;
				case 3:
					imageResId = R.drawable.num3_small;
					break;
				case 4:
					imageResId = R.drawable.num4_small;
					break;
				case 5:
					imageResId = R.drawable.num5_small;
					break;
				case 6:
					imageResId = R.drawable.num6_small;
					break;
				case 7:
					imageResId = R.drawable.num7_small;
					break;
				case 8:
					imageResId = R.drawable.num8_small;
					break;
				case 9:
					imageResId = R.drawable.num9_small;
					break;
				}
						
				this.closeInputStream();
				inputStream = this.getResources().openRawResource(imageResId);
						
				if (digitBitmap != null && digitBitmap.isRecycled() == false) {
					digitBitmap.recycle();
					digitBitmap = null;
				}
				digitBitmap = BitmapFactory.decodeStream(inputStream, null, null).copy(Bitmap.Config.ARGB_8888, true);
				double digitTop = countDownBitmap.getHeight()*3/8;
				double digitWidth = countDownBitmap.getWidth()/13;
				// x is width/13 plus width/10 per digit, e.g. 20 and 46 on a 260 px background;
				// top is 3/8 of the height, e.g. 60 on 160 px.
				double digitLeft = countDownBitmap.getWidth() /10 * i;
				
				canvas.drawBitmap(digitBitmap, (float)(digitWidth + digitLeft),(float) digitTop, null);
			}

		canvas.save();
		canvas.restore();
		
		countDownImage.setImageBitmap(countDownBitmap);
	}
	/**
	 * Used for the last ten seconds, with the same geometry as drawCountDown but the red
	 * background and digits.
	 */
	private void drawCountDownRed(String secondsText) {
		// Draw the remaining seconds onto the red countdown background
		
		// Get the size of the background image
		if (countDownBitmap != null && countDownBitmap.isRecycled() == false) {
			countDownBitmap.recycle();
			countDownBitmap = null;
		}
		this.closeInputStream();
		inputStream = this.getResources().openRawResource(R.drawable.count_down_red);
		countDownBitmap = BitmapFactory.decodeStream(inputStream, null, null).copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(countDownBitmap);
		
			for (int i = 0; i < secondsText.length(); i++) {
				
				int imageResId = R.drawable.num0_red;
				switch (secondsText.charAt(i) - 48) {
				case 0:
					imageResId = R.drawable.num0_red;
					break;
				case 1:
					imageResId = R.drawable.num1_red;
					break;
				case 2:
					imageResId = R.drawable.num2_red;
					break;
				case 3:
					imageResId = R.drawable.num3_red;
					break;
				case 4:
					imageResId = R.drawable.num4_red;
					break;
				case 5:
					imageResId = R.drawable.num5_red;
					break;
				case 6:
					imageResId = R.drawable.num6_red;
					break;
				case 7:
					imageResId = R.drawable.num7_red;
					break;
				case 8:
					imageResId = R.drawable.num8_red;
					break;
				case 9:
					imageResId = R.drawable.num9_red;
					break;
				}
						
				this.closeInputStream();
				inputStream = this.getResources().openRawResource(imageResId);
						
				if (digitBitmap != null && digitBitmap.isRecycled() == false) {
					digitBitmap.recycle();
					digitBitmap = null;
				}
				digitBitmap = BitmapFactory.decodeStream(inputStream, null, null).copy(Bitmap.Config.ARGB_8888, true);
				double digitTop = countDownBitmap.getHeight()*3/8;
				double digitWidth = countDownBitmap.getWidth()/13;
				double digitLeft = countDownBitmap.getWidth() /10 * i;
				
				canvas.drawBitmap(digitBitmap, (float)(digitWidth + digitLeft),(float) digitTop, null);
			}

		canvas.save();
		canvas.restore();
		
		countDownImage.setImageBitmap(countDownBitmap);
	}
	// Populate the settings list view with a new adapter
	private void setupSettingsList(float itemTextSize) {
		// The previous adapter is cleared before a new one is built, so repeated visits do not
		// keep old items.
		if (settingsAdapter != null) {
			settingsAdapter.clear();
			settingsAdapter = null;
		}
		// Items come from prefs.getItems(0), whose positions openSettingItem maps to actions.
		settingsAdapter = new SetListAdapter(activity, prefs.getItems(0), itemTextSize, true);
		settingsList.setAdapter(settingsAdapter);
	}

	// Populate the account bind list view with a new adapter
	private void setupAccountBindList(float itemTextSize) {
		// Items come from prefs.getItems(1); any row click leads to addAccount.
		accountBindAdapter = new IconListAdapter(activity, prefs.getItems(1), itemTextSize, false, false);
		accountBindList.setAdapter(accountBindAdapter);
	}

	// Handle view clicks for tabs, help button, OTP tap, and prefs
	@Override
	public void onClick(View view) {
		// Each click starts a new usage report when there is usage to report and the previous report
		// has finished. A task that is still running is left alone.
		if (prefs.hasUsageToReport(true) == true && usageSyncTask != null) {
			if (usageSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
				usageSyncTask = new ActivityTask(activity);
				usageSyncTask.showDialog(null, false);
				usageSyncTask.execute(12);
			}
		}
		
		// Handle dismissing the welcome transparent screen if active
		welcomed = prefs.getBoolean(getResources().getString(R.string.StrExtKeyBWelcomed), false);
		if (!welcomed) {
			transparentImage.setVisibility(View.GONE);
			prefs.putValue(getResources().getString(R.string.StrExtKeyBWelcomed), true);
		}
		
		// Redirect to serial binding screen if no serial number present
		if (!hasSerial) {
			Intent intent = new Intent(activity, CYSecurity_ActiveBind.class);
			intent.putExtra(getResources().getString(R.string.StrExtKeyFAB), true);

			activity.startActivity(intent);
			activity.finish();
			return;
		}
		
		switch (view.getId()) {
		case R.id.bt_helpbtn:
			// Help button triggers refresh of accounts or clears old messages
			if (viewFlipper.getDisplayedChild() == 2) {
				this.loadAccountBindings(true);
			}else if(viewFlipper.getDisplayedChild() == 1){ // 删除消息
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.StrTip));
				builder.setMessage("是否删除所有历史消息？");
				builder.setPositiveButton(getResources().getString(R.string.str_OK), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The native welcome message's hash is saved by initNative, and
						// deleteOtherPushInfo is given it so that message can stay.
						String md5 = prefs.getString(getResources().getString(R.string.StrNativeMd5), "");
						if(getDbHelper().deleteOtherPushInfo(md5)){
							prefs.showToast("消息已删除成功");
							loadPushMessages();
						}else{
							prefs.showToast("默认消息不能删除");
						}
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.StrCancle), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.create().show();
			}
			break;
		case R.id.ibPass:
			// Pass button switches to home tab showing OTP
			titleText.setText("动态密码");
			this.setTabState(0, R.drawable.pass_click, R.drawable.message_notclick, R.drawable.account_notclick, R.drawable.set_notclick);

			StatService.onEvent(this, "TongJiYanZhengMa", "查看验证码", 1);
			break;
		case R.id.ibMessage:
			// Messages tab
			this.loadPushMessages();
			// The adapter is reattached on each visit after the list has been reloaded.
			msgListView.setAdapter(msgAdapter);
			
			titleText.setText("消息");
			helpButton.setText("清空");
			// Opening the tab clears the tip, any notifications and the stored new-message flag
			// together.
			msgTipView.setNum(0);
			notificationManager.cancelAll();
			prefs.putValue(getResources().getString(R.string.StrConfIsNew), false);
			
			this.setTabState(1, R.drawable.pass_notclick, R.drawable.message_click, R.drawable.account_notclick, R.drawable.set_notclick);

			StatService.onEvent(this, "TongJiXiaoXi", "查看消息列表", 1);
			break;
		case R.id.ibAccount:
			// Account binding list tab and loads bindings
			this.setupListsForTab(1);
			
			titleText.setText("账号管理");
			helpButton.setText("刷新");
			this.setTabState(2, R.drawable.pass_notclick, R.drawable.message_notclick, R.drawable.account_click, R.drawable.set_notclick);
			// Local data only; the online refresh happens through the help button.
			this.loadAccountBindings(false);

			StatService.onEvent(this, "TongJiBangDing", "查看绑定账号列表", 1);
			break;
		case R.id.ibSet:
			// Settings tab shows preferences and setup options
			this.setupListsForTab(2);
			
			titleText.setText("更多");
			this.setTabState(3, R.drawable.pass_notclick, R.drawable.message_notclick, R.drawable.account_notclick, R.drawable.set_click);
			break;
		
		case R.id.circle_unclick:
			// Start the time check task when online, otherwise show the network notice
			if (prefs.getHttpClient().isNetworkAvailable() == false) {
				prefs.showUpdateDialog(getResources().getString(R.string.NoteNetwork), 2);
			} else {
				// Operation 0 runs in runningTask with a check_time dialog message, replacing any
				// task already running.
				runTask(getResources().getString(R.string.check_time), false, 0);
			}
		}
	}

	private void loadAccountBindings(final boolean refreshOnline) {
		// Query the database for account bindings and show them in the list view
		Cursor accountCursor = dbHelper.getDb().query(getResources().getString(R.string.StrSqKeySAAccount), null);
		// startManagingCursor ties the cursor to the activity lifecycle; onDestroy also closes it
		// through the adapter.
		startManagingCursor(accountCursor);

		// The empty from and to arrays leave all row binding to AccountBindAdapter itself.
		accountCursorAdapter = new AccountBindAdapter((CYSecurity_ResponseShared) activity, R.layout.layout_accountbind, accountCursor, new String[] {}, new int[] {});
		accountListView.setAdapter(accountCursorAdapter);
		
		// Build a map of bind IDs to main accounts from the cursor data
		while (accountCursor.moveToNext()) {
			String bindId = accountCursor.getString(accountCursor.getColumnIndexOrThrow(accountCursor.getColumnName(PushDbManager.keyToId(PushDbManager.DbKey.BindIdS.getName()))));//索引
			String mainAccount = accountCursor.getString(accountCursor.getColumnIndexOrThrow(accountCursor.getColumnName(PushDbManager.keyToId(PushDbManager.DbKey.MainAccountS.getName()))));
			boundAccounts.put(bindId, mainAccount);
		}
		
		// An online refresh runs operation 10 in runningTask; without network only the notice
		// dialog appears.
		if (refreshOnline) {
			if (prefs.getHttpClient().isNetworkAvailable() == true) {
				runTask(getResources().getString(R.string.get_accountbind), false, 10);
			}else{
				prefs.showUpdateDialog(getResources().getString(R.string.NoteNetwork), 2);
			}
		}
	}

	// Refresh bound accounts from the server and update local list
	public void refreshAccounts() {
		// Calls the server with the serial id and a freshly computed code, and reports every
		// outcome through handler messages instead of touching views.
		String refreshUrl = prefs.getHttpClient().getServerUrl() + CYJSecure.de(getResources().getString(R.string.StrURLRefresh));
		String serialId = prefs.getString(getResources().getString(R.string.StrCfgKeySerialId), "");

		postParams.clear();
		postParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLSNID), serialId));
		postParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLOTP), this.generateOtp(false)));

		String response = prefs.getHttpClient().post(refreshUrl, postParams);
		String message = "刷新账号列表失败。";
		// An empty response means the request failed and gives message 13; the literal cancel
		// returns quietly with no message at all.
		if (response.equals("")) {
			handler.obtainMessage(13, message).sendToTarget();
			return;
		}else if (response.equals("cancel")) {
			return;
		}else if (response.contains(getResources().getString(R.string.StrURLFlag))) {
			try {
				JSONObject jsonObj = new JSONObject(response);
				String returnCode = jsonObj.getString(getResources().getString(R.string.StrRETREFRESH));
				// Codes 9, 10 and 11 get one retry. The first occurrence sets retryFlag and queues
				// operation 16 through type 12. A second consecutive occurrence clears the flag
				// and shows StrNewRet9to11 instead of retrying again; any other code clears it too.
				Boolean resyncTime = returnCode.equals("9") || returnCode.equals("10") || returnCode.equals("11");
				if (resyncTime) {
					if (retryFlag) {
						retryFlag = false;
						handler.obtainMessage(9, getResources().getString(R.string.StrNewRet9to11)).sendToTarget();
						return;
					}
					retryFlag = true;
					handler.obtainMessage(12, "16").sendToTarget();
					return;
				}
				retryFlag = false;
				// Reached only for codes other than 9 to 11, so the retry paths leave the dialog
				// for runTask to dismiss when it replaces the task.
				runningTask.dismissDialog();
				if (returnCode.equals("0")) {
					String bindIds = jsonObj.getString("BINDIDS");//账号列表
					// Code 0 passes the server's bind ids, joined by #, to message 14, which
					// prunes local rows and reloads the list.
					handler.obtainMessage(14, bindIds).sendToTarget();
					return;
				}else if (returnCode.equals("12")) {
					// Code 12 also goes through message 14, so the StrNewRet12 text is split as a
					// bind id list.
					handler.obtainMessage(14, getResources().getString(R.string.StrNewRet12)).sendToTarget();
				}else if (returnCode.equals("94")) {
					handler.obtainMessage(9, getResources().getString(R.string.StrNewRet94)).sendToTarget();
				}else if (returnCode.equals("98")) {
					handler.obtainMessage(9, getResources().getString(R.string.StrNewRet98)).sendToTarget();
				}else{
					handler.obtainMessage(13, message).sendToTarget();
				}
				return;
			} catch (Exception e) {
				handler.obtainMessage(13, message).sendToTarget();
				e.printStackTrace();
				return;
			}
		}
		// Responses without the StrURLFlag marker count as failures, like an empty one.
		handler.obtainMessage(13, message).sendToTarget();
	}
	
	private void updateCountdown() {
		try {
			// Update the progress bar countdown based on server time
			String secondsMillis = secondFormat.format(prefs.getServerTime());// seconds and milliseconds of the server time
			// Drops the last two digits, e.g. 42357 becomes 423, so progress runs in tenths of a
			// second from 0 to 599 across a minute.
			String progressValue = secondsMillis.substring(0,secondsMillis.length() - 2);
			
			progressBar.setProgress(Integer.parseInt(progressValue));
			
			// Calculate the exact seconds remaining in the current OTP cycle
			currentDate = null;
			// Formatting and parsing again drops the milliseconds, leaving a Date whose seconds
			// field is 0 to 59.
			currentDate = dateFormat.parse(dateFormat.format(prefs.getServerTime()));
			// Seconds 0 to 59 become 60 down to 1, e.g. second 42 leaves 18.
			int remainingSeconds = cycleSeconds - currentDate.getSeconds();
			if (remainingSeconds <= 10) {
				String secondsText = String.valueOf(remainingSeconds);
				if(!secondsText.equals("10")){
					// Values below 10 are padded to two digits, e.g. 7 becomes 07, so the red
					// drawing always gets two characters; 10 is already two.
					secondsText = "0"+secondsText;
				}
				this.drawCountDownRed(secondsText);
			}else{
				this.drawCountDown(String.valueOf(remainingSeconds));
			}
				
			int currentSecondLeft = cycleSeconds - currentDate.getSeconds();
			
			// When the remaining second changes, regenerate the OTP on the first change after the countdown reached 1
			if (lastSecond != currentSecondLeft) {
				if (countdownWrapped) {
					if (isVisibleActive) {
						generateOtp(true);
					}
					countdownWrapped = false;
				}

				if (currentSecondLeft == 1) {
					countdownWrapped = true;
				}
				lastSecond = currentSecondLeft;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Set while the countdown shows 1 and cleared after the following change has regenerated the
	 * code.
	 */
	private Boolean countdownWrapped = false;

	// Dispatch handled messages from the background threads or handlers
	public void dispatchMessage(String message, final int type) {
		switch (type) {
		case 1:
			// Ticker update for the OTP progress bar
			updateCountdown();
			break;
		case 11:
			// Redirect to account unbind screen with bind ID
			Intent intent = new Intent(activity, CYSecurity_Unbind.class);
			intent.putExtra(getResources().getString(R.string.StrURLBindId), message);
			activity.startActivity(intent);
			activity.finish();
			break;
		case 12:
			// Run the background task for the given operation
			this.runTask(null, false, Integer.parseInt(message));
			break;
		case 13:
			// Show a standard toast message
			prefs.showToast(message);
			// Failure path: shows the text, dismisses the current task's dialog and closes the
			// shared HTTP connection.
			runningTask.dismissDialog();
			prefs.getHttpClient().closeConnection();
			break;
		case 9:
			// Show warning confirm dialog to user
			prefs.showConfirmDialog(message, false, false, runningTask);
			break;
		case 14:
			// Delete unbound accounts from local DB and refresh bind list
			String[] bindIds = message.split("#");
			if (bindIds != null) {
				dbHelper.deleteUnboundKeys(bindIds, boundAccounts);
			}else{
				prefs.showConfirmDialog(getResources().getString(R.string.StrNewRet12), false, false, runningTask);
				dbHelper.deleteKeys(boundAccounts);
			}
			this.loadAccountBindings(false);
			prefs.showToast("刷新账号列表成功。");
			break;
		case 20:
			// Refresh incoming push messages list
			this.loadPushMessages();
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	// Synchronize system clock with server time
	public String syncTime() {
		// Send request to get current server time to check clock offset
		String timeUrl = prefs.getHttpClient().getServerUrl() + CYJSecure.de(getResources().getString(R.string.StrURLTime));
		String response = prefs.getHttpClient().post(timeUrl, null);
		if (response.equals("")) {
			return getResources().getString(R.string.StrURLTimeError);
		}else if (response.equals("cancel")) {
			return "";
		}else if (response.contains(getResources().getString(R.string.StrURLFlag))) {
			try {
				JSONObject jsonObj = new JSONObject(response);
				String serverTimeStr = jsonObj.getString(getResources().getString(R.string.StrURLTimeString));
				// Calculate the difference between device and server time, saving it for OTP generation
				// a copy of the formatter: the main thread formats with dateFormat meanwhile
				Long serverTime = ((SimpleDateFormat) dateFormat.clone()).parse(serverTimeStr).getTime();
				Long localTime = System.currentTimeMillis();
				// Offset is server minus device time, e.g. server 10:00:05 and device 10:00:02
				// give +3000 ms, stored under StrCfgKeyOffsetTime.
				Long offsetTime = serverTime - localTime;
				prefs.putValue(getResources().getString(R.string.StrCfgKeyOffsetTime), offsetTime);
				
				String statusReport = getResources().getString(R.string.StrURLTimeResult);
				// When a refresh is waiting on this resync, operation 10 is queued again so
				// refreshAccounts retries with the corrected time.
				if (retryFlag) {
					handler.obtainMessage(12, "10").sendToTarget();
					return statusReport;
				}
				return statusReport;
			} catch (Exception e) {
				e.printStackTrace();
				return getResources().getString(R.string.StrURLTimeError);
			}
		}
		return getResources().getString(R.string.StrURLTimeError);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View itemView, int itemIndex, long itemId) {
		// Routes by list id; rows of lv_accountManage match no case and do nothing here.
		switch (listView.getId()) {
		case R.id.lv_aqMsg: // 点击消息
			pushPayload = (PushMessage) pushItems.get(itemIndex).get("PAYLOAD");
			// Sub-categories 1 and 2 open the detail screen; 3 and 4 open the inner browser with
			// the message's detail URL.
			if("1".equals(pushPayload.getSubCategory())||"2".equals(pushPayload.getSubCategory())){
				Intent informationIntent = new Intent(this, CYSercurity_PushInfoDetail.class);
				
				String city = (String) pushItems.get(itemIndex).get("CITY");
				
				String content = null;
				try {
					MessageDisplay messageDisplayItem = new MessageDisplay(pushPayload, city);
					
					switch (Integer.parseInt(pushPayload.getSubCategory())) {
					case 1:
						// A read flag of Y selects the remote-login wording, anything else the
						// normal login wording.
						if("Y".equals(pushPayload.getReadFlag())){
							StatService.onEvent(this, "chatYiDiLoginPushInfo", "查看异地登录消息", 1);
							
							content = "异地登录" + messageDisplayItem.action.trim();
							informationIntent.putExtra("content", content);
						}else{
							StatService.onEvent(this, "chatAnQuanLoginPushInfo", "查看安全登录消息", 1);
							
							content = "登录" + messageDisplayItem.action.trim();
							informationIntent.putExtra("content", content);
						}
						
						 
						break;
					case 2:
						StatService.onEvent(this, "chatAnQuanMsgPushInfo", "查看安全消息", 1);
						
						informationIntent.putExtra("content", messageDisplayItem.action.trim());
						break;
					case 3:
						StatService.onEvent(this, "chatSysMsgPushInfo", "查看系统消息", 1);
						
						informationIntent.putExtra("content", messageDisplayItem.action.trim());
						break;
					case 4:
						StatService.onEvent(this, "chatGameMsgPushInfo", "查看游戏公告消息", 1);
						
						informationIntent.putExtra("content", messageDisplayItem.action.trim());
						break;
					}
					// The detail screen receives account, formatted date, city and ip extras from
					// the parsed message for both sub-categories.
					informationIntent.putExtra("account", messageDisplayItem.body);
					informationIntent.putExtra("date", messageDisplayItem.formatDate(messageDisplayItem.date));
					informationIntent.putExtra("city", city);
					informationIntent.putExtra("ip", messageDisplayItem.content);
					startActivity(informationIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if("4".equals(pushPayload.getSubCategory()) || "3".equals(pushPayload.getSubCategory())){
			    // Only sub-category 3 records a statistics event before opening the browser.
			    if("3".equals(pushPayload.getSubCategory())){

					StatService.onEvent(this, "chatSysPushInfo", "查看系统消息", 1);
				}

				String city = (String) pushItems.get(itemIndex).get("CITY");
				try {
					MessageDisplay messageDisplayItem = new MessageDisplay(pushPayload, city);
					Intent intent = new Intent(this, CYSecurity_InnerBrowser.class);
					intent.putExtra("ExtendUrl", messageDisplayItem.getDetail());
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				
			return;
		case R.id.lv_accountBind:
			this.addAccount();
			return;
		case R.id.lv_setting_list:
			this.openSettingItem(itemIndex);
			return;
		}
	}
	
	// Open the bind screen unless the maximum number of bound accounts is reached
	private void addAccount() {
		// Counts the local account table; five or more bindings block adding another one.
		long boundCount = dbHelper.getDb().count(getResources().getString(R.string.StrSqKeySAAccount), null);//获取account_bind 个数
		if (boundCount>= 5 ) {
			prefs.showConfirmDialog(getResources().getString(R.string.StrNewRet14),false, false, null);
			return;
		}

		String snid = prefs.getString(getResources().getString(R.string.StrCfgKeySerialId), "");
		Intent intent = new Intent(activity, CYSecurity_ActiveBind.class);
		// The false flag and the serial id tell the bind screen that a serial already exists,
		// unlike the true flag sent when none does.
		intent.putExtra(getResources().getString(R.string.StrExtKeyFAB), false);
		intent.putExtra(getResources().getString(R.string.StrURLSNID), snid);
		activity.startActivity(intent);
		activity.finish();
	}
	
	// Open corresponding settings activity based on list index
	private void openSettingItem(int itemIndex) {
		// Positions follow the order of prefs.getItems(0); most cases start a new screen and
		// finish this one, while 3 and 6 keep it open.
		switch (itemIndex) {
		case 0:
			// Open password setting screen
			Intent passwordIntent = new Intent(activity, CYSecurity_SetPass.class);
			passwordIntent.putExtra("TextSize", textSize);
			activity.startActivity(passwordIntent);
			activity.finish();
			break;
		case 1:
			// Open check time screen
			Intent timeIntent = new Intent(activity, CYSecurity_CheckTime.class);
			timeIntent.putExtra("TextSize", textSize);
			activity.startActivity(timeIntent);
			activity.finish();
			break;
		case 2:
			// Open copy serial number screen
			Intent serialIntent = new Intent(activity, CYSecurity_CopySerial.class);
			serialIntent.putExtra("TextSize", textSize);
			serialIntent.putExtra("SerialValue", formattedSerial);
			activity.startActivity(serialIntent);
			activity.finish();
			break;
		case 3:
			if (prefs.getHttpClient().isNetworkAvailable() == false) {
				prefs.showUpdateDialog(getResources().getString(R.string.NoteNetwork), 2);
				return;
			}
			
			// Run asynchronous task to check for new app versions
			runTask("版本更新", false, 3);

			StatService.onEvent(this, "TongJiVersion", "查看版本是否有更新", 1);
			break;
		case 4:
			// Open help screen
			Intent helpIntent = new Intent(activity, CYSecurity_Help.class);
			helpIntent.putExtra("ActiveHome", 1);
			// The help screen gets 90 percent of the list text size and a marker that it was
			// opened from here.
			helpIntent.putExtra("TextSize", textSize * 0.9f);
			activity.startActivity(helpIntent);
			activity.finish();
			break;
		case 5:
			// Open about screen
			Intent aboutIntent = new Intent(activity, CYSecurity_About.class);
			aboutIntent.putExtra("TextSize", textSize);
			activity.startActivity(aboutIntent);
			activity.finish();
			break;
		case 6:
			// Open privacy policy page
			WebLauncher.openUrl(this, "https://app.example/index.html#/privacyPolicy");
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Drops every queued message type that dispatchMessage handles, so no callback reaches
		// views that are being released below.
		handler.removeMessages(1);
		handler.removeMessages(11);
		handler.removeMessages(9);
		handler.removeMessages(14);
		handler.removeMessages(13);
		handler.removeMessages(12);
		handler.removeMessages(20);
		
		if (accountCursorAdapter != null) {
			// Closes the account cursor if the adapter still holds an open one, before the
			// database itself is closed.
			if (accountCursorAdapter.getCursor() != null && accountCursorAdapter.getCursor().isClosed() == false) {
				accountCursorAdapter.getCursor().close();
			}
		}
		if (dbHelper != null) {
			dbHelper.closeDb();
			dbHelper = null;
		}
		
		// Only tasks still running are cancelled; finished or pending ones are left as they are.
		this.cancelTask(runningTask);
		this.cancelTask(timeSyncTask);
		this.cancelTask(usageSyncTask);
		
		prefs.getHttpClient().closeConnection();
		// Stops the Timer thread so no further ticks are posted after the handler has been
		// emptied.
		timer.cancel();
		tickTask.cancel();
		tickTask = null;

		prefs.clearMaps();
		prefs.clearItems();
		
		if (layoutItems != null) {
			layoutItems.clear();
			layoutItems = null;
		}
		if (postParams != null) {
			postParams.clear();
			postParams = null;
		}
		
		// Releases the click sound and the pool; the pool cannot be used after release.
		soundPool.unload(soundId);
		soundPool.release();
		soundPool = null;
		if (settingsAdapter != null) {
			settingsAdapter.clear();
			settingsAdapter = null;
		}
		if (accountBindAdapter != null) {
			accountBindAdapter.clear();
			accountBindAdapter = null;
		}
		if (transparentImage != null) {
			transparentImage.destroyDrawingCache();
			transparentImage.setBackgroundDrawable(null);
			transparentImage = null;
		}
		if (passImage != null) {
			passImage.destroyDrawingCache();
			passImage.setBackgroundDrawable(null);
			passImage = null;
		}
		if (countDownImage != null) {
			countDownImage.destroyDrawingCache();
			countDownImage.setBackgroundDrawable(null);
			countDownImage = null;
		}
		
		// Bitmaps are recycled only after the image views have been let go above.
		if (passBitmap != null && passBitmap.isRecycled() == false) {
			passBitmap.recycle();
			passBitmap = null;
		}
		if (countDownBitmap != null && countDownBitmap.isRecycled() == false) {
			countDownBitmap.recycle();
			countDownBitmap = null;
		}
		if (digitBitmap != null && digitBitmap.isRecycled() == false) {
			digitBitmap.recycle();
			digitBitmap = null;
		}
		circleUnclickView.setBackgroundDrawable(null);
		circleClickView.setBackgroundDrawable(null);
		
		if (progressBar != null) {
			progressBar.destroyDrawingCache();
			progressBar.setBackgroundDrawable(null);
		}
		
		// Matches the registration in onCreate; the receiver must be unregistered before the
		// activity goes away.
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	// Cancel a background task safely, dismissing its dialog
	private void cancelTask(ActivityTask task) {
		// A task is cancelled with interruption allowed, and its dialog dismissed, only while it
		// is running.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
			task.dismissDialog();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press counts, not auto-repeats; returning true keeps back from
		// closing the activity directly.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Dismiss the transparent guide screen if present, else prompt exit logic
			welcomed = prefs.getBoolean(getResources().getString(R.string.StrExtKeyBWelcomed), false);
			// After the overlay has been dismissed, back asks for exit confirmation; before that,
			// back only hides the overlay.
			if (welcomed) {
				prefs.showConfirmDialog(getResources().getString(R.string.StrIsExit), true, false, null);
			}else{
				transparentImage.setVisibility(View.GONE);
				prefs.putValue(getResources().getString(R.string.StrExtKeyBWelcomed), true);
			}
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void postMessage(int msgType, String content) {
		// Post internal message to the handler queue
		Message msg = Message.obtain();
		msg.what = msgType;
		msg.obj = content;
		handler.sendMessage(msg);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Deactivate the transparent guide and open bind screen on first touch if needed
		welcomed = prefs.getBoolean(getResources().getString(R.string.StrExtKeyBWelcomed), false);
		// Handles touches not consumed by child views: the first one hides the overlay and,
		// without a serial, goes to the bind screen.
		if (!welcomed) {
			transparentImage.setVisibility(View.GONE);
			prefs.putValue(getResources().getString(R.string.StrExtKeyBWelcomed), true);
			
			if (hasSerial == false) {
				Intent intent = new Intent(activity, CYSecurity_ActiveBind.class);
				intent.putExtra(getResources().getString(R.string.StrExtKeyFAB), true);

				activity.startActivity(intent);
				activity.finish();
			}

			return true;
		}
		
		return super.onTouchEvent(event);
	}

	private void runTask(String message, Boolean needProgress, int operation) {
		// Launch async task to perform heavy operations off the UI thread
		if (runningTask != null) {
			if (runningTask.getStatus() == AsyncTask.Status.RUNNING) {
				runningTask.cancel(true);
			}
			runningTask.dismissDialog();
			runningTask = null;
		}
		runningTask = new ActivityTask(activity);
		runningTask.showDialog(message, needProgress);
		runningTask.execute(operation);
	}

	public PushDbManager getDbHelper() {//获取数据库访问
		// onDestroy nulls dbHelper, so later callers get a fresh helper instead of a null
		// reference.
		if (dbHelper == null) {
			dbHelper = new PushDbManager(this);
		}
		return dbHelper;
	}

	private void loadPushMessages() {
		// Query the database for push messages and show them in the list view
		pushItems.clear();
		Cursor cursor = getDbHelper().getDb().query(getResources().getString(R.string.StrSqKeyAllPushInfo), null);
		
		while (cursor.moveToNext()) {//获取一条游标
			String payloadStr = cursor.getString(cursor.getColumnIndex(PushDbManager.DbColumn.PayLoadS.getValue()));
			String date = cursor.getString(cursor.getColumnIndex(PushDbManager.DbColumn.GetInfoDateS.getValue()));
			String city = cursor.getString(cursor.getColumnIndex(PushDbManager.DbColumn.CityS.getValue()));
			String isNew = cursor.getString(cursor.getColumnIndex(PushDbManager.DbColumn.IsNewS.getValue()));
			String md5Code = cursor.getString(cursor.getColumnIndex(PushDbManager.DbColumn.PayLoad_Md5S.getValue()));

			// 解析消息
			pushPayload = new PushMessage().parse(payloadStr);

			HashMap<String, Object> msgItem = new HashMap<String, Object>();
			msgItem.put("PAYLOAD", pushPayload);
			msgItem.put("INFODATE", date);
			msgItem.put("CITY", city);
			msgItem.put("ISNEW", isNew);
			// The PAYLOAD and CITY keys are read back by onItemClick for the clicked row.
			msgItem.put("OLDMD5", md5Code);
			pushItems.add(msgItem);
		}
		cursor.close();
		msgAdapter.notifyDataSetChanged();
	}
	
	// Write a native push message (sample message) to DB during first launch
	public void initNative() {
		// Builds a payload of 13, the text length as at least two hex digits, the text and 0100Y,
		// e.g. an 18-character text gives the prefix 1312.
		String buildContent = "欢迎来到【刀剑英雄令】安全消息中心。";
		String contentLen = Integer.toHexString(buildContent.length());
		// A length below 16 gives one hex digit, e.g. 9, which is padded to 09.
		contentLen = contentLen.length() == 1 ? ("0" + contentLen) : contentLen;
		String buildPayLoad = "13" + contentLen + buildContent + "0100Y";
		String buildPayLoadMd5 = AppSettingsManager.md5HexOfString(buildPayLoad);
		// Returns without writing unless isNewPush reports true for this hash.
		if (getDbHelper().isNewPush(buildPayLoadMd5) == false) {
			return;
		}
		try {
			// Insert the sample message to the database
			getDbHelper().insertPushInfo(buildPayLoad, buildPayLoadMd5, "");
			prefs.putValue(getResources().getString(R.string.StrConfKeyNative), true);
			// The stored hash lets the clear-history action keep this message.
			prefs.putValue(getResources().getString(R.string.StrNativeMd5), buildPayLoadMd5);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Handler that forwards messages to the activity while it is still alive
	static class ActivityHandler extends Handler {
		/**
		 * A weak reference lets a finished activity be collected while messages are still queued;
		 * those messages are then dropped.
		 */
		WeakReference<CYSecurity_ResponseShared> activityRef;

		ActivityHandler(CYSecurity_ResponseShared shared) {
			activityRef = new WeakReference<CYSecurity_ResponseShared>(shared);
		}

		@Override
		public void handleMessage(Message message) {
			CYSecurity_ResponseShared shared = activityRef.get();
			if (shared == null) {
				return;
			}
			// The obj is cast to String, so every sender must use a String payload or null.
			shared.dispatchMessage((String) message.obj, message.what);
		}
	}

}
