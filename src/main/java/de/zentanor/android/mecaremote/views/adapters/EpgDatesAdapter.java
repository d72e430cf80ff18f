package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.zentanor.android.mecaremote.R;

import java.util.List;

/**
 * Adapter to populate the EPG header date spinner {@link Spinner}.
 */
public class EpgDatesAdapter extends BaseAdapter {
    /**
     * Layout inflater used to inflate each dropdown list item.
     */
    private LayoutInflater inflater;

    /**
     * The collection of dates to display and select from.
     */
    private List<String> dates;

    /**
     * Constructor of this adapter;
     * @param context application context.
     * @param dates list of all dates that should be displayed and be selectable.
     */
    public EpgDatesAdapter(Context context, List<String> dates) {
        inflater = LayoutInflater.from(context);
        this.dates = dates;
    }

    /**
     * Determines how many rows are in this dropdown list.
     * @return total number of rows
     */
    @Override
    public int getCount() {
        return dates.size();
    }

    /**
     * Retrieves the {@link View} for one list item in the {@link Spinner}.
     * @param position the list position to retrieve the {@link View} for.
     * @param convertView the recyclable {@link View}.
     * @param parent the {@link ViewGroup} this view is attached to.
     * @return the {@link View} at the specified position.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The open dropdown uses its own row layout. It shares the binding code with the closed
        // spinner through the private getView.
        return getView(position, R.layout.spinner_dropdown_item_date, convertView, parent);
    }

    @Override
    public Object getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every date reports id 0, so ids cannot tell dates apart.
        return 0;
    }

    /**
     * Retrieves the {@link View} for one list item in the {@link Spinner}.
     * @param position the list position to retrieve the {@link View} for.
     * @param convertView the recyclable {@link View}.
     * @param parent the {@link ViewGroup} this view is attached to.
     * @return the {@link View} at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, R.layout.spinner_item_date, convertView, parent);
    }

    /**
     * Both layouts must contain a TextView with id date. A recycled view is reused without
     * checking which of the two layouts it came from.
     */
    private View getView(int position, int layout_id, View convertView, ViewGroup parent) {
        String date = dates.get(position);
        View view;

        if (convertView == null) {
            view = inflater.inflate(layout_id, parent, false);
        } else {
            view = convertView;
        }

        // No holder is kept, so the lookup runs on every bind.
        TextView name = view.findViewById(R.id.date);
        name.setText(date);

        return view;
    }
}
