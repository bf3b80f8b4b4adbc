/*
 * Binds a new account by checking a serial number and a dynamic code against the server. The CN
 * and ID_SESSION extras identify the account and session; the confirm control is enabled only
 * while both inputs hold text. Confirming checks the network, hides the keyboard and starts an
 * ActivityTask with message type 17. submitBinding posts the inputs and reads the "CER2" code from
 * the reply: "0" sets RESULT_OK and finishes, and anything else is mapped by handleResultCode and
 * handleErrorCode to a message for messageHandler. messageHandler clears the inputs and shows a
 * dialog on the main thread, so results can safely arrive from a worker thread.
 */
package com.ixraro.dj;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixraro.zb.CYJSecure;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unnamed.ActivityTask;
import unnamed.AppSettingsManager;

public class DynamicVerificationActivity extends Activity implements View.OnClickListener {

  /**
   * Account name from the CN extra; it is masked for display and sent on submit with a fixed
   * domain suffix.
   */
  private String cn;
  private String idSession;

  private AppSettingsManager store;
  private EditText serialInput;
  private EditText codeInput;
  private TextView confirmButton;
  private TextView accountLabel;
  /**
   * The single tracked verification task; startVerifyTask replaces it, and messageHandler
   * dismisses its dialog.
   */
  private ActivityTask verifyTask;

  /**
   * Toggles between consecutive 9, 10 or 11 codes so that the first such code and the next one
   * take different branches.
   */
  private boolean resendFlag;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dynamic_verification);

    store = new AppSettingsManager(this);

    Intent intent = getIntent();
    cn = intent.getStringExtra("CN");
    idSession = intent.getStringExtra("ID_SESSION");
    initViews();
  }

  private void initViews() {
    RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.layout_abTitle);
    TextView titleText = (TextView) titleLayout.findViewById(R.id.tv_titleName);
    titleText.setText("绑定新账号");
    titleText.setTextSize(store.getLargeTextSize());
    Button backbtn = (Button) titleLayout.findViewById(R.id.bt_backbtn);
    backbtn.setVisibility(View.VISIBLE);
    backbtn.setOnClickListener(this);

    confirmButton = (TextView) findViewById(R.id.tv_confirm);
    confirmButton.setOnClickListener(this);

    accountLabel = (TextView) findViewById(R.id.tv_account);
    // Only the masked form of the account is shown.
    accountLabel.setText("绑定账号：" + maskAccount(cn));

    serialInput = (EditText) findViewById(R.id.edit_serial);
    serialInput.addTextChangedListener(inputWatcher);
    serialInput.requestFocus();
    // The store is asked to raise the keyboard after a 500 ms delay, with the serial input already
    // focused.
    store.scheduleKeyboard(500);

    codeInput = (EditText) findViewById(R.id.edit_dynamic_code);
    codeInput.addTextChangedListener(inputWatcher);
  }

  public static String maskAccount(String cn) {
    if (TextUtils.isEmpty(cn)) return "";
    // split drops trailing empty pieces, so "abc@" yields one part and takes the no-'@' branch,
    // giving "abc***@"; two or more '@' signs also take that branch.
    final String[] parts = cn.split("@");
    if (parts.length == 2) {
      final int length = parts[0].length();
      if (length >= 4) {
        return parts[0].substring(0, 2) + "***" + parts[0].substring(length - 2) + "@" + parts[1];
      } else if (length == 3) {
        return parts[0].substring(0, 2) + "***" + parts[0].substring(length - 1) + "@" + parts[1];
      } else {
        return parts[0] + "***@" + parts[1];
      }
    } else {
      final int length = cn.length();
      if (length >= 5) {
        return cn.substring(0, 3) + "***" + cn.substring(length - 2);
      } else if (length == 4) {
        return cn.substring(0, 3) + "***" + cn.substring(length - 1);
      } else {
        return cn + "***";
      }
    }
  }

  /**
   * Field initializers run before onCreate, so this watcher exists when initViews attaches it to
   * both inputs.
   */
  private TextWatcher inputWatcher = new TextWatcher() {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void afterTextChanged(Editable s) {
      // Recomputed after every edit of either field; for example, clearing the code disables
      // confirm even when the serial is filled.
      confirmButton.setEnabled(!TextUtils.isEmpty(serialInput.getText())
        && !TextUtils.isEmpty(codeInput.getText()));
    }
  };

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.bt_backbtn) {
      finish();
    } else if (id == R.id.tv_confirm) {
      if (!store.getHttpClient().isNetworkAvailable()) {
        // With no network, the request is not started and a note is shown instead.
        store.showUpdateDialog(getResources().getString(R.string.NoteNetwork), 2);
        return;
      }
      store.hideSoftKeyboard();
      // 17 is the message type passed to the task's execute.
      startVerifyTask("验证刀剑王者盾", 17);
    }
  }

  private void startVerifyTask(String title, int msgType) {
    // A still-running earlier task is cancelled and dropped, so at most one verification is
    // tracked.
    if (verifyTask != null) {
      if (verifyTask.getStatus() == AsyncTask.Status.RUNNING) {
        verifyTask.cancel(true);
      }
      verifyTask = null;
    }
    verifyTask = new ActivityTask(this);
    // The progress dialog is shown before execution and is dismissed later by messageHandler.
    verifyTask.showDialog(title, false);
    verifyTask.execute(msgType);
  }

  public void submitBinding() {
    String sn = serialInput.getText().toString().trim();
    String otp = codeInput.getText().toString().trim();
    // The request URL is the server URL plus a path decoded by CYJSecure.de from a string
    // resource.
    String url = store.getHttpClient().getServerUrl() +
      CYJSecure.de(getResources().getString(R.string.StrURLCer2));
    ArrayList<NameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair("djOtp", otp));
    // The raw CN gets a fixed domain suffix; the displayed masked form is not sent.
    params.add(new BasicNameValuePair("djCn", cn + "@game.example"));
    params.add(new BasicNameValuePair("djSn", sn));
    params.add(new BasicNameValuePair(getResources().getString(R.string.StrURLID), idSession));

    params.add(new BasicNameValuePair("checkDjOtp", "1"));
    params.add(new BasicNameValuePair(getResources().getString(R.string.StrURLCER2), "I1"));

    // Blocking call that returns the response text; the checks below handle cancel, time-out and
    // unusable replies before parsing.
    String result = store.getHttpClient().post(url, params);
    // A cancel returns and a time-out is reported as such. Any other empty response, or one
    // without the StrURLFlag text, closes the connection and is reported as code 99.
    if ("cancel".equals(result)) {
      store.getHttpClient().closeConnection();
      return;
    } else if (result.contains("timed")) {
      store.getHttpClient().closeConnection();
      handleResult("timed", false);
      return;
    } else if ("".equals(result) || result == null || !result
      .contains(getResources().getString(R.string.StrURLFlag))) {
      store.getHttpClient().closeConnection();
      handleResult("99", false);
      return;
    }

    try {
      // A missing "CER2" key throws from getString and is reported below as code 99.
      JSONObject jsonObject = new JSONObject(result);
      String code = jsonObject.getString("CER2");
      if (TextUtils.equals(code, "0")) {
        // Success must finish on the UI thread, since this method posts results from where the
        // request ran.
        runOnUiThread(this::finishWithSuccess);
      } else {
        String msg = jsonObject.optString("bindMsg");
        // bindMsg from the server is used only by code 1043; other codes use fixed resource texts.
        handleResultCode(code, false, msg);
      }
    } catch (Exception e) {
      e.printStackTrace();
      handleResult("99", false);
    }
  }

  private void finishWithSuccess() {
    setResult(Activity.RESULT_OK);
    finish();
  }

  /**
   * Every call in this file passes false for isClose.
   */
  private void handleResult(String code, Boolean isClose) {
    handleResultCode(code, isClose, "");
  }

  private void handleResultCode(String code, Boolean isClose, String msg) {
    if (isClose) {
      messageHandler.obtainMessage(15).sendToTarget();
    }
    // "timed" is checked first because it is not a number and would otherwise reach the
    // letter-code mapping.
    if (code.equals("timed")) {
      messageHandler.obtainMessage(9, getResources().getString(R.string.StrURLTimedOutNote))
        .sendToTarget();
      return;
    }
    try {
      // Codes that are not integers, such as "A2" or "C4", throw NumberFormatException and go to
      // handleErrorCode.
      int c = Integer.valueOf(code);
      switch (c) {
        case 1:
          messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet1))
            .sendToTarget();
          break;
        case 2:
          messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRet2))
            .sendToTarget();
          break;
        case 5:
          messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRet5))
            .sendToTarget();
          break;
        case 94:
          messageHandler.obtainMessage(2, getResources().getString(R.string.StrNewRet94))
            .sendToTarget();
          break;
        case 4:
        case 15:
          messageHandler.obtainMessage(6, getResources().getString(R.string.StrNewRet4and15))
            .sendToTarget();
          break;
        case 6:
        case 7:
        case 8:
          messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet6to8))
            .sendToTarget();
          break;
        case 9:
        case 10:
        case 11:
          // For example, a first code 10 sets the flag and sends message 12 with argument 11; a
          // following 9, 10 or 11 clears the flag and shows the StrNewRet9to11 text.
          if (resendFlag) {
            resendFlag = false;
            messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet9to11))
              .sendToTarget();
          } else {
            resendFlag = true;
            messageHandler.obtainMessage(12, 11).sendToTarget();
          }
          break;
        case 14:
          messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet14))
            .sendToTarget();
          break;
        case 1042:
          messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA4or10or11))
            .sendToTarget();
          break;
        case 17:
          messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet17))
            .sendToTarget();
          break;
        case 16:
          messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet16))
            .sendToTarget();
          // Code 16 also closes the HTTP connection after queuing its message.
          store.getHttpClient().closeConnection();
          break;
        case 97:
          messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA4or10or11))
            .sendToTarget();
          break;
        case 18:
          messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet18))
            .sendToTarget();
          break;
        case 202:
          messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA4or10or11))
            .sendToTarget();
          break;
        case 98:
          messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet98))
            .sendToTarget();
          break;
        case 20:
          messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet20))
            .sendToTarget();
          break;
        case 1043:
          // For example, an empty bindMsg falls back to the generic StrNewRet99 text, while a
          // non-empty one is shown as sent.
          msg = TextUtils.isEmpty(msg) ? getResources().getString(R.string.StrNewRet99) : msg;
          messageHandler.obtainMessage(9, msg).sendToTarget();
          break;
        case 99:
        // Code 99 and any unlisted number share the generic text.
        default:
          messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet99))
            .sendToTarget();
          break;
      }
    } catch (NumberFormatException e) {
      handleErrorCode(code);
    } catch (Exception e) {
      messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRet99))
        .sendToTarget();
    }
  }

  private void handleErrorCode(String code) {
    // Most codes are matched exactly, but the D, F, G and H codes use endsWith, so "12D3" shows
    // the D3 text.
    if (code.equals("A2")) {
      messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA2)).sendToTarget();
    } else if (code.equals("A3")) {
      messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA3)).sendToTarget();
    } else if (code.equals("A4") || code.equals("A10") || code.equals("A11")) {
      messageHandler.obtainMessage(9, getResources().getString(R.string.StrNewRetA4or10or11))
        .sendToTarget();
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
      // C4 alone is sent with what 17; the handler treats 17 like 9 and 6.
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
  }  //end handleErrorCode()

  //结果显示回调函数
  private Handler messageHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 9:
        case 17:
        case 6:
          // Clearing both inputs also triggers inputWatcher, which disables confirm until both are
          // filled again.
          serialInput.setText("");
          codeInput.setText("");
          serialInput.requestFocus();
          store.hideSoftKeyboard();
          // The task's progress dialog is dismissed before the result dialog is shown, and the
          // task is handed to showConfirmDialog.
          verifyTask.dismissDialog();
          store.showConfirmDialog((String) msg.obj, false, false, verifyTask);
          break;
        case 2:
          // Code 94 arrives here; the inputs are kept and an update dialog is shown instead.
          verifyTask.dismissDialog();
          store.showUpdateDialog((String) msg.obj, 0);
          break;
        default:
          break;
      }
    }
  };
  // end Handler()
}
