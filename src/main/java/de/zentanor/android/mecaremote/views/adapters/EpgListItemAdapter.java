/*
 * Base for adapters over a list of EpgListItem that mixes day headers with other items. It holds
 * the item list and a shared LayoutInflater and builds recycled header rows from an EpgHeader. It
 * also maps each item's type to a view type so the list recycles rows only between items of the
 * same kind. Subclasses supply getView and use getEpgHeaderView for header items.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.content.EpgHeader;
import de.zentanor.android.mecaremote.models.content.EpgListItem;

import java.util.List;

public abstract class EpgListItemAdapter extends ArrayAdapter<EpgListItem> {

    static class EpgHeaderViewHolder {
        public TextView tvWeekday;
        public TextView tvDate;

        public EpgHeaderViewHolder(View view) {
            this.tvWeekday = view.findViewById(R.id.weekday);
            this.tvDate = view.findViewById(R.id.date);
        }
    }

    protected List<EpgListItem> epgListItems;
    protected LayoutInflater inflater;

    public EpgListItemAdapter(Context context, List<EpgListItem> epgListItems) {
        // Resource 0 is never inflated by ArrayAdapter because getView is left to subclasses.
        // Items live in epgListItems rather than ArrayAdapter's own list, since getCount and
        // getItem read that field.
        super(context, 0);

        this.inflater = LayoutInflater.from(context);

        this.epgListItems = epgListItems;
    }

    @Override
    public int getCount() {
        return epgListItems.size();
    }

    protected View getEpgHeaderView(View convertView, ViewGroup parent, EpgHeader epgHeader) {
        EpgHeaderViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_item_epg_event_header, parent, false);
            viewHolder = new EpgHeaderViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EpgHeaderViewHolder) convertView.getTag();
        }

        viewHolder.tvWeekday.setText(epgHeader.getWeekday());
        viewHolder.tvDate.setText(epgHeader.getDate());

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Each item type's value serves as its view type, so header rows are only reused for
        // headers. ListView requires these values to lie between 0 and getViewTypeCount() - 1.
        return getItem(position).getItemType().value;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per ItemType constant.
        return EpgListItem.ItemType.values().length;
    }

    public void setEpgListItems(List<EpgListItem> epgListItems) {
        // Replaces the whole list with the caller's list, not a copy, and redraws the rows.
        this.epgListItems = epgListItems;
        notifyDataSetChanged();
    }

    // Virtual methods
    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public EpgListItem getItem(int position) {
        return epgListItems.get(position);
    }

}
