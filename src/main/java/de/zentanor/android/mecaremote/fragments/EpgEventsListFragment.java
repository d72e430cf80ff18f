/*
 * Builds and refreshes the list of EPG events that EpgEventsFragment embeds. showCurrentEpgEvents
 * and showFutureEpgEvents record the mode and start an EpgListCreator task, which reads station
 * ids from the database on a background thread, wraps them in a now/next or an interval adapter,
 * and on the UI thread installs that adapter while keeping the scroll position. The isUpdating
 * flag spans that task from onPreExecute until onPostExecute or cancellation, and updateEpgList
 * does nothing while it is set. Between onResume and onPause the fragment listens for event-table
 * changes and keeps a delayed handler task posted.
 */
package de.zentanor.android.mecaremote.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.widget.AbsListView;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgEventsTable;
import de.zentanor.android.mecaremote.models.database.EpgStationsTable;
import de.zentanor.android.mecaremote.views.adapters.EpgListAdapter;
import de.zentanor.android.mecaremote.views.adapters.EpgListIntervalAdapter;
import de.zentanor.android.mecaremote.views.adapters.EpgListNowNextAdapter;

import java.util.List;

// Used as embedded fragment in EpgEventsFragment
// Show a list of EpgEvent items

public class EpgEventsListFragment extends EpgListFragment {
    static final boolean isDebug = true;

    private Handler handler;
    private Context context;
    /**
     * Delay in milliseconds (one minute) for the handler task posted in onResume and after each
     * list build.
     */
    private static final int UPDATE_INTERVAL = 60 * 1000;

    /**
     * Passed by EpgEventsFragment as the interval length together with a future start time.
     */
    public static final int FUTURE_INTERVAL_LENGTH = 7200;

    EpgDatabase database;
    private EpgStationsTable stationsTable;
    private EpgEventsTable eventsTable;
    /**
     * Kept so onPause can cancel the task while it is running.
     */
    private AsyncTask<Integer, Void, EpgListAdapter> createEpgListThread;

    private EpgEventsTable.OnEpgEventsChangedListener epgEventsChangedListener;

    /**
     * Set by the last show call and read in doInBackground to pick the adapter type;
     * EpgEventsFragment also reads it to gate refresh and long clicks.
     */
    private boolean isShowingCurrentEvents;

    /**
     * Each adapter row is a list of events for one station, and its first event stands for the
     * row; an empty or null row gives null.
     */
    public EpgEvent getEpgEvent(int index) {
        EpgListAdapter adapter = (EpgListAdapter)getListAdapter();

        EpgEvent epgEvent = null;
        List<EpgEvent> eventList = adapter.getItem(index);
        if (eventList != null && eventList.size() > 0) {
            epgEvent = eventList.get(0);
        }
        return epgEvent;
    }

    public boolean isShowingCurrentEvents() {
        return isShowingCurrentEvents;
    }

    synchronized public boolean isUpdating() {
        return isUpdating;
    }
    /**
     * Set true in onPreExecute and false in onPostExecute or onCancelled, all of which AsyncTask
     * runs on the UI thread.
     */
    private boolean isUpdating;


    /**
     * Any change to the events table calls updateEpgList, which is ignored while a build runs.
     */
    private class EpgEventsTableListener implements EpgEventsTable.OnEpgEventsChangedListener {
        @Override
        public void onEpgEventsChanged() {
            updateEpgList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached because doInBackground passes it to the adapter constructors on the background
        // thread.
        context = getContext();
        // Created on the UI thread in onCreate, so runnables posted to it run there.
        handler = new Handler();

        database = EpgDatabase.getInstance(getContext());
        stationsTable = database.getEpgStationsTable();

        if (stationsTable != null) {
            Log.i("EpgEventListFrag: ", "created new stationTable instance: ");
        }

        eventsTable = database.getEpgEventsTable();

        epgEventsChangedListener = new EpgEventsTableListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both the listener and the timer are removed again in onPause, so neither stays active
        // while the fragment is paused.
        eventsTable.addOnEpgEventsChangedListener(epgEventsChangedListener);
        handler.postDelayed(updateEpgEventsRunnable, UPDATE_INTERVAL);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A cancelled task gets onCancelled instead of onPostExecute, which clears isUpdating.
        if (createEpgListThread != null && createEpgListThread.getStatus() == AsyncTask.Status.RUNNING) {
            createEpgListThread.cancel(true);
        }

        handler.removeCallbacks(updateEpgEventsRunnable);
        eventsTable.removeOnEpgEventsChangedListener(epgEventsChangedListener);
    }


    public void showCurrentEpgEvents() {
        isShowingCurrentEvents = true;
        // Passing no arguments leaves startTime and interval at -1 in doInBackground; the now/next
        // adapter does not use them.
        createEpgListThread = new EpgListCreator().execute();
    }


    public void showFutureEpgEvents(int startTime, int interval) {
        isShowingCurrentEvents = false;
        createEpgListThread = new EpgListCreator().execute(startTime, interval);
    }


    public void updateEpgList() {
        // Skipped while a build runs, since that adapter is about to be replaced anyway.
        if (isUpdating)
            return;

        // Past events are removed from the table first; notifyDataSetChanged then makes the
        // existing adapter rebind its rows without building a new one.
        eventsTable.removeOutdatedEvents();

        EpgListAdapter adapter = (EpgListAdapter)getListAdapter();
        adapter.notifyDataSetChanged();
        onListUpdated();
    }

    private Runnable updateEpgEventsRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself so it repeats every UPDATE_INTERVAL until removed in onPause or
            // onPreExecute.
            handler.postDelayed(updateEpgEventsRunnable, UPDATE_INTERVAL);
        }
    };



    private class EpgListCreator extends AsyncTask<Integer, Void, EpgListAdapter> {
        @Override
        protected void onCancelled() {
            super.onCancelled();

            isUpdating = false;
        }

        @Override
        protected void onPreExecute() {
            // The repeating task is stopped during the build; onPostExecute posts it again.
            handler.removeCallbacks(updateEpgEventsRunnable);

            isUpdating = true;
        }

        @Override
        protected EpgListAdapter doInBackground(Integer ... params) {
            SQLiteDatabase sqLiteDb = database.getReadAccess();

            if (isDebug) {
                Cursor cursor = sqLiteDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
                if (cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        cursor.moveToNext();
                    }
                }
            }

            int startTime = -1;
            int interval = -1;
            // Exactly two params means a future list; any other count leaves both values at -1.
            if (params.length == 2) {
                startTime = params[0];
                interval = params[1];
            }

            // Creates the station table when absent so getAll below has a table to read.
            if (!stationsTable.tableExists()) {
                sqLiteDb.execSQL("CREATE TABLE epgStations (unique_id INTEGER, name TEXT)");
            }

            List<Integer> stations = stationsTable.getAll();

            EpgListAdapter adapter;

            if (isShowingCurrentEvents)
                adapter = new EpgListNowNextAdapter(context, R.layout.list_item_epg_now_next, stations);
            else
                adapter = new EpgListIntervalAdapter(context, R.layout.list_item_epg_future_events, stations, startTime, interval);

            return adapter;
        }

        @Override
        protected void onPostExecute(EpgListAdapter epgListAdapter) {
            AbsListView listView;
            try {
                // Throws IllegalStateException when the list's content view does not exist; the
                // built adapter is then dropped. The build still ends here; the timer starts again
                // in onResume, since a fragment without its view is not resumed.
                listView = getListView();
            }
            catch (IllegalStateException ex) {
                ex.printStackTrace();
                isUpdating = false;
                return;
            }

            // Saving and restoring the list view state around setListAdapter keeps the scroll
            // position when the adapter is swapped.
            Parcelable lvState = listView.onSaveInstanceState();

            setListAdapter(epgListAdapter);

            listView.onRestoreInstanceState(lvState);

            onListUpdated();

            // onFirstListItemLoaded fires on every build whose row 0 holds at least one event;
            // EpgEventsFragment then preselects only if nothing was chosen yet.
            if (epgListAdapter.getCount() > 0) {
                List<EpgEvent> firstItem = epgListAdapter.getItem(0);
                if (firstItem != null && firstItem.size() > 0) {
                    onFirstListItemLoaded();
                }
            }

            isUpdating = false;

            // Restarts the repeating task that onPreExecute removed.
            handler.postDelayed(updateEpgEventsRunnable, UPDATE_INTERVAL);
        }
    }
}
