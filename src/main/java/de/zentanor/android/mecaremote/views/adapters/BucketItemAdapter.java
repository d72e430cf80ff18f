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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.localMediaContent.BucketItem;

import java.util.List;

/**
 * This class provides an adapter to populate a {@link android.widget.ListView}.
 * On your activity, initialize an adapter like so:
 * <code>BucketItemAdapter adapter = new BucketItemAdapter(context, contentItemList);</code>
 * On your activity, initizlize your ListView like so:
 * <code>listView.setAdapter(adapter);</code>
 */
public class BucketItemAdapter extends ArrayAdapter<BucketItem> {

    /**
     * This variable determines which Bucket is highlighted, with -1 there isn't a highlighted bucket.
     */
    public int selectedPosition = -1;

    /**
     * This variable is required for inflating the view in {@link #getView(int, View, ViewGroup)}.
     */
    private LayoutInflater inflater;

    /**
     * Constructor of a class to provide a {@link ListView} with data.
     *
     * @param context  The context for your {@link Activity}.
     * @param contents A list with {@link BucketItem} items.
     */
    public BucketItemAdapter(@NonNull Context context, List<BucketItem> contents) {
        // The superclass layout matters only to ArrayAdapter's default getView. This class
        // overrides getView and inflates list_item_bucket_item instead.
        super(context, R.layout.list_item_bucket, contents);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returns the view at the position.
     *
     * @param position    The position of the item within the adapter's data set.
     * @param convertView The old view to reuse.
     * @param parent      The parent that this view will eventually be attached to.
     * @return The view for one item in the ListView.
     */
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Context context = this.getContext();
        BucketItem content = this.getItem(position);
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            // A fresh row is inflated and its views looked up once. The holder kept in the tag
            // lets recycled rows skip the lookups.
            view = inflater.inflate(R.layout.list_item_bucket_item, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder)view.getTag();
        }
        viewHolder.tvItemTitle.setText(content.getItemName());
        // Glide loads the image from the content URI off the main thread and center-crops it.
        // Calling into() on a recycled ImageView replaces that view's earlier request.
        Glide.with(context).load(content.getContentUri()).apply(new RequestOptions().centerCrop()).into(viewHolder.ivItemImage);
        // This is a plain string comparison, so only exactly "0" hides the duration. The duration
        // must not be null.
        if (content.getDuration().equals("0")) {
            viewHolder.tvItemDuration.setVisibility(View.GONE);
        } else {
            viewHolder.tvItemDuration.setVisibility(View.VISIBLE);
            viewHolder.tvItemDuration.setText(content.getDuration());
        }
        // Positions start at 0, so the default of -1 never highlights a row.
        if (selectedPosition == position) {
            view.setBackgroundResource(R.color.black);
            viewHolder.tvItemTitle.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            view.setBackgroundResource(0);
            viewHolder.tvItemTitle.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        return view;
    }

    /**
     * With this ViewHolder Pattern the application stays smooth.
     * It also allows to prevent multiple findViewById() calls, thus you also get a better performance.
     */
    static class ViewHolder {
        private TextView tvItemTitle;
        private TextView tvItemDuration;
        private ImageView ivItemImage;

        public ViewHolder(View viewRoot) {
            tvItemTitle = viewRoot.findViewById(R.id.itemTitle);
            ivItemImage = viewRoot.findViewById(R.id.itemImage);
            tvItemDuration = viewRoot.findViewById(R.id.itemDuration);
        }
    }
}
