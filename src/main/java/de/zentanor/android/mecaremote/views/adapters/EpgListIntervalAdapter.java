/*
 * Lists one row per key in uniqueIds, showing that station's events in the interval given by
 * startTime and duration. The base class loads each row's events on a background thread through
 * getItem, then calls bindViewHolder on the main thread. Binding sets the station name, puts the
 * first event into fixed views and adds one inflated view per further event. A row is in one of
 * three states: loading (progress bar), no information, or event content. initViewHolder and
 * bindViewHolder switch between them.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.library.mecarc.Station;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgEventsTable;
import de.zentanor.android.mecaremote.models.database.EpgStationsTable;
import de.zentanor.android.mecaremote.utils.ViewHelper;

import java.util.List;

public class EpgListIntervalAdapter extends EpgListAdapter<EpgListIntervalAdapter.ViewHolder> {

    public static class ViewHolder extends EpgListAdapter.ViewHolder {
        public TextView tvNoInformation;
        public ProgressBar pbLoading;
        public LinearLayout llEventContent;
        public TextView tvTitleStation;
        public TextView tvStartTimeFirst;
        public TextView tvTitleFirst;
        public LinearLayout llEvents;

        public ViewHolder(View itemView) {
            super(itemView);
            this.tvNoInformation = itemView.findViewById(R.id.no_information);
            this.pbLoading = itemView.findViewById(R.id.progress);
            this.llEventContent = itemView.findViewById(R.id.event_content);
            this.tvTitleStation = itemView.findViewById(R.id.title_station);
            this.tvStartTimeFirst = itemView.findViewById(R.id.start_time_first);
            this.tvTitleFirst = itemView.findViewById(R.id.title_first);
            this.llEvents = itemView.findViewById(R.id.layout_events);
        }
    }

    /**
     * Row keys in row order. Each key is used both to look up the station and to query its events,
     * and the number of keys is the row count.
     */
    private List<Integer> uniqueIds;
    /**
     * Passed unchanged, together with duration, to getEventsForInterval for every row.
     */
    private int startTime;
    private int duration;
    private EpgStationsTable stationsTable;
    private EpgEventsTable epgEventsTable;

    public EpgListIntervalAdapter(Context context, int layoutResource, List<Integer> uniqueIds, int startTime, int duration) {
        super(context, layoutResource);
        this.uniqueIds = uniqueIds;
        this.startTime = startTime;
        this.duration = duration;

        EpgDatabase epgDatabase = EpgDatabase.getInstance(context);
        this.stationsTable = epgDatabase.getEpgStationsTable();
        this.epgEventsTable = epgDatabase.getEpgEventsTable();
    }

    @Override
    public int getCount() {
        return uniqueIds.size();
    }

    @Override
    protected void bindViewHolder(int position, EpgListIntervalAdapter.ViewHolder viewHolder, List<EpgEvent> epgEvents) {
        // Update station name
        Station station = stationsTable.get(uniqueIds.get(position));
        // Without a station the row is left as it was. If it had not been bound before, it still
        // shows the loading state set by initViewHolder.
        if (station == null) {
            return;
        }

        viewHolder.tvTitleStation.setText(station.getName());

        // Update event
        if (epgEvents == null || epgEvents.size() == 0) {
            // Each visibility change is made only when the view is not already in the wanted
            // state.
            if (!ViewHelper.isViewVisible(viewHolder.tvNoInformation)) {
                ViewHelper.setViewVisible(viewHolder.tvNoInformation, true);
            }
            if (ViewHelper.isViewVisible(viewHolder.pbLoading)) {
                ViewHelper.setViewVisible(viewHolder.pbLoading, false);
            }
            if (ViewHelper.isViewVisible(viewHolder.llEventContent)) {
                ViewHelper.setViewVisible(viewHolder.llEventContent, false);
            }
            return;
        }

        // Example: three events put the first into the fixed start-time and title views and the
        // other two into inflated views in llEvents.
        EpgEvent epgEvent = epgEvents.get(0);
        viewHolder.tvStartTimeFirst.setText(epgEvent.getStartTime());
        viewHolder.tvTitleFirst.setText(epgEvent.title);

        // Add more events
        viewHolder.llEvents.removeAllViews();
        for (int i = 1; i < epgEvents.size(); i++) {
            EpgEvent event = epgEvents.get(i);
            // Inflated against llEvents to get its layout params but not attached; addView
            // attaches it.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_epg_event, viewHolder.llEvents, false);
            TextView tvStartTime = view.findViewById(R.id.start_time);
            tvStartTime.setText(event.getStartTime());
            TextView tvTitle = view.findViewById(R.id.title);
            tvTitle.setText(event.title);
            viewHolder.llEvents.addView(view);
        }

        if (ViewHelper.isViewVisible(viewHolder.tvNoInformation)) {
            ViewHelper.setViewVisible(viewHolder.tvNoInformation, false);
        }
        if (ViewHelper.isViewVisible(viewHolder.pbLoading)) {
            ViewHelper.setViewVisible(viewHolder.pbLoading, false);
        }
        if (!ViewHelper.isViewVisible(viewHolder.llEventContent)) {
            ViewHelper.setViewVisible(viewHolder.llEventContent, true);
        }
    }

    @Override
    protected ViewHolder createViewHolder(View itemView) {
        return new EpgListIntervalAdapter.ViewHolder(itemView);
    }

    @Override
    public List<EpgEvent> getItem(int position) {
        // Called on a background thread by the base class, so this database query stays off the
        // main thread.
        return epgEventsTable.getEventsForInterval(uniqueIds.get(position), startTime, duration);
    }

    @Override
    protected void initViewHolder(EpgListIntervalAdapter.ViewHolder viewHolder) {
        // Loading state: only the progress bar is shown until bindViewHolder runs.
        if (ViewHelper.isViewVisible(viewHolder.tvNoInformation)) {
            ViewHelper.setViewVisible(viewHolder.tvNoInformation, false);
        }
        if (!ViewHelper.isViewVisible(viewHolder.pbLoading)) {
            ViewHelper.setViewVisible(viewHolder.pbLoading, true);
        }
        if (ViewHelper.isViewVisible(viewHolder.llEventContent)) {
            ViewHelper.setViewVisible(viewHolder.llEventContent, false);
        }
    }

}
