/*
 * An Android screen that lets the user remove a binding by entering an account password and a
 * reason. Each attempt runs through ActivityTask. requestUnbind posts the password's MD5 hash, the
 * bind id, the serial id, a six-digit code and the reason. Replies are turned into codes that
 * handleResponseCode maps to messages for messageHandler, which updates the UI. Codes 9 to 11
 * trigger one server-time check through pendingRetry before the unbind is tried once more. Every
 * exit path opens CYSecurity_ResponseShared and finishes this activity.
 */
package com.ixraro.dj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixraro.zb.CYJSecure;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unnamed.ActivityTask;
import unnamed.PushDbManager;
import unnamed.AppSettingsManager;

public class CYSecurity_Unbind extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Values used as msg.what for messageHandler; UnBindNote is instead the dialog id passed to
	 * showDialog and onCreateDialog.
	 */
	private static final int UpdateRequired = 2;
	private static final int ServerRetAccount = 6;
	private static final int RequestFailed = 9;
	private static final int UnbindSuccess = 13;
	private static final int _StatRequestComplete = 15;
	private static final int CheckTimeSuccess = 16;
	private static final int UnbindCheckTimeSuccess = 18;
	private static final int RequestCheckTime = 19;
	private static final int UnBindNote = 3;

	private Activity hostActivity;
	private ActivityTask requestTask;
	private AppSettingsManager appHelper;
	private PushDbManager dbHelper = null;
	private RelativeLayout titleBar;
	
	private String bindId = "";
	private String password = "";
	private String state = "";
	private Button unbindButton;
	private Button checkTimeButton;
	private EditText passwordInput;
	private AutoCompleteTextView reasonInput;
	/**
	 * Set on the first 9–11 reply and read by requestServerTime to choose between retrying the
	 * unbind and just saving the offset; cleared on the second failure, by RequestFailed or when
	 * the retried time parse fails.
	 */
	private Boolean pendingRetry = false;
	/**
	 * List positions run 0 to 4, so 5 means no item was picked; only then is the typed reason text
	 * appended to the statistics string.
	 */
	private int reasonIndex = 5;
	private List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
	/**
	 * Raised by each unbind click before any check, so the first click sends 2; reset to 1 after
	 * each statistics post.
	 */
	private int attemptCount = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_unbind);
		hostActivity = this;
		// initViews reads text size and the Chinese-character test from appHelper, so it must
		// exist first.
		appHelper = new AppSettingsManager(hostActivity);
		initViews();

		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			// bindId stays "" when the activity is started without extras.
			bindId = extra.getString(getResources().getString(R.string.StrURLBindId));
		}
		if (dbHelper == null) {
			dbHelper = new PushDbManager(hostActivity);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued handler messages so none reach views or the closed database after
		// destruction.
		messageHandler.removeMessages(ServerRetAccount);
		messageHandler.removeMessages(RequestFailed);
		messageHandler.removeMessages(UnbindSuccess);
		messageHandler.removeMessages(_StatRequestComplete);
		messageHandler.removeMessages(CheckTimeSuccess);
		messageHandler.removeMessages(UnbindCheckTimeSuccess);
		messageHandler.removeMessages(RequestCheckTime);
		if (dbHelper!=null){
			dbHelper.closeDb();
			dbHelper=null;
		}
		if (requestTask != null) {
			if (requestTask.getStatus() == AsyncTask.Status.RUNNING) {
				requestTask.cancel(true);
			}
			requestTask.dismissDialog();
			requestTask = null;
		}
		appHelper.getHttpClient().closeConnection();
		if (requestParams != null) {
			requestParams.clear();
			requestParams = null;
		}
	}
	
	private void initViews() {
		titleBar = (RelativeLayout)findViewById(R.id.layout_titleUnbind);
		TextView textView = (TextView)titleBar.findViewById(R.id.tv_titleName);
		textView.setText("解除绑定");
		textView.setTextSize(appHelper.getLargeTextSize());

		Button btn = (Button)titleBar.findViewById(R.id.bt_backbtn);
		btn.setOnClickListener(this);
		btn.setVisibility(View.VISIBLE);
		
		unbindButton = (Button)findViewById(R.id.bt_unbind);
		unbindButton.setOnClickListener(this);
		checkTimeButton = (Button)findViewById(R.id.bt_unbindCheckTime);
		checkTimeButton.setOnClickListener(this);
		passwordInput = (EditText)findViewById(R.id.et_unbindPass);
		// Strips Chinese characters from whatever text is inserted into the password field.
		passwordInput.addTextChangedListener(new TextWatcher()
        {        
            int lastStart = 0;
            int lastLength = 0;        
            @Override
            public void beforeTextChanged(CharSequence s, int start, 
                    int count, int after)
            {
            	// Captures length and edit start before the change so afterTextChanged can tell an
            	// insertion from a deletion and where it began.
            	lastLength = s.length();
            	lastStart = start;
            }        
    
            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count)
            {
            }        
            @Override
            public void afterTextChanged(Editable e)
            {
            	// Only growth is scanned; each delete below re-enters this watcher, but then the
            	// text has shrunk and the nested pass is skipped.
            	if (e.length() > lastLength){
	                String s = e.toString();
	                char [] chars = s.toCharArray();        
	                int removed = 0;
	                // chars holds the text before deletions, so removed shifts each index onto the
	                // current Editable; e.g. inserting "a中b中" at 0 deletes at 1, then at 3−1=2,
	                // leaving "ab".
	                for (int i = lastStart; i < s.length(); i++)
	                {  
	                	// 添加中文判断
	                	if (appHelper.isChineseChar(chars[i])) {
	                		e.delete(i - removed, i - removed + 1); 
	                		removed++;
	                	}
	                }
            	}
            }
        }); 
		initReasonInput();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key (first press, not auto-repeat) leaves through finishWithResult(false) instead
		// of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finishWithResult(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.bt_backbtn:
			finishWithResult(false);
			break;
		case R.id.bt_unbind:
			attemptCount += 1;
			if (!appHelper.getHttpClient().isNetworkAvailable()) {
				appHelper.showUpdateDialog(getResources().getString(R.string.NoteNetwork), 2);
				break;
			}
			appHelper.showKeyboard();
			// checkPassword stores the field into password, which requestUnbind later hashes; task
			// 9 is the unbind task number.
			if (checkPassword()) {
				startTask(getResources().getString(R.string.account_unbind), false, 9);
			}
			break;
		case R.id.bt_unbindCheckTime:
			if (!appHelper.getHttpClient().isNetworkAvailable()) {
				appHelper.showUpdateDialog(getResources().getString(R.string.NoteNetwork), 2);
				break;
			}
			appHelper.showKeyboard();
			// Task 8 is the same number the retry path sends through RequestCheckTime.
			startTask("修复数据", false, 8);
			break;
		}
	}
	
	private Boolean checkPassword() {
		password = passwordInput.getText().toString();
		// Empty input gets a toast; lengths outside 4–16 get a dialog, e.g. "abc" (3) is rejected.
		if (password.equals("")) {
			appHelper.showToast(getResources().getString(R.string.StrEnterAccountPass));
			return false;
		} else if (password.length() < 4 || password.length() > 16) {
			appHelper.showConfirmDialog(getResources().getString(R.string.StrEnterAccountPassLength), false, false, null);
			return false;
		}
		return true;
	}
	
	/**
	 * Closes the HTTP connection, then hands result as the StrExtKeyABSUC extra to
	 * CYSecurity_ResponseShared; only the OK button of the UnBindNote dialog passes true.
	 */
	private void finishWithResult(Boolean result) {
		appHelper.getHttpClient().closeConnection();
		Intent intent = new Intent(hostActivity, CYSecurity_ResponseShared.class);
		intent.putExtra(getResources().getString(R.string.StrExtKeyFActive), false);
		intent.putExtra(getResources().getString(R.string.StrExtKeyABSUC), result);
		intent.putExtra(getResources().getString(R.string.StrExtKeySet), false);
		hostActivity.startActivity(intent);
		hostActivity.finish();
	}
	
	private void initReasonInput(){
		// Five fixed reasons; index 4 prompts the user to type their own.
		List<String> strList = Arrays.asList("游戏时需要验证不方便", "要卸载后安装新版本英雄令", "准备用其他设备重新绑定", "总是验证失败", "如有其他原因请输入");
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				hostActivity,
				R.layout.textview, strList);
		reasonInput = (AutoCompleteTextView) findViewById(R.id.act_unbindReason);
		reasonInput.setAdapter(adapter);
		// Threshold 0 plus showDropDown on every text change and focus change keeps the reason
		// list visible even with empty text.
		reasonInput.setThreshold(0);
		reasonInput.setDropDownHeight(LayoutParams.WRAP_CONTENT);
		reasonInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (adapter != null) {
					reasonInput.showDropDown();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		reasonInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (adapter != null) {
					reasonInput.showDropDown();
				}
			}
		});
		reasonInput.setOnItemClickListener(this);
		reasonInput.clearFocus();
	}
	
	//请求解绑
	public void requestUnbind() {
		
		// state is the label sent with the statistics post; it becomes "3Y" only when the server
		// returns 0.
		state = "3N";
		String url = appHelper.getHttpClient().getServerUrl() + CYJSecure.de(getResources().getString(R.string.StrURLReqDel));
		requestParams.clear();
		requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLCER), AppSettingsManager.md5HexOfString(password).toLowerCase()));
		requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLBindId), bindId));
		String serialId = appHelper.getString(getResources().getString(R.string.StrCfgKeySerialId), "");
		requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLSNID), serialId));
		long serverTime = appHelper.getServerTime();
		// Milliseconds divided by 60000 give whole minutes, so the OTP seed changes once a minute;
		// e.g. 120000 ms gives seed "2".
		serverTime /= 60000;
		String lastSeed = Long.toString(serverTime);
		String otp = CYJSecure.otp6(CYJSecure.de(appHelper.getString(getResources().getString(R.string.StrCfgKeySerialValue), "")), lastSeed);
		requestParams.add(new BasicNameValuePair(getResources().getString(R.string.StrURLOTP), otp));
		requestParams.add(new BasicNameValuePair("REASON", reasonInput.getText().toString()));
		// An empty reply or "cancel" posts no message at all, so no dialog or statistics follow.
		String ret = appHelper.getHttpClient().post(url, requestParams);
		if (!ret.equals("")) {
			if (ret.equals("cancel")) {
				return;
			}
			if (ret.contains("timed")) {
				handleResponseCode("timed");
			}else {
				if (ret.contains(getResources().getString(R.string.StrURLFlag))) {
					try {
						JSONObject json = new JSONObject(ret);
						String res = json.getString(getResources().getString(R.string.StrRETREQDEL));
						// For 9–11 the progress dialog stays open because handleResponseCode may
						// go straight on to a time check and retry.
						if (res.equals("9") || res.equals("10") || res.equals("11")) {
							
						}else {
							requestTask.dismissDialog();
						}
						if (res.equals("0")){
							//解绑成功
							state = "3Y";
							// Statistics go out first; the success message follows 500 ms later.
							messageHandler.obtainMessage(_StatRequestComplete).sendToTarget();
							Message msg = Message.obtain();
							msg.what = UnbindSuccess;
							msg.obj = "已解绑成功";
							messageHandler.sendMessageDelayed(msg, 500);
						}else {
							//失败处理
							handleResponseCode(res);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Parsing errors and replies without the flag are treated as code 99.
						handleResponseCode("99");
					}
				}else {
					handleResponseCode("99");
				}
			}
		}
	}
	
	/**
	 * Each call first queues a statistics post, then turns the code into one handler message; text
	 * that is not a number ends in the catch with the code-99 message.
	 */
	private void handleResponseCode(String code){
		//待发统计数据
		messageHandler.obtainMessage(_StatRequestComplete).sendToTarget();
		if (code.equals("timed")) {
			messageHandler.obtainMessage(RequestFailed, getResources().getString(R.string.StrURLTimedOutNote)).sendToTarget();
			return;
		}
		try {
			int nCode = Integer.valueOf(code);
			switch(nCode) {
				case 2:
					messageHandler.obtainMessage(ServerRetAccount, getResources().getString(R.string.StrNewRet2)).sendToTarget();
					break;
				case 94:
					messageHandler.obtainMessage(UpdateRequired, getResources().getString(R.string.StrNewRet94)).sendToTarget();
					break;
				case 17:	//客户端删除记录
					// Codes 17 and 12 delete the local binding row for bindId with the SQL held in
					// StrSqKeyDBinded before showing their message.
					dbHelper.getDb().execute(hostActivity.getResources().getString(R.string.StrSqKeyDBinded), new Object[]{bindId});
					messageHandler.obtainMessage(ServerRetAccount, getResources().getString(R.string.StrNewRet17)).sendToTarget();
					break;
				case 6:
				case 7:
				case 8:
					messageHandler.obtainMessage(RequestFailed, getResources().getString(R.string.StrNewRet6to8)).sendToTarget();
					break;
				case 9:
				case 10:
				case 11:
					//首次失败时先校准时间再重试
					if (pendingRetry) {
						pendingRetry = false;
						messageHandler.obtainMessage(RequestFailed, getResources().getString(R.string.StrNewRet9to11)).sendToTarget();
					}else {
						pendingRetry = true;
						messageHandler.obtainMessage(RequestCheckTime, 8).sendToTarget();
					}
					break;
				case 12:
					dbHelper.getDb().execute(hostActivity.getResources().getString(R.string.StrSqKeyDBinded), new Object[]{bindId});
					messageHandler.obtainMessage(ServerRetAccount, getResources().getString(R.string.StrNewRet12)).sendToTarget();
					break;
				case 97:
				case 98:
				case 99:
				// 98 gets its own text; 97, 99 and any unlisted number share the code-99 text.
				default:
					switch(nCode) {
					case 98:
						messageHandler.obtainMessage(RequestFailed, getResources().getString(R.string.StrNewRet98)).sendToTarget();
						break;
					case 97:
					case 99:
					default:
						messageHandler.obtainMessage(RequestFailed, getResources().getString(R.string.StrNewRet99)).sendToTarget();
						break;
					}
					break;
				}
		} catch (Exception e) {
			messageHandler.obtainMessage(RequestFailed, getResources().getString(R.string.StrNewRet99)).sendToTarget();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Picking position 4 empties the field and refocuses it so the user can type a reason.
		reasonIndex = position;
		reasonInput.clearFocus();
		if (position == 4) {
			reasonInput.setText("");
			reasonInput.requestFocus();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch outside any view drops the reason field's focus and so its dropdown trigger.
		reasonInput.clearFocus();
		return super.onTouchEvent(event);
	}
	
	//访问服务器获取时间用于修复数据
	public void requestServerTime() {
		String url = appHelper.getHttpClient().getServerUrl()+CYJSecure.de(getResources().getString(R.string.StrURLTime));
		String ret = appHelper.getHttpClient().post(url, null);
		if (!ret.equals("")) {
			if (ret.equals("cancel")) {
				return;
			}
			if (ret.contains(getResources().getString(R.string.StrURLFlag))) {
				try {
					JSONObject json = new JSONObject(ret);
					String result = json.getString(getResources().getString(R.string.StrURLTimeString));
					// During a retry the dialog stays up because UnbindCheckTimeSuccess starts the
					// unbind task again.
					if (pendingRetry) {
						messageHandler.obtainMessage(UnbindCheckTimeSuccess, result).sendToTarget();
					}else {
						requestTask.dismissDialog();
						messageHandler.obtainMessage(CheckTimeSuccess, result).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					requestTask.dismissDialog();
					// a check for a failed unbind ends its retry with the failure shown
					if (pendingRetry) {
						messageHandler.obtainMessage(RequestFailed, getResources().getString(R.string.StrNewRet9to11)).sendToTarget();
					}
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only UnBindNote is built here; other ids go to the framework.
		if (id != UnBindNote) {
			return super.onCreateDialog(id);
		}
		return createSuccessDialog();
	}
	
	/**
	 * show() is called inside the builder chain, so the returned dialog is already visible; Cancel
	 * just closes it and leaves the user on this screen.
	 */
	private Dialog createSuccessDialog() {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishWithResult(true);
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		return new AlertDialog.Builder(hostActivity)
		.setMessage("已修复数据，请在游戏内重新尝试验证。")
		.setTitle(getResources().getString(R.string.StrTip))
		.setPositiveButton(getResources().getString(R.string.str_OK), okListener)
		.setNegativeButton(getResources().getString(R.string.StrCancle), cancelListener)
		.show();
	}
	
	/**
	 * Created on the main thread, so results posted from the request code are handled there and
	 * may touch views.
	 */
	private Handler messageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case UpdateRequired:
				appHelper.showUpdateDialog((String)msg.obj, 0);
				break;

			case ServerRetAccount:
				// The password field is cleared after server replies 2, 12 and 17.
				appHelper.showConfirmDialog((String)msg.obj, false, false, requestTask);
				//记得清除密码
				passwordInput.setText("");
				break;

			case RequestFailed:
				requestTask.dismissDialog();
				// Resetting here lets the next unbind attempt get its own single time-check retry.
				pendingRetry = false;
				appHelper.showConfirmDialog((String)msg.obj, false, false, requestTask);
				break;

			case UnbindSuccess:
				requestTask.dismissDialog();
				// The local row is deleted only when the StrSqKeySBinded count finds one.
				if (dbHelper.getDb().count(getResources().getString(R.string.StrSqKeySBinded), new String[]{bindId}) != 0) {
					dbHelper.getDb().execute(getResources().getString(R.string.StrSqKeyDBinded), new Object[]{bindId});
				}
				
				String note = (String)msg.obj;
				if (note != null && !note.equals("")) {
					appHelper.showToast(note);
				}
				// A successful unbind still passes false as the result.
				finishWithResult(false);
				break;

			case RequestCheckTime:
				// msg.obj holds the task number to run, e.g. 8 for the time check.
				// With null text the progress dialog shows no message.
				startTask(null, false, (Integer) msg.obj);
				break;

			case CheckTimeSuccess:
				try {
					// Offset is server time minus local time; e.g. server 10:00:05 against local
					// 10:00:00 stores 5000 ms.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
					df.setTimeZone(TimeZone.getTimeZone("England"));
					
					Long serverMillis = df.parse((String)msg.obj).getTime();
					Long timeLong = System.currentTimeMillis();
					Long offset = serverMillis - timeLong;
					appHelper.putValue(getResources().getString(R.string.StrCfgKeyOffsetTime), offset);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The note dialog appears even when parsing failed and no offset was saved.
				showDialog(UnBindNote);
				break;

			case UnbindCheckTimeSuccess:
				try {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
					df.setTimeZone(TimeZone.getTimeZone("England"));
					
					Long serverMillis = df.parse((String)msg.obj).getTime();
					Long timeLong = System.currentTimeMillis();
					Long offset = serverMillis - timeLong;
					appHelper.putValue(getResources().getString(R.string.StrCfgKeyOffsetTime), offset);
					
					//更新时间偏差后重新解绑
					startTask(null, false, 9);
				} catch (Exception e) {
					e.printStackTrace();
					pendingRetry = false;
					appHelper.showConfirmDialog(getResources().getString(R.string.StrNewRet9to11), false, false, requestTask);
				}
				
				break;

			case _StatRequestComplete:
			{
				//发送本次请求的统计数据
				String stat = bindId + ":" + attemptCount + ":" + reasonIndex;
				String statData = URLEncoder.encode(reasonIndex == 5 ? stat + reasonInput.getText().toString() : stat);
				appHelper.getHttpClient().postData(state, CYSecurity_AndroidActivity.getStatInfo(), statData);
				// The counter restarts after each report, so counts cover the clicks since the
				// previous one.
				attemptCount = 1;
				String text = (String)msg.obj;
				if (text != null && !text.equals("")) {
					appHelper.showToast(text);
				}
				break;
			}
			}
		}
	};
	
	/**
	 * Cancels any running task and replaces it, showing the progress dialog with text before
	 * running the given task number.
	 */
	private void startTask(String text, Boolean cancelable, int task) {
		if (requestTask != null) {
			if (requestTask.getStatus() == AsyncTask.Status.RUNNING) {
				requestTask.cancel(true);
			}
			requestTask = null;
		}
		requestTask = new ActivityTask(hostActivity);
		requestTask.showDialog(text, cancelable);
		requestTask.execute(task);
	}
}
