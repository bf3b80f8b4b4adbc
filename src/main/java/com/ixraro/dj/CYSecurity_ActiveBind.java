/*
 * Runs an account activation or binding screen: the user signs in with an account and password,
 * passes the verification methods the server chose on the pages of a ViewFlipper, and the device
 * is then activated or bound to that account. Taps validate input locally and start a background
 * ActivityTask with a numeric flag. The public request methods block on HTTP posts and report back
 * mainly by posting numbered messages to messageHandler, which updates views, shows dialogs or
 * starts the next task. The server's method letters in methodCodes and the hints in codeMap decide
 * which pages appear, and cycleVerifyMethod walks through them using three step flags. Login must
 * succeed first, because it sets sessionId, methodCodes and otpFlag, which every later request and
 * page relies on.
 */
package com.ixraro.dj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baidu.mobstat.StatService;
import com.ixraro.dj.mqtt.MqttPushService;
import com.ixraro.zb.CYJSecure;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unnamed.ActivityTask;
import unnamed.AppSettingsManager;
import unnamed.LayoutScaler;
import unnamed.PushDbManager;
import unnamed.WebLauncher;

/**
 * Acts as its own click, dropdown-item and editor-action listener, so onClick switches on view ids
 * for every button and link across all six pages.
 */
public class CYSecurity_ActiveBind extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
	
	// ================ data ================
	private Activity hostActivity;			// this activity
	/**
	 * Settings, dialogs, keyboard handling and the shared HTTP client all come through this
	 * helper; onDestroy closes its connection.
	 */
	private AppSettingsManager appHelper;
	/**
	 * Local account database: checkAccountLogin reads stored values from it and submitBind saves
	 * the new binding; it is closed and nulled in onDestroy.
	 */
	private PushDbManager accountStore;
	/**
	 * Replaced on every runVerifyTask call; handler cases and request methods dismiss its progress
	 * dialog once a result is known.
	 */
	private ActivityTask busyTask;		// progress operation
	/**
	 * Reused by every request method, each of which clears it before adding its own name/value
	 * pairs.
	 */
	private List<NameValuePair> requestParams = null;
	/**
	 * At most one countdown runs at a time, because startCountdown cancels the previous task
	 * before scheduling a new one on the shared timer.
	 */
	private TimerTask countdownTask = null;
	private Timer timer = new Timer();	// timer
	
	/**
	 * Read from the intent extras; true sends submitBind to the activation endpoint with the
	 * client id, false to the bind endpoint with the serial id and a one-time password.
	 */
	private Boolean isActiveMode = true;	// mode: activation / bind
	private String snId = "";				// serial number id from the intent extras
	/**
	 * Set when verifyClientId succeeds so submitBind leaves the client id out; switchPage(0)
	 * resets it so the next login sends it again.
	 */
	private Boolean clientIdSent = false;

	/**
	 * Raised on each tap of the account submit button, including rejected ones, and reported in
	 * the message 15 statistics string, then reset to 1; starting from 1, a first tap reports 2.
	 */
	private int attemptCount = 1;

	/**
	 * Backs both the account dropdown and the verify-code dropdown adapters; it stays empty until
	 * setupEmailSuggestions fills it.
	 */
	private List<String> domainList = new ArrayList<String>();
	private AutoCompleteTextView accountInput;
	
	// ================ page container ================
	private ViewFlipper flipper;			// container for
											// 0 account input
											// 1 phone / email input
											// 2 name / passport number input
											// 3 card input
											// 4 question input
											// 5 super password input

	private TextView titleView;		// page title
	private ImageView helpImage;		// help button
	private Button backButton;			// back button

	// ================ page 0 ================
	private EditText accountPassInput;

	// ================ page 1 ================
	private Button sendCodeButton;		// send phone / email
	private AutoCompleteTextView codeInput;			// verify code editor
	private TextView codeChangeView;
	
	/**
	 * Read on the code page and sent only as its lowercase MD5 hex for methods C and E.
	 */
	private String codeText;			// verify code text
	/**
	 * Chooses "sms" or "mail" as the method requestVerifyCode sends; showing method E sets it to
	 * false.
	 */
	private Boolean useSms = false;		// sms or mail for the verify code
	
	// ================ page 2 ================
	private EditText namePassportInput;		// name editor
	private EditText cardPassInput;		// passport editor
	/**
	 * Kept so the next page-2 layout can remove them first; the name layout and the serial layouts
	 * share the same two EditTexts.
	 */
	private TextWatcher nameWatcher, cardWatcher;	// the two editors' checks of the page shown
	private Button sendNamePassportButton;
	private TextView namePassportChangeView;
	private TextView noteView;			// annotation for name / passport
	private TextView privacyView;		// privacy agreement link

	/**
	 * Read by the page-2 validators and joined into the A and F payloads in buildVerifyPayload.
	 */
	private String firstInput;
	private String secondInput;
		
	// ================ page 3 ================
	private Button sendCardButton;		// send card password

	/**
	 * Looked up in fillCardPoints, so they are only set after a card page has been shown.
	 */
	private EditText cardValue1;
	private EditText cardValue2;
	private EditText cardValue3;

	/**
	 * Their shown text, not the server hint, is what buildVerifyPayload sends for method D.
	 */
	private TextView cardPoint1;
	private TextView cardPoint2;
	private TextView cardPoint3;
	
	private String cardPart1;
	private String cardPart2;
	private String cardPart3;
	
	private TextView cardChangeView;
	
	// ================ page 4 ================
	private TextView questionView;		// question
	private EditText questionAnswerInput;		// answer
	private Button sendQuestionButton;
	private TextView questionChangeView;
	
	private String questionAnswer = "";
	
	// ================ page 5 ================
	private EditText superPassInput;	// super password text editor
	private Button sendSuperPassButton;	// send super password
	private TextView superPassChangeView;
	
	private String superPassText = "";
	
	/**
	 * True while a verification submit is the latest request and false for the bind request;
	 * message 15 uses it to choose which statistics string to send.
	 */
	private Boolean cardBindFlag = false;
	
	// ================ temporary use ================
	private String response = "";

	/**
	 * Taken from the login reply's checkDjOtp field; "1" makes message 5 open the dynamic
	 * verification screen instead of the step pages.
	 */
	private String otpFlag;
	
	/**
	 * Lowercased in checkAccountLogin, then sent at login, saved with the binding and put into the
	 * statistics string.
	 */
	private String accountName;
	/**
	 * Holds the typed password until verifyAccountCert replaces it with its lowercase MD5 hex
	 * before sending.
	 */
	private String accountPassHash;
	/**
	 * Reported in the statistics string: the part after '@', or "phone" when there is none, if the
	 * account was picked from the dropdown; "no" otherwise.
	 */
	private String emailDomain = "";
	/**
	 * Statistics action sent with message 15: 0N or 0Y for activation, 1N or 1Y for binding, 2N
	 * for a verification submit; the N value is set before the request and the Y value on success.
	 */
	private String actionCode = "";

	// ================ setting ================
	private float textSize;
	private String[] serverTokens = null;
	/**
	 * Login reply code, e.g. "0DF": it must be '0' plus up to four letters A to H; message 5
	 * strips the '0', leaving the letters that cycleVerifyMethod picks from.
	 */
	private String methodCodes;
	/**
	 * '#'-separated hints from the login reply, split into codeMap by message 5.
	 */
	private String serverInfo;
	
	// ================ server-send ================
	private String sessionId = "";
	
	/**
	 * Count of method letters left after the '0' is stripped, 0 to 4; drives cycleVerifyMethod and
	 * whether a change link gets room beside each submit button.
	 */
	private int stepCount = 0;			// total-steps
	/**
	 * With stepDone and stepSwitched, marks where cycleVerifyMethod is in its rotation; all three
	 * false means the next call starts again at the last letter.
	 */
	private Boolean stepPending = false;
	private Boolean stepDone = false;
	private Boolean stepSwitched = false;
	/**
	 * 80% of the display width, set in onWindowFocusChanged; half of it sizes the side-by-side
	 * submit button and change link. It stays 0 until the window focus first changes.
	 */
	private int screenWidth = 0;
	
	/**
	 * Separates the two uses of page 2: real name with ID number (method F) versus serial number
	 * with dynamic password or service card (method A).
	 */
	private Boolean namePassportMode = true;
	/**
	 * Toggled each time method A is shown and by the page-2 change link; picks the dynamic
	 * password form when true, the service card form when false.
	 */
	private Boolean dynamicPassMode = false;		
	/**
	 * Shared by submitBind's timeout retry and the code 9 to 11 retry in handleResultWithMessage;
	 * message 9 clears it.
	 */
	private Boolean resendPending = false;		// retry once before showing the error
	private Boolean exitAllowed = true;
	private Boolean resetAllowed = true;
	/**
	 * Keys are single method letters and values the server hint after that letter, such as the
	 * card coordinates for D or the question text for G.
	 */
	private Map<String, String> codeMap = new HashMap<String, String>();	// type-code come from server
	/**
	 * Letter of the method currently shown; buildVerifyPayload puts it first in the payload and
	 * message 15 reports it.
	 */
	private Character methodCode;
	
	/**
	 * Counts down from countdownLimit on each message 7 tick and shows in the code button text.
	 */
	private int countdown;					// count number
	private final int countdownLimit = 60;	// start number
	
	// ================ flag ================
	private Boolean serialSaved = false;

	/**
	 * Set by onItemClick when an entry is picked from a dropdown; decides how checkAccountLogin
	 * fills emailDomain.
	 */
	private Boolean accountFromList = false;

	
	// ==================================== life ====================================
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before setContentView, so this runs first.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activebind);

		hostActivity = this;
		appHelper = new AppSettingsManager(hostActivity);
		
		// Reads the activation/bind mode and the serial id sent by the starting activity;
		// initTitleBar below already depends on the mode.
		Bundle bundle = getIntent().getExtras();
		isActiveMode = bundle.getBoolean(getResources().getString(R.string.StrExtKeyFAB));
		snId = bundle.getString(getResources().getString(R.string.StrURLSNID));
		
		initTitleBar();
		computeTextSize();
		initViews();

		appHelper.scheduleKeyboard(500);
		
		accountStore = new PushDbManager(hostActivity);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// drop pending handler messages
		messageHandler.removeMessages(5);
		// Removes every message code the handler acts on, so a late reply or countdown tick cannot
		// reach views or busyTask after the activity is gone.
		messageHandler.removeMessages(6);
		messageHandler.removeMessages(7);
		messageHandler.removeMessages(9);
		messageHandler.removeMessages(10);
		messageHandler.removeMessages(12);
		messageHandler.removeMessages(15);
		messageHandler.removeMessages(17);
		messageHandler.removeMessages(2);

		if (accountStore != null) {
			accountStore.closeDb();
			accountStore = null;
		}
		
		// A running task is cancelled with interruption, then its dialog is dismissed so no window
		// stays attached to a finished activity.
		if (busyTask != null) {
			if (busyTask.getStatus() == Status.RUNNING) {
				busyTask.cancel(true);
			}
			busyTask.dismissDialog();
			busyTask = null;
		}
		
		if (requestParams != null) {
			requestParams.clear();
			requestParams = null;
		}
		
		if (domainList != null) {
			domainList.clear();
			domainList = null;
		}
		
		if (codeMap != null) {
			codeMap.clear();
			codeMap = null;
		}
		
		// Closes the shared connection and stops the timer thread; a cancelled Timer cannot take
		// new tasks.
		appHelper.getHttpClient().closeConnection();
		timer.cancel();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Example: a 720 px wide display gives 576, and the half-width buttons then get 288.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth() * 8 / 10;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Request code 100 is the dynamic verification screen started by message 5; when it
		// returns OK, message 10 runs the task with flag 7.
		if (Activity.RESULT_OK == resultCode && 100 == requestCode) {
			messageHandler.obtainMessage(10).sendToTarget();
		}
	}

	// ==================================== init ====================================

	/** view
	 * 
	 */
	private void initViews() {
		
		if (requestParams == null) {
			requestParams = new ArrayList<NameValuePair>();
		}
		
		findViewById(R.id.bt_accountID).setOnClickListener(this);
		
		flipper = (ViewFlipper) findViewById(R.id.vf_ceruse);
		// The flow always starts on page 0, the account and password form.
		flipper.setDisplayedChild(0);

		namePassportInput = (EditText) findViewById(R.id.et_namePassport);
		cardPassInput = (EditText) findViewById(R.id.et_nameCardPassotp);
		
		sendNamePassportButton = (Button) findViewById(R.id.bt_sendnamePassport);
		sendNamePassportButton.setOnClickListener(this);
		
		sendCardButton = (Button) findViewById(R.id.bt_sendcard);
		sendCardButton.setOnClickListener(this);
		
		cardChangeView = (TextView) findViewById(R.id.tv_cardchange);
		cardChangeView.setText(Html.fromHtml("<u>更换验证方式</u>"));
		cardChangeView.setTextSize(appHelper.getMediumTextSize());
		cardChangeView.setOnClickListener(this);
		
		namePassportChangeView = (TextView) findViewById(R.id.tv_namePassportchange);
		namePassportChangeView.setText(Html.fromHtml("<u>更换验证方式</u>"));
		namePassportChangeView.setTextSize(appHelper.getMediumTextSize());
		namePassportChangeView.setOnClickListener(this);
		
		noteView = (TextView) findViewById(R.id.tv_namePassportNote);
		
		privacyView = (TextView) findViewById(R.id.tv_privacy_agreement);
		privacyView.setOnClickListener(this);
		int mHeight = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) privacyView.getLayoutParams();
		// Places the privacy link at 80% of the display height, e.g. 1280 px gives a top margin of
		// 1024.
		params.topMargin = (int) (mHeight * 0.8f);
		privacyView.setLayoutParams(params);
		setupAccountInput();
		addPasswordWatcher();
	}
	
	private void addNameWatchers() {
		// Removes whatever watchers the previous page-2 layout added, so switching between the
		// name and serial layouts never stacks filters on the same fields.
		namePassportInput.removeTextChangedListener(nameWatcher);
		cardPassInput.removeTextChangedListener(cardWatcher);
		namePassportInput.addTextChangedListener(nameWatcher = new TextWatcher() {
			int lengthBefore = 0;
			int changeStart = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Remembers the old length and the edit point so afterTextChanged can tell an
				// insertion from a deletion and where it began.
				lengthBefore = s.length();
				changeStart = start;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// On insertion, scans from the end back to the edit point and deletes every
				// non-Chinese character; going backwards keeps the indices still to be checked
				// valid after each delete. Deletions are never filtered.
				if (s.length() > lengthBefore) {
					String t = s.toString();
					char c[] = t.toCharArray();
					for (int i = t.length() - 1, from = changeStart; i >= from; i--) {
						if (!appHelper.isChineseChar(c[i])) {
							s.delete(i, i + 1);
						}
					}
				}
			}

		});

		cardPassInput.addTextChangedListener(cardWatcher = new TextWatcher() {
			int lengthBefore = 0;
			int changeStart = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Upper-cases a trailing 'x' by resetting the whole text and moving the cursor to
				// the end; that setText runs the watchers again with the new text.
				if (s.length() > 1 && s.charAt(s.length() - 1) == 'x') {
					CharSequence t = s.toString().toUpperCase();
					cardPassInput.setText(t);
					cardPassInput.setSelection(t.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				changeStart = start;
				lengthBefore = s.length();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// On insertion, deletes non-digits from the edit point onward, except when the
				// text had 17 characters and the new one is x or X, so an 18-character ID may end
				// in X. Example: 17 digits then 'x' is kept; a letter anywhere else is removed.
				if (s.length() > lengthBefore && (lengthBefore != 17 || s.charAt(changeStart) != 'x' && s.charAt(changeStart) != 'X')) {
					String t = s.toString();
					for (int i = t.length() - 1, from = changeStart; i >= from; i--) {
						if (t.charAt(i) - 48 < 0 || t.charAt(i) - 48 > 9) {
							s.delete(i, i + 1);
						}
					}
				}
			}

		});
	}

	private void addPasswordWatcher() {
		accountPassInput = (EditText) findViewById(R.id.et_accountpass);
		accountPassInput.addTextChangedListener(new TextWatcher() {
			int lengthBefore = 0;
			int changeStart = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				lengthBefore = s.length();
				changeStart = start;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The reverse of the name filter: inserted Chinese characters are removed and
				// everything else is kept.
				if (s.length() > lengthBefore) {
					String t = s.toString();
					char c[] = t.toCharArray();
					for (int i = t.length() - 1, from = changeStart; i >= from; i--) {
						if (appHelper.isChineseChar(c[i])) {
							s.delete(i, i + 1);
						}
					}
				}
			}

		});
	}

	private void setupAccountInput() {
		// The adapter shares domainList, which is empty until setupEmailSuggestions fills it, so
		// the account dropdown has nothing to offer before the code page is shown.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(hostActivity, R.layout.textview, domainList);
		accountInput = (AutoCompleteTextView) findViewById(R.id.act_account);
		accountInput.setAdapter(adapter);
		// Suggestions may appear after a single typed character.
		accountInput.setThreshold(1);
		accountInput.setDropDownHeight(LayoutParams.WRAP_CONTENT);
		accountInput.addTextChangedListener(new TextWatcher() {
			int lengthBefore = 0;
			int changeStart = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				changeStart = start;
				lengthBefore = s.length();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same backward scan as the password filter: Chinese characters inserted at or
				// after the edit point are deleted.
				if (s.length() > lengthBefore) {
					String t = s.toString();
					char c[] = t.toCharArray();
					for (int i = t.length() - 1, from = changeStart; i >= from; i--) {
						if (appHelper.isChineseChar(c[i])) {
							s.delete(i, i + 1);
						}
					}
				}
			}

		});
		// Done on the keyboard moves focus to the password field (onEditorAction); a dropdown pick
		// marks the account as chosen from the list (onItemClick).
		accountInput.setOnEditorActionListener(this);
		accountInput.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_backbtn:
			goBack();
			break;
		case R.id.bt_accountID:
			// Counted before any check, so taps rejected for network or input problems still raise
			// the reported count.
			attemptCount++;
			appHelper.showKeyboard();
			// The network check comes before validation, so an offline tap shows the network
			// dialog even when the fields are empty.
			if (!appHelper.getHttpClient().isNetworkAvailable()) {
				appHelper.showUpdateDialog(getResources().getString(R.string.NoteNetwork), 2);
				return;
			}
			if (checkAccountLogin()) {
				// Flag 4 starts only after checkAccountLogin has accepted the input and stored
				// accountName and the password.
				runVerifyTask(getResources().getString(R.string.StrTipCER), false, 4);
			}
			break;
		case R.id.tv_codechange:
			cycleVerifyMethod();
			break;
		case R.id.bt_sendcode:
			appHelper.showKeyboard();
			codeText = codeInput.getText().toString();
			// Only emptiness is checked here; the value is later sent as its MD5 hash for methods
			// C and E.
			if (codeText.equals("")) {
				appHelper.showToast("哦？还没输入安全邮箱呢！");
				return;
			}
			if (!appHelper.getHttpClient().isNetworkAvailable()) {
				appHelper.showUpdateDialog(getResources().getString(R.string.NoteNetwork), 2);
				return;
			}
			startCodeVerify();
			break;
		case R.id.tv_cardchange:
		case R.id.tv_questionchange:
		case R.id.tv_superpasschange:
			cycleVerifyMethod();
			break;
		case R.id.bt_sendcard:
			if (!appHelper.getHttpClient().isNetworkAvailable()) {
				appHelper.showUpdateDialog(getResources().getString(R.string.NoteNetwork), 2);
				return;
			}
			appHelper.showKeyboard();
			if (validateCardValues()) {
				startCardVerify();
			}
			break;
		case R.id.tv_namePassportchange:
			// On page 2 the change link does different things: in name mode it moves to the next
			// method; in serial mode it may first flip between the two serial forms.
			if (namePassportMode) {
				cycleVerifyMethod();
			} else {
				// Leaving dynamic mode always returns to the service card form; entering it from
				// the service card form happens only when stepCount is 1, otherwise the next
				// method is shown.
				if(dynamicPassMode){
					dynamicPassMode = !dynamicPassMode;
					
					switchPage(2);
					
					setupServiceCardLayout();
				}else{
					if (stepCount == 1) {
						dynamicPassMode = !dynamicPassMode;
						
						switchPage(2);
						
						setupDynamicPassLayout();
					} else {
						cycleVerifyMethod();
					}
				}
			}
			break;
		case R.id.bt_sendnamePassport:
			if (!appHelper.getHttpClient().isNetworkAvailable()) {
				appHelper.showUpdateDialog(getResources().getString(R.string.NoteNetwork), 2);
				return;
			}
			appHelper.showKeyboard();
			if (namePassportMode) {
				if (validateRealName()) {
					startNameVerify();
				}
			} else if (dynamicPassMode ? validateSerialAndDynamic() : validateSerialAndServiceCard()) {
				startVerifyAfterCheck();
			}
			break;
		case R.id.bt_sendsuperpass:
			if (!appHelper.getHttpClient().isNetworkAvailable()) {
				appHelper.showUpdateDialog(getResources().getString(R.string.NoteNetwork), 2);
				return;
			}
			appHelper.showKeyboard();
			verifySuperPass();
			break;
		case R.id.bt_sendquestion:
			if (!appHelper.getHttpClient().isNetworkAvailable()) {
				appHelper.showUpdateDialog(getResources().getString(R.string.NoteNetwork), 2);
				return;
			}
			appHelper.showKeyboard();
			verifyQuestion();
			break;
		case R.id.iv_helpbtn:
			// Opens help with the computed text size and closes this screen, so the flow's state
			// is lost.
			Intent intent = new Intent(hostActivity, CYSecurity_Help.class);
			intent.putExtra("ActiveHome", 0);
			intent.putExtra("TextSize", textSize);
			hostActivity.startActivity(intent);
			hostActivity.finish();
			break;
		case R.id.tv_privacy_agreement:
			WebLauncher.openUrl(this, "https://app.example/cxgIndex.html#/daggerPrivacyPolicy");
			break;
		default:
			break;
		}
	}
	
	/** handle super password
	 * 
	 */
	private void verifySuperPass() {
		superPassText = superPassInput.getText().toString();
		
		if (superPassText.equals("")) {
			appHelper.showToast("哦？还没输入超级密码呢！");
			return;
		}

		// Only letters and digits, 1 to 50 of them, are accepted; anything else is rejected
		// locally without a request.
		if (superPassText.length() > 50 || !superPassText.matches("[0-9A-Za-z]{1,50}")) {
			appHelper.showConfirmDialog("验证失败：您输入的超级密码不正确，请重新输入。", false, false, null);
			return;
		}
		
		runVerifyTask(getResources().getString(R.string.StrTipCER), false, 6);
	}

	/** handle answer
	 * 
	 */
	private void verifyQuestion() {
		questionAnswer = questionAnswerInput.getText().toString();

		if (questionAnswer.equals("")) {
			appHelper.showToast("哦？还没输入密保问题答案呢！");
			return;
		}

		// Only the length is limited, because the answer is sent as the MD5 of its GBK bytes and
		// may contain any characters.
		if (questionAnswer.length() > 50) {
			appHelper.showConfirmDialog("验证失败：您输入的密保问题答案不正确，请重新输入。", false, false, null);
			return;
		}
		
		runVerifyTask(getResources().getString(R.string.StrTipCER), false, 6);
	}

	/** handle
	 * 
	 */
	private void startVerifyAfterCheck() {
		// Every verification page submits through flag 6; which payload is built depends on
		// methodCode, not on which method started the task.
		runVerifyTask(getResources().getString(R.string.StrTipCER), false, 6);
	}

	/** check input
	 * @return valid or not
	 */
	private Boolean validateSerialAndDynamic() {
		firstInput = namePassportInput.getText().toString();

		if (firstInput.equals("")) {
			appHelper.showToast("哦？还没输入序列号呢！");
			return false;
		}

        secondInput = cardPassInput.getText().toString();

		if (secondInput.equals("")) {
			appHelper.showToast("哦？还没输入动态密码呢！");
			return false;
		}

		// The serial must be 1 to 16 digits and the password 1 to 16 letters or digits; empty
		// fields are reported first as toasts, format errors then as dialogs.
		if (firstInput.length() > 16 || !firstInput.matches("[0-9]{1,16}")) {
			appHelper.showConfirmDialog("验证失败：序列卡号不正确，请您重新输入。", false, false, null);
			return false;
		}

		if (secondInput.length() > 16 || !secondInput.matches("[0-9A-Za-z]{1,16}")) {
			appHelper.showConfirmDialog("验证失败：动态密码不正确，请您重新输入。", false, false, null);
			return false;
		}

		return true;
	}

	/** check input
	 * @return valid or not
	 */
	private Boolean validateSerialAndServiceCard() {
        // Same rules and order as validateSerialAndDynamic; only the messages name a service card
        // number instead of a dynamic password.
        firstInput = namePassportInput.getText().toString();

		if (firstInput.equals("")) {
			appHelper.showToast("哦？还没输入序列号呢！");
			return false;
		}

        secondInput = cardPassInput.getText().toString();

		if (secondInput.equals("")) {
			appHelper.showToast("哦？还没输入服务卡号呢！");
			return false;
		}

		if (firstInput.length() > 16 || !firstInput.matches("[0-9]{1,16}")) {
			appHelper.showConfirmDialog("验证失败：序列卡号不正确，请您重新输入。", false, false, null);
			return false;
		}

		if (secondInput.length() > 16 || !secondInput.matches("[0-9A-Za-z]{1,16}")) {
			appHelper.showConfirmDialog("验证失败：服务卡号不正确，请您重新输入。", false, false, null);
			return false;
		}

		return true;
	}

	/** send card values
	 * 
	 */
	private void startCardVerify() {
		runVerifyTask(getResources().getString(R.string.StrTipCER), false, 6);
	}

	/** check input
	 * @return valid or not
	 */
	private Boolean validateCardValues() {
		cardPart1 = cardValue1.getText().toString();
		cardPart2 = cardValue2.getText().toString();
		cardPart3 = cardValue3.getText().toString();

		if (cardPart1.equals("") || cardPart2.equals("") || cardPart3.equals("")) {
			appHelper.showToast("哦？还有坐标对应数字没输入呢！");
			return false;
		}

		// Each of the three cells needs exactly two letters or digits, e.g. 12, 3a or B7; any
		// other length or character rejects all three.
		if (cardPart1.length() != 2 || !cardPart1.matches("[0-9A-Za-z]{2}") 
			|| cardPart2.length() != 2 || !cardPart2.matches("[0-9A-Za-z]{2}")
			|| cardPart3.length() != 2 || !cardPart3.matches("[0-9A-Za-z]{2}")) {
			appHelper.showConfirmDialog(getResources().getString(R.string.StrNewRetD1), false, false, null);
			return false;
		}

		return true;
	}
	
	/** check input
	 * @return valid or not
	 */
	private Boolean validateRealName() {
        firstInput = namePassportInput.getText().toString();

		if (firstInput.equals("")) {
			appHelper.showToast("哦？还没输入您的真实姓名呢！");
			return false;
		}
        
        secondInput = cardPassInput.getText().toString();
		
		if (secondInput.equals("")) {
			appHelper.showToast("哦？还没输入证件号码呢！");
			return false;
		}
        
		// Only length limits apply here, a name up to 16 characters and an ID up to 25; the page-2
		// watchers already restrict which characters can be typed.
		if (firstInput.length() > 16) {
			appHelper.showConfirmDialog("验证失败：您输入的姓名不正确，请重新输入。", false, false, null);
			return false;
		}
		
		if (secondInput.length() > 25) {
			appHelper.showConfirmDialog("验证失败：您输入的证件号码不正确，请重新输入。", false, false, null);
			return false;
		}

		return true;
	}
	

	// ==================================== verify sub-steps ====================================

	/** verify name, passport number
	 * 
	 */
	private void startNameVerify() {
		runVerifyTask(getResources().getString(R.string.StrTipCER), false, 6);
	}

	/** verify phone / email
	 * 
	 */
	private void startCodeVerify() {
		runVerifyTask(getResources().getString(R.string.StrTipCER), false, 6);
	}


	/** start count down
	 * 
	 */
	private void startCountdown() {
		// Sets 60 before cancelling any earlier countdown, then posts message 7 every 1000 ms
		// after a 500 ms delay; the timer thread only sends messages and the handler changes the
		// button on the UI thread. The first tick shows 确定(59), the sixtieth shows plain 确定 and
		// stops the task.
		countdown = countdownLimit;
		cancelCountdown();
		
		countdownTask = new TimerTask() {
			@Override
			public void run() {
				Message message = Message.obtain();
				message.what = 7;
				messageHandler.sendMessage(message);
			}
		};
		
		timer.schedule(countdownTask, 500, 1000);
	}
	
	/** stop count down
	 * 
	 */
	private void cancelCountdown() {
		// Does nothing when no countdown is scheduled; only the task is cancelled, so the shared
		// Timer can take the next one.
		if (timer != null && countdownTask != null) {
			countdownTask.cancel();
			countdownTask = null;
		}
	}
	
	/** request phone / email verification code
	 * 
	 */
	public void requestVerifyCode() {
		
		// Public and not called within this class; asks the server to send a code by sms or mail
		// for the current sessionId, and reply code 0 starts the resend countdown.
		String url = appHelper.getHttpClient().getServerUrl() + CYJSecure.de(getResources().getString(R.string.StrURLGetCode));
	
		requestParams.clear();
		requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLID), sessionId));
		String method = useSms ? "sms":"mail";
		requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLMETHOD), method));
		
		response = "";
		response = appHelper.getHttpClient().post(url, requestParams);
		
		// An empty response falls through every branch, so no message is posted for it.
		if (!response.equals("")) {
			// A "cancel" reply returns without posting any message or dismissing the dialog.
			if (response.equals("cancel")) {
				return;
			}
			
			if (response.contains("timed")) {
				handleResult("timed", false);
				return;
			}
			
			busyTask.dismissDialog();	// must after analysis 'timed out'
			
			if (response.contains(getResources().getString(R.string.StrURLFlag))) {
				try {
					JSONObject jo = new JSONObject(response);
					String responseCode = jo.getString(getResources().getString(R.string.StrRETGETCODE));

					if (responseCode.equals("0")) {
						startCountdown();
					} else {
						// Non-zero codes are not final, so no statistics report is sent for them.
						handleResult(responseCode, false);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					handleResult("99", false);
				}
			} else {	// 未返回数据
				handleResult("99", false);
			}
		}
		
	}

	// ==================================== submit ====================================
	
	/** submit the verification value
	 * 
	 */
	public void submitCardBind() {
		// Marks this as a verification submit for the statistics report and builds the payload
		// from the current method's inputs.
		cardBindFlag = true;
		actionCode = "2N";
		String url = appHelper.getHttpClient().getServerUrl() + CYJSecure.de(getResources().getString(R.string.StrURLCer2));
		
		String cerText = buildVerifyPayload();
		
		// buildVerifyPayload returns "" for letters it does not handle, and that is reported as
		// code 4, which returns to page 0.
		if (cerText.equals("")) {		// 校验码组装错误
			handleResult("4", true);
			return;
		}

		requestParams.clear();		
		requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLCER2), cerText));
		requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLID), sessionId));
		
		response = "";
		response = appHelper.getHttpClient().post(url, requestParams);
		
		if (!response.equals("")) {
			if (response.equals("cancel")) {
				// A cancelled submit still sends the statistics report through message 15, with no
				// toast text.
				messageHandler.obtainMessage(15).sendToTarget();
				return;
			}
			
			if (response.contains("timed")) {
				handleResult("timed", true);
				return;
			}
			
			if (response.contains(getResources().getString(R.string.StrURLFlag))) {
				try {
					JSONObject jo = new JSONObject(response);
					String responseCode = jo.getString(getResources().getString(R.string.StrURLCER2));

					if (responseCode.equals("0")) {
						// Code 0 accepts this method; message 10 then runs the task again with
						// flag 7.
						messageHandler.obtainMessage(10).sendToTarget();
					} else {
						// Other codes pass the reply's optional bindMsg, which
						// handleResultWithMessage shows only for code 1043.
						handleResultWithMessage(responseCode, true, jo.optString("bindMsg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					handleResult("99", true);
				}
			} else {	// 未返回数据
				handleResult("99", true);
			}
		
		}
	}

	/**
	 * Builds the verification string as the method letter followed by its data; for example method
	 * D with labels A1, B2, C3 and cells 12, 34, 56 gives DA1B2C3123456.
	 */
	private String buildVerifyPayload() {
		String verifyBlock = "";

		switch (methodCode) {
		case 'A':
			verifyBlock = methodCode + firstInput + "@" + secondInput;
			break;
		case 'C':
		case 'E':
			// Codes C and E send the lowercase MD5 hex of the entered code, never the code itself.
			String md5Code = AppSettingsManager.md5HexOfString(codeText).toLowerCase();
			verifyBlock = methodCode + md5Code;
			break;
		case 'D':
			String cText1 = cardPoint1.getText().toString();
			String cText2 = cardPoint2.getText().toString();
			String cText3 = cardPoint3.getText().toString();
			verifyBlock = methodCode + cText1 + cText2 + cText3 + cardPart1 + cardPart2 + cardPart3;
			break;
		case 'F':
			if (namePassportMode) {
				// Name mode hashes the ID number first, then '@', then the name, as GBK bytes: ID
				// 1234 and name N hash the bytes of "1234@N". If GBK were unsupported the hash
				// stays "" and only the letter F is sent.
				String idAndName = secondInput + "@" + firstInput;
				String md5Name = "";
				try {
					md5Name = AppSettingsManager.md5Hex(idAndName.getBytes("GBK")).toLowerCase();
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
				verifyBlock = methodCode + md5Name;
			} else {
				// Outside name mode the same order, ID field then '@' then first field, is sent as
				// plain text.
				verifyBlock = methodCode + secondInput + "@" + firstInput;
			}
			break;
		case 'G':
			String md5Question = "";
			try {
				// The answer is sent as the lowercase MD5 of its GBK bytes, with the same
				// empty-hash case as method F.
				md5Question = AppSettingsManager.md5Hex(questionAnswer.getBytes("GBK")).toLowerCase();
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
			verifyBlock = methodCode + md5Question;
			break;
		case 'H':
			// The super password is the one value sent exactly as typed.
			verifyBlock = methodCode + superPassText;
			break;
		default:
			break;
		}
		
		return verifyBlock;
	}
	
	/** bind
	 * 
	 */
	public void submitBind() {
		// Sends the final activation or binding request; cardBindFlag false makes the statistics
		// report include account, attempt count, domain and method.
		cardBindFlag = false;
		String url;
		
		if (isActiveMode) {
			url = appHelper.getHttpClient().getServerUrl() + CYJSecure.de(getResources().getString(R.string.StrURLGetSn));
			actionCode = "0N";
		} else {
			url = appHelper.getHttpClient().getServerUrl() + CYJSecure.de(getResources().getString(R.string.StrURLReqAdd));
			actionCode = "1N";
		}
		
		requestParams.clear();
		requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLID), sessionId));
		if (!isActiveMode) {
			requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLSNID), snId));
			
			// Server time is treated as milliseconds and cut to whole minutes, e.g. 1,200,000 ms
			// gives 20, which goes into otp6 with the stored serial as the secret.
			long minutes = appHelper.getServerTime();
			minutes = minutes / 60 / 1000;
			// Written by saveSerial on an earlier activation; the "" default applies when none was
			// stored.
			String secret = appHelper.getString(getResources().getString(R.string.StrCfgKeySerialValue), "");
			
			String otp = CYJSecure.otp6(CYJSecure.de(secret), Long.toString(minutes));
			requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLOTP), otp));
		} else {
			// Activation sends this device's MD5 id unless verifyClientId has already delivered it
			// since the last return to page 0.
			if (!clientIdSent) {
				requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrKeyClientId), appHelper.getMd5()));
			}
		}
		
		response = "";
		response = appHelper.getHttpClient().post(url, requestParams);
		
		if (!response.equals("")) {
			if (response.equals("cancel")) {
				messageHandler.obtainMessage(15).sendToTarget();
				return;
			}
			
			if (response.contains("timed")) {
				// The first timeout retries quietly through message 10 (task flag 7); a second one
				// in a row clears the retry flag and reports the timeout as final.
				if (resendPending == false) {
					resendPending = true;
					messageHandler.obtainMessage(10).sendToTarget();
				} else {
					resendPending = false;
					handleResult("timed", true);
				}
				return;
			}
			
			if (response.contains(getResources().getString(R.string.StrURLFlag))) {
				try {
					JSONObject jo = new JSONObject(response);
					String responseCode;
					
					if (!isActiveMode) {
						responseCode = jo.getString(getResources().getString(R.string.StrRETREQADD));
					} else {
						responseCode = jo.getString(getResources().getString(R.string.StrRETGETSN));
					}
					
					// Codes 9, 10 and 11 keep the progress dialog open because handleResult
					// retries them once through message 12 with flag 11.
					Boolean willRetry = responseCode.equals("9") || responseCode.equals("10") || responseCode.equals("11");
					if (!willRetry) {	// 停止 '请稍后' 对话框，提示处理结果
						busyTask.dismissDialog();
					}
					
					if (responseCode.equals("0")) {
						if (isActiveMode) {
							// Only activation sets this stored flag on success.
							appHelper.putValue(hostActivity.getResources().getString(R.string.StrKeyMDBool), true);
						}
						String bindId = jo.getString(getResources().getString(R.string.StrURLBindId));
						String masterName = jo.getString(getResources().getString(R.string.StrURLCNMASTER));
						// Saves the bind id and master name from the reply together with the typed
						// account name.
						accountStore.saveAccountInfo(bindId, masterName, accountName);
						
						if (isActiveMode) {
							// Activation also keeps the issued serial and its id, unless
							// saveSerial finds one already stored.
							saveSerial(jo.getString(getResources().getString(R.string.StrURLSN)), jo.getString(getResources().getString(R.string.StrURLSNID)));
							
							actionCode = "0Y";
							String message = getResources().getString(R.string.StrURLBindResult0);
							messageHandler.obtainMessage(15, message).sendToTarget();
						} else {
							actionCode = "1Y";
							StatService.onEvent(this, "TongjiBangDingAccount", "绑定账号", 1);
							
							String message = getResources().getString(R.string.StrURLBindResult);
							messageHandler.obtainMessage(15, message).sendToTarget();
						}
						
						// Notifies listeners of this action, starts the push service, then leaves
						// for the result screen, which finishes this activity.
						Intent intent = new Intent("com.ixraro.dj.msg");
						sendBroadcast(intent);
						// mqtt server
						Intent mqttIntent = new Intent(this, MqttPushService.class);
						mqttIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mqttIntent.setAction(MqttPushService.startAction);
						startService(mqttIntent);
						
						openResponseActivity();
					} else {
						// Every failure here is final, so the statistics report is sent before the
						// message.
						handleResult(responseCode, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handleResult("99", true);
				}
				
			} else {	// 未返回数据
				handleResult("99", true);
			}
			
		}
	}
	
	
	// ==================================== reset ====================================

	private void goBack() {
		// Stops any code countdown first. Page 0 leaves for the response screen and finishes; any
		// verification page returns to page 0, which resets the step state.
		cancelCountdown();
		
		exitAllowed = true;
		resetAllowed = true;
		
		Intent intent;
		switch (flipper.getDisplayedChild()) {
		case 0:	// 退出账号检测界面
			intent = new Intent(hostActivity, CYSecurity_ResponseShared.class);
			intent.putExtra(getResources().getString(R.string.StrExtKeyFActive), false);
			intent.putExtra(getResources().getString(R.string.StrExtKeyABSUC), isActiveMode);
			hostActivity.startActivity(intent);
			hostActivity.finish();
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			switchPage(0);
			break;
		default:
			break;
		}
	}

	/** check account
	 * @return
	 */
	private Boolean checkAccountLogin() {
		
		// Lowercased before every check and before hashing, so the same account typed in any case
		// gives the same MD5.
		accountName = accountInput.getText().toString().toLowerCase();
		if (accountName.equals("")) {
			appHelper.showToast(getResources().getString(R.string.StrEnterAccount));
			return false;
		}
		
		accountPassHash = accountPassInput.getText().toString();
		if (accountPassHash.equals("")) {
			appHelper.showToast(getResources().getString(R.string.StrEnterAccountPass));
			return false;
		}
					
		// Length limits are checked only after both fields are non-empty: account 5 to 38
		// characters, password 4 to 16.
		if ((accountName.length() < 5) || (accountName.length() > 38)) {
			appHelper.showConfirmDialog(getResources().getString(R.string.StrEnterAccountLength), false, false, null);
			return false;
		}
			
		if ((accountPassHash.length() < 4) || (accountPassHash.length() > 16)) {
			appHelper.showConfirmDialog(getResources().getString(R.string.StrEnterAccountPassLength), false, false, null);
			return false;
		}		
		
		String accountMd5Tail = AppSettingsManager.md5HexOfString(accountName);
		
		if (accountMd5Tail != null) {
			// The last five hex characters of the account MD5 are compared with the values stored
			// in the local account table.
			accountMd5Tail = accountMd5Tail.substring(accountMd5Tail.length() - 5);			// last 5 chars of the account MD5
		} else {
			appHelper.showConfirmDialog(getResources().getString(R.string.StrEnterAccountMD5), false, false, null);
			return false;
		}
		
		Cursor cursor = null;
		
		try {
			cursor = accountStore.getDb().query(getResources().getString(R.string.StrSqKeySAAccount), null);

			// Each row holds separator-terminated segments, and a segment the account's MD5 tail
			// ends with refuses the login. The index math steps over a one-character separator:
			// with separator S, the value xSyS compares x, then y, then stops.
			while (cursor.moveToNext()) {
				String storedMd5Tails = cursor.getString(cursor.getColumnIndexOrThrow(cursor.getColumnName(PushDbManager.keyToId(PushDbManager.DbKey.LoginAccountPWS.getName()))));
				if (storedMd5Tails != null && !storedMd5Tails.equals("")) {
					int first = storedMd5Tails.indexOf(getResources().getString(R.string.StrBreakFlag));
					int last = 0;
					
					while (first != -1) {
						if (accountMd5Tail.endsWith(storedMd5Tails.substring(last, (last + first)))) {
							appHelper.showConfirmDialog(getResources().getString(R.string.StrEnterAccountCheckMD5), false, false, null);
							return false;
						} else {
							last = last + first + 1;
							
							if (last > storedMd5Tails.length()) {
								break;
							} else {
								first = storedMd5Tails.substring(last).indexOf(getResources().getString(R.string.StrBreakFlag));
							}
						}
					}
				} else {
					// A row with no stored value refuses the login as well.
					appHelper.showConfirmDialog(getResources().getString(R.string.StrEnterAccountMD5), false, false, null);
					return false;
				}
			}
		} catch (Exception e) {
			// Errors reading the table are only logged, so the remaining row checks are skipped
			// and the login goes ahead.
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		if (accountFromList) {
			int index = accountName.indexOf("@");
			if (index < 0) {
				emailDomain = "phone";
			} else {
				emailDomain = accountName.substring(index + 1, accountName.length());
			}
		} else {
			emailDomain = "no";
		}
		return true;
	}

	/** check
	 * 
	 */
	public void verifyAccountCert() {

		// Public and not called within this class; posts the account with a fixed domain suffix
		// and the password MD5, then the reply decides whether login fails, needs a client-id
		// check, or continues to the steps via message 5.
		String url = appHelper.getHttpClient().getServerUrl() + CYJSecure.de(getResources().getString(R.string.StrURLCerUse));
		
		// From here on the field holds the hash rather than the typed text.
		accountPassHash = AppSettingsManager.md5HexOfString(accountPassHash).toLowerCase();		// 传md5值
		
		requestParams.clear();
		requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLCN), accountName + "@dj.example"));
		requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLCER), accountPassHash));
		requestParams.add(new BasicNameValuePair("isCheckDj", "1"));
		
		response = "";
		response = appHelper.getHttpClient().post(url, requestParams);

		// A cancelled request closes the connection and posts nothing.
		if ("cancel".equals(response)) {
			appHelper.getHttpClient().closeConnection();
			return;
		}
		
		if (response.contains("timed")) {
			appHelper.getHttpClient().closeConnection();
			handleResult("timed", false);
			return;
		}
		
		if (!"".equals(response) && (response != null) && response.contains(getResources().getString(R.string.StrURLFlag))) {
			
			try {
				JSONObject jo = new JSONObject(response);
				
				methodCodes = jo.getString(getResources().getString(R.string.StrURLCER));

				String regex = "0[A-H]{0,4}";
				// A reply that is not '0' plus up to four letters A to H is an error code, e.g.
				// "A3" or "1043", and goes to the error handler with any bindMsg.
				if (!methodCodes.matches(regex)) {	// 账号验证返回码
					appHelper.getHttpClient().closeConnection();
					handleResultWithMessage(methodCodes, false, jo.optString("bindMsg"));
					return;
				} else {
					// A 'B' among the method letters is reported as a timeout.
					if (methodCodes.contains("B")) {
						handleResult("timed", false);
						appHelper.getHttpClient().closeConnection();
						return;
					}
				}

				serverInfo = jo.getString(getResources().getString(R.string.StrURLINFO));

				sessionId = jo.getString(getResources().getString(R.string.StrURLID));
				otpFlag = jo.getString("checkDjOtp");
			
				// This branch runs only when the reply names a client id; in bind mode a master
				// account already stored locally stops the flow with message 9.
				if (response.contains(getResources().getString(R.string.StrURLCID))) {
					if (!isActiveMode) {
						if (response.contains(getResources().getString(R.string.StrURLCNMASTER))) {
							String masterName = jo.getString(getResources().getString(R.string.StrURLCNMASTER));
							if (masterName != null) {
								String masterLogin = accountStore.getLoginAccount(masterName);
								if (masterLogin != null && !masterLogin.equals("")) {
									String secondaryBindMessage = getResources().getString(R.string.StrEnterAccountCheckMD5);
									messageHandler.obtainMessage(9, secondaryBindMessage).sendToTarget();		
									appHelper.getHttpClient().closeConnection();
									return;
								}
							}
						}
					}
					
					String clientIdTail = jo.getString(getResources().getString(R.string.StrURLCID));
	
					// The tail "zzzzzz" maps straight to error 16.
					if ("zzzzzz".equals(clientIdTail)) {
						handleResult("16", false);
						return;
					} else if (clientIdTail != null && clientIdTail.matches("[0-9A-Fa-f]{6}")) {		// client id has to match this device
						String deviceMd5 = appHelper.getMd5();
						// The device id must be 'a' plus 32 hex digits; its last six are compared
						// exactly, so case matters. A match runs the task with flag 13, a mismatch
						// is error 16, and a tail or device id in any other form falls through to
						// message 5.
						if (deviceMd5 != null && deviceMd5.matches("a[0-9A-Fa-f]{32}")) {
							String subStr1 = deviceMd5.substring(deviceMd5.length() - 6);
							
							if (clientIdTail.equals(subStr1)) {
								busyTask.dismissDialog();
								messageHandler.obtainMessage(12, Integer.valueOf(13)).sendToTarget();
							} else {
								handleResult("16", false);
							}
							return;
						}
					}
				}
				
				// When the code is just "0" no step page follows, so the dialog is left open while
				// message 5 moves on.
				if (!methodCodes.equals("0")) {
					busyTask.dismissDialog();
				}
				messageHandler.obtainMessage(5).sendToTarget();
				
			} catch (Exception e) {
				e.printStackTrace();
				appHelper.getHttpClient().closeConnection();
				handleResult("99", false);
			}
		} else {	// 未返回数据
			appHelper.getHttpClient().closeConnection();
			handleResult("99", false);
		}
	}

	/** save device serial number
	 * @param sn
	 * @param snId
	 */
	private void saveSerial(String sn, String snId) {
		// Writes the serial only once: if the flag is already set, later activations leave the
		// stored serial and id unchanged.
		serialSaved = appHelper.getBoolean(getResources().getString(R.string.StrCfgKeySerial), false);
		
		if (!serialSaved) {
			appHelper.putValue(getResources().getString(R.string.StrCfgKeySerial), true);
			// Stored as returned by CYJSecure.en; submitBind passes it back through CYJSecure.de
			// before using it as the OTP secret.
			appHelper.putValue(getResources().getString(R.string.StrCfgKeySerialValue), CYJSecure.en(sn));
			appHelper.putValue(getResources().getString(R.string.StrCfgKeySerialId), snId);
		}
	}

	/** show result
	 * 
	 */
	private void openResponseActivity() {
		// The connection is closed before leaving, and the result screen gets the mode so it can
		// tell activation from binding.
		appHelper.getHttpClient().closeConnection();
		Intent intent = new Intent(hostActivity, CYSecurity_ResponseShared.class);
		intent.putExtra(getResources().getString(R.string.StrExtKeyFActive), false);
		intent.putExtra(getResources().getString(R.string.StrExtKeyABSUC), isActiveMode);
		intent.putExtra(getResources().getString(R.string.StrExtKeySet), false);
		hostActivity.startActivity(intent);
		hostActivity.finish();		// all success, finish the page
	}

	// ==================================== init other ====================================
	
	/** title bar
	 * 
	 */
	private void initTitleBar() {
		
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.layout_abTitle);
		
		titleView = (TextView) titleLayout.findViewById(R.id.tv_titleName);
		titleView.setText(getResources().getString(R.string.active_bind));
		titleView.setTextSize(appHelper.getLargeTextSize());
		
		helpImage = (ImageView) titleLayout.findViewById(R.id.iv_helpbtn);
		helpImage.setOnClickListener(this);
		helpImage.setImageResource(R.drawable.icon_title_help);
		
		backButton = (Button) titleLayout.findViewById(R.id.bt_backbtn);
		backButton.setOnClickListener(this);
		
		backButton.setVisibility(View.VISIBLE);
		
		// The help button shows only in activation mode; switchPage(0) applies the same rule when
		// returning to page 0.
		if (isActiveMode) {
			helpImage.setVisibility(View.VISIBLE);	// 是否需要显示帮助按钮
		} else {
			helpImage.setVisibility(View.GONE);
		}
	}

	/** text size
	 * 
	 */
	private void computeTextSize() {
		LayoutScaler scaler = new LayoutScaler(hostActivity, 10.0, 12.0);
		// Screens at least 800 px tall use a factor of 0.9, smaller ones 0.8; the result is only
		// passed to the help screen.
		if (appHelper.getDisplayMetrics().heightPixels >= 800) {
			textSize = scaler.scaleTextSize(0.9);
		} else {
			textSize = scaler.scaleTextSize(0.8);
		}
	}		

	// ==================================== system ====================================

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so it steps back through the pages instead of closing the activity
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();
			return true;
		}
		
		// Enter hides the account dropdown and moves to the password, then still reaches the
		// default key handling.
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getRepeatCount() == 0) {
			accountInput.dismissDropDown();
			accountPassInput.requestFocus();
			appHelper.scheduleKeyboard(500);
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			accountInput.dismissDropDown();
			accountPassInput.requestFocus();
			appHelper.scheduleKeyboard(500);
		}
		
		// Returning false lets the input method's default handling run as well.
		return false;
	}

	// ==================================== step ====================================

	/** change display
	 * @param index
	 */
	private void switchPage(int index) {
		flipper.setDisplayedChild(index);
		
		// Returning to page 0 resets the step flags and clientIdSent, clears the password and
		// closes the connection, so the next login restarts the method rotation and resends the
		// client id.
		if (index == 0) {
			if(isActiveMode) {
				helpImage.setVisibility(View.VISIBLE);	// 是否需要显示帮助按钮
			} else {
				helpImage.setVisibility(View.GONE);
			}
			
			titleView.setText(getResources().getString(R.string.active_bind));
			titleView.setTextSize(appHelper.getLargeTextSize());

			accountPassInput.setText("");

			stepPending = false;
			stepDone = false;
			stepSwitched = false;
			
			clientIdSent = false;
			
			appHelper.getHttpClient().closeConnection();
		} else {
			// Verification pages share one title and always hide help.
			titleView.setText("安全验证");
			titleView.setTextSize(appHelper.getLargeTextSize());
			backButton.setVisibility(View.VISIBLE);
			helpImage.setVisibility(View.GONE);
		}
	}

	/** show serial with dynamic password or service card
	 * 
	 */
	private void showSerialLayout() {
		switchPage(2);
		
		// Page 2 is shown first, then filled with whichever serial form dynamicPassMode picks.
		if (dynamicPassMode) {
			setupDynamicPassLayout();
		} else {
			setupServiceCardLayout();
		}
	}
	
	/** show serial and dynamic
	 * 
	 */
	private void setupDynamicPassLayout() {
        namePassportInput.setText("");
        cardPassInput.setText("");
		
		namePassportInput.setHint("请输入贴身密保序列号");
        namePassportInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        cardPassInput.setHint("请输入动态密码");
        // setFilters replaces the 18-character limit that the name layout set on the same field.
        cardPassInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) } );
        cardPassInput.setInputType(InputType.TYPE_CLASS_TEXT);
        
        noteView.setText("*提示：请输入已绑定贴身密保的序列号（贴身密保背面）以及动态密码。");

        // The submit button and change link each get half of screenWidth, e.g. 288 px when
        // screenWidth is 576.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 2, LayoutParams.WRAP_CONTENT);
        sendNamePassportButton.setLayoutParams(params);
        namePassportChangeView.setLayoutParams(params);
        
        addSerialWatchers(); 
	}
	
	private void addSerialWatchers(){
        namePassportInput.removeTextChangedListener(nameWatcher);
        cardPassInput.removeTextChangedListener(cardWatcher);
        namePassportInput.addTextChangedListener(nameWatcher = new TextWatcher() {
    		int lengthBefore = 0;
    		int changeStart = 0;

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {                           

    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    			lengthBefore = s.length();
    			changeStart = start;
    		}

    		@Override
    		public void afterTextChanged(Editable s) {
    			// Only the character at the edit point is checked: a typed non-digit there is
    			// deleted.
    			if (s.length() > lengthBefore && (s.charAt(changeStart)-48 < 0 || s.charAt(changeStart)-48 > 9)) {
    				s.delete(changeStart, changeStart + 1);
    			}
    		}

    	});
    	
    	cardPassInput.addTextChangedListener(cardWatcher = new TextWatcher() {
    		int lengthBefore = 0;
    		int changeStart = 0;

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {                           

    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    			changeStart = start;
    			lengthBefore = s.length();
    		}

    		@Override
    		public void afterTextChanged(Editable s) {
    			if (s.length() > lengthBefore) {
    				String t = s.toString();
    				char c[] = t.toCharArray();
    				// Each character from the edit point onward that is not a letter or digit
    				// causes one deletion at the edit point.
    				for (int i = changeStart; i < t.length(); i++) {
    					String tem = String.valueOf(c[i]);
    					if (!tem.matches("[0-9A-Za-z]{1,16}")) {
    						s.delete(changeStart, changeStart + 1);
    					}
    				}
    			}
    		}

    	});
	}
	
	/** show serial and service card
	 * 
	 */
	private void setupServiceCardLayout() {
        // Same as setupDynamicPassLayout with service-card wording; both clear the fields first so
        // values do not carry across forms.
        namePassportInput.setText("");
        cardPassInput.setText("");
		
		namePassportInput.setHint("请输入贴身密保序列号");
        namePassportInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        cardPassInput.setHint("请输入服务卡号");
        cardPassInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) } );
        cardPassInput.setInputType(InputType.TYPE_CLASS_TEXT);
        
        noteView.setText("*提示：请输入已绑定贴身密保的序列号（贴身密保背面）以及服务卡号。");

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 2, LayoutParams.WRAP_CONTENT);
        sendNamePassportButton.setLayoutParams(params);
        namePassportChangeView.setLayoutParams(params);
        
        addSerialWatchers();
	}
	
	/** show card
	 * @param cardPoints
	 */
	 private void showCardPage(String cardPoints) {
		 switchPage(3);
		 
		 fillCardPoints(cardPoints);
	 }
	 
	 /** show server card password point, server card password editor
	  * @param cardPoint
	  */
	 private void fillCardPoints(String cardPoint) {		 
		cardPoint1 = (TextView) findViewById(R.id.tv_cardpoint1);
		cardPoint2 = (TextView) findViewById(R.id.tv_cardpoint2);
		cardPoint3 = (TextView) findViewById(R.id.tv_cardpoint3);
		
		cardPoint1.setText("");
		cardPoint2.setText("");
		cardPoint3.setText("");
        
        // Expects exactly 10 characters whose last six are three letter-digit coordinates, e.g. a
        // value ending A1B2C3 shows A1, B2 and C3; the first four are not used. Any other form
        // returns to page 0 via message 6.
        if (cardPoint == null || cardPoint.length() != 10) {
        	messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRet99)).sendToTarget();
        	return;
        }
        
        String point1 = cardPoint.substring(4, 6);
        if (!point1.matches("[A-Za-z][0-9]")) {
        	messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRet99)).sendToTarget();
        	return;
        }
        cardPoint1.setText(point1);
        
        String point2 = cardPoint.substring(6, 8);
        if (!point2.matches("[A-Za-z][0-9]")) {
        	messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRet99)).sendToTarget();
        	return;
        }
        cardPoint2.setText(point2);
        String point3 = cardPoint.substring(8, 10);
        if (!point3.matches("[A-Za-z][0-9]")) {
        	messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRet99)).sendToTarget();
        	return;
        }
        cardPoint3.setText(point3);
        
        cardValue1 = (EditText) findViewById(R.id.et_cardvalue1);
        cardValue2 = (EditText) findViewById(R.id.et_cardvalue2);
        cardValue3 = (EditText) findViewById(R.id.et_cardvalue3);
        
		cardValue1.setText("");
		cardValue2.setText("");
		cardValue3.setText("");
		
		// Focus moves on after two characters, and delete in an empty cell moves back, so the
		// three cells type like one field.
		cardValue1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 2) {
					cardValue2.requestFocus();
				}
			}
		});
		
		cardValue2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 2) {
					cardValue3.requestFocus();
				}
			}
		});
		
		cardValue2.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (cardValue2.length() == 0) {
						cardValue1.requestFocus();
					}
				}
				return false;
			}
		});
		
		cardValue3.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (cardValue3.length() == 0) {
						cardValue2.requestFocus();
					}
				}
				return false;
			}
		});
		
        LinearLayout.LayoutParams params;
        // With a single method there is no change link to show, so the button takes the full
        // width.
        if (stepCount == 1) {
        	params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	sendCardButton.setLayoutParams(params);
    	} else {
    		params = new LinearLayout.LayoutParams(screenWidth / 2, LayoutParams.WRAP_CONTENT);
    		sendCardButton.setLayoutParams(params);
    		cardChangeView.setLayoutParams(params);
    	}
	}
	 
	/** show name and id number
	 * 
	 */
	private void showNameLayout() {
		switchPage(2);
		
		setupNameInputs();
	}		
	
	/** show name and id number
	 * 
	 */
	private void setupNameInputs() {
        namePassportInput.setText("");
        cardPassInput.setText("");
		
		namePassportInput.setHint(getResources().getString(R.string.StrEnterName));
        namePassportInput.setInputType(InputType.TYPE_CLASS_TEXT);
        
        cardPassInput.setHint(getResources().getString(R.string.StrEnterNameCard));
        // Allows 18 characters for the ID; the card watcher lets only the 18th be an X.
        cardPassInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) } );
		
        noteView.setText(getResources().getString(R.string.StrNameNote));
              
        LinearLayout.LayoutParams params;
        if (stepCount == 1) {
        	params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	sendNamePassportButton.setLayoutParams(params);
    	} else {
    		params = new LinearLayout.LayoutParams(screenWidth / 2, LayoutParams.WRAP_CONTENT);
    		sendNamePassportButton.setLayoutParams(params);
    		namePassportChangeView.setLayoutParams(params);
    	}
        
		// The name filters are attached last, after the fields were cleared and reconfigured.
		addNameWatchers();
	}

	/** show question
	 * @param question
	 */
	 private void showQuestionPage(String question) {
		switchPage(4);
        
        fillQuestion(question);
	 }

	/** show question
	 * @param question
	 */
	private void fillQuestion(String question) {
		questionView = (TextView) findViewById(R.id.tv_question);
		
		questionView.setText("");

		// A question of one character or less, including the "" or null lookupCode returns for a
		// missing hint, goes back to page 0 via message 6.
		if (question == null || question.length() <= 1) {
			messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRet99)).sendToTarget();
        	return;
        } else {
        	questionView.setText("问题：" + question);
        }

        questionAnswerInput = (EditText) findViewById(R.id.et_queAnswer);
		questionAnswerInput.setText("");
		questionAnswerInput.setHint("请输入密保问题答案");
		
		sendQuestionButton = (Button) findViewById(R.id.bt_sendquestion);
		sendQuestionButton.setOnClickListener(this);
		
		questionChangeView = (TextView) findViewById(R.id.tv_questionchange);
		questionChangeView.setText(Html.fromHtml("<u>更换验证方式</u>"));
		questionChangeView.setTextSize(appHelper.getMediumTextSize());
		questionChangeView.setOnClickListener(this);
		
        LinearLayout.LayoutParams params;
        // Same width rule as the other pages: full width with one method, halves otherwise.
        if (stepCount == 1) {
        	params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	sendQuestionButton.setLayoutParams(params);
    	} else {
    		params = new LinearLayout.LayoutParams(screenWidth / 2, LayoutParams.WRAP_CONTENT);
    		sendQuestionButton.setLayoutParams(params);
    		questionChangeView.setLayoutParams(params);
    	}
	}

	/** show super password
	 * 
	 */
	private void showSuperPassPage() {
		switchPage(5);
		
		setupSuperPass();
	}
	
	/** show super password
	 * 
	 */
	private void setupSuperPass() {
		superPassInput = (EditText) findViewById(R.id.et_superPass);
		superPassInput.setText("");
		
		sendSuperPassButton = (Button) findViewById(R.id.bt_sendsuperpass);
		sendSuperPassButton.setOnClickListener(this);
		
		superPassChangeView = (TextView) findViewById(R.id.tv_superpasschange);
		superPassChangeView.setText(Html.fromHtml("<u>更换验证方式</u>"));
		superPassChangeView.setTextSize(appHelper.getMediumTextSize());
		superPassChangeView.setOnClickListener(this);
		
        LinearLayout.LayoutParams params;
        // Same width rule as the other pages: full width with one method, halves otherwise.
        if (stepCount == 1) {
        	params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	sendSuperPassButton.setLayoutParams(params);
    	} else {
    		params = new LinearLayout.LayoutParams(screenWidth / 2, LayoutParams.WRAP_CONTENT);
    		sendSuperPassButton.setLayoutParams(params);
    		superPassChangeView.setLayoutParams(params);
    	}
	}
	
	/** show phone / email
	 * 
	 */
	private void showCodePage() {
		switchPage(1);
		
		setupCode();
		// Runs the task with flag 5 as soon as the page is shown, before anything is typed.
		runVerifyTask(getResources().getString(R.string.StrTipCER), false, 5);
	}
	
	/** show phone / email
	 * 
	 */
	private void setupCode() {
		setupEmailSuggestions();
		
		sendCodeButton = (Button) findViewById(R.id.bt_sendcode);
		sendCodeButton.setOnClickListener(this);
		
		codeChangeView = (TextView) findViewById(R.id.tv_codechange);
		codeChangeView.setText(Html.fromHtml("<u>更换验证方式</u>"));
		codeChangeView.setTextSize(appHelper.getMediumTextSize());
		codeChangeView.setOnClickListener(this);
		
        LinearLayout.LayoutParams params;
        if (stepCount == 1) {
        	params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	sendCodeButton.setLayoutParams(params);
    	} else {
    		params = new LinearLayout.LayoutParams(screenWidth / 2, LayoutParams.WRAP_CONTENT);
    		sendCodeButton.setLayoutParams(params);
    		codeChangeView.setLayoutParams(params);
    	}
	}
	
	/** email suggestions
	 * 
	 */
	private void setupEmailSuggestions() {
		final String[] domains = { "company.example", "game.sohu.com", "qq.com", "163.com", "sohu.com", "17173.com", "126.com", "sina.com", "vip.qq.com",
				"hotmail.com", "foxmail.com", "sogou.com", "yahoo.com", "yahoo.com.cn", "yahoo.cn", "263.net", "gmail.com", "msn.com", "tom.com", "partner.example",};
			
		// Appends the domains on every call; both dropdown adapters are built on this same list.
		for (int i = 0; i < domains.length; i++) {
			domainList.add(domains[i]);
		}
			
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(hostActivity, R.layout.textview, domainList);
			
		codeInput = (AutoCompleteTextView) findViewById(R.id.et_peCercode);
		codeInput.setText("");
		codeInput.setAdapter(adapter);
		codeInput.setThreshold(1);
		codeInput.setDropDownHeight(LayoutParams.WRAP_CONTENT);
		codeInput.addTextChangedListener(new TextWatcher() {
			int lengthBefore = 0;
			int changeStart = 0;
				
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Rebuilds the dropdown on each change: a 1 to 11 digit entry is offered as typed,
				// then up to five addresses. Without '@', the first five domains are appended;
				// with '@', only domains starting with the text after it. Example: "abc" and
				// "abc@" both offer the first five domains.
				adapter.clear();
				String t = s.toString();
				if (t.matches("[0-9]{1,11}")) {
					adapter.add(t);
				}

				int suggestionCount=0;
				for (int i = 0; i < domains.length && suggestionCount < 5; i++) {
					int index = t.indexOf("@");
					if (index < 0) { 
						adapter.add(t + "@" + domains[i]);
						suggestionCount++;
					} else if (domains[i].indexOf(t.substring(index + 1)) == 0) {
						adapter.add(t.substring(0, index + 1) + domains[i]);
						suggestionCount++;
					}
					adapter.notifyDataSetChanged();
					if (adapter != null) {
						codeInput.showDropDown();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				changeStart = start;
				lengthBefore = s.length();
			}
	
				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > lengthBefore) {
						String t = s.toString();
						char c[] = t.toCharArray();
						// Each Chinese character found from the edit point onward causes one
						// deletion at the edit point.
						for (int i = changeStart; i < t.length(); i++) {
							if (appHelper.isChineseChar(c[i])) {
								s.delete(changeStart, changeStart + 1);
							}
						}
					}
				}
				
			});
			codeInput.setOnEditorActionListener(this);
			codeInput.setOnItemClickListener(this);
		}
	
	/** look up the server hint for a verify method
	 * 
	 */
	private String lookupCode(char key) {
		// Returns "" while the map is empty and null for a letter with no hint; fillCardPoints and
		// fillQuestion both treat either as an error.
		if (codeMap.size() > 0) {
			return codeMap.get(String.valueOf(key));
		} else {
			return "";
		}
	}

	/** show next page
	 * 
	 */
	private void cycleVerifyMethod() {
		// Rotates from the last method letter to the first and back, one per change-link tap,
		// using the three flags as the position: four letters give indexes 3, 2, 1, 0, then 3
		// again; three give 2, 1, 0; two give 1, 0. With one letter the second tap does nothing
		// and the third shows it again.
		int methodIndex = 0;
		
		if (stepPending) {
			stepPending = false;
			stepDone = true;
			stepSwitched = false;
			
			if (stepCount == 1) {
				return;	// only one step
			} else if (stepCount == 2) {
				methodIndex = 0;
				stepDone = false;
			} else if (stepCount == 3) {
				methodIndex = 1;
			} else if (stepCount == 4) {
				methodIndex = 2;
			}
		} else if (stepDone) {
			stepPending = false;
			stepDone = false;
			stepSwitched = false;
			
			if (stepCount == 2) {
				methodIndex = 0;
			} else if (stepCount == 3) {
				methodIndex = 0;
			} else if (stepCount == 4) {
				methodIndex = 1;
				stepSwitched = true;
			}
		} else if (stepSwitched) {
			stepPending = false;
			stepDone = false;
			stepSwitched = false;
			
			if (stepCount == 3) {
				methodIndex = 2;
			}
		} else {
			stepPending = true;
			stepDone = false;
			stepSwitched = false;
			
			if (stepCount == 1) {
				methodIndex = 0;
			} else if (stepCount == 2) {
				methodIndex = 1;
			} else if (stepCount == 3) {
				methodIndex = 2;
			} else if (stepCount == 4) {
				methodIndex = 3;
			}
		}
		
		if (methodIndex >= 0) {
			// The chosen letter becomes methodCode, which buildVerifyPayload and the statistics
			// report read later.
			methodCode = methodCodes.charAt(methodIndex);
		
			switch (methodCode) {
			case 'A':
				// Method A reuses page 2 for the serial form and switches between the dynamic
				// password and service card forms each time it is shown.
				namePassportMode = false;
				dynamicPassMode = !dynamicPassMode;
				showSerialLayout();
				break;
			case 'E':			// phone / email
				useSms = false;			// email mode
				showCodePage();
				break;
			case 'D':
				// D and G get their server hint from codeMap; the other letters need none.
				showCardPage(lookupCode(methodCode));
				break;
			case 'F':
				namePassportMode = true;
				showNameLayout();
				break;
			case 'G':
				showQuestionPage(lookupCode(methodCode));
				break;
			case 'H':
				showSuperPassPage();
				break;
			default:
				break;
			}
		}
	}
	
	/** handle server error code
	 * @param result
	 * @param isFinal
	 */
	private void handleResult(String result, Boolean isFinal) {
		handleResultWithMessage(result, isFinal, "");
	}
	
	private void handleResultWithMessage(String result, Boolean isFinal, String message) {
		// A final result first sends the statistics report through message 15, then the
		// user-facing message follows.
		if (isFinal) {
			messageHandler.obtainMessage(15).sendToTarget();
		}
		
		if (result.equals("timed")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrURLTimedOutNote)).sendToTarget();
			return;
		}
		
		try {
			// Message 6 returns to page 0 (codes 2, 4, 5, 15), message 2 opens the update dialog
			// (94) and message 9 shows a dialog and stays; unlisted numbers get the general 99
			// text. Non-numeric codes such as A2 go to handleErrorCode.
			int code = Integer.valueOf(result);
			switch (code) {
			case 1:
				messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet1)).sendToTarget();
				break;
			case 2:
				messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRet2)).sendToTarget();
				break;
			case 4:
			case 15:
				messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRet4and15)).sendToTarget();
				break;
			case 5:
				messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRet5)).sendToTarget();
				break;
			case 6:
			case 7:
			case 8:
				messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet6to8)).sendToTarget();
				break;
			case 9:	// retry once before showing the error
			case 10:
			case 11:
				// Codes 9 to 11 are retried once by running the task with flag 11; a second such
				// code in a row is shown, and message 9 clears the flag.
				if (resendPending) {
					resendPending = false;
					messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet9to11)).sendToTarget();
				} else {
					resendPending = true;
					messageHandler.obtainMessage(12, Integer.valueOf(11)).sendToTarget();
				}
				break;
			case 14:
				messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet14)).sendToTarget();
				break;
			case 16:
				messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet16)).sendToTarget();
				// Error 16 also closes the connection, as the client-id mismatch ends the session.
				appHelper.getHttpClient().closeConnection();
				break;
			case 17:
				messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet17)).sendToTarget();
				break;
			case 18:
				messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet18)).sendToTarget();
				break;
			case 20:
				messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet20)).sendToTarget();
				break;
			case 94:
				messageHandler.obtainMessage(2, getResources().getString(R.string.StrNewRet94)).sendToTarget();
				break;
			case 98:
				messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet98)).sendToTarget();
				break;
			case 99:
				messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet99)).sendToTarget();
				break;
			case 97:
			case 202:
			case 1042:
				messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA4or10or11)).sendToTarget();
				break;
			case 1043:
				// Code 1043 shows the server's bindMsg when it has one, else the same text as 97,
				// 202 and 1042.
				if (TextUtils.isEmpty(message)) {
					messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA4or10or11)).sendToTarget();
				} else {
					messageHandler.obtainMessage(9, message).sendToTarget();
				}
				break;
			default:
				messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet99)).sendToTarget();
				break;
			}
		} catch (NumberFormatException e) {
			handleErrorCode(result);
		} catch (Exception e) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet99)).sendToTarget();
		}
	}
	
	/** handle string type error code
	 * @param code
	 */
	private void handleErrorCode(String code) {
		// A, C and E codes must match exactly, while the D, F, G and H codes match by suffix, so
		// any prefix is accepted, e.g. "xD3". The *3 codes and A9 return to page 0, C4 also clears
		// the code field, the rest show a dialog and stay.
		if (code.equals("A2")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA2)).sendToTarget();
		} else if (code.equals("A3")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA3)).sendToTarget();
		} else if (code.equals("A4") || code.equals("A10") || code.equals("A11")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA4or10or11)).sendToTarget();
		} else if (code.equals("A5")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA5)).sendToTarget();
		} else if (code.equals("A6")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA6)).sendToTarget();
		} else if (code.equals("A7")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA7)).sendToTarget();
		} else if (code.equals("A9")) {
			messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRetA9)).sendToTarget();
		} else if (code.equals("C1")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetC1)).sendToTarget();
		} else if (code.equals("C2")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetC2)).sendToTarget();
		} else if (code.equals("C3")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetC3)).sendToTarget();
		} else if (code.equals("C4")) {
			messageHandler.obtainMessage(17, getResources().getString(R.string.StrNewRetC4)).sendToTarget();
		} else if (code.endsWith("D1")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetD1)).sendToTarget();
		} else if (code.endsWith("D3")) {
			messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRetD3)).sendToTarget();
		} else if (code.equals("E1")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetE1)).sendToTarget();
		} else if (code.equals("E2")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetE2)).sendToTarget();
		} else if (code.endsWith("F1")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetF1)).sendToTarget();
		} else if (code.endsWith("F3")) {
			messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRetF3)).sendToTarget();
		} else if (code.endsWith("G1")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetG1)).sendToTarget();
		} else if (code.endsWith("G3")) {
			messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRetG3)).sendToTarget();
		} else if (code.endsWith("H1")) {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetH1)).sendToTarget();
		} else if (code.endsWith("H3")) {
			messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRetH3)).sendToTarget();
		} else {
			messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet99)).sendToTarget();
		}
	}
	
	/** Synchronize to NET time
	 * 
	 */
	public void syncServerTime() {
		
		// Public and not called within this class; stores server minus local time in milliseconds,
		// e.g. a server 5 seconds ahead stores 5000, then continues with message 10. A failed
		// parse or missing field is only logged and posts nothing.
		String url = appHelper.getHttpClient().getServerUrl() + CYJSecure.de(getResources().getString(R.string.StrURLTime));
		
		// This request carries no parameters.
		String ret = appHelper.getHttpClient().post(url, (List<NameValuePair>) null);
				
		if (!"".equals(ret) && ret.contains(getResources().getString(R.string.StrURLFlag))) {
			try {
				JSONObject jo = new JSONObject(ret);
				String timeStr = jo.getString(getResources().getString(R.string.StrURLTimeString));
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("England"));
				
				Date date = sdf.parse(timeStr);
				Long serverTime = date.getTime();
				Long localTime = System.currentTimeMillis();
				Long diff = serverTime - localTime;
					
				appHelper.putValue(getResources().getString(R.string.StrCfgKeyOffsetTime), diff);
				
				messageHandler.obtainMessage(10).sendToTarget();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void runVerifyTask(String msg, Boolean horizontal, int flag) {
		// A new ActivityTask is made each time because an AsyncTask can be executed only once; a
		// running one is cancelled first.
		if (busyTask != null) {
			if (busyTask.getStatus() == Status.RUNNING) {
				busyTask.cancel(true);
			}
			
			busyTask = null;
		}
		busyTask = new ActivityTask(hostActivity);
		busyTask.showDialog(msg, horizontal);
		busyTask.execute(flag);
	}
	
	/**
	 * handler for messages from the background task
	 * 
	 */
	private Handler messageHandler = new Handler() {
		
		// The handler was created on the activity's thread, so background request methods and the
		// countdown timer post here instead of touching views themselves.
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 2:
				busyTask.dismissDialog();
				appHelper.showUpdateDialog((String) message.obj, 0);
				break;
			case 5:
				// An OTP flag of "1" sends the user to dynamic verification with the account and
				// session; the result comes back through onActivityResult with request code 100.
				if (TextUtils.equals(otpFlag, "1")) {
					busyTask.dismissDialog();
					Intent intent = new Intent(hostActivity, DynamicVerificationActivity.class);
					intent.putExtra("CN", accountName);
					intent.putExtra("ID_SESSION", sessionId);
					hostActivity.startActivityForResult(intent, 100);
				} else {
					// Strips the leading '0', then splits serverInfo on '#': each token longer
					// than two characters becomes its first letter as key and the rest as value,
					// e.g. "Gabc" gives G to abc, while a two-character token such as "G1" is
					// skipped.
					methodCodes = methodCodes.substring(1);
					stepCount = methodCodes.length();		// 去掉返回码0
					serverTokens = serverInfo.split("#");

					for (int i = 0; i < serverTokens.length; i++) {
						if (serverTokens[i].length() > 2) {
							String key = serverTokens[i].substring(0, 1);
							String value = serverTokens[i].substring(1);
							codeMap.put(key, value);
						}
					}
					advanceStep();
				}
				break;
			case 6:
				busyTask.dismissDialog();
				// The third argument differs from message 9's dialog; after it the password is
				// cleared and the flow restarts at page 0.
				appHelper.showConfirmDialog((String) message.obj, false, true, null);
				accountPassInput.setText("");
				switchPage(0);
				break;
			case 7:
				countdown--;
				// The text carries the remaining seconds until the countdown reaches 0.
				sendCodeButton.setText(countdown > 0 ? "确定(" + countdown + ")" : "确定");
				if (countdown <= 0) {
					cancelCountdown();
				}
				break;
			case 9:
				busyTask.dismissDialog();
				// Clears the retry flag so the next code 9 to 11 or timeout is retried once again.
				resendPending = false;
				appHelper.showConfirmDialog((String) message.obj, false, false, busyTask);
				break;
			case 10:
				runVerifyTask(getResources().getString(R.string.StrTipCER), false, 7);
				break;
			case 12:
				// Runs without dialog text, using the flag carried in the message, 11 or 13 in
				// this class.
				runVerifyTask(null, false, (Integer) message.obj);
				break;
			case 15:
				String reportText = URLEncoder.encode(cardBindFlag ? methodCode.toString()
						: accountName + ":" + attemptCount + ":" + emailDomain + ":" + String.valueOf(methodCode));
				appHelper.getHttpClient().postData(actionCode, CYSecurity_AndroidActivity.getStatInfo(), reportText);
				// The attempt count restarts after each report, so the next report counts taps
				// since this one.
				attemptCount = 1;
				String resultMessage = (String) message.obj;
				if (resultMessage != null && !resultMessage.equals("")) {
					appHelper.showToast(resultMessage);
				}
				break;
			case 17:
				busyTask.dismissDialog();
				// Same dialog as message 9 but keeps the retry flag and clears the code field.
				appHelper.showConfirmDialog((String) message.obj, false, false, busyTask);
				codeInput.setText("");
				break;
			default:
				break;
			}
		}
		private void advanceStep() {
			// With no method letters the flow goes straight to the final request; with one to four
			// the first method page is shown.
			switch (stepCount) {
			case 0:
				finishStep();
				break;
			case 1:
				appHelper.scheduleKeyboard(500);
				cycleVerifyMethod();
				break;
			case 2:
				appHelper.scheduleKeyboard(500);
				cycleVerifyMethod();
				break;
			case 3:
				appHelper.scheduleKeyboard(500);
				cycleVerifyMethod();
				break;
			case 4:
				appHelper.scheduleKeyboard(500);
				cycleVerifyMethod();
				break;
			default:
				break;
			}
		}
		private void finishStep() {
			// Runs flag 7 with no dialog text.
			runVerifyTask(null, false, 7);
		}
				 
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Fires for picks from either dropdown, since both the account and code fields register
		// this activity.
		accountFromList = true;
	}
	
	/**
	 * verify client id
	 * 
	 */
	public void verifyClientId() {
		
		// Public and not called within this class; sends this device's MD5 id with the session
		// and, on status 0, marks it sent so submitBind leaves it out, then continues through
		// message 5 as verifyAccountCert does.
		String url = appHelper.getHttpClient().getServerUrl() + CYJSecure.de(getResources().getString(R.string.StrURLCERID));
		
		requestParams.clear();
		requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrKeyClientId), appHelper.getMd5()));
		requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLID), sessionId));

		String ret = appHelper.getHttpClient().post(url, requestParams);
		
		if ("cancel".equals(ret)) {
			appHelper.getHttpClient().closeConnection();
			return;
		}
		
		if (ret.contains("timed")) {
			appHelper.getHttpClient().closeConnection();
			handleResult("timed", false);
			return;
		}
		
		if (!"".equals(ret) && (ret != null) && ret.contains(getResources().getString(R.string.StrURLFlag))) {

			try {
				JSONObject jo = new JSONObject(ret);
				String status = jo.getString(getResources().getString(R.string.StrKeyCerId));
				if ("0".equals(status)) {
					clientIdSent = true;
					if (!methodCodes.equals("0")) {
						busyTask.dismissDialog();
					}
					messageHandler.obtainMessage(5).sendToTarget();
				} else {
					// Any other status is treated as a client-id mismatch, error 16.
					handleResult("16", false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handleResult("99", false);
			}
		} else {	// 未返回数据
			// An empty or unmarked reply closes the connection and reports the general error.
			appHelper.getHttpClient().closeConnection();
			handleResult("99", false);
		}
	}
}
