/*
 * Renders a list of UPnP devices as rows showing each device's decoded name, with one row
 * highlighted. getView inflates the row layout only when no recycled view is offered, and caches
 * the name view in a ViewHolder stored as the view's tag so later calls reuse it. Which row is
 * highlighted comes from the public selectedPosition field, set by callers.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.R;

import java.util.List;

public class UpnpDevicesAdapter extends ArrayAdapter<UpnpDevice> {
    /**
     * Row index to highlight, read only inside getView, so a change shows once rows are redrawn;
     * -1 matches no row because positions start at 0.
     */
    public int selectedPosition = -1;

    private LayoutInflater inflater;

    public UpnpDevicesAdapter(Context context, List<UpnpDevice> upnpDevices) {
        super(context, R.layout.list_item_upnp_device, upnpDevices);

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Context context = getContext();
        UpnpDevice device = getItem(position);
        UpnpDevicesAdapter.ViewHolder viewHolder;

        if (convertView == null) {
            // Inflating with attachToRoot false leaves attaching the row to the list itself.
            convertView = inflater.inflate(R.layout.list_item_upnp_device, parent, false);

            viewHolder = new UpnpDevicesAdapter.ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (UpnpDevicesAdapter.ViewHolder) convertView.getTag();
        }

        viewHolder.tvDeviceName.setText(device.getDecodedName());

        // Both branches set the background and the text colour, because a recycled view may still
        // carry the highlight of the row it showed before.
        if(selectedPosition == position) {
            convertView.setBackgroundResource(R.color.brand_primary_day_night);
            viewHolder.tvDeviceName.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            convertView.setBackgroundResource(R.drawable.list_item_selector);
            viewHolder.tvDeviceName.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        return convertView;
    }

    /**
     * Holds the looked-up name view so findViewById runs once per inflated row, not once per bind.
     */
    static class ViewHolder {
        TextView tvDeviceName;

        public ViewHolder(View v) {
            this.tvDeviceName = v.findViewById(R.id.device_friendly_name);
        }
    }
}
