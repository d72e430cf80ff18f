/*
 * Lists stored MAC addresses as rows showing their name and value, with one row highlighted. Rows
 * are recycled: a ViewHolder kept in the view's tag caches the icon and both text views, so
 * lookups happen only when a row is first inflated. The highlight swaps the background, the icon
 * and both text colours for the row at selectedPosition.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.content.MacAddress;

import java.util.List;

/**
 * ArrayAdapter for device Mac address
 */
public class WolAdapter extends ArrayAdapter<MacAddress> {
    /**
     * Index of the highlighted row; -1 matches no row, since positions start at 0.
     */
    public int selectedPosition = -1;

    private LayoutInflater inflater;

    public WolAdapter(Context context, List<MacAddress> macs) {
        super(context, R.layout.list_item_mac_address, macs);

        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Filled once per inflated row and reused on every later bind of that view.
     */
    static class ViewHolder {
        ImageView ivMacIcon;
        TextView tvMacName;
        TextView tvMacValue;

        public ViewHolder(View v) {
            this.ivMacIcon = v.findViewById(R.id.mac_icon);
            this.tvMacName = v.findViewById(R.id.mac_name);
            this.tvMacValue = v.findViewById(R.id.mac_value);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        MacAddress macAddress = getItem(position);

        // A new view is inflated only when the list offers none to recycle; otherwise the holder
        // comes back from its tag.
        View view = convertView;
        ViewHolder viewHolder;

        if(view == null) {
            view = inflater.inflate(R.layout.list_item_mac_address, parent, false);

            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        viewHolder.tvMacName.setText(macAddress.name);
        viewHolder.tvMacValue.setText(macAddress.value);

        // Every branch sets background, icon and both colours, so a recycled row that was selected
        // before shows plain again.
        if(selectedPosition == position) {
            view.setBackgroundResource(R.color.brand_primary_day_night);

            viewHolder.ivMacIcon.setImageResource(R.drawable.ic_list_tv_selected);
            viewHolder.tvMacName.setTextColor(ContextCompat.getColor(context, R.color.white));
            viewHolder.tvMacValue.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            view.setBackgroundResource(R.drawable.list_item_selector);

            viewHolder.ivMacIcon.setImageResource(R.drawable.ic_list_tv);
            viewHolder.tvMacName.setTextColor(ContextCompat.getColor(context, R.color.black));
            viewHolder.tvMacValue.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        return view;
    }
}
