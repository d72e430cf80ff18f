/*
 * Lists TV receivers by friendly name, recycling rows through a ViewHolder, and gives the active
 * receiver a gray background.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.TvList;

import java.util.List;

public class TvAdapter extends ArrayAdapter<TvList.Tv> {

    static class ViewHolder {
        TextView tvFriendlyName;

        public ViewHolder(View view) {
            tvFriendlyName = view.findViewById(R.id.tv_friendly_name);
        }
    }

    private int layoutResource;
    private LayoutInflater inflater;

    public TvAdapter(Context context, int layoutResId, List<TvList.Tv> receivers) {
        // getView inflates rows from layoutResId; the layout passed here is only ArrayAdapter's,
        // whose own getView this class overrides.
        super(context, R.layout.list_item_tv, receivers);

        inflater = LayoutInflater.from(context);
        layoutResource = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // make items recyclable
        ViewHolder holder;
        TvList.Tv device = getItem(position);

        if(convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null item leaves whatever the recycled row showed before.
        if(device != null) {
            holder.tvFriendlyName.setText(device.getFriendlyName());
            // Both branches set a background, so a recycled row never keeps another receiver's
            // gray.
            convertView.setBackgroundResource(
                device.isActive() ? R.color.gray : android.R.color.transparent);
        }

        return convertView;
    }
}
