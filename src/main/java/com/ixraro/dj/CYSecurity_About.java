/*
 * Shows the about screen: a title bar with a back button, a logo image and a list filled from the
 * settings manager's item set 2, drawn in the text size the caller passes in. Tapping list row 2
 * opens the dialer with a phone number, and tapping row 3 opens a web address. The title-bar back
 * button and the hardware back key both go through backToResponseShared, which opens
 * CYSecurity_ResponseShared in its settings mode and finishes this screen. onDestroy drops the
 * image and clears the settings manager's maps and items and the list adapter.
 */
package com.ixraro.dj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import unnamed.AppSettingsManager;
import unnamed.BitmapLoader;
import unnamed.IconListAdapter;
import unnamed.RequestManager;
import unnamed.ImageLoaderFactory;

//关于
public class CYSecurity_About extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private Activity activity;
	private AppSettingsManager settings;
	private float textSize;
	private RequestManager imageLoader;
	private ImageView aboutImage=null;
	private IconListAdapter aboutAdapter=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about);
		activity = this;
		settings = new AppSettingsManager(activity);
		imageLoader=ImageLoaderFactory.create(activity);
		// settings and imageLoader are created first because initBackgrounds and initViews both
		// use them. loadTextSize must also run before initViews, since the list adapter is built
		// with textSize.
		initBackgrounds();
		loadTextSize();
		initViews();
		
		StatService.onEvent(this,"TongJiAbout","查看关于",1);
	}
	/**
	 * 从Extras里读取当前字体大小
	 */
	private void loadTextSize() {
		// Fails when the starting intent carries no extras at all, so every caller must pass
		// "TextSize". If other extras are present but this key is missing, getFloat gives 0.
		textSize = getIntent().getExtras().getFloat("TextSize");
	}
	 /** 初始化界面资源 */
	 private void initViews() { 
		 // 顶部标题栏
        RelativeLayout rlLayout= (RelativeLayout) findViewById(R.id.layout_titleAbout);
        TextView tvText=(TextView)rlLayout.findViewById(R.id.tv_titleName);
        tvText.setText("关于");
        tvText.setTextSize(settings.getLargeTextSize());
        Button btBack=(Button)rlLayout.findViewById(R.id.bt_backbtn);
        // The shared title bar's back button is shown only on screens that turn it on.
        btBack.setVisibility(View.VISIBLE);    
        btBack.setOnClickListener(this);  
		 ListView lvAbout = (ListView) findViewById(R.id.lv_about);
		aboutImage = (ImageView) findViewById(R.id.about_image);
		BitmapLoader.loadImage(imageLoader, null, R.drawable.about_logo,aboutImage);
		 lvAbout.setOnItemClickListener(this);
		 lvAbout.setSelector(R.drawable.hide_listview_yellow);
		 // Item set 2 of the settings manager fills the list, and onDestroy clears those items and
		 // this adapter again.
		 aboutAdapter = new IconListAdapter(activity, settings.getItems(2), textSize,true,true);
		 lvAbout.setAdapter(aboutAdapter);
	 }
	 /** 初始化界面背景 */
	    private void initBackgrounds() {
		 RelativeLayout rlLayoutInfo = (RelativeLayout) findViewById(R.id.rl_about);
		 BitmapDrawable bmpDraw1 = BitmapLoader.decodeResource(getResources(), settings, R.drawable.about_bg);	
		 rlLayoutInfo.setBackgroundDrawable(bmpDraw1);
		 
		 ListView lvDetail = (ListView) findViewById(R.id.lv_about);
		 BitmapDrawable bmpDraw2 = BitmapLoader.decodeResource(getResources(), settings, R.drawable.about_info);	
		 lvDetail.setBackgroundDrawable(bmpDraw2);
	 }
	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		case R.id.bt_backbtn:
			//返回设置
			 backToResponseShared();
			 break;
		 }
	}
	  /** 重写返回按键,点击时--返回设置 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//按下KEYCODE_BACK  返回设置
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			backToResponseShared();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 点击返回事件处理  --返回设置
	 */
	private void backToResponseShared(){
		// This flag set (FActive false, ABSUC true, Set true) is the same one CYSecurity_CheckTime
		// sends when leaving to settings. The launch screen instead sends FActive true and Set
		// false.
		Intent intent = new Intent(activity, CYSecurity_ResponseShared.class);
		intent.putExtra(getResources().getString(R.string.StrExtKeyFActive), false);
		intent.putExtra(getResources().getString(R.string.StrExtKeyABSUC), true);
		intent.putExtra(getResources().getString(R.string.StrExtKeySet), true);
		activity.startActivity(intent);
		// Finishing keeps this screen from staying on the back stack under the settings screen.
		activity.finish();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//关于列表-点击事件处理
		switch (position) {
		// Only rows 2 and 3 react; taps on any other row do nothing.
		case 2:{
			//服务热线
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:000\u201300000000"));
			startActivity(intent); 
			break;
		}
		case 3:{
			//官方网址
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example"));
			startActivity(intent); 
		    break;
		}
		
		}
	}
	@Override
	protected void onDestroy() {
		if(aboutImage!=null)
		{
			aboutImage.destroyDrawingCache();
			aboutImage=null;
		}
		super.onDestroy();		
        // The shared maps and items are cleared after super.onDestroy has run.
        settings.clearMaps();
        settings.clearItems();
        if(null != aboutAdapter)aboutAdapter.clear();
	}

}
