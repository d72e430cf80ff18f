/*
 * Hosts the EPG event list and, when the layout has a detail container, a detail pane beside it,
 * wiring the embedded EpgEventsListFragment to a pull-to-refresh layout and to click callbacks.
 * onCreateView inflates the layout, sets up the refresh gesture, decides two-pane mode from the
 * presence of the detail container, then reads the start time argument and asks the list to show
 * either current or future events. Events from the list come back through EpgListCallbackListener,
 * which replaces the detail fragment in place in two-pane mode or starts EpgDetailActivity
 * otherwise. The inherited lastSelectedDetail keeps the chosen row so its detail can be rebuilt
 * after the list is updated.
 */
package de.zentanor.android.mecaremote.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.activites.EpgDetailActivity;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgTvSetsTable;
import de.zentanor.android.mecaremote.network.service.RemoteControlService;

import java.util.List;

public class EpgEventsFragment extends EpgTwoPaneFragment {

    /**
     * Bundle key for the list's start time in seconds since the epoch: a value at or before now
     * shows current events, a later one shows a future interval, and a missing or non-positive
     * value shows nothing.
     */
    public static final String ARG_START_TIME = "arg_start_time";

    /**
     * Null until onCreateView runs, and null afterwards if the layout has no swipe_refresh_layout;
     * initSwipeRefreshLayout and onEpgListUpdated check for that.
     */
    private SwipeRefreshLayout srlEpgList;

    private class EpgListSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            EpgEventsListFragment listFragment = (EpgEventsListFragment)getListFragment();
            if (listFragment == null)
                return;

            // No second update is started while a build runs, so the spinner is switched off here
            // instead of being left on.
            if (listFragment.isUpdating()) {
                srlEpgList.setRefreshing(false);
                return;
            }

            if (listFragment.isShowingCurrentEvents()) {
                listFragment.updateEpgList();
            }
        }
    }

    /**
     * Allows pull-to-refresh only while the list is scrolled fully to the top, so a downward swipe
     * further down scrolls the list instead of refreshing it.
     */
    private class EpgListScrolledListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            EpgEventsListFragment listFragment = (EpgEventsListFragment)getListFragment();
            if (listFragment == null)
                return;

            boolean topEnabled = false;

            // With no child views topEnabled stays false. Example: firstVisibleItem 0 but the
            // first child's top at -12 pixels means row 0 is partly scrolled off, so refresh stays
            // disabled.
            if (absListView != null && absListView.getChildCount() > 0) {
                boolean firstItemVisible = (firstVisibleItem == 0);
                boolean topOfFirstItemVisible = (absListView.getChildAt(0).getTop() == 0);
                topEnabled = firstItemVisible && topOfFirstItemVisible;
            }

            // For a future-interval list the enabled state is left as it is.
            if (listFragment.isShowingCurrentEvents())
                srlEpgList.setEnabled(topEnabled);
        }
    }

    private class EpgListCallbackListener implements EpgListFragment.EpgListCallbacks {

        @Override
        public void onEpgEventClicked(int index) {
            EpgEventsListFragment listFragment = (EpgEventsListFragment)getListFragment();

            EpgEvent event = null;
            if (listFragment != null) {
                event = listFragment.getEpgEvent(index);
            }
            if (event == null)
                return;

            // Two-pane mode remembers the row so onEpgListUpdated can rebuild the detail after the
            // adapter is replaced; single-pane mode hands station and start time to a separate
            // activity.
            if (isTwoPane) {
                lastSelectedDetail = index;

                setEpgDetailFragment(event);
            }
            else {
                Intent intent = new Intent(getActivity(), EpgDetailActivity.class);
                // Uses the same arg_station and arg_start_time keys that setEpgDetailFragment puts
                // into the detail fragment's Bundle.
                intent.setAction("action_show_event_list");
                intent.putExtra("arg_station", event.station);
                intent.putExtra("arg_start_time", event.startTime);
                startActivity(intent);
            }
        }

        @Override
        public void onEpgEventLongClicked(int index) {
            EpgEventsListFragment listFragment = (EpgEventsListFragment)getListFragment();
            if (listFragment == null)
                return;

            // A long click switches the TV only in the now/next list; in a future-interval list it
            // is ignored.
            if (!listFragment.isShowingCurrentEvents())
                return;

            EpgEvent event = listFragment.getEpgEvent(index);
            if (event != null) {
                switchToStation(event.station);
            }
        }

        @Override
        public void onFirstEpgEventLoaded() {
            // Preselects row 0 only while nothing has been chosen yet (lastSelectedDetail
            // negative), so later loads do not override the user's choice.
            if (isTwoPane && lastSelectedDetail < 0) {
                EpgEventsListFragment listFragment = (EpgEventsListFragment) getListFragment();
                if (listFragment == null)
                    return;

                listFragment.setActivatedPosition(0);

                EpgEvent firstEvent = listFragment.getEpgEvent(0);
                if (firstEvent != null)
                    setEpgDetailFragment(firstEvent);
            }
        }

        @Override
        public void onEpgListUpdated() {
            if (srlEpgList == null)
                return;

            if (srlEpgList.isRefreshing())
                srlEpgList.setRefreshing(false);

            // After each update the remembered row is shown again; restoreEpgDetail does nothing
            // while a detail fragment is still attached.
            if (isTwoPane && lastSelectedDetail >= 0) {
                restoreEpgDetail(lastSelectedDetail);
            }
        }

        /**
         * Rebuilds the detail only when none is attached, for example after showEpgList removed
         * it; position indexes the current adapter.
         */
        private void restoreEpgDetail(int position) {
            if (getDetailFragment() != null)
                return;

            EpgEventsListFragment listFragment = (EpgEventsListFragment)getListFragment();
            if (listFragment == null)
                return;

            EpgEvent event = listFragment.getEpgEvent(position);
            if (event != null) {
                setEpgDetailFragment(event);
            }
        }
    }


    /**
     * Called from onCreateView right after srlEpgList is looked up; the gesture starts enabled
     * only if the list already shows current events.
     */
    private void initSwipeRefreshLayout() {
        if (srlEpgList == null)
            return;

        EpgEventsListFragment listFragment = (EpgEventsListFragment)getListFragment();
        if (listFragment == null)
            return;

        srlEpgList.setColorSchemeResources(R.color.brand_primary_dark);
        srlEpgList.setOnRefreshListener(new EpgListSwipeRefreshListener());
        srlEpgList.setEnabled(listFragment.isShowingCurrentEvents());

        // From here on, scroll events decide whether the refresh gesture is allowed.
        listFragment.setOnScrollListener(new EpgListScrolledListener());
    }


    // Set or replace the EpgDetailFragment on the right side in two pane layout
    private void setEpgDetailFragment(EpgEvent epgEvent) {
        // In single-pane mode details are shown by EpgDetailActivity instead.
        if (!isTwoPane)
            return;

        Bundle arguments = new Bundle();
        arguments.putInt("arg_station", epgEvent.station);
        arguments.putInt("arg_start_time", epgEvent.startTime);

        EpgEventListDetailFragment detailFragment = new EpgEventListDetailFragment();
        detailFragment.setArguments(arguments);

        setDetailFragment(detailFragment);
    }


    /**
     * startTime is in seconds; zero or negative, including the -1 default for a missing argument,
     * leaves the list untouched.
     */
    private void showEpgList(int startTime) {
        if (startTime <= 0)
            return;

        EpgDetailFragment detailFragment = getDetailFragment();
        if (detailFragment != null) {
            // Drops the old detail pane before the list is rebuilt; onFirstEpgEventLoaded or
            // onEpgListUpdated can fill it again.
            getChildFragmentManager().beginTransaction().remove(detailFragment).commit();
        }

        EpgEventsListFragment listFragment = (EpgEventsListFragment)getListFragment();
        if (listFragment == null)
            return;

        // Callbacks are attached before loading starts so the first-loaded and updated
        // notifications reach this fragment.
        listFragment.setEpgListCallbacks(new EpgListCallbackListener());

        // Example: with now at 1000 seconds, a start time of 900 shows now/next events, while 5000
        // shows events from 5000 over FUTURE_INTERVAL_LENGTH.
        if (startTime <= System.currentTimeMillis()/1000)
            listFragment.showCurrentEpgEvents();
        else
            listFragment.showFutureEpgEvents(startTime, EpgEventsListFragment.FUTURE_INTERVAL_LENGTH);
    }


    // Only auto switch when exactly one tv-set is in epgTvSetsTable
    // and it is the primary tv-set
    private void switchToStation(int unique_id) {
        // The tv-set table is read again on every long click that asks for a switch.
        EpgTvSetsTable tvSetsTable = EpgDatabase.getInstance(getContext()).getEpgTvSetsTable();
        List<Integer> tvSets = tvSetsTable.getAll();
        if (tvSets.size() == 1) {
            String uid = TvList.getPrimaryUdn();
            String tvSetUid = tvSetsTable.get(tvSets.get(0));
            // A null primary id or a null stored id also blocks the switch; unique_id is the
            // clicked event's station.
            if (uid != null && tvSetUid != null && tvSetUid.equals(uid)) {
                RemoteControlService.switchToUid(getContext(), unique_id);
            }
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_epg_list, container, false);

        srlEpgList = rootView.findViewById(R.id.swipe_refresh_layout);

        initSwipeRefreshLayout();

        // Two-pane mode is decided from the inflated layout, so it is set again each time the view
        // is created.
        if (rootView.findViewById(R.id.item_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts.
            isTwoPane = true;

            EpgListFragment listFragment = getListFragment();
            if (listFragment != null) {
                // Activate on item click and show detail on long click
                listFragment.setActivateOnItemClick(true);
                listFragment.setShowDetailsOnLongClick(true);
            }
        }

        final Bundle arguments = getArguments();
        if (arguments != null) {
            // -1 marks a missing start time, which showEpgList treats as nothing to show.
            int startTime = arguments.getInt(ARG_START_TIME, -1);
            showEpgList(startTime);
        }

        return rootView;
    }
}
