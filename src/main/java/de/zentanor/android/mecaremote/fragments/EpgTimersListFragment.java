/*
 * Lists the EPG events that have an alarm or a record timer, sorted by start time and separated by
 * date headings. onResume starts an EpgAlarmsFetcher, which reads alarm and record timer ids, maps
 * them to event ids, loads each event and builds the list in the background. onPostExecute then
 * hands the result to the adapter set up in onViewCreated. onPause cancels a running fetch, and
 * each resume reloads the list, so changes to alarms or timers made elsewhere appear when the user
 * returns.
 */
package de.zentanor.android.mecaremote.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.mecaremote.models.content.EpgEventItem;
import de.zentanor.android.mecaremote.models.content.EpgHeader;
import de.zentanor.android.mecaremote.models.content.EpgListItem;
import de.zentanor.android.mecaremote.models.database.EpgAlarmsTable;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgEventsTable;
import de.zentanor.android.mecaremote.models.database.EpgRecordTimersTable;
import de.zentanor.android.mecaremote.views.adapters.EpgEventItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A fragment representing a list of alarms and record timers.
 */
public class EpgTimersListFragment extends EpgListFragment {

    private AsyncTask<Void, Void, List<EpgListItem>> fetchAlarmsTask;

    /**
     * Unlike getEpgEvent in the search list, this returns headings as well, leaving the item type
     * check to callers.
     */
    public EpgListItem getEpgTimerItem(int itemPos) {
        EpgEventItemAdapter adapter = (EpgEventItemAdapter) getListAdapter();
        return adapter.getItem(itemPos);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fetchAlarmsTask != null) {
            if (fetchAlarmsTask.getStatus() == AsyncTask.Status.RUNNING) {
                fetchAlarmsTask.cancel(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload alarms/ record timers.
        fetchAlarmsTask = new EpgAlarmsFetcher().execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EpgEventItemAdapter adapter = new EpgEventItemAdapter(getContext(), new ArrayList<EpgListItem>());
        setListAdapter(adapter);
    }

    private class EpgAlarmsFetcher extends AsyncTask<Void, Void, List<EpgListItem>> {

        private EpgEventItemAdapter adapter;

        @Override
        protected void onPreExecute() {
            adapter = (EpgEventItemAdapter) getListAdapter();
        }

        @Override
        protected List<EpgListItem> doInBackground(Void... params) {
            Context context = getContext();
            EpgDatabase database = EpgDatabase.getInstance(context);
            EpgEventsTable eventsTable = database.getEpgEventsTable();
            EpgAlarmsTable alarmsTable = database.getEpgAlarmsTable();
            EpgRecordTimersTable epgRecordTimersTable = database.getEpgRecordTimersTable();
            List<Integer> alarmIds = alarmsTable.getAll();
            List<Integer> recordTimerIds = epgRecordTimersTable.getAll();
            // Returns null only when both tables return null; if only one list is null, that table
            // is skipped below.
            if (alarmIds == null && recordTimerIds == null) {
                return null;
            }

            // Collect event ids without duplicates.
            List<Integer> alarmAndRecordTimerEventIds = new ArrayList<>();
            if (alarmIds != null) {
                for (Integer alarmId : alarmIds) {
                    int eventId = alarmsTable.getEventIdForAlarmId(alarmId);
                    // A linear contains check keeps each event once even when it has both an alarm
                    // and a record timer; e.g. an alarm on event 7 and timers on events 7 and 9
                    // give [7, 9], in first-seen order.
                    if (! alarmAndRecordTimerEventIds.contains(eventId)) {
                        alarmAndRecordTimerEventIds.add(eventId);
                    }
                }
            }
            if (recordTimerIds != null) {
                for (Integer recordTimerId : recordTimerIds) {
                    int eventId = epgRecordTimersTable.getEventIdForRecordTimerId(recordTimerId);
                    if (! alarmAndRecordTimerEventIds.contains(eventId)) {
                        alarmAndRecordTimerEventIds.add(eventId);
                    }
                }
            }

            List<EpgListItem> epgListItems = new ArrayList<>();

            // Fill list with EPG events.
            for (Integer eventId : alarmAndRecordTimerEventIds) {
                EpgEvent epgEvent = eventsTable.get(eventId);
                // Ids whose event is no longer in the events table are dropped.
                if (epgEvent != null) {
                    epgListItems.add(new EpgEventItem(epgEvent));
                }
            }

            // Sort event list by starting time.
            Collections.sort(epgListItems, new Comparator<EpgListItem>() {
                @Override
                public int compare(EpgListItem lhs, EpgListItem rhs) {
                    int lStartTime = lhs.getStartTime();
                    int rStartTime = rhs.getStartTime();
                    // Integer.compare sorts ascending without the overflow a subtraction could
                    // cause; events with equal start times keep their collected order because
                    // Collections.sort is stable.
                    return Integer.compare(lStartTime, rStartTime);
                }
            });

            // Show headings between dates.
            int lastStartTime = -1;
            // Relies on the sorted order, since each heading is created by comparing an event's
            // start time with the one before it.
            for (int index = 0; index < epgListItems.size(); index++) {
                int thisStartTime = epgListItems.get(index).getStartTime();
                EpgHeader epgHeader = EpgHeader.create(context, lastStartTime, thisStartTime);
                if (epgHeader != null) {
                    epgListItems.add(index, epgHeader);
                    // Steps past the inserted heading so the next pass reads the following event.
                    index++;
                }
                lastStartTime = thisStartTime;
            }

            return epgListItems;
        }

        @Override
        protected void onPostExecute(List<EpgListItem> epgListItems) {
            if (epgListItems == null) {
                // When there is nothing to show, the list is cleared rather than left unchanged.
                epgListItems = new ArrayList<>();
            }

            adapter.setEpgListItems(epgListItems);

            if (epgListItems.size() > 0) {
                // Notifies the parent only when at least one row exists; EpgTimersFragment then
                // selects position 1.
                onFirstListItemLoaded();
            }
        }
    }
}
