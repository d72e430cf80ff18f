/*
 * Connects the timers list to event details in either a one-pane or a two-pane layout.
 * onCreateView detects two-pane mode from the inflated layout and registers AlarmsListCallbacks on
 * the list fragment. A click on an event then either replaces the in-page detail fragment or
 * starts EpgDetailActivity with the event id. In two-pane mode, the first list load also selects
 * and shows an event automatically.
 */
package de.zentanor.android.mecaremote.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.activites.EpgDetailActivity;
import de.zentanor.android.mecaremote.models.content.EpgHeader;
import de.zentanor.android.mecaremote.models.content.EpgListItem;

/**
 * Container to host the timers list fragment (EpgTimersListFragment) and the
 * event details fragment (EpgSingleEventDetailFragment).
 */
public class EpgTimersFragment extends EpgTwoPaneFragment {

    private class AlarmsListCallbacks implements EpgListFragment.EpgListCallbacks {

        @Override
        public void onEpgEventClicked(int itemPos) {
            EpgTimersListFragment alarmsListFragment = (EpgTimersListFragment) getListFragment();
            EpgListItem epgListItem = alarmsListFragment.getEpgTimerItem(itemPos);
            if (epgListItem == null) {
                return;
            }

            // Headings mark dates and carry no event, so clicking one opens nothing.
            if (epgListItem instanceof EpgHeader) {
                // No details for EPG header.
                return;
            }

            int eventId = epgListItem.getEventId();
            // Example: on a layout without the detail container, clicking any event row opens a
            // separate EpgDetailActivity instead of a side pane.
            if (isTwoPane) {
                setEpgDetailFragment(eventId);
            } else {
                Intent detailViewIntent = new Intent(getContext(), EpgDetailActivity.class);
                detailViewIntent.setAction("action_show_single_event");
                detailViewIntent.putExtra(EpgSingleEventDetailFragment.ARG_EVENT_ID, eventId);
                startActivity(detailViewIntent);
            }
        }

        @Override
        public void onEpgEventLongClicked(int itemPos) {
            // no action here.
        }

        @Override
        public void onEpgListUpdated() {
            // no action here.
        }

        @Override
        public void onFirstEpgEventLoaded() {
            if (! isTwoPane) {
                return;
            }

            // Select first item by default and show its details.
            EpgTimersListFragment alarmsListFragment = (EpgTimersListFragment) getListFragment();
            // Position 1 skips position 0, where the list fetcher places any heading created for
            // the earliest event.
            alarmsListFragment.setActivatedPosition(1);
            EpgListItem epgListItem = alarmsListFragment.getEpgTimerItem(1);
            int eventId = epgListItem.getEventId();
            setEpgDetailFragment(eventId);
        }
    }

    /**
     * Sets a new EPG detail fragment showing details for an event with given event id.
     *
     * @param eventId EPG event id to show details for.
     */
    private void setEpgDetailFragment(int eventId) {
        // Repeats the base class check so that no arguments bundle or fragment is built when there
        // is no pane to show it in.
        if (! isTwoPane) {
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putInt(EpgSingleEventDetailFragment.ARG_EVENT_ID, eventId);
        EpgSingleEventDetailFragment singleEventDetailFragment = new EpgSingleEventDetailFragment();
        singleEventDetailFragment.setArguments(arguments);
        setDetailFragment(singleEventDetailFragment);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarms_list, container, false);
        EpgListFragment listFragment = getListFragment();

        // The detail container exists only in the two-pane layout, and isTwoPane stays false
        // otherwise; row activation and long-click details are enabled only in the two-pane case.
        if (rootView.findViewById(R.id.item_detail_container) != null) {
            isTwoPane = true;
            listFragment.setActivateOnItemClick(true);
            listFragment.setShowDetailsOnLongClick(true);
        }

        listFragment.setEpgListCallbacks(new AlarmsListCallbacks());

        return rootView;
    }
}
