/*
 * Shows a web page inside the app, first sending the user to the start-password screen when that
 * protection is on and the app is not marked as running. onCreate runs that check, reads the
 * ExtendUrl extra, finds the views and then loads the page. The url "0" selects the built-in home
 * page; other values load only when they use http or https. The back button reopens
 * CYSecurity_ResponseShared when the app is not marked running, then closes this screen.
 */
package com.ixraro.dj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import unnamed.AppSettingsManager;

public class CYSecurity_InnerBrowser extends Activity implements View.OnClickListener
{
	private final String homeUrl = "http://m.portal.example/msg.html";

	private WebView webView;
	private Button backButton;
	private TextView titleView;
	private AppSettingsManager config;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_browser);

		config = new AppSettingsManager(CYSecurity_InnerBrowser.this);
		checkStartPass();
		readUrl();
		initViews();
		loadPage();
	}

	public void checkStartPass()
	{
		// Both flags default to false, so with nothing stored no redirect happens.
		Boolean startpass = config.getBoolean(getResources().getString(R.string.StrCfgKeyStartps), false);
		Boolean isLive = config.getBoolean(getResources().getString(R.string.StrCfgisAppRunning), false);
		if (startpass && !isLive)
		{
			Intent intent = new Intent(CYSecurity_InnerBrowser.this, CYSecurity_StartPass.class);
			startActivity(intent);
			finish();
		}
	}

	public void readUrl()
	{
		Intent intent = getIntent();
		// Null when the extra is absent; loadPage then loads nothing.
		url = intent.getStringExtra("ExtendUrl");
	}

	public void initViews()
	{
		//for title
		titleView = (TextView) this.findViewById(R.id.tv_titleName);
		titleView.setText("详情");
		titleView.setTextSize(config.getLargeTextSize());
		backButton = (Button) this.findViewById(R.id.bt_backbtn);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		webView = (WebView) this.findViewById(R.id.wv_loadWeb);
	}

	public void loadPage()
	{
		webView.getSettings().setJavaScriptEnabled(true);
		// JavaScript runs, but local file access is turned off.
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.setBackgroundColor(Color.TRANSPARENT);

		// Any value that is neither "0" nor an http or https address, including null, leaves the
		// view empty.
		if ("0".equals(url))
		{
			webView.loadUrl(homeUrl);
		}
		else if (isWebUrl(url))
		{
			webView.loadUrl(url);
		}
	}

	private boolean isWebUrl(String value)
	{
		if (value == null)
			return false;
		String scheme = Uri.parse(value).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.bt_backbtn)
		{
			// When the app is not marked running, the main screen is opened before this one
			// finishes.
			Boolean mainRun = config.getBoolean(getResources().getString(R.string.StrCfgisAppRunning), false);
			if (!mainRun)
			{
				Intent intent = new Intent(this, CYSecurity_ResponseShared.class);
				startActivity(intent);
			}
			finish();
		}
	}

}
