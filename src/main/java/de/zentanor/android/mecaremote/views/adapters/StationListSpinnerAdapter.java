/*
 * Feeds a spinner with station list names plus one trailing sync entry, so there are lists.length
 * + 1 positions. In the drop-down, the last position uses a refresh layout whose click calls the
 * OnTableSyncRequestedListener, and the others show a name. The closed spinner draws every
 * position with its own layout. Each call inflates a new view and ignores convertView.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.zentanor.android.mecaremote.R;

public class StationListSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    public interface OnTableSyncRequestedListener {
        void onTableSyncRequested();
    }

    private LayoutInflater inflater;
    private String[] lists;
    private OnTableSyncRequestedListener listener;

    public StationListSpinnerAdapter(Context context, String[] lists) {
        inflater = LayoutInflater.from(context);
        this.lists = lists;
    }

    /**
     * The listener is read at click time, so one set after the view was built still gets the call.
     */
    private View getSyncView(int layout, ViewGroup parent) {
        if(inflater == null) {
            return null;
        }

        View view = inflater.inflate(layout, parent, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onTableSyncRequested();
                }
            }
        });

        return view;
    }

    private View getView(int layout, int position, ViewGroup parent) {
        if(inflater == null) {
            return null;
        }

        View view = inflater.inflate(layout, parent, false);

        String name = null;
        // The sync position, equal to lists.length, leaves name null, so the closed spinner shows
        // the layout without a name.
        if(position < lists.length) {
            name = lists[position];
        }

        if(name != null) {
            TextView tv = view.findViewById(R.id.station_list_name);
            if(tv != null) {
                tv.setText(name);
            }
        }

        return view;
    }

    @Override
    public int getCount() {
        // add one static item
        return lists.length + 1;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(position == lists.length) {
            return getSyncView(R.layout.spinner_dropdown_item_refresh, parent);
        }

        return getView(R.layout.spinner_dropdown_item_station_list, position, parent);
    }

    @Override
    public Object getItem(int position) {
        // The trailing sync entry has no list name.
        return position < lists.length ? lists[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(R.layout.spinner_item_stationlist, position, parent);
    }

    public void setOnTableSyncRequestedListener(OnTableSyncRequestedListener listener) {
        this.listener = listener;
    }
}
