/*
 * Shows a list of plain strings, one TextView per row, reused through a holder kept in the view
 * tag. The centered flag chooses between two styles. Centered rows get centered, enlarged text in
 * a set colour; other rows get the list_corner_shape background.
 */
package unnamed;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixraro.dj.R;

import java.util.ArrayList;

public class TextListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<String> items;
    private float textSize;
    private Boolean centered;

    public TextListAdapter(Activity activity, ArrayList<String> items, float textSize, Boolean centered) {
        this.activity = activity;
        this.items = items;
        this.textSize = textSize;
        this.centered = centered;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns the position, not the string.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextListViewHolder holder;
        if (convertView == null) {
            convertView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.layout_listtext, null);
            holder = new TextListViewHolder();

            holder.textView = (TextView) convertView.findViewById(R.id.tv_itemText);
            convertView.setTag(holder);
        } else {
            holder = (TextListViewHolder) convertView.getTag();
        }
        holder.textView.setText(items.get(position));
        holder.textView.setTextSize(textSize);

        // Sizes scale from the base and replace the size set just above. For example, textSize 10
        // gives 12 on row 0 and 18 on every later row.
        if(centered) {
            holder.textView.setGravity(Gravity.CENTER);

            // the first row gets a smaller text size than the others
            if(position == 0) {
                holder.textView.setTextSize(textSize * 1.2f);
            } else {
                holder.textView.setTextSize(textSize * 1.8f);
            }

            holder.textView.setTextColor(activity.getResources().getColor(R.color.timetextcolor));
        }
        // Centered rows get no background. Since centered is fixed per adapter, a recycled row
        // never needs its style undone.
        if(!this.centered) {
            convertView.setBackgroundResource(R.drawable.list_corner_shape);
        }

        return convertView;
    }

    /**
     * Empties and drops the list. After this, getCount throws, so the list view must not query
     * this adapter again.
     */
    public void clear() {
        if (items != null) {
            items.clear();
            items = null;
        }
    }
    public class TextListViewHolder {
        TextView textView;
    }
}
