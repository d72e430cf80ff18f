/*
 * Lists one row per key in uniqueIds, showing that station's current and next events. The base
 * class loads each row's list from getNowAndNextEvents on a background thread, then calls
 * bindViewHolder on the main thread. Binding treats index 0 as the current event and index 1 as
 * the next one. For the current event it sets the start time, the title and a progress bar for how
 * much of the event has passed. A row is in one of three states: loading, no information, or event
 * content.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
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

public class EpgListNowNextAdapter extends EpgListAdapter<EpgListNowNextAdapter.ViewHolder> {

    public static class ViewHolder extends EpgListAdapter.ViewHolder {
        public TextView tvNoInformation;
        public ProgressBar pbLoading;
        public LinearLayout llEventContent;
        public TextView tvTitleStation;
        public TextView tvStartTimeNow;
        public TextView tvTitleNow;
        public ProgressBar pbDurationNow;
        public TextView tvStartTimeNext;
        public TextView tvTitleNext;

        public ViewHolder(View itemView) {
            super(itemView);
            this.tvNoInformation = itemView.findViewById(R.id.no_information);
            this.pbLoading = itemView.findViewById(R.id.progress);
            this.llEventContent = itemView.findViewById(R.id.event_content);
            this.tvTitleStation = itemView.findViewById(R.id.title_station);
            this.tvStartTimeNow = itemView.findViewById(R.id.start_time_now);
            this.tvTitleNow = itemView.findViewById(R.id.title_now);
            this.pbDurationNow = itemView.findViewById(R.id.duration_now);
            this.tvStartTimeNext = itemView.findViewById(R.id.start_time_next);
            this.tvTitleNext = itemView.findViewById(R.id.title_next);
        }
    }

    /**
     * Row keys in row order. Each key is used to look up the station name and to query its events,
     * and the number of keys is the row count.
     */
    private List<Integer> uniqueIds;
    private EpgStationsTable stationsTable;
    private EpgEventsTable epgEventsTable;

    public EpgListNowNextAdapter(Context context, int layoutResource, List<Integer> uniqueIds) {
        super(context, layoutResource);
        this.uniqueIds = uniqueIds;

        EpgDatabase epgDatabase = EpgDatabase.getInstance(context);
        this.stationsTable = epgDatabase.getEpgStationsTable();
        this.epgEventsTable = epgDatabase.getEpgEventsTable();
    }

    @Override
    public int getCount() {
        return uniqueIds.size();
    }

    @Override
    protected void bindViewHolder(int position, ViewHolder viewHolder, List<EpgEvent> epgEvents) {
        // Update station name
        Station station = stationsTable.get(uniqueIds.get(position));
        // Without a station the row is left as it was. If it had not been bound before, it still
        // shows the loading state set by initViewHolder.
        if (station == null) {
            return;
        }

        viewHolder.tvTitleStation.setText(station.getName());

        // Update events. An empty list has no current event either.
        if (epgEvents == null || epgEvents.isEmpty()) {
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

        // Index 0 is treated as the current event and index 1 as the next, which may be absent.
        EpgEvent now = (epgEvents.size() > 0) ? epgEvents.get(0) : null;
        EpgEvent next = (epgEvents.size() > 1) ? epgEvents.get(1) : null;

        if (now != null) {
            // Update title of station
            viewHolder.tvTitleStation.setText(station.getName());

            // Update start-time, title and duration bar
            viewHolder.tvStartTimeNow.setText(now.getStartTime());
            viewHolder.tvTitleNow.setText(now.title);
            // Calculate duration
            final int duration = now.endTime - now.startTime;
            // elapsed holds the seconds left until the event ends, so duration - elapsed is the
            // time already passed.
            final int elapsed = (int) (now.endTime - (System.currentTimeMillis() / 1000));
            // Example: startTime 1000, endTime 4600, now 2800 gives duration 3600, elapsed 1800,
            // progress 0.5, so the bar is set to 50. After the end time the value passes 100, and
            // ProgressBar clamps it to its range.
            float progress = (float) (duration - elapsed) / duration;
            viewHolder.pbDurationNow.setProgress((int) (progress * 100.0f));
        }
        // Tints the bar's indeterminate drawable red by multiplying its colors; this runs on every
        // bind.
        viewHolder.pbDurationNow.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        // Update next text views
        viewHolder.tvStartTimeNext.setText((next != null) ? next.getStartTime() : null);
        viewHolder.tvTitleNext.setText((next != null) ? next.title : null);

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
        return new EpgListNowNextAdapter.ViewHolder(itemView);
    }

    @Override
    public List<EpgEvent> getItem(int position) {
        // Called on a background thread by the base class, so this database query stays off the
        // main thread.
        return epgEventsTable.getNowAndNextEvents(uniqueIds.get(position));
    }

    @Override
    protected void initViewHolder(ViewHolder viewHolder) {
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
