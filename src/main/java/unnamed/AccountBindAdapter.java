/*
 * Shows one list row per bound account from a database cursor: the login account text and an
 * unbind button that takes up the right sixth of the screen. The row's bind id is passed to the
 * click listener it owns, and a tap posts that id to the hosting activity, but only when a network
 * is available.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixraro.dj.CYSecurity_ResponseShared;
import com.ixraro.dj.R;

public class AccountBindAdapter extends SimpleCursorAdapter {
	/**
	 * Replaced on every bindView call, so it always holds the views of the row bound last; the
	 * click listener reads its button id from here.
	 */
	private AccountViewHolder holder = null;
	private CYSecurity_ResponseShared activity;
	
	public static class AccountViewHolder {
		public TextView loginAccountView;//登陆账号
		public ImageButton unbindButton;
		public String bindId;
	}
	
	

	public AccountBindAdapter(CYSecurity_ResponseShared context, int layout,
			Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.activity = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		RelativeLayout layout = (RelativeLayout) view;
		if ( layout == null ) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) inflater.inflate(R.layout.layout_accountbind, null);
	    }
		 holder = new AccountViewHolder();
		 //登陆账号
		 holder.loginAccountView = (TextView) layout.findViewById(R.id.tv_loginaccount);
		 // The column index comes from PushDbManager.keyToId for the key name, is turned into a
		 // name, then resolved back to an index, so a missing column throws
		 // IllegalArgumentException.
		 String loginAccountColumn = cursor.getColumnName(PushDbManager.keyToId(PushDbManager.DbKey.LoginAccountS.getName()));
		 String str = cursor.getString(cursor.getColumnIndexOrThrow(loginAccountColumn));
		 // Only the part before the first ";" is shown, so "user01;abc" displays "user01". Null,
		 // empty, or text with no ";" leaves the text view as it was, which can be text from a
		 // recycled row.
		 if(str != null && !str.equals("")) {
			 int start = str.indexOf(";");
			 if (start != -1) {
				 holder.loginAccountView.setText(str.substring(0, start));
			 }
		 }	
		 
		 String bindIdColumn = cursor.getColumnName(PushDbManager.keyToId(PushDbManager.DbKey.BindIdS.getName()));
		 holder.bindId = cursor.getString(cursor.getColumnIndexOrThrow(bindIdColumn));
		 
		 holder.unbindButton = (ImageButton) layout.findViewById(R.id.ib_accountUnbind);
		 // A fresh listener is made for each bind, holding this row's bind id, so a tap acts on
		 // the account of the row that was tapped.
		 holder.unbindButton.setOnClickListener(new UnbindClickListener(holder.bindId));
		 //设置unbindButton坐标位置（右边）
		 Display display = activity.getWindowManager().getDefaultDisplay();
		 DisplayMetrics metrics = new DisplayMetrics();
		 display.getMetrics(metrics);
		 
		 // The button is a sixth of the screen width wide, and its height is 35/36 of that, using
		 // integer division. For a 1080 px screen that gives 180 by 175, with a left margin of 900
		 // px, so it ends at the right edge.
		 int height = metrics.widthPixels/6*35/36;
		 int width = metrics.widthPixels/6;
		 RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(width, height);		 
		 layoutParam.setMargins(metrics.widthPixels - width, 0, 0, 0);
		 holder.unbindButton.setLayoutParams(layoutParam);
		 
		 layout.setTag(holder);
	}
	
	class UnbindClickListener implements View.OnClickListener {
		private String bindId;
		
		
		public UnbindClickListener(String bindId) {
			this.bindId = bindId;
		}


		@Override
		public void onClick(View v) {
			// With no network, a dialog is shown and nothing is posted.
			AppSettingsManager  settings = new AppSettingsManager(activity);
			if(settings.getHttpClient().isNetworkAvailable()==false) {
				settings.showUpdateDialog(
						activity.getResources().getString(R.string.NoteNetwork), 2);
				return;
			}
			
			if (holder.unbindButton.getId() == v.getId()) {				
				// Message code 11 tells the activity to unbind the account whose id is given.
				activity.postMessage(11, bindId);//param为此条绑定账号的id
			}					
		
			
			
		}
		
	}

}
