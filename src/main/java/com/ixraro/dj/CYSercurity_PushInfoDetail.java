/*
 * Shows the details of one security alert passed in through Intent extras. onCreate first checks
 * the start password, then reads the extras and fills the views, in that order. When the start
 * password is enabled but the app is not marked running, the password screen opens and this one
 * finishes. The back button and the Back key share one rule: if the app is not marked running,
 * CYSecurity_ResponseShared is opened before this screen closes.
 */
package com.ixraro.dj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import unnamed.AppSettingsManager;
import unnamed.StringUtil;

/**
 *查看安全告警信息详情的界面
 * @see android.app.Activity
 */
public class CYSercurity_PushInfoDetail extends Activity implements View.OnClickListener {
  /**全局公共配置*/
  private AppSettingsManager store;
  /**内容*/
  private String account, content, date, city, ip;
  /**相关界面控件定义*/
  private TextView tvAccount, tvContent, tvDate, tvCity, tvIp, tvTitle;
  /**返回按钮*/
  private  Button backButton;

  /**界面创建*/
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // The window feature must be requested before super.onCreate and setContentView add the
    // content.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list_aqmsgdetail);
    //新建全局配置工具
    store = new AppSettingsManager(this);
    //校验是否已经输入取消启动密码
    checkStartPassword();
    //获得Intent的传参信息
    readIntentExtras();
    //相关界面控件初始化
    initViews();
  }

  /**
   * 校验是否已经输入取消启动密码
   * 若没输入，则进入然后输入启动密码的界面
   *
   */
  public void checkStartPassword() {
    //检查是否异常退出
    Boolean startPassEnabled = store.getBoolean(getResources().getString(R.string.StrCfgKeyStartps), false);
    // The running flag is set true by CYSecurity_Welcome's onCreate; an enabled start password
    // with the flag unset sends the user to the password screen.
    Boolean isAppRunning = store.getBoolean(getResources().getString(R.string.StrCfgisAppRunning), false);
    //如果应用未在运行则显示启动密码界面
    if (startPassEnabled && !isAppRunning) {
      startActivity(new Intent(this, CYSecurity_StartPass.class));
      // finish does not end onCreate, so readIntentExtras and initViews still run afterwards.
      finish();
    }
  }

  /**获得Intent的传参信息*/
  public void readIntentExtras() {

      // Each field is null when the matching extra is absent.
      account = getIntent().getStringExtra("account");
      content = getIntent().getStringExtra("content");
      date = getIntent().getStringExtra("date");
      city = getIntent().getStringExtra("city");
      ip = getIntent().getStringExtra("ip");
  }


  /**
   * 相关界面控件初始化
   *
   */
  public void initViews() {
    // 绑定控件ID
    tvAccount = (TextView) findViewById(R.id.tv_account);
    tvContent = (TextView) findViewById(R.id.tv_content);
    tvDate = (TextView) findViewById(R.id.tv_date);
    tvCity = (TextView) findViewById(R.id.tv_city);
    tvIp = (TextView) findViewById(R.id.tv_ip);
    // 设置字号
    tvAccount.setTextSize(store.getSmallTextSize());
    tvContent.setTextSize(store.getSmallTextSize());
    tvDate.setTextSize(store.getSmallTextSize());
    tvCity.setTextSize(store.getSmallTextSize());
    tvIp.setTextSize(store.getSmallTextSize());

    tvTitle = (TextView) findViewById(R.id.tv_titleName);
    tvTitle.setText("详情");
    tvTitle.setTextSize(store.getLargeTextSize());//大字体

    //返回按钮
    backButton = (Button) findViewById(R.id.bt_backbtn);
    backButton.setVisibility(View.VISIBLE);
    backButton.setOnClickListener(this);
    // 控件初始化
    //只显示第一个空格前的账号
    tvAccount.setText(account.split(" ")[0]);
    tvContent.setText(content);
    tvDate.setText("时间  :    " + date);
    //地点或IP为空时显示未知
    if (StringUtil.isBlank(city)) {
      tvCity.setText("地点  :    " + "未知");
    } else {
      tvCity.setText("地点  :    " + city);
    }
    if (StringUtil.isBlank(ip)) {
      tvIp.setText("IP  :        " + "未知");
    } else {
      tvIp.setText("IP  :        " + ip);
    }
  }

  /** 监听返回按钮*/
  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.bt_backbtn) {
      //应用未在运行时先打开CYSecurity_ResponseShared
      if(! store.getBoolean(getResources().getString(R.string.StrCfgisAppRunning), false)){
        startActivity(new Intent(this, CYSecurity_ResponseShared.class));
      }
      finish();
    }
  }

  /**返回键时同样按返回处理*/
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Other keys keep their default handling.
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      return super.onKeyDown(keyCode, event);
    }
    //应用未在运行时先打开CYSecurity_ResponseShared
    if(! store.getBoolean(getResources().getString(R.string.StrCfgisAppRunning), false)){
      startActivity(new Intent(this, CYSecurity_ResponseShared.class));
    }
    finish();
    // After finish the Back key event is still passed on to the default handler.
    return super.onKeyDown(keyCode, event);
  }
}
