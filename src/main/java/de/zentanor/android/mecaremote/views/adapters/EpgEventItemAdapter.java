/*
 * Fills a list that mixes day header rows and EPG event rows. getView sends header items to the
 * base class's header row and event items to the event row built here. An event row shows the
 * station name, title, short info and start time of its EpgEvent, plus icons for any alarm or
 * record timer set for the event id. Those icons are read from the shared EpgDatabase tables each
 * time a row is bound. Rows are recycled through a view holder stored in each view's tag.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.library.mecarc.Station;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.content.EpgEventItem;
import de.zentanor.android.mecaremote.models.content.EpgHeader;
import de.zentanor.android.mecaremote.models.content.EpgListItem;
import de.zentanor.android.mecaremote.models.database.EpgAlarmsTable;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgRecordTimersTable;
import de.zentanor.android.mecaremote.models.database.EpgStationsTable;
import de.zentanor.android.mecaremote.utils.ViewHelper;

import java.util.List;

public class EpgEventItemAdapter extends EpgListItemAdapter {

    /**
     * Fetched once from the shared EpgDatabase instance. The station, alarm and record-timer
     * tables are then queried on the main thread each time an event row is bound, so the name and
     * icons reflect the tables at bind time.
     */
    private final EpgStationsTable stationsTable;
    private EpgAlarmsTable alarmsTable;
    private EpgRecordTimersTable recordTimersTable;

    public EpgEventItemAdapter(Context context, List<EpgListItem> epgListItems) {
        super(context, epgListItems);
        EpgDatabase epgDatabase = EpgDatabase.getInstance(context);
        stationsTable = epgDatabase.getEpgStationsTable();
        alarmsTable = epgDatabase.getEpgAlarmsTable();
        recordTimersTable = epgDatabase.getEpgRecordTimersTable();
    }

    /**
     * Builds or recycles an event row and fills it for one EpgEventItem. getView calls it only for
     * items of type EPG_EVENT_ITEM.
     */
    private View getEpgEventView(View convertView, ViewGroup parent, EpgEventItem epgEventItem) {
        EpgEventViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_epg_event, parent, false);
            viewHolder = new EpgEventViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled view is assumed to carry an EpgEventViewHolder tag. This holds because
            // getItemViewType gives event and header rows different types, so the list only hands
            // back rows this method inflated.
            viewHolder = (EpgEventViewHolder) convertView.getTag();
        }
        EpgEvent epgEvent = epgEventItem.getEpgEvent();

        // Update station name
        Station station = stationsTable.get(epgEvent.station);
        // A station missing from the table leaves the name empty instead of keeping the name from
        // the row's earlier use.
        if (station != null) {
            viewHolder.tvTitleStation.setText(station.getName());
        } else {
            viewHolder.tvTitleStation.setText("");
        }

        viewHolder.tvTitleEvent.setText(epgEvent.title);
        viewHolder.tvShortinfoEvent.setText(epgEvent.shortinfo);
        viewHolder.tvTimeEvent.setText(epgEvent.getStartTime());

        // Is some record timer set for this event?
        boolean hasRecordTimer = recordTimersTable.getRecordTimerForEventId(epgEvent.eventId) != null;

        // Is some alarm set for this event?
        boolean hasAlarm = alarmsTable.containsAlarmForEventId(epgEvent.eventId);
        // The branch below sets the visibility of both record icons again and shows at most one of
        // them.
        ViewHelper.setViewVisible(viewHolder.ivSetRecordTimer, hasRecordTimer);
        ViewHelper.setViewVisible(viewHolder.ivSetAlarm, hasAlarm);

        // If the event has a record timer set, show either the icon for "record", if it's not
        // started yet, or the icon for "record now", if the event already started.
        if (hasRecordTimer) {
            long currentTime = System.currentTimeMillis() / 1000;
            long startTime = epgEventItem.getStartTime();
            // Both times are in seconds. Example: startTime 1000 with now 1200 shows the
            // record-now icon; startTime 1300 shows the plain record icon. INVISIBLE keeps the
            // icons' space, so the row layout does not shift.
            if (startTime <= currentTime) {
                viewHolder.ivSetRecordTimerNow.setVisibility(View.VISIBLE);
                viewHolder.ivSetRecordTimer.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.ivSetRecordTimerNow.setVisibility(View.INVISIBLE);
                viewHolder.ivSetRecordTimer.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.ivSetRecordTimerNow.setVisibility(View.INVISIBLE);
            viewHolder.ivSetRecordTimer.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EpgListItem epgListItem = getItem(position);
        // Header and event items get different row layouts, and each cast matches the item type
        // the item reports.
        switch (epgListItem.getItemType()) {
            case EPG_HEADER:
                return getEpgHeaderView(convertView, parent, (EpgHeader) epgListItem);
            case EPG_EVENT_ITEM:
                return getEpgEventView(convertView, parent, (EpgEventItem) epgListItem);
            default:
                return null;
        }
    }

    // ViewHolder for EPG event item
    static class EpgEventViewHolder {
        /**
         * Views looked up once per inflated row and reused on every rebind of that row.
         */
        public TextView tvTitleStation;
        public TextView tvTitleEvent;
        public TextView tvShortinfoEvent;
        public TextView tvTimeEvent;
        public ImageView ivSetAlarm;
        public ImageView ivSetRecordTimer;
        public ImageView ivSetRecordTimerNow;

        public EpgEventViewHolder(View view) {
            this.tvTitleStation = view.findViewById(R.id.title_station);
            this.tvTitleEvent = view.findViewById(R.id.title_event);
            this.tvShortinfoEvent = view.findViewById(R.id.shortinfo_event);
            this.tvTimeEvent = view.findViewById(R.id.time_event);
            this.ivSetAlarm = view.findViewById(R.id.set_alarm_timer);
            this.ivSetRecordTimer = view.findViewById(R.id.iv_set_record_timer);
            this.ivSetRecordTimerNow = view.findViewById(R.id.iv_set_record_timer_now);
        }
    }
}
