/*
 * Renders the entries of a UPnP content listing as rows with a title, an icon chosen from the
 * entry's UPnP class and, for containers with a known count, the number of children. Rows are
 * recycled the same way as the other adapters here: a ViewHolder kept in the view's tag caches the
 * three child views. The public selectedPosition field picks the one highlighted row.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import de.zentanor.android.library.mecarc.Upnp.DIDL.DIDLObject;
import de.zentanor.android.mecaremote.R;

import java.util.List;

public class UpnpDidlContentAdapter extends ArrayAdapter<DIDLObject> {
    public int selectedPosition = -1;

    private LayoutInflater inflater;

    public UpnpDidlContentAdapter(Context context, List<DIDLObject> didlObjects) {
        super(context, R.layout.list_item_didl_object, didlObjects);

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Context context = getContext();
        DIDLObject content = getItem(position);
        String contentClass = content.upnpClass;

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_didl_object, parent, false);

            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvContentName.setText(content.getDecodedTitle());
        // Cleared on every bind so a recycled row that last showed a container does not keep its
        // count when it now shows an item.
        viewHolder.tvChildCount.setText("");

        // Without a class the row gets the plain container icon and the highlight like any other.
        if (contentClass == null) {
            // An empty string matches none of the patterns below, so it falls to the final else
            // branch.
            contentClass = "";
        }

        // String.matches must match the whole string, and ".*" may match nothing, so
        // "object.container" and "object.container.storageFolder" both match. For example,
        // "object.item.audioItem.musicTrack" fails this test and matches the next one, giving the
        // music icon; "object.item" matches none and gets the plain container icon.
        if (contentClass.matches("object.container.*")) {
            viewHolder.ivClass.setImageResource(R.drawable.ic_container);

            int childCount = content.childCount;
            // -1 marks an unknown count, so the count text stays empty.
            if (childCount != -1) {
                viewHolder.tvChildCount.setText(String.valueOf(childCount));
                viewHolder.tvChildCount.setTextColor(ContextCompat.getColor(context, R.color.brand_primary_day_night));
            }
        } else if (contentClass.matches("object.item.audioItem.*")) {
            viewHolder.ivClass.setImageResource(R.drawable.ic_container_music);

        } else if (contentClass.matches("object.item.imageItem.*")) {
            viewHolder.ivClass.setImageResource(R.drawable.ic_container_image);

        } else if (contentClass.matches("object.item.videoItem.*")) {
            viewHolder.ivClass.setImageResource(R.drawable.ic_container_video);

        } else {
            viewHolder.ivClass.setImageResource(R.drawable.ic_container);
        }

        // Both branches reset background and title colour so a recycled row never keeps a stale
        // highlight.
        if(selectedPosition == position) {
            convertView.setBackgroundResource(R.color.brand_primary);
            viewHolder.tvContentName.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            convertView.setBackgroundResource(R.drawable.list_item_selector);
            viewHolder.tvContentName.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        return convertView;
    }

    /**
     * Caches the title, child count and icon views of one inflated row.
     */
    static class ViewHolder {
        TextView tvContentName, tvChildCount;
        ImageView ivClass;

        public ViewHolder(View v) {
            this.tvContentName = v.findViewById(R.id.didl_title);
            this.tvChildCount = v.findViewById(R.id.didl_child_count);
            this.ivClass = v.findViewById(R.id.didl_image);
        }
    }
}
