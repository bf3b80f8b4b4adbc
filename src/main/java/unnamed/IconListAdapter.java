/*
 * Turns a list of maps into rows with a leading icon, a name and a trailing icon, and picks row
 * backgrounds so that a cornered list gets rounded ends. Each map holds an Integer drawable id
 * under the StrListImag key and a String name under StrListItemName. Images go through
 * BitmapLoader with the RequestManager made at construction.
 */
package unnamed;

import android.app.Activity;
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

public class IconListAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, Object>> items;
	private float textSize;
	private Boolean cornered, hideTopIcons;
	
	private RequestManager imageLoader;

	public IconListAdapter(Activity activity, ArrayList<HashMap<String, Object>> listItems, float size, Boolean cornered, Boolean hideTopIcons) {
		this.activity = activity;
		this.items = listItems;
		textSize = size;
		this.cornered = cornered;
		this.hideTopIcons = hideTopIcons;
		this.imageLoader = ImageLoaderFactory.create(activity);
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
		IconViewHolder holder;
		// Views are looked up once at inflation and then reused through the tag. The trailing
		// arrow is loaded only at that point, so a recycled view keeps it.
		if (convertView == null) {
			convertView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.layout_listitem, null);
			holder = new IconViewHolder();
			holder.beginIcon = (ImageView) convertView.findViewById(R.id.iv_beginicon);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_itemName);
			holder.endIcon = (ImageView) convertView.findViewById(R.id.iv_endicon);
			if (cornered) BitmapLoader.loadImage(imageLoader, null, R.drawable.arrow, holder.endIcon);
			convertView.setTag(holder);
		} else {
			holder = (IconViewHolder) convertView.getTag();
		}
		// A missing or non-Integer image entry throws here.
		int resID = (Integer) items.get(position).get(activity.getResources().getString(R.string.StrListImag));
		BitmapLoader.loadImage(imageLoader, null, resID, holder.beginIcon);
		holder.nameView.setText((String) items.get(position).get(activity.getResources().getString(R.string.StrListItemName)));
		holder.nameView.setTextSize(textSize);
		// With hideTopIcons set, rows 0 and 1 hide the trailing icon but keep its space.
		holder.endIcon.setVisibility(hideTopIcons && position < 2 ? View.INVISIBLE : View.VISIBLE);
		// The background is set on every call because a recycled view carries the previous row's
		// background. In a cornered three-item list the rows get top, plain and bottom; a single
		// item gets the fully rounded one.
		if (cornered) {
			if (position == 0) {
				if (position == getCount() - 1) {
					convertView.setBackgroundResource(R.drawable.list_corner_round);// all
				} else {
					convertView.setBackgroundResource(R.drawable.list_corner_round_top);// top
				}
			} else if (position == getCount() - 1) {
				convertView.setBackgroundResource(R.drawable.list_corner_round_bottom);// bottom
			} else {
				convertView.setBackgroundResource(R.drawable.list_corner_shape);
			}
		} else {
			convertView.setBackgroundResource(R.drawable.list_corner_shape);
		}
		return convertView;
	}
	
	public void clear() {
		// items is the caller's list, so this empties that list too.
		if (items != null) {
			items.clear();
			items = null;
		}
	}

	public class IconViewHolder {
		ImageView beginIcon;
		TextView nameView;
		ImageView endIcon;		
	}
}
