/*
 * Lists questions and answers read from the help.txt asset; each row expands or collapses when
 * tapped, and leaving returns to whichever screen the caller named. setupList reads the TextSize
 * and ActiveHome extras and parses the asset into one-entry question-to-answer maps. It builds the
 * adapter and the per-row expanded flags only when at least one pair was found. navigateBack picks
 * the target screen from activeHome, and onDestroy empties both the item list and the adapter.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

import unnamed.AppSettingsManager;
import unnamed.HelpListAdapter;

public class CYSecurity_Help extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Set from the ActiveHome extra: 0 returns to CYSecurity_ActiveBind, 1 to
	 * CYSecurity_ResponseShared.
	 */
	private int activeHome = -1;
	private Activity activity;
	private ArrayList<HashMap<String, String>> helpItems = null;
	private HelpListAdapter adapter = null;
	/**
	 * One expanded flag per help item, indexed by list position; all start false, meaning
	 * collapsed.
	 */
	private Boolean[] checkedStates;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_helplist);

		activity = this;

		setupList();
		setupTitle();

		StatService.onEvent(CYSecurity_Help.this, "TongJiHelp", "查看帮助", 1);
	}

	private void setupList()
	{
		Bundle data = getIntent().getExtras();
		float textSize = data.getFloat("TextSize");
		activeHome = data.getInt("ActiveHome");

		loadHelpItems();
		// With no parsed items the list gets no adapter and checkedStates stays null.
		if (helpItems != null && helpItems.size() != 0)
		{
			adapter = new HelpListAdapter(activity, helpItems, textSize);

			ListView list = (ListView) findViewById(R.id.lv_helpList);
			list.setAdapter(adapter);
			list.setSelector(R.drawable.hide_listview_yellow);
			list.setOnItemClickListener(this);

			// 初始化
			checkedStates = new Boolean[helpItems.size()];
			for (int i = 0; i < helpItems.size(); ++i)
			{
				checkedStates[i] = false;
			}
		}
	}

	private void setupTitle()
	{
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.layout_titleHelp);
		TextView titleName = (TextView) titleLayout.findViewById(R.id.tv_titleName);
		titleName.setText("帮助");
		titleName.setTextSize(new AppSettingsManager(activity).getLargeTextSize());

		Button btnBack = (Button) titleLayout.findViewById(R.id.bt_backbtn);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.bt_backbtn)
		{
			navigateBack();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Flips the stored state for this row first, then mirrors it on the row's widgets.
		boolean isChecked = checkedStates[position];
		checkedStates[position] = !isChecked;

		// 根据是否选中改变界面控件
		HelpListAdapter.HelpViewHolder holder = (HelpListAdapter.HelpViewHolder) view.getTag();
		// Only views tagged with a HelpViewHolder are updated on screen; the stored flag changes
		// either way.
		if (holder != null)
		{
			// Expanded shows the detail and answer views with an up arrow; collapsed sets them to
			// GONE, so they take no space, and shows a down arrow.
			holder.detailView.setVisibility(checkedStates[position] ? View.VISIBLE : View.GONE);
			holder.answerView.setVisibility(checkedStates[position] ? View.VISIBLE : View.GONE);
			holder.arrowView.setBackgroundResource(checkedStates[position] ? R.drawable.up_arrow : R.drawable.down_arrow);
		}
	}

	//按下键盘上返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			navigateBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void navigateBack()
	{
		Intent intent = null;
		switch (activeHome)
		{
		// Case 0 sends a single FAB flag; case 1 sends the same three flags that the copy-serial
		// screen sends.
		case 0:
			// 保存数据和是否处于设置界面
			intent = new Intent(activity, CYSecurity_ActiveBind.class);
			intent.putExtra(activity.getResources().getString(R.string.StrExtKeyFAB), true);
			break;
		case 1:
			// 保存数据和是否处于设置界面
			intent = new Intent(activity, CYSecurity_ResponseShared.class);
			intent.putExtra(activity.getResources().getString(R.string.StrExtKeySet), true);//带参数
			intent.putExtra(activity.getResources().getString(R.string.StrExtKeyFActive), false);
			intent.putExtra(activity.getResources().getString(R.string.StrExtKeyABSUC), true);
			break;
		default:
			break;
		}
		activity.startActivity(intent);
		activity.finish();
	}

	private void loadHelpItems()
	{
		try
		{
			// The list is filled only while it is empty, so repeated calls do not duplicate
			// entries.
			if (helpItems == null)
				helpItems = new ArrayList<HashMap<String, String>>();
			if (helpItems.size() == 0)
			{
				InputStream inputStream = getAssets().open("help.txt");
				// Reads the whole asset into one buffer sized by available(), then decodes it as
				// UTF-8.
				int length = inputStream.available();
				byte[] buffer = new byte[length];
				inputStream.read(buffer);
				inputStream.close();
				String text = EncodingUtils.getString(buffer, "UTF-8");
				// start offset of the question text; only the first one skips a leading character
				int qIndex = 1;
				// number of the next question marker to look for
				int qNumber = 2;
				int aStart = text.indexOf("A:");
				// Pairs are split on the A: marker and the next numbered Q marker. For the text
				// "#How? A:Do it. Q2:Why? A:Because." the first pass skips the first character and
				// yields "How?" with the answer "Do it.". The second pass starts at "Q2:", so its
				// question is "Q2:Why?" with the answer "Because.", and the missing Q3: marker
				// ends the loop.
				while (aStart != -1)
				{
					String question = text.substring(qIndex, aStart);
					String other = text.substring(aStart);
					int qNextIndex = other.indexOf("Q" + qNumber + ":");
					if (qNextIndex == -1)
						qNextIndex = other.length();
					String answer = other.substring(0, qNextIndex);
					// Drops the two-character A: marker from the start of the answer.
					answer = answer.substring(2);
					HashMap<String, String> item = new HashMap<String, String>();
					item.put(question.trim(), answer.trim());
					helpItems.add(item);
					++qNumber;
					// No further numbered marker means this was the last pair; if the markers skip
					// a number, everything after this A: ends up in this answer.
					if (qNextIndex == other.length())
						break;
					// Later questions start at their Q marker and keep the marker text, which is
					// why qIndex becomes 0.
					text = other.substring(qNextIndex);
					aStart = text.indexOf("A:");
					qIndex = 0;
				}
			}
		}
		catch (Exception e)
		{
			// Any read or parse failure is only logged, and the items parsed so far are kept.
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Releases the parsed items and the adapter's contents when the screen goes away.
		if (helpItems != null)
		{
			helpItems.clear();
			helpItems = null;
		}
		if (adapter != null)
		{
			adapter.clear();
			adapter = null;
		}
	}

}
