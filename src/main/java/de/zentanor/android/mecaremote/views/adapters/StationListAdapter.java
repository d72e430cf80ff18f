/*
 * Shows a StationList's stations as rows of number, decoded name, programme type and HD marker,
 * with multiple selection by position. Rows at selected positions are drawn in highlight colours.
 * Every other row is reset to the normal colours on each bind, because rows are recycled. Edits go
 * straight to stationList.stations, the list also given to the superclass, followed by
 * notifyDataSetChanged. moveNative hands index arrays to StationTable to reorder the table at
 * stationList.tableIndex.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.zentanor.android.library.mecarc.Station;
import de.zentanor.android.library.mecarc.StationList;
import de.zentanor.android.library.mecarc.StationTable;
import de.zentanor.android.library.mecarc.StringConverter;
import de.zentanor.android.mecaremote.R;

import java.util.ArrayList;
import java.util.List;

public class StationListAdapter extends ArrayAdapter<Station> {

    static class ViewHolder {
        TextView tvStationPosition;
        TextView tvStationName;
        TextView tvStationType;
        TextView tvStationHd;

        public ViewHolder(View view) {
            tvStationPosition = view.findViewById(R.id.station_position);
            tvStationName = view.findViewById(R.id.station_name);
            tvStationHd = view.findViewById(R.id.station_hd);
            tvStationType = view.findViewById(R.id.station_progtype);
        }
    }

    private StationList stationList;

    private int layoutResource;
    private LayoutInflater inflater;
    /**
     * Holds positions, not stations, so after the list changes an index refers to whatever now
     * sits there.
     */
    private List<Integer> selection;

    private int colorBackground;
    private final int colorText;
    private final int colorTextHd;

    private final int colorHighlightText;
    private final int colorHighlightBackground;

    public StationListAdapter(
            Context context,
            int layoutResId,
            StationList stationList) {

        super(context, layoutResId, stationList.stations);
        inflater = LayoutInflater.from(context);
        this.stationList = stationList;
        layoutResource = layoutResId;
        selection = new ArrayList<>();

        colorBackground = ContextCompat.getColor(context, R.color.white);
        colorText = ContextCompat.getColor(context, R.color.black);
        colorTextHd = ContextCompat.getColor(context, R.color.black);

        colorHighlightText = ContextCompat.getColor(context, R.color.white);
        colorHighlightBackground = ContextCompat.getColor(context, R.color.brand_primary_day_night);
    }

    /**
     * Unboxes the list into the int[] that StationTable.moveStations takes; a null element would
     * throw a NullPointerException here.
     */
    private static int[] convertIntegerList(List<Integer> list) {
        int size = list.size();
        int [] array = new int[size];

        for(int i = 0; i < size; ++i) {
            array[i] = list.get(i);
        }

        return array;
    }

    private void fillStationView(ViewHolder holder, int position) {
        Station station = getItem(position);
        holder.tvStationPosition.setText(String.valueOf(position + 1));

        // TODO here the charCode is taken as reference to transform the station name!!
        holder.tvStationName.setText(StringConverter.getStringOfCharCode(station.name, station.charCode));
        holder.tvStationType.setText(Station.progDataTypeToString(station.programDataType));

        // 1 = HD, 2 = UHD
        if(station.hiDef == 1) {
            holder.tvStationHd.setText(R.string.token_hd);
        } else if(station.hiDef == 2) {
            holder.tvStationHd.setText("UHD");
        } else {
            holder.tvStationHd.setText("");
        }
    }

    private void highlightStationView(ViewHolder holder, View view) {
        view.setBackgroundColor(colorHighlightBackground);
        holder.tvStationName.setTextColor(colorHighlightText);
        holder.tvStationType.setTextColor(colorHighlightText);
        holder.tvStationHd.setTextColor(colorHighlightText);
    }

    private void unhighlightStationView(ViewHolder holder, View view) {
        view.setBackgroundColor(colorBackground);
        holder.tvStationName.setTextColor(colorText);
        holder.tvStationType.setTextColor(colorText);
        holder.tvStationHd.setTextColor(colorTextHd);
    }

    @Override
    public void clear() {
        // Empties the backing list directly; the selection is left as it was.
        stationList.stations.clear();
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    public List<Integer> getSelection() {
        // Returns the live list, so changes the caller makes appear on the next redraw.
        return selection;
    }

    public int getType() {
        return stationList.listType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // make items recyclable
        ViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // check if item is marked as selected
        if(selection.contains(position)) {
            highlightStationView(holder, convertView);
        } else {
            unhighlightStationView(holder, convertView);
        }

        fillStationView(holder, position);

        return convertView;
    }

    /**
     * Returns StationTable's result. The adapter's own list is not reordered here.
     */
    public boolean moveNative(List<Integer> oldIndices, int destination) {
        int[] indices = convertIntegerList(oldIndices);
        return StationTable.moveStations(stationList.tableIndex, indices, destination);
    }

    public void setSelection(List<Integer> selection) {
        // Keeps the caller's list object itself, so toggleSelection later edits that same list.
        this.selection = selection;
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        if(selection.contains(position)) {
            // Integer.valueOf selects remove(Object) over remove(int); for position 3 it removes
            // the value 3, not the element at index 3.
            selection.remove(Integer.valueOf(position));
        } else if(!selection.contains(position)) {
            selection.add(position);
        }
        notifyDataSetChanged();
    }

    @Override
    public void add(Station item) {
        stationList.stations.add(item);
        notifyDataSetChanged();
    }

    @Override
    public void insert(Station item, int position) {
        stationList.stations.add(position, item);
        notifyDataSetChanged();
    }

    @Override
    public void remove(Station item) {
        stationList.stations.remove(item);
        notifyDataSetChanged();
    }
}
