/*
 * Shows a serial value passed in by the caller, lets the user copy it to the clipboard, then
 * returns to CYSecurity_ResponseShared. onCreate reads the extras before building the views
 * because initViews uses serialValue and textSize for the labels. The title back button, the
 * hardware back key and a successful copy all go through openResponseShared, which starts that
 * screen with three fixed flags and finishes this one.
 */
package com.ixraro.dj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import unnamed.AppSettingsManager;

public class CYSecurity_CopySerial extends Activity implements View.OnClickListener
{
	private Activity activity;
	private ClipboardManager clipboardManager;
	/**
	 * Both come from the launching intent; textSize is the base size from which every label here
	 * is scaled.
	 */
	private String serialValue;
	private float textSize;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_copyserial);
		activity = this;

		// Must run before initViews, which reads the two fields this sets.
		readExtras();
		initViews();
	}

	private void readExtras()
	{
		Bundle data = getIntent().getExtras();
		serialValue = data.getString("SerialValue");
		textSize = data.getFloat("TextSize");
	}

	private void initViews()
	{
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.layout_titleCopySerial);
		TextView titleName = (TextView) titleLayout.findViewById(R.id.tv_titleName);
		titleName.setText("查看序列号");
		titleName.setTextSize(new AppSettingsManager(activity).getLargeTextSize());

		Button btnBack = (Button) titleLayout.findViewById(R.id.bt_backbtn);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		TextView serialNote1 = (TextView) findViewById(R.id.tv_serial_note1);
		serialNote1.setText(this.getResources().getString(R.string.serial_textview));
		serialNote1.setTextSize(textSize);
		TextView serialView = (TextView) findViewById(R.id.tv_serial_note);
		serialView.setText(serialValue);
		// The serial shows at 1.6 times the base size, so a base of 15 gives 24; the second note
		// below uses 0.9 times, giving 13.5.
		serialView.setTextSize(textSize * (float) 1.6);

		TextView serialNote2 = (TextView) findViewById(R.id.tv_serial_note2);
		serialNote2.setTextSize(textSize * (float) 0.9);

		Button btnCopy = (Button) findViewById(R.id.bt_serial_copy);
		btnCopy.setOnClickListener(this);

		// Records one analytics event each time the screen is built.
		StatService.onEvent(CYSecurity_CopySerial.this, "TongJiXuliehao", "查看序列号", 1);
	}

	//按下键盘上返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first press counts, so held-key repeats do not start the next screen again; the
		// event still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			openResponseShared();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void openResponseShared()
	{
		// 保存数据和是否处于设置界面
		Intent intent = new Intent(activity, CYSecurity_ResponseShared.class);
		// FActive false, ABSUC true and Set true; CYSecurity_StartPass sends the same keys but
		// with Set false.
		intent.putExtra(this.getResources().getString(R.string.StrExtKeyFActive), false);
		intent.putExtra(this.getResources().getString(R.string.StrExtKeyABSUC), true);
		intent.putExtra(this.getResources().getString(R.string.StrExtKeySet), true);//带参数
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.bt_backbtn:
			openResponseShared();
			break;
		case R.id.bt_serial_copy:
			// Copies the full serial with the text-only clipboard API, confirms with a toast, then
			// leaves the screen.
			clipboardManager.setText(serialValue);
			new AppSettingsManager(activity).showToast("复制成功");
			openResponseShared();
			break;
		default:
			break;
		}
	}

}
