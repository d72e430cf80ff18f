package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.content.FunctionKeyItem;

import java.util.List;

/**
 * Adapter to populate the function keys {@link GridView}.
 */
public class DynamicFunctionItemAdapter extends BaseAdapter {
    /**
     * The application context.
     */
    private Context context;

    /**
     * All function keys items.
     */
    private List<FunctionKeyItem> items;

    /**
     * Layout resource ID to display each function key.
     */
    private int resId;

    /**
     * Layout inflater used to inflate each function key view.
     */
    private LayoutInflater inflater;

    /**
     * A constructor to initialize this adapter.
     * @param items the items to instantiate this adapter with.
     * @param context the application context.
     * @param resId the layout to display each function key.
     */
    public DynamicFunctionItemAdapter(List<FunctionKeyItem> items, Context context, int resId) {
        // The list is kept by reference. add and remove change the caller's list too.
        this.context = context;
        this.items = items;
        this.resId = resId;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Adds an {@link FunctionKeyItem} to the associated collection of this adapter.
     * @param entry the item to be added to this adapter's collection.
     */
    public void add(FunctionKeyItem entry) {
        this.items.add(entry);

        // Without this call, the GridView keeps showing the old set of keys.
        notifyDataSetChanged();
    }

    /**
     * Data container to display a function key view.
     */
    public class DynamicFunctionViewHolder {
        /**
         * The function key item model.
         */
        public FunctionKeyItem item;
        /**
         * The image view container of the function key.
         */
        ImageView ivFunctionIcon;
        /**
         * The text view container of the function key.
         */
        TextView tvFunctionTitle;
    }

    @Override
    public int getCount() { return items.size(); }

    /**
     * Retrieves an {@link FunctionKeyItem} from this adapter at the specified position.
     * @param position the position of the item to retrieve from this adapter.
     * @return {@link FunctionKeyItem} at the specified position in this adapter's collection.
     */
    @Override
    public Object getItem(int position) {
        // GridView.INVALID_POSITION (-1) yields null instead of an exception from List.get. Other
        // positions outside the list still throw.
        if (position == GridView.INVALID_POSITION) {
            return null;
        }
        return items.get(position);
    }

    /**
     * Every item reports id 0, so ids cannot tell function keys apart.
     */
    @Override
    public long getItemId(int position) { return 0; }

    /**
     * Retrieves the collection associated to this adapter.
     * @return the {@link List} of all {@link FunctionKeyItem} in this adapter.
     */
    public List<FunctionKeyItem> getItems() {
        // This is the live list. Changes made through it do not call notifyDataSetChanged.
        return this.items;
    }

    /**
     * Retrieves the {@link View} for one list item in the {@link GridView}.
     * @param position the list position to retrieve the {@link View} for.
     * @param convertView the recyclable {@link View}.
     * @param parent the {@link ViewGroup} this view is attached to.
     * @return the {@link View} at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FunctionKeyItem rowItem = this.items.get(position);

        DynamicFunctionViewHolder vh;
        if (convertView == null) {
            // The layout given as resId must contain function_icon and function_title. Otherwise
            // the holder fields are null and the setters below fail.
            convertView = this.inflater.inflate(resId, parent, false);

            vh = new DynamicFunctionViewHolder();
            vh.ivFunctionIcon = convertView.findViewById(R.id.function_icon);
            vh.tvFunctionTitle = convertView.findViewById(R.id.function_title);

            convertView.setTag(vh);
        } else {
            vh = (DynamicFunctionViewHolder) convertView.getTag();
        }

        // The item is reassigned on every bind, so a recycled view's holder always refers to the
        // key it currently shows.
        vh.item = rowItem;
        vh.ivFunctionIcon.setImageResource(rowItem.iconRes);
        vh.tvFunctionTitle.setText(rowItem.title);

        return convertView;
    }

    /**
     * Removes a {@link FunctionKeyItem} from the associated collection of this adapter.
     * @param entry the item to be removed from this adapter's collection.
     */
    public void remove(FunctionKeyItem entry) {
        // List.remove removes the first equal element. If none is found, the list stays the same,
        // but listeners are still notified.
        this.items.remove(entry);

        notifyDataSetChanged();
    }
}
