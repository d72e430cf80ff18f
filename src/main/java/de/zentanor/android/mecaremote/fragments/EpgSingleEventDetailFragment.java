/*
 * Shows one EPG event, loaded by id from the events table, as the only item of a detail adapter.
 * The id comes from the fragment arguments under ARG_EVENT_ID and is read once the view exists;
 * EpgTimersFragment and its detail activity intent both use this key.
 */
package de.zentanor.android.mecaremote.fragments;

import android.os.Bundle;
import android.view.View;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.mecaremote.models.content.EpgEventItem;
import de.zentanor.android.mecaremote.models.content.EpgListItem;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgEventsTable;
import de.zentanor.android.mecaremote.views.adapters.EpgDetailAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing details for an EPG event.
 */
public class EpgSingleEventDetailFragment extends EpgDetailFragment {

    public static final String ARG_EVENT_ID = "arg_event_id";

    private void showEpgDetails(int eventId) {
        EpgDatabase database = EpgDatabase.getInstance(getContext());
        EpgEventsTable eventsTable = database.getEpgEventsTable();
        EpgEvent epgEvent = eventsTable.get(eventId);
        EpgEventItem epgEventItem = new EpgEventItem(epgEvent);
        // A single event has no list to expand or collapse, so the more/less toggle is turned off.
        epgEventItem.setShowMoreLessEnabled(false);
        List<EpgListItem> epgItems = new ArrayList<>();
        epgItems.add(epgEventItem);
        EpgDetailAdapter epgDetailAdapter = new EpgDetailAdapter(epgItems);
        epgDetailAdapter.setOnEpgActionListener(new EpgEventActionListener());
        setDetailsAdapter(epgDetailAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle argsBundle = getArguments();
        if (argsBundle != null) {
            // A missing id is passed on as -1; details are skipped only when the arguments bundle
            // itself is absent.
            int eventId = argsBundle.getInt(ARG_EVENT_ID, -1);
            showEpgDetails(eventId);
        }
    }
}
