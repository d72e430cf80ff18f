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

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.localMediaContent.Bucket;

import java.util.List;

/**
 * This class provides an adapter to populate a {@link android.widget.ListView}.
 * On your activity, initialize an adapter like so:
 * <code>BucketAdapter adapter = new BucketAdapter(context, bucketList);</code>
 * On your activity, initizlize your ListView like so:
 * <code>listView.setAdapter(adapter);</code>
 */
public class BucketAdapter extends ArrayAdapter<Bucket> {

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
     * @param contents A list with {@link Bucket} items.
     */
    public BucketAdapter(@NonNull Context context, List<Bucket> contents) {
        // The layout passed to the superclass is used only by ArrayAdapter's default getView. This
        // class overrides getView and inflates rows itself with the inflater created below.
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
        // The item must not be null, because its type is read straight away.
        Bucket content = this.getItem(position);
        int type = content.getType();
        View view;
        ViewHolder viewHolder;
        // Inflation and the findViewById lookups happen only for a fresh row. The ViewHolder is
        // stored in the tag so that recycled rows can skip both.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_bucket, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            // A recycled row always comes from the branch above, so its tag holds a ViewHolder.
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.tvBucketTitle.setText(content.getName());
        // The count and the highlight are cleared first because a recycled row may still show an
        // earlier bucket's. Types other than 1, 2 and 3, and images with a count of -1, keep the
        // count empty.
        viewHolder.tvChildCount.setText("");
        view.setBackgroundResource(0);
        viewHolder.tvBucketTitle.setTextColor(ContextCompat.getColor(context, R.color.black));
        // A non-null result shows the launcher icon and returns at once, so the highlight step
        // below is not reached for such rows.
        if (content.getFileExtension() != null) {
            viewHolder.ivBucketIcon.setImageResource(R.drawable.ic_launcher);
            return view;
        } else {
            if (type == Bucket.TYPE_IMAGE) {
                viewHolder.ivBucketIcon.setImageResource(R.drawable.ic_container_image);
                // For images, a count of -1 is treated as unknown and no number is shown.
                if (content.getChildCount() != -1) {
                    viewHolder.tvChildCount.setText(String.valueOf(content.getChildCount()));
                    viewHolder.tvChildCount.setTextColor(ContextCompat.getColor(context, R.color.design_default_color_error));
                }
            } else if (type == Bucket.TYPE_MUSIC) {
                viewHolder.ivBucketIcon.setImageResource(R.drawable.ic_container_music);
                viewHolder.tvChildCount.setText(String.valueOf(content.getChildCount()));
                viewHolder.tvChildCount.setTextColor(ContextCompat.getColor(context, R.color.design_default_color_error));
            } else if (type == Bucket.TYPE_VIDEO) {
                viewHolder.ivBucketIcon.setImageResource(R.drawable.ic_container_video);
                viewHolder.tvChildCount.setText(String.valueOf(content.getChildCount()));
                viewHolder.tvChildCount.setTextColor(ContextCompat.getColor(context, R.color.design_default_color_error));
            }
        }
        // Positions start at 0, so the default of -1 never highlights a row.
        if (selectedPosition == position) {
            view.setBackgroundResource(R.color.black);
            viewHolder.tvBucketTitle.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        return view;
    }

    /**
     * With this ViewHolder Pattern the application stays smooth.
     * It also allows to prevent multiple findViewById() calls, thus you also get a better performance.
     */
    static class ViewHolder {
        private TextView tvBucketTitle;
        private TextView tvChildCount;
        private ImageView ivBucketIcon;

        public ViewHolder(View viewRoot) {
            tvBucketTitle = viewRoot.findViewById(R.id.bucket_title);
            tvChildCount = viewRoot.findViewById(R.id.bucket_child_count);
            ivBucketIcon = viewRoot.findViewById(R.id.bucket_image);
        }
    }
}
