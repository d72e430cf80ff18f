/*
 * Runs a text search over the EPG events table off the UI thread and shows the matches, with date
 * headings between them, in the parent list fragment's list. searchEvents starts an
 * EpgEventSearcher task, and its result replaces the adapter's items on the UI thread.
 * onViewCreated must install the EpgEventItemAdapter first, because the task and getEpgEvent both
 * cast the list adapter to that type. onPause cancels the task while it is running.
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
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgEventsTable;
import de.zentanor.android.mecaremote.views.adapters.EpgEventItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class EpgSearchListFragment extends EpgListFragment {

    private AsyncTask<String, Void, List<EpgListItem>> searchTask;

    /**
     * Returns null when the row at itemPos is a date heading or any other non-event item, so
     * callers must check the result before using it.
     */
    public EpgEvent getEpgEvent(int itemPos) {
        EpgEventItemAdapter adapter = (EpgEventItemAdapter) getListAdapter();
        EpgListItem item = adapter.getItem(itemPos);
        if (! (item instanceof EpgEventItem)) {
            return null;
        }
        return ((EpgEventItem) item).getEpgEvent();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (searchTask != null) {
            // Only a task that is still running is cancelled; after cancel(true) AsyncTask skips
            // onPostExecute, so the adapter keeps its previous items.
            if (searchTask.getStatus() == AsyncTask.Status.RUNNING) {
                searchTask.cancel(true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list starts empty, and rows appear only after a search completes.
        EpgEventItemAdapter adapter = new EpgEventItemAdapter(getContext(), new ArrayList<EpgListItem>());
        setListAdapter(adapter);
    }

    /**
     * Searches the EPG for events matching the specified text.
     *
     * @param searchText Text to search for.
     */
    public void searchEvents(String searchText) {
        // Each call starts a new task, and searchTask keeps only the newest one, which is the task
        // onPause checks.
        searchTask = new EpgEventSearcher().execute(searchText);
    }

    private class EpgEventSearcher extends AsyncTask<String, Void, List<EpgListItem>> {

        private EpgEventItemAdapter adapter;

        @Override
        protected void onPreExecute() {
            // Read on the UI thread before the background step runs, so onPostExecute writes into
            // the adapter that was current when the search started.
            adapter = (EpgEventItemAdapter) getListAdapter();
        }

        @Override
        protected List<EpgListItem> doInBackground(String... params) {
            // Anything other than exactly one search text yields null, which onPostExecute turns
            // into an empty list.
            if (params.length != 1) {
                return null;
            }
            String searchText = params[0];

            Context context = getContext();

            // Search EPG event list for matches.
            EpgDatabase database = EpgDatabase.getInstance(context);
            EpgEventsTable eventsTable = database.getEpgEventsTable();
            List<EpgListItem> epgListItems = eventsTable.getEpgListItemsForSearchQuery(searchText);
            if (epgListItems == null) {
                return null;
            }

            // Show headings between dates.
            int lastStartTime = -1;
            for (int index = 0; index < epgListItems.size(); index++) {
                int thisStartTime = epgListItems.get(index).getStartTime();
                EpgHeader epgHeader = EpgHeader.create(context, lastStartTime, thisStartTime);
                if (epgHeader != null) {
                    epgListItems.add(index, epgHeader);
                    // Steps past the inserted heading so index points at the event again; e.g. [A,
                    // B] becomes [H, A, B] with index 1 on A, and the loop then moves on to B.
                    index++;
                }
                lastStartTime = thisStartTime;
            }

            return epgListItems;
        }

        @Override
        protected void onPostExecute(List<EpgListItem> epgListItems) {
            if (epgListItems == null) {
                // A rejected or failed search clears the list instead of leaving the previous
                // results on screen.
                epgListItems = new ArrayList<>();
            }

            adapter.setEpgListItems(epgListItems);

            if (epgListItems.size() > 0) {
                onFirstListItemLoaded();
            }
        }
    }
}
