/*
 * Blocks entry behind the start password. It reuses the set-password layout and opens straight
 * onto the current-password page, and a correct password is the only way on to
 * CYSecurity_ResponseShared. onCreate builds the views, starts an ActivityTask with a dialog,
 * schedules the keyboard and marks the app as not running. While that flag stays false,
 * CYSecurity_InnerBrowser redirects here. onDestroy cancels the task if it is still running.
 */
package com.ixraro.dj;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import unnamed.ActivityTask;
import unnamed.AppSettingsManager;

public class CYSecurity_StartPass extends Activity implements View.OnClickListener
{
	private Activity activity;
	private EditText passEdit;
	private ViewFlipper flipper;
	/**
	 * Started in onCreate, and cancelled in onDestroy only while it is still running.
	 */
	private ActivityTask usageSyncTask;
	private AppSettingsManager config;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setpass);
		activity = this;
		config = new AppSettingsManager(activity);
		setupViews();

		usageSyncTask = new ActivityTask(activity);
		usageSyncTask.showDialog(null, false);
		usageSyncTask.execute(12);

		//自动弹出输入法
		config.scheduleKeyboard(200);//延迟软键盘弹出时间 

		// 未执行密码验证前，标识应用尚未处理激活状态，不允许进入保护的子界面
		config.putValue(getResources().getString(R.string.StrCfgisAppRunning), false);
	}

	private void setupViews()
	{
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.layout_titleSetPass);
		TextView titleName = (TextView) titleLayout.findViewById(R.id.tv_titleName);
		titleName.setText("启动密码");
		titleName.setTextSize(config.getLargeTextSize());

		Button btnUpdatePass = (Button) findViewById(R.id.bt_startpass_update);
		btnUpdatePass.setOnClickListener(this);

		passEdit = (EditText) findViewById(R.id.et_startpass_update);

		flipper = (ViewFlipper) findViewById(R.id.vf_setPass);
		// Page 2 of the shared flipper is the current-password page; the other pages are never
		// shown here.
		flipper.setDisplayedChild(2);
	}

	//按下键盘上返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			// Back never leaves directly; it only asks for exit confirmation, and returning true
			// consumes the key.
			config.showConfirmDialog(getResources().getString(R.string.StrIsExit), true, false, null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void openResponseShared()
	{
		// 保存数据和是否处于设置界面
		Intent intent = new Intent(activity, CYSecurity_ResponseShared.class);
		intent.putExtra(activity.getResources().getString(R.string.StrExtKeyFActive), false);
		intent.putExtra(activity.getResources().getString(R.string.StrExtKeyABSUC), true);
		// Unlike the settings screens, this sends Set as false.
		intent.putExtra(activity.getResources().getString(R.string.StrExtKeySet), false);//带参数
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.bt_startpass_update:
			verifyPassword();
			break;
		default:
			break;
		}
	}

	private void verifyPassword()
	{
		String password = passEdit.getText().toString().trim();
		if (password == null || password.equals(""))
		{
			config.showToast(getResources().getString(R.string.StrEmptyStartPass));
			return;
		}
		String oldPass = config
				.getString(getResources().getString(R.string.StrCfgKeyStartPsValue),
						"");
		// Hashing the input with the stored value must give the stored value back.
		if (!oldPass.equals(AppSettingsManager.hashPassword(password, oldPass)))
		{
			config.showConfirmDialog(getResources().getString(R.string.StrOldStartPassError), false,
					false, null);
			return;
		}

		// Only a matching password reaches this point.
		openResponseShared();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A task that has finished or has not yet run is left alone, and the field keeps it.
		if (usageSyncTask != null && usageSyncTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			usageSyncTask.cancel(true);
			usageSyncTask = null;
		}
	}
}
