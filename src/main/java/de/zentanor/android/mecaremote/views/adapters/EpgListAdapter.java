/*
 * Base adapter for rows whose content is loaded off the main thread. getView inflates or recycles
 * a row, records which position the row now stands for, and puts it into its loading state when it
 * changes position. It then starts a background load through getItem. The result is bound on the
 * main thread only if the row still stands for the loaded position. Subclasses supply the row
 * count, the data query, the holder, the loading state and the binding.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.zentanor.android.library.mecarc.EpgEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EpgListAdapter<T> extends ArrayAdapter<List<EpgEvent>> {

    public abstract static class ViewHolder {
        public View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    private int layoutResource;
    /**
     * Positions with a load in flight. Each load adds its position when it starts and removes one
     * occurrence when it finishes.
     */
    private List<Integer> processedItems;
    /**
     * The position each row was last handed by getView. A load binds only into a row that still
     * stands for its position.
     */
    private Map<T, Integer> rowPositions;

    public EpgListAdapter(Context context, int layoutResource) {
        super(context, layoutResource);
        this.layoutResource = layoutResource;

        this.processedItems = new ArrayList<>();
        this.rowPositions = new HashMap<>();
    }

    /**
     * The loaded list reaches bindViewHolder only when rowPositions still maps this holder to
     * position, so a row reused for another position never shows stale events.
     */
    private void setItemContent(final Integer position, final T viewHolder) {
        processedItems.add(position);
        AsyncTask<Integer, Void, List<EpgEvent>> at = new AsyncTask<Integer, Void, List<EpgEvent>>() {

            @Override
            protected List<EpgEvent> doInBackground(Integer... params) {
                if (params.length != 1)
                    return null;
                // Runs off the main thread, so a subclass's database query in getItem does not
                // block the UI.
                return getItem(params[0]);
            }

            @Override
            protected void onPostExecute(List<EpgEvent> epgEvents) {
                if (position.equals(rowPositions.get(viewHolder))) {
                    bindViewHolder(position, viewHolder, epgEvents);
                }
                // position is an Integer, so this calls remove(Object) and drops the value, not
                // the element at that index.
                processedItems.remove(position);
            }
        };
        // The thread pool lets several rows load at once instead of one after another on
        // AsyncTask's serial executor.
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
            viewHolder = createViewHolder(convertView);
            // Initialize views
            initViewHolder(viewHolder);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (T) convertView.getTag();
        }
        // A row handed another position shows the loading state until that position's load binds.
        Integer shown = rowPositions.put(viewHolder, position);
        // shown != position unboxes shown and compares numbers. Example: a row last used for 3 and
        // now handed 5 is reset to loading; the pending load for 3 then finds 5 in rowPositions
        // and does not bind.
        if (shown != null && shown != position) {
            initViewHolder(viewHolder);
        }
        // Skips starting a second load for a position that is already loading into this row.
        if (!processedItems.contains(position) || shown == null || shown != position) {
            setItemContent(position, viewHolder);
        }
        return convertView;
    }

    protected abstract T createViewHolder(View itemView);

    /**
     * Called on the main thread with the loaded list, which is null when the load did not receive
     * exactly one argument.
     */
    protected abstract void bindViewHolder(int position, T viewHolder, List<EpgEvent> epgEvents);

    /**
     * Puts a row into its loading state. Called for each new row and for each row handed another
     * position.
     */
    protected abstract void initViewHolder(T viewHolder);

    @Override
    public abstract int getCount();

    @Override
    public abstract List<EpgEvent> getItem(int position);

}
