/*
 * Lets the user correct the app's clock, which is the device clock plus an offset kept in settings
 * and read back through settings.getServerTime(). The top list starts an automatic check in an
 * ActivityTask or opens a manual level whose two rows open date and time pickers. Each picker
 * stores a new offset and redraws the two-line time display. syncTimeFromServer asks the server
 * for its time, stores server minus local time as the offset and sends message 0, and a Timer
 * sends message 3 every minute. TimeHandler hands both messages to onTimeMessage on the main
 * thread, which redraws the display.
 */
package com.ixraro.dj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.baidu.mobstat.StatService;
import com.ixraro.zb.CYJSecure;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import unnamed.ActivityTask;
import unnamed.AppSettingsManager;
import unnamed.BitmapLoader;
import unnamed.TextListAdapter;

//校准时间控制界面
public class CYSecurity_CheckTime extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener{
	
	private Activity activity;
	private ListView checkTimeList;
	
	private TextListAdapter mainMenuAdapter;
	private TextListAdapter manualModeAdapter;
	//从前工具栏木块得到的字号大小
	private float textSize;
	private AppSettingsManager settings;
	/**
	 * False while the main menu is shown. True while the manual menu is shown, and then back
	 * returns to the main menu instead of leaving the screen.
	 */
	private Boolean inSubMenu = false;
	//校准时间
	private ActivityTask checkTimeTask;
	private ListView timeDisplayView;
	
	private LinearLayout settingsLayout;
	
	private DatePickerDialog datePickerDialog = null;
	private TimePickerDialog timePickerDialog = null;
	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on the same values.
	 */
	private final int DATE_DIALOG = 0;
	private final int TIME_DIALOG = 1;
	private Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
	private SimpleDateFormat dateTimeFormat;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateFormat;
	private NumberFormat numberFormat;
	private TimeHandler handler;
	private Timer timer;

	private ListView displayTimeList;
	private TextListAdapter displayAdapter =null;
	/**
	 * Holds the activity only weakly, so queued messages do not keep a destroyed screen alive, and
	 * messages that arrive after it is collected are dropped. Built in onCreate, it delivers on
	 * the main thread.
	 */
	static class TimeHandler extends Handler {

		WeakReference<CYSecurity_CheckTime> activityRef;

		TimeHandler(CYSecurity_CheckTime activity) {
			activityRef = new WeakReference<CYSecurity_CheckTime>(activity);
		}

		public void handleMessage(Message msg) {
			CYSecurity_CheckTime timeActivity = activityRef.get();

			if (timeActivity == null) {
				return;
			}

			timeActivity.onTimeMessage((String) msg.obj, msg.what);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_checktime);
		activity = this;
		settings = new AppSettingsManager(activity); 
		// The handler must exist before the timer starts, because the timer's first run is
		// immediate and posts to it.
		handler = new TimeHandler(this);
		loadTextSize();
        // initViews creates the formatters and then calls refreshDisplayTime, so it must run after
        // settings and textSize are set.
        initViews();

		timer = new Timer();

		// Runs right away and then every 60000 ms (1 minute) on the Timer's own thread, so it only
		// posts message 3. Cancelling the timer in onDestroy stops the repeats and its thread.
		timer.schedule(refreshTask, 0, 60000);
							
		initBackgrounds();

	}

	/**
	 * 从Extras里读取当前字体大小
	 */
	private void loadTextSize() {
		 // Same precondition as the about screen: the caller must pass the "TextSize" extra, or
		 // this throws when no extras exist.
		 textSize = getIntent().getExtras().getFloat("TextSize");
	}
	
	 /** 初始化界面资源 */
	 private void initViews() { 
		      // 顶部标题栏
            RelativeLayout rlLayout=(RelativeLayout)findViewById(R.id.layout_titleCheckTime);
            TextView tvText=(TextView)rlLayout.findViewById(R.id.tv_titleName);
            tvText.setText("校准时间");
            tvText.setTextSize(settings.getLargeTextSize());
            Button btBack=(Button)rlLayout.findViewById(R.id.bt_backbtn);
            btBack.setVisibility(View.VISIBLE);
            btBack.setOnClickListener(this);  
              TextView tvTip= (TextView) findViewById(R.id.tv_set_timeNote);
		     // The tip uses 90% of the caller's size; for example, 20 becomes 18.
		     tvTip.setTextSize(textSize*0.90f);
		      checkTimeList = (ListView) findViewById(R.id.lv_checkTime);		
		      
		      String[] mainMenuItems = {getResources().getString(R.string.auto_check),
		  			                          getResources().getString(R.string.manual_time)}; 		    
		      mainMenuAdapter = new TextListAdapter(activity, 
		    		settings.copyToFirstList(mainMenuItems), textSize, false);
		      
		      String[] manualMenuItems = {getResources().getString(R.string.modify_date),
		                                       getResources().getString(R.string.modify_time)};
		      manualModeAdapter = new TextListAdapter(activity, 
		      		settings.copyToSecondList(manualMenuItems), textSize, false);
		      		
	        // The list has two levels: mainMenuAdapter on top, manualModeAdapter while inSubMenu
	        // is true. Positions 0 and 1 mean different actions on each level.
	        checkTimeList.setAdapter(mainMenuAdapter);
	        checkTimeList.setSelector(R.drawable.hide_listview_yellow);
	        checkTimeList.setOnItemClickListener(this);
		          displayTimeList = (ListView) findViewById(R.id.lv_displaytime);
		          displayTimeList.setSelector(R.drawable.hide_listview_yellow);

		          dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		          dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
		          timeFormat = new SimpleDateFormat("HH : mm");
		          
		          numberFormat = settings.getNumberFormat();
		          TimeZone timeZone = TimeZone.getTimeZone("England");
		          // The server's time text is read in this zone. The date and the time are shown and
		          // picked in the device's zone, as the display list shows them; each formatter keeps
		          // one zone, so a format followed by a parse gives back the same moment.
		          dateTimeFormat.setTimeZone(timeZone);
		          dateFormat.setTimeZone(TimeZone.getDefault());
		          timeFormat.setTimeZone(TimeZone.getDefault());
		          
		          refreshDisplayTime();
				StatService.onEvent(this,"TongjiCheckTime","查看校准时间",1);

	}
	 
	   private void initBackgrounds(){ 
		    timeDisplayView = (ListView) findViewById(R.id.lv_displaytime);
			timeDisplayView.setBackgroundDrawable(BitmapLoader.decodeResource(getResources(), settings,
					R.drawable.checktime));
		   
		    settingsLayout = (LinearLayout) findViewById(R.id.ll_set_displaytime);
	        settingsLayout.setBackgroundDrawable(BitmapLoader.decodeResource(getResources(),settings, R.drawable.backimg));
	 }
	
	  /** 重写返回按键,点击时--返回一级 或 退出界面*/
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // 按下KEYCODE_BACK  返回一级或退出界面
	       if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {   
	     	   // 返回一级
	              exitOrGoBack();    
	           // Returning true consumes the key, so the default back action never runs and
	           // exitOrGoBack alone decides where to go.
	           return true;
	       }
	       return super.onKeyDown(keyCode, event);
	 }
	  
	  /**
	   *  返回一级 或 退出界面  
	   */
	  private void exitOrGoBack() {
		  // From the manual level, back only swaps the main adapter in again. From the main level,
		  // it opens the settings screen and finishes this one.
		  if (inSubMenu) {
			  inSubMenu = false;
			  checkTimeList.setAdapter(mainMenuAdapter);
		   }
		  else {
		     Intent intent = new Intent(activity, CYSecurity_ResponseShared.class);
		     intent.putExtra(getResources().getString(R.string.StrExtKeyFActive), false);
		     intent.putExtra(getResources().getString(R.string.StrExtKeyABSUC), true);
		     intent.putExtra(getResources().getString(R.string.StrExtKeySet), true);

		     activity.startActivity(intent);
		     activity.finish();		    			         	
		}		
	}

   //顶部标题栏的返回事件入口
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.bt_backbtn:
			 exitOrGoBack();
			 break;
		 }
	 }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only taps on the menu list count; taps on the time display list are ignored.
		if (parent.getId() == R.id.lv_checkTime) {
			handleItemSelected(position);
		}
	}	
	
	/**
	 * 处理列表项点击事件
	 */
	private void handleItemSelected(int position) {	
		// On the main level, 0 starts the automatic check and 1 enters the manual level. On the
		// manual level, 0 opens the date dialog and 1 opens the time dialog.
		switch (position) {
		case 0:		
			// 校准时间
			if (inSubMenu) {
				showDialog(DATE_DIALOG);
			}
			else{
				// A new task is made for each tap, and onDestroy cancels the last one if it is
				// still running.
				checkTimeTask = new ActivityTask(activity);
				checkTimeTask.showDialog(getResources().getString(R.string.check_time),false);
				checkTimeTask.execute(1);				
			}
			break;
			
		case 1:
			 // 手动校准时间
			 if (inSubMenu) {
				showDialog(TIME_DIALOG);
			 }
			else{
				inSubMenu = true;
				checkTimeList.setAdapter(manualModeAdapter);
			   }			
			break;
		}
	}

	    /**
         * 创建Dialog界面
         */
        protected Dialog onCreateDialog(int id) {
	         // showDialog builds each dialog once through here and reuses it, and onPrepareDialog
	         // refreshes its values before every show. An unknown id gives null.
	         switch (id) {
	           case DATE_DIALOG:
		            return createDateDialog();
	           case TIME_DIALOG:
		            return createTimeDialog();
	          }
	         return null;
	     }
      /**
       *  创建日期Dialog
       */
      private Dialog createDateDialog() {
          try {
                // Formatting and then parsing with the same day-only formatter leaves midnight of
                // the shown date. getYear counts from 1900 and getMonth from 0, which matches the
                // picker's zero-based month.
                String dateStr = dateFormat.format(settings.getServerTime());
                Date date = dateFormat.parse(dateStr);
                datePickerDialog = new DatePickerDialog(activity, dateSetListener, 
    			date.getYear() + 1900, date.getMonth(), date.getDate());
    } catch (ParseException e) {
    		e.printStackTrace();
    }
    // If parsing fails, the field keeps its earlier value, which is null on the first creation.
    return datePickerDialog;       
    }
     /**
      *  创建时间Dialog
      */
    private Dialog createTimeDialog() {
    	   try {
    		  // The "HH : mm" pattern keeps only hour and minute, and those seed the 24-hour
    		  // picker.
    		  String timeStr = timeFormat.format(settings.getServerTime());
    		  Date date = timeFormat.parse(timeStr);
	          timePickerDialog = new TimePickerDialog(activity, timeSetListener, 
			  date.getHours(), date.getMinutes(), true);
	      }catch (ParseException e) {
	    		e.printStackTrace();
	    	}	         
	         return timePickerDialog;
      }
      
      DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
	         public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		      calendar.set(Calendar.YEAR, year);
		      calendar.set(Calendar.MONTH, monthOfYear);
		      calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		    	    
		        // refresh new modify date
		      long serverTime = settings.getServerTime();
		      String timeStr = timeFormat.format(serverTime);
		try {      
		      // Like timeFormat, this new formatter uses the device zone, so the parsed hour is
		      // the one shown on screen.
		      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH : mm");
		      Date date = simpleDateFormat.parse(timeStr);
		      StringBuilder dateTime = new StringBuilder();
		      // The date is built unpadded, for example month index 2, day 7, hour 14 and minute 5
		      // give "-3-7 14:5:0". The parser still reads it because SimpleDateFormat accepts
		      // single digits for these fields.
		      dateTime.append(year);dateTime.append("-");dateTime.append(monthOfYear + 1);dateTime.append("-");dateTime.append(dayOfMonth);
		      dateTime.append(" ");
		      dateTime.append(date.getHours());dateTime.append(":");dateTime.append(date.getMinutes());dateTime.append(":");
		      dateTime.append(date.getSeconds());	

		      // The new offset makes getServerTime() give the chosen moment: the chosen moment minus now,
		      // plus the 8 hours getServerTime() takes off. Picking 5 minutes ahead adds about 300000 ms.
		      long newOffset = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime.toString()).getTime() - System.currentTimeMillis() + 28800000L;

		      // Overwrites any offset stored earlier, including one from the server check.
		      settings.putValue(getResources().getString(R.string.StrCfgKeyOffsetTime), Long.valueOf(newOffset));
	     }catch (ParseException e) {
		      e.printStackTrace();
	     }

		 //refresh display time
		 refreshDisplayTime();	    	    
	 }
       };
		    
	 TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		 public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			long serverTime = settings.getServerTime();
			// The current corrected date is kept with the new hour and minute. Seconds are 0
			// because the date comes from a day-only parse.
			String dateStr = dateFormat.format(serverTime); 
	     try {
			 SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
			 Date date = simpleDateFormat.parse(dateStr); 	
			 calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			 calendar.set(Calendar.MINUTE, minute);
			 StringBuilder dateTime = new StringBuilder();
			 dateTime.append(date.getYear() + 1900);dateTime.append("-");dateTime.append(date.getMonth() + 1);dateTime.append("-");dateTime.append(date.getDate());
			 dateTime.append(" ");
			 dateTime.append(hourOfDay);dateTime.append(":");dateTime.append(minute);dateTime.append(":");
			 dateTime.append(date.getSeconds());	

			 // Same offset rule as in onDateSet, with the chosen hour and minute in place of the
			 // kept ones.
			 long newOffset = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime.toString()).getTime() - System.currentTimeMillis() + 28800000L;

			 settings.putValue(getResources().getString(R.string.StrCfgKeyOffsetTime), Long.valueOf(newOffset));
		 } catch (ParseException e) {
		     e.printStackTrace();
		  }
			
		    // refresh display time
		    refreshDisplayTime();    		
		}
		};
		
		 public void refreshDisplayTime() {	
			try
		    {
				long serverTime = settings.getServerTime();
				// The format-and-parse round trip keeps the moment and drops milliseconds. The
				// Date getters then read its fields in the device zone, with getYear plus 1900 and
				// getMonth plus 1.
				Date date = dateTimeFormat.parse(dateTimeFormat.format(serverTime));		  	
			    String[] displayLines = {
			              date.getYear()+1900 + "年" + numberFormat.format(date.getMonth()+1) + "月" + numberFormat.format(date.getDate()) + "日",
                      numberFormat.format(date.getHours()) + ":" + numberFormat.format(date.getMinutes())
                   };
				// The old adapter is cleared before a new one is built from copyToThirdList, so
				// each refresh starts from the two fresh lines.
				if( displayAdapter !=null){
					displayAdapter.clear();
					displayAdapter =null;
				}
				displayAdapter = new TextListAdapter(activity, settings.copyToThirdList(displayLines), 
	    		 textSize, true);
			    displayTimeList.setAdapter(displayAdapter);
			    }catch(ParseException e)
			    {
				   e.printStackTrace();
			   }
		}
 
	  /**
		 * 准备Dialog内内容
		 */
		@SuppressLint("NewApi")
		protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
			// Runs before every show, so a dialog that is opened again shows the current corrected
			// date or time rather than the values from its creation. It relies on the field having
			// been set in createDateDialog or createTimeDialog.
			super.onPrepareDialog(id, dialog, args);
			switch (id) {
			case DATE_DIALOG:
				try {
					String dateStr = dateFormat.format(settings.getServerTime());
					Date date = dateFormat.parse(dateStr);
					datePickerDialog.onDateChanged(null, date.getYear() + 1900,
							date.getMonth(), date.getDate());
					datePickerDialog.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			case TIME_DIALOG:
				try {
					String timeStr = timeFormat.format(settings.getServerTime());
					Date date = timeFormat.parse(timeStr);
					timePickerDialog.onTimeChanged(null, date.getHours(),
							date.getMinutes());
					timePickerDialog.updateTime(date.getHours(), date.getMinutes());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			}
		}

		public void onTimeMessage(String text, int status) {
			// Status 0 follows a successful server check and 3 is the minute timer; any other
			// status is ignored.
			switch (status) {
		
			// 0:服务器校准完成 3:定时刷新
			case 0:
			case 3:	
				refreshDisplayTime();
				break;
			default:
				break;
			}// End switch statement
		}
				 
	 //Refresh time display
	 TimerTask refreshTask = new TimerTask() {  
         public void run() {  
            // The TimerTask runs on the timer's own thread, which must not touch views, so it only
            // posts message 3 to the main-thread handler.
            Message message = Message.obtain();
            message.what = 3;
            handler.sendMessage(message);
         }  
     };  
   
	 @Override
	 protected void onDestroy() {
	
		super.onDestroy();
		refreshTask.cancel();
		timer.cancel();
		// Queued refresh messages are dropped so none runs against views that are being torn down.
		handler.removeMessages(0);
		handler.removeMessages(3);
		// Only a task that is still running is cancelled, with interruption; a pending or finished
		// task is left as it is.
		if ((checkTimeTask != null) && (checkTimeTask.getStatus() == AsyncTask.Status.RUNNING)) {
			checkTimeTask.cancel(true);
			checkTimeTask = null;
		}
		
		settings.getHttpClient().closeConnection();
		settings.clearLists();		
		mainMenuAdapter.clear();
		manualModeAdapter.clear();
		
		
		if(displayAdapter !=null){
			displayAdapter.clear();
			displayAdapter =null;
		}
	
	}
	
	/**
	 * Does a blocking post, so it belongs on a worker thread. It returns the success text, or the
	 * error text for an empty reply, a reply without the flag text, or any failure while parsing
	 * or storing.
	 */
	public String syncTimeFromServer(){

		String resultInfo = "";

    	// The path is decoded by CYJSecure.de from a resource string and appended to the client's
    	// server address.
    	String requestUrl = settings.getHttpClient().getServerUrl()+ CYJSecure.de(getResources().getString(R.string.StrURLTime));

		String response = settings.getHttpClient().post(requestUrl, null);

		// The reply must be non-empty and contain the StrURLFlag text before it is parsed as JSON.
		if (!response.equals("")) {
			if (response.contains(getResources().getString(R.string.StrURLFlag))) {
					try {
						String strTime;
						JSONObject jsonObject = new JSONObject(response);

						 strTime = jsonObject.getString(getResources().getString(
								   R.string.StrURLTimeString));
						
						 // The server time string must match "yyyy-MM-dd HH:mm:ss" in the
						 // formatter's zone, or parsing throws and the error text is returned.
						 // a copy of the formatter: the main thread formats with dateTimeFormat meanwhile
						 Long serverTime = ((SimpleDateFormat) dateTimeFormat.clone()).parse(strTime).getTime();	
						 Long localTime = System.currentTimeMillis();
		
						 // The offset is stored without the 8-hour term the manual pickers add.
						 // For example, a parsed server moment 90000 ms ahead of the local clock
						 // stores 90000.
						 Long timeOffset = serverTime - localTime;		
						 
						 settings.putValue(getResources().getString(R.string.StrCfgKeyOffsetTime), timeOffset);
						 resultInfo = getResources().getString(R.string.StrURLTimeResult);
						 // Message 0 is sent only on success, and it makes the main thread redraw
						 // the display with the new offset.
						 handler.obtainMessage(0).sendToTarget();
					} catch (Exception e) {
							e.printStackTrace();							
							resultInfo = getResources().getString(R.string.StrURLTimeError);
					}
								
			}else{
				resultInfo = getResources().getString(R.string.StrURLTimeError);
			}
		}else{
			resultInfo = getResources().getString(R.string.StrURLTimeError);
		}
		return resultInfo;
	}
}
