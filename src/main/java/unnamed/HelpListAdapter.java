/*
 * Turns a list of one-entry maps into help rows. Each row shows a question label, a title, an
 * answer marker and the detail text, with sizes derived from one base text size.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixraro.dj.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HelpListAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> items;
	private float textSize;

	/**
	 * The list is kept by reference, so clear empties the caller's list as well.
	 */
	public HelpListAdapter(Activity activity, ArrayList<HashMap<String, String>> listItems, float size) {
		this.activity = activity;
		this.items = listItems;
		textSize = size;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout itemView;
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = (RelativeLayout) li.inflate(R.layout.layout_helpitem, null);
		} else {
			itemView = (RelativeLayout) convertView;
		}
		HashMap<String, String> map = items.get(position);
		// Only the first key the map iterates is used; an empty map leaves the row as it was
		// inflated or recycled.
		Iterator<String> it = map.keySet().iterator();
		if (it.hasNext()) {
			HelpViewHolder holder = new HelpViewHolder();
			String titleSec = it.next();
			// The key holds a three-character label followed by the title, so "Q1:How to bind"
			// gives "Q1:" and "How to bind". A key shorter than three characters throws.
			String tempSec = titleSec.substring(0, 3);
			holder.questionView = (TextView) itemView.findViewById(R.id.tv_helpQuestion);
			holder.questionView.setText(tempSec);
			// With a textSize of 20, the label gets 16, the title 20, and the answer marker and
			// detail 18.
			holder.questionView.setTextSize(4 * textSize / 5);
			tempSec = titleSec.substring(3);
			holder.titleView = (TextView) itemView.findViewById(R.id.tv_helpTitle);
			holder.titleView.setText(tempSec);
			holder.titleView.setTextSize(textSize);
			holder.answerView = (TextView) itemView.findViewById(R.id.tv_helpAnswer);
			holder.answerView.setText("A:");
			holder.answerView.setTextSize(textSize * 0.9F);
			holder.arrowView = (ImageView) itemView.findViewById(R.id.imageView);
			holder.arrowView.setBackgroundResource(R.drawable.down_arrow);
			holder.detailView = (TextView) itemView.findViewById(R.id.tv_helpDetail);
			String detailSec = map.get(titleSec);
			holder.detailView.setText(detailSec);
			holder.detailView.setTextSize(textSize * 0.9F);
			// A new holder is tagged on every call, including on recycled views.
			itemView.setTag(holder);
		}
		return itemView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	public void clear() {
		if (items != null) {
			items.clear();
			items = null;
		}
	}
	
	public static class HelpViewHolder {
		public TextView titleView;
		public TextView detailView;
		public TextView answerView;
		public ImageView arrowView;
		private TextView questionView;
	}
}
