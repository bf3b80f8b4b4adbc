/*
 * Shows a list of maps as a settings list, each row with a name label and an optional arrow icon.
 * Inflated rows are reused through a holder kept in the view tag. The row text comes from each map
 * under a key read from a string resource.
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

public class SetListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, Object>> items;
    private RequestManager imageLoader;
    private float textSize;
    private Boolean showEndIcon;

    public SetListAdapter(Activity activity, ArrayList<HashMap<String, Object>> items, float textSize, Boolean showEndIcon) {
        this.activity = activity;
        this.items = items;
        this.textSize = textSize;
        this.showEndIcon = showEndIcon;
        imageLoader = ImageLoaderFactory.create(activity);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns the position itself rather than the row map, so callers needing the data must index
     * items directly.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SetListViewHolder holder;
        if (convertView == null) {
            convertView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.layout_setlistitem, null);
            holder = new SetListViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.set_itemName);
            holder.endIcon = (ImageView)convertView.findViewById(R.id.set_endicon);
            // The arrow is loaded only when a row is first inflated, with a null url and the arrow
            // as the default image. Recycled rows keep the icon they already show.
            if(showEndIcon) {
                BitmapLoader.loadImage(this.imageLoader, null, R.drawable.arrow, holder.endIcon);
            }

            convertView.setTag(holder);
        } else {
            holder = (SetListViewHolder) convertView.getTag();
        }
        // A missing key yields null text. A value under the key that is not a String throws on the
        // cast.
        holder.nameView.setText((String) items.get(position).get(activity.getResources().getString(R.string.StrListItemName)));
        holder.nameView.setTextSize(textSize);
        convertView.setBackgroundResource(R.drawable.list_corner_shape);

        return convertView;
    }

    /**
     * Empties and drops the list. After this, getCount throws, so the adapter must not be queried
     * again.
     */
    public void clear() {
        if (items != null) {
            items.clear();
            items = null;
        }
    }
    public class SetListViewHolder {
        TextView nameView;
        ImageView endIcon;
    }
}
