/*
 * Runs the welcome screen: it gates entry on the privacy agreement, checks the server's privacy
 * version, then routes by use history. On the first onStart, checkPrivacyAgreement starts
 * fetchPrivacyVersion in the background. When the user has already agreed, the task's result
 * either shows an update dialog or calls routeByUseHistory. When not, an agreement dialog calls
 * routeByUseHistory on agreement, while the task only stores the server version. routeByUseHistory
 * keeps the first-use welcome pages open until the button is tapped, or it logs the open and
 * starts CYSecurity_AndroidActivity; swipes page the ViewFlipper and onDestroy cancels the pending
 * request.
 */
package com.ixraro.dj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unnamed.AppSettingsManager;
import unnamed.PrivacyApi;
import unnamed.PrivacyDialogs;

public class CYSecurity_Welcome extends FragmentActivity implements View.OnClickListener, android.view.View.OnTouchListener {
  /**
   * Shared settings store used by every step; it also supplies the HTTP client and the server date
   * used as the per-day log key.
   */
  private AppSettingsManager store;
  /**
   * 首次使用的标记
   */
  private SharedPreferences prefs;
  /**
   * Only the presence of openedKey in the prefName preferences is tested, so any stored value
   * marks that the welcome button was tapped before.
   */
  private final String prefName = "hello", openedKey = "ifopen"; //首次使用的存储

  private Activity activity;
  /**
   * X coordinates of the last touch down and up; their difference decides the swipe direction.
   */
  private float downX, upX;
  private ViewFlipper flipper;
  /**
   * The single tracked version request; a new one is created only when this is null or cancelled,
   * and onDestroy cancels it.
   */
  private AsyncTask<String, Integer, String> versionTask;
  
  /**
   * Static, so once agreement is given it stays true for later instances in the same process
   * without reading the store again.
   */
  private static boolean privacyAgreed;
  /**首次onStart时检查隐私协议*/
  private boolean pendingStart = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // 无标题栏
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);
    // The no-title window feature is requested before super.onCreate and setContentView, because
    // window features must be set before content is added.
    setContentView(R.layout.layout_welcome);
    activity = this;
    store = new AppSettingsManager(activity);
    flipper = (ViewFlipper) findViewById(R.id.vf_welcome);
    // 初始化onTouch事件
    flipper.setOnTouchListener(this);
    // Marks the app as running; CYSercurity_PushInfoDetail reads this flag to decide whether to
    // demand the start password and where Back leads.
    store.putValue(getResources().getString(R.string.StrCfgisAppRunning), true);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The flag makes the check run only on the first onStart of this instance, so coming back from
    // another screen does not show the dialogs or start routing again.
    if (pendingStart) {
      //检查隐私政策是否已同意
      checkPrivacyAgreement();
      pendingStart = false;
    }
  }

  private void checkPrivacyAgreement() {
    if (privacyAgreed || store.getBoolean("is_agree_privacy_agreement", false)) {
      privacyAgreed = true;
      //已同意，在后台获取更新
      if (versionTask == null || versionTask.isCancelled()) {
        // With fromStart true, the response decides between the update dialog and routing, and any
        // failure still routes.
        versionTask = fetchPrivacyVersion(true).execute();
      }
    } else {
      //第一次或未同意，弹框等待用户处理
      if (versionTask == null || versionTask.isCancelled()) {
        // With fromStart false the result only stores the server version; routing waits for the
        // user to agree in the dialog below.
        versionTask = fetchPrivacyVersion(false).execute();
      }

      // Agreeing sets both the static flag and the stored flag, so later starts take the agreed
      // branch.
      PrivacyDialogs.showPrivacyDialog(getSupportFragmentManager(), new View.OnClickListener() {
        @Override public void onClick(View v) {
          privacyAgreed = true;
          store.putValue("is_agree_privacy_agreement", true);
          //同意时继续正常流程
          routeByUseHistory();
        }
      });

    }
  }

  private void routeByUseHistory() {
    // prefs is assigned here and read by onClick; the welcome button only gets its listener after
    // this assignment, in the first-use branch.
    prefs = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    Boolean openedBefore = prefs.contains(openedKey);
    //使用日期的记录模块
    String serverTime = store.getServerDate();
    //判断有没有首次安装的日志
    if (!openedBefore) {
      //首次使用，记录首次安装信息
      store.putValue(getResources().getString(R.string.StrBoolFirstUse), true);
      // Stored value is the server date followed by the literal suffix "-Y1;".
      store.putValue(getResources().getString(R.string.StrFirstInstall), serverTime + "-Y1;");
      //第一次使用，由欢迎页按钮进入主界面
      Button welcomeButton = (Button) findViewById(R.id.bt_welcome);
      // On first use the screen stays on the welcome pages until this button is tapped.
      welcomeButton.setOnClickListener(this);
    } else {
      //非第一次使用，记录使用日志
      //获取具体某天的打开次数
      int count = store.getInt(serverTime, 0);
      count++;
      store.putValue(serverTime, count);
      //更新使用日期
      String useDates = store.getString(getResources().getString(R.string.StrUseDateCount), "");
      // The list grows with a ';' before each date, so an empty list plus date D becomes ";D",
      // then ";D;E"; the check is a substring match.
      if (!useDates.contains(serverTime)) {
        serverTime = useDates + ";" + serverTime;
        store.putValue(getResources().getString(R.string.StrUseDateCount), serverTime);
      }

      Intent intent = new Intent(activity, CYSecurity_AndroidActivity.class);
      activity.startActivity(intent);
      activity.finish();
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {

    // Returning true for the down event is what makes the view keep delivering the matching up
    // event.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      downX = event.getX();
      return true;
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      upX = event.getX();
      // A drag of more than 100 pixels to the right goes back a page; smaller drags are ignored.
      if (upX - downX > 100) {
        // 去除第一个页面的左滑事件
        if (flipper.getDisplayedChild() != 0) {
          flipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
          flipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
          flipper.showPrevious();
        }
      } else if (downX - upX > 100) {
        // 去除最后一个页面的右滑事件
        if (flipper.getDisplayedChild() != 2) {
          // 动画效果
          flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
          flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
          // Child index 2 is treated as the last page, so a leftward drag of more than 100 pixels
          // advances only before it.
          flipper.showNext();
        }
      }
      return true;
    }
    // Any other action, such as move or cancel, is not consumed.
    return false;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.bt_welcome) {
      //记录首次使用标志
      SharedPreferences.Editor editor = prefs.edit();
      // The value itself is never read; commit writes synchronously before the main screen starts.
      editor.putString(openedKey, "1");
      editor.commit();
      //启动主界面，并设置相关信息
      Intent intent = new Intent(activity, CYSecurity_AndroidActivity.class);
      store.putValue(getResources().getString(R.string.StrExtKeyBWelcomed), false);
      activity.startActivity(intent);
      activity.finish();
    }
  }

  private AsyncTask<String, Integer, String> fetchPrivacyVersion(final boolean fromStart) {
    // The stored version is read once when the task is built, and the response's version is
    // compared against this snapshot.
    final int version = store.getInt("user_privacy_version", 0);
    return new AsyncTask<String, Integer, String>() {
      @Override protected String doInBackground(String... strings) {
        // Runs on a background thread; the response text is handed to onPostExecute on the main
        // thread.
        final String url = store.getHttpClient().getHomeUrl() + PrivacyApi.privacyInfoPath;
        final ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("type", "2"));
        params.add(new BasicNameValuePair("ver", version + ""));
        return store.getHttpClient().post(url, params);
      }

      @Override protected void onPostExecute(String s) {
        try {
          final JSONObject jo = new JSONObject(s);
          final String status = jo.optString("status");
          // A status other than "0" skips the version handling; a started flow then simply routes.
          if (TextUtils.equals(status, "0")) {
            final JSONObject data = jo.getJSONObject("data");
            final int ver = data.optInt("version");
            if (fromStart) {
              // For example, stored 2 and server 3 shows the update dialog; a server version of 2
              // or lower routes straight on.
              if (ver > version) {
                PrivacyDialogs.showPrivacyUpdateDialog(getSupportFragmentManager(), data.optString("text"),
                  new View.OnClickListener() {
                    @Override public void onClick(View v) {
                      savePrivacyVersion(ver, v);
                    }
                  });
              } else {
                //已是最新版本，继续正常流程
                routeByUseHistory();
              }
            } else {
              // Storing the server version here means the next start after agreement compares
              // equal and shows no update dialog for it.
              store.putValue("user_privacy_version", ver);
            }
          } else {
            if (fromStart)
              routeByUseHistory();
          }
        } catch (Exception e) {
          e.printStackTrace();
          // A null or unparsable response lands here; a started flow still routes, so errors never
          // block entry.
          if (fromStart)
            routeByUseHistory();
        }
      }

      private void savePrivacyVersion(int version, View v) {
        // The parameter shadows the outer snapshot; the new version is saved only on the dialog
        // click, then routing continues.
        store.putValue("user_privacy_version", version);
        routeByUseHistory();
      }
    };
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Cancelling the AsyncTask means onPostExecute is not run, so no dialog or routing happens for
    // a destroyed activity.
    if (versionTask != null)
      versionTask.cancel(true);
  }
}
