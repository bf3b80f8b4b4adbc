/*
 * Fills message list rows from maps keyed INFODATE, PAYLOAD and CITY. Each row gets a date label
 * taken from INFODATE, and a MessageDisplay built from the payload then supplies the row's name,
 * its text and often a better date. Views are recycled, with their holder kept in the tag. A
 * payload that fails to parse blanks the row's name and text.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixraro.dj.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MessageAdapter extends BaseAdapter {
	
	private Activity activity;
	private ArrayList<HashMap<String, Object>> items;

	public MessageAdapter(Activity activity, ArrayList<HashMap<String, Object>> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View nView = convertView;
		ViewHolder holder;

		// Only a new view gets a holder; a recycled one reuses the holder stored in its tag by the
		// last getView.
		if (convertView == null) {
			nView = (RelativeLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_aqmsg, null);
			holder = new ViewHolder();
			holder.name = (TextView) nView.findViewById(R.id.tv_name);
			holder.date = (TextView) nView.findViewById(R.id.tv_data);

			holder.info = (TextView) nView.findViewById(R.id.tv_info);

		} else {
			holder = (ViewHolder) nView.getTag();
		}

		String fullDate = (String) items.get(position).get("INFODATE");
		if(StringUtil.isBlank(fullDate)) {
			holder.date.setText("    更早");
		}else {
			// INFODATE "05-12/10:30" splits into two parts, so "05-12" is compared with today's
			// MM-dd, giving "today" on a match and "05-12" otherwise. Any value without exactly
			// one "/" is shown whole.
			String[] d = fullDate.split("/");
			if(d != null && d.length == 2) {
				if(new SimpleDateFormat("MM-dd").format(new Date()).equals(d[0])) {
					holder.date.setText("    今天");
				}else {
					holder.date.setText("    " + d[0]);
				}
			}else {
				holder.date.setText("    " + fullDate);
			}
		}
		holder.date.setVisibility(View.VISIBLE);
		
		PushMessage pm = (PushMessage)items.get(position).get("PAYLOAD");
		String city = (String)items.get(position).get("CITY");
		if(pm != null) {
			try {
				MessageDisplay md = new MessageDisplay(pm, city);
			// A subcategory that is not a number throws here and ends in the catch below, which
			// blanks this row's name and text. Values outside 1 to 4 leave the name text as it was.
			int category = Integer.parseInt(pm.getSubCategory());
			switch(category) {
			case 1: //登录通知
				String read = pm.getReadFlag();
				
				// A read flag of "Y" shows the label in red; any other value shows it plain.
				if("Y".equals(read)) {
					SpannableString builder = new SpannableString(md.label);
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
					builder.setSpan(colorSpan, 0, builder.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.name.setText(builder);
				}else {
					holder.name.setText(md.label);
				}
				break;
			case 2:
				holder.name.setText("安全通知");
				break;
			case 3:
				// A system message shows its parsed action if there is one, otherwise a fixed
				// system-message label.
				if(StringUtil.isBlank(md.getAction())) {
					holder.name.setText("系统消息");
				}else {
					holder.name.setText(md.getAction());
				}
				break;
			case 4:
				holder.name.setText("游戏公告");
				break;
			}
			// The date parsed from the payload wins. Without it, INFODATE is used with "/" turned
			// into a space, and without that too the "earlier" label stays. formatDate only
			// reshapes a value that matches its 12-digit pattern.
			if(StringUtil.isBlank(md.date)) {
				if(!StringUtil.isBlank(fullDate)) holder.date.setText(md.formatDate(fullDate.replace("/", " ")));
			}else {
				holder.date.setText(md.formatDate(md.date));
			}		
			holder.info.setText(md.getBody());
			}catch(Exception e) {
				holder.name.setText("");
				holder.info.setText("");
				nView.setTag(null);
				e.printStackTrace();
				
			}
		}
		
		nView.setTag(holder);

		return nView;
	}

	public class ViewHolder {
		TextView name;
		TextView date;
		
		TextView info;
	}

}
