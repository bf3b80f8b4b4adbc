/*
 * Sets, changes or removes the start password on a three-page ViewFlipper: page 0 asks for a new
 * password twice, page 1 offers modify or delete, and page 2 asks for the current password. The
 * screen opens on page 1 when a password is stored and on page 0 otherwise. Choosing an option
 * moves to page 2 and records modifyMode. A correct current password then leads to page 0 when
 * modifying, or clears the stored password when deleting. Saving or deleting stores the result
 * through AppSettingsManager and leaves for CYSecurity_ResponseShared.
 */
package com.ixraro.dj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import unnamed.AppSettingsManager;
import unnamed.TextListAdapter;

public class CYSecurity_SetPass extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private Activity activity;
	private ViewFlipper flipper;
	private float textSize;
	/**
	 * Mirrors the stored start-password flag and is reread whenever back is pressed on page 0.
	 */
	private Boolean passSet = false;
	/**
	 * True after choosing the first option (modify), false after the second (delete). It decides
	 * what a correct current password leads to and whether page 0 clears its fields.
	 */
	private Boolean modifyMode = false;
	private TextListAdapter optionsAdapter = null;
	private AppSettingsManager config;

	private EditText passEdit;
	private EditText passAgainEdit;
	private EditText updatePassEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setpass);
		activity = this;
		config = new AppSettingsManager(activity);

		Bundle data = getIntent().getExtras();
		// Base text size for the labels; the notes use 0.9 times it.
		textSize = data.getFloat("TextSize");
		setupViews();
	}

	private void setupViews()
	{
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.layout_titleSetPass);
		TextView titleName = (TextView) titleLayout.findViewById(R.id.tv_titleName);
		titleName.setText("启动密码");
		titleName.setTextSize(config.getLargeTextSize());

		Button btnBack = (Button) titleLayout.findViewById(R.id.bt_backbtn);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		Button btnSetPass = (Button) findViewById(R.id.bt_startpass_again);
		btnSetPass.setOnClickListener(this);

		Button btnUpdatePass = (Button) findViewById(R.id.bt_startpass_update);
		btnUpdatePass.setOnClickListener(this);

		passEdit = (EditText) findViewById(R.id.et_startpass);
		passAgainEdit = (EditText) findViewById(R.id.et_startpass_again);
		updatePassEdit = (EditText) findViewById(R.id.et_startpass_update);

		TextView startpassNote = (TextView) findViewById(R.id.tv_startpass_note);
		startpassNote.setTextSize(textSize * (float) 0.9);
		TextView tv_updatePass = (TextView) findViewById(R.id.tv_updatePass);
		tv_updatePass.setTextSize(textSize * (float) 0.9);

		TextView tv_startPass = (TextView) findViewById(R.id.tv_startpass);
		tv_startPass.setTextSize(textSize);
		TextView tv_startPass_again = (TextView) findViewById(R.id.tv_startpass_again);
		tv_startPass_again.setTextSize(textSize);
		TextView tv_startPass_update = (TextView) findViewById(R.id.tv_startpass_update);
		tv_startPass_update.setTextSize(textSize);

		ListView optionsList = (ListView) findViewById(R.id.lv_updateStartpass);
		String[] items = new String[] { this.getResources().getString(R.string.modify_pass),
				this.getResources().getString(R.string.delete_pass) };
		// The two labels, in this order, map to list positions 0 (modify) and 1 (delete).
		optionsAdapter = new TextListAdapter(activity, config.copyToFirstList(items), textSize, false);
		optionsList.setAdapter(optionsAdapter);
		optionsList.setSelector(R.drawable.hide_listview_yellow);
		optionsList.setOnItemClickListener(this);

		flipper = (ViewFlipper) this.findViewById(R.id.vf_setPass);
		passSet = config.getBoolean(getResources().getString(R.string.StrCfgKeyStartps), false);
		if (passSet)
			showPage(1);//显示修改和删除
		else
			showPage(0);//显示请输入密码
	}

	//按下键盘上返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			handleBack(false);
			// Returning true consumes the back key, so only handleBack decides where to go.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void openResponseShared()
	{
		// 保存数据和是否处于设置界面
		Intent intent = new Intent(activity, CYSecurity_ResponseShared.class);
		intent.putExtra(activity.getResources().getString(R.string.StrExtKeySet), true);//带参数
		intent.putExtra(activity.getResources().getString(R.string.StrExtKeyFActive), false);
		intent.putExtra(activity.getResources().getString(R.string.StrExtKeyABSUC), true);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * forceBack skips the page logic and always leaves the screen; saving and deleting pass true.
	 */
	private void handleBack(Boolean forceBack)
	{
		if (forceBack)
		{
			openResponseShared();
			return;
		}

		switch (flipper.getDisplayedChild())
		{
		case 0://输入密码
		{
			// Page 0 is reached either during first setup or from modify; a stored password means
			// modify, so back returns to the options instead of leaving.
			passSet = config.getBoolean(getResources().getString(R.string.StrCfgKeyStartps), false);
			if (passSet)
				showPage(1);
			else
				openResponseShared();
		}
			break;
		case 1:
			openResponseShared();
			break;
		case 2:
			showPage(1);//修改密码
			break;
		default:
			break;
		}
	}

	private void showPage(int page)
	{
		flipper.setDisplayedChild(page);
		// In modify mode page 0 keeps its fields and focus as they are and only shows the
		// keyboard.
		if (page == 0 && !modifyMode)
		{
			passEdit.requestFocus();
			passEdit.setText("");
			passAgainEdit.setText("");
			config.scheduleKeyboard(200);//延迟软键盘弹出时间
		}
		else if (page == 2)
		{
			updatePassEdit.requestFocus();
			updatePassEdit.setText("");
			config.scheduleKeyboard(200);//延迟软键盘弹出时间
		}
		else
			config.showKeyboard();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		switch (parent.getId())
		{
		case R.id.lv_updateStartpass:
		{
			onOptionSelected(position);
		}
			break;
		default:
			break;
		}
	}

	private void onOptionSelected(int position)
	{
		// showPage(2) does not read modifyMode, so setting the mode afterwards is fine.
		showPage(2);//显示修改
		if (position == 0)
			modifyMode = true;
		else
			modifyMode = false;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.bt_backbtn:
		{
			handleBack(false);
		}
			break;
		case R.id.bt_startpass_again:
			savePassword();
			break;
		case R.id.bt_startpass_update:
			updatePassword();
			break;
		default:
			break;
		}
	}

	private void savePassword()
	{
		String password = passEdit.getText().toString().trim();
		String confirmPass = passAgainEdit.getText().toString().trim();
		// Both fields are trimmed, so input of only spaces counts as empty.
		if (password == null || confirmPass == null || password.equals("") || confirmPass.equals(""))
		{
			config.showToast(getResources().getString(R.string.StrEmptyStartPass));
		}
		else if (!password.equals(confirmPass))
		{
			// Mismatched entries keep the user on page 0 with a dialog.
			config.showConfirmDialog(getResources().getString(R.string.StrDisStartPass), false, false,
					null);
		}
		else
		{
			// 重新设置过一次密码,需要启动密码保护
			config.putValue(getResources().getString(R.string.StrCfgKeyStartps), true);
			// Only a hash is stored, made with a null second argument; updatePassword and
			// CYSecurity_StartPass later check input against it.
			config.putValue(getResources().getString(R.string.StrCfgKeyStartPsValue), AppSettingsManager.hashPassword(password, null));
			// Leaves immediately, whichever page is showing.
			handleBack(true);
			config.showToast(getResources().getString(R.string.StrOkStartPass));
		}
	}

	private void updatePassword()
	{
		String password = updatePassEdit.getText().toString().trim();
		if (password == null || password.equals(""))
		{
			config.showToast(getResources().getString(R.string.StrEmptyStartPass));
			return;
		}
		String oldPass = config.getString(getResources().getString(R.string.StrCfgKeyStartPsValue),
				"");
		// The stored hash is passed as the second argument, and the result must equal it exactly;
		// CYSecurity_StartPass makes the same check.
		if (!oldPass.equals(AppSettingsManager.hashPassword(password, oldPass)))
		{
			config.showConfirmDialog(getResources().getString(R.string.StrOldStartPassError), false,
					false, null);
			return;
		}
		if (modifyMode)
		{
			// A correct current password in modify mode only opens page 0; nothing is written
			// until savePassword succeeds.
			showPage(0);//显示请输入密码
		}
		else
		{
			// 取消启动密码保护
			config.putValue(getResources().getString(R.string.StrCfgKeyStartps), false);
			// Deleting clears the flag and empties the stored hash.
			config.putValue(getResources().getString(R.string.StrCfgKeyStartPsValue), "");
			handleBack(true);
			config.showToast(getResources().getString(R.string.StrDelStartPass));
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Frees the lists held by config and the options adapter.
		config.clearLists();
		optionsAdapter.clear();
		optionsAdapter = null;
	}
}
