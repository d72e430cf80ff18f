package de.zentanor.android.mecaremote.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

/**
 * Base for list-based epg fragments. Handles single activation state of items
 * in the list and forwards list events to {@link EpgListCallbacks}.
 */

public abstract class EpgListFragment extends ListFragment {
    private static final String ACTIVATED_POSITION = "activated_position";
    private boolean showDetailsOnLongClick;
    /**
     * The current activated item position
     */
    private int activatedEpgItem = ListView.INVALID_POSITION;
    private EpgListCallbacks epgListCallbacks;

    protected void onFirstListItemLoaded() {
        if (epgListCallbacks != null) {
            epgListCallbacks.onFirstEpgEventLoaded();
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int activeEpgItem, long id) {
        super.onListItemClick(listView, view, activeEpgItem, id);

        if (epgListCallbacks != null) {
            epgListCallbacks.onEpgEventClicked(activeEpgItem);
        }
        // The callbacks are notified before the row is checked.
        setActivatedPosition(activeEpgItem);
    }

    protected void onListUpdated() {
        if (epgListCallbacks != null) {
            epgListCallbacks.onEpgListUpdated();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // save selected item position
        if (activatedEpgItem != ListView.INVALID_POSITION) {
            // Written only for a real position, so onViewCreated restores only when the key is
            // present.
            savedInstanceState.putInt(ACTIVATED_POSITION, activatedEpgItem);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // restore selected item position
        if (savedInstanceState != null && savedInstanceState.containsKey(ACTIVATED_POSITION))
            setActivatedPosition(savedInstanceState.getInt(ACTIVATED_POSITION));
        // Attached after the list view exists; getListView() is only available once the view has
        // been created.
        getListView().setOnItemLongClickListener(new EpgItemLongClickedListener());
    }

    /**
     * Turns single-choice mode of the list on or off
     * @param activateOnItemClick if true, a clicked row stays checked
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the previously activated row; any other position checks that row.
     * The stored position is updated in both cases.
     */
    public void setActivatedPosition(int position) {
        AbsListView lv = getListView();

        if (position == ListView.INVALID_POSITION)
            lv.setItemChecked(activatedEpgItem, false);
        else
            lv.setItemChecked(position, true);

        activatedEpgItem = position;
    }

    public void setEpgListCallbacks(EpgListCallbacks callbacks) {
        epgListCallbacks = callbacks;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
        getListView().setOnScrollListener(scrollListener);
    }

    public void setShowDetailsOnLongClick(boolean showDetails) {
        showDetailsOnLongClick = showDetails;
    }

    public interface EpgListCallbacks {
        /**
         * called when the first epg event has been loaded
         */
        void onFirstEpgEventLoaded();

        /**
         * called when the epg list has been updated
         */
        void onEpgListUpdated();

        /**
         * called if an epg event has been clicked.
         * @param epgItemIndex Position of clicked item
         */
        void onEpgEventClicked(int epgItemIndex);

        /**
         * called if an epg event has been long-clicked.
         * @param epgItemIndex Position of clicked item
         */
        void onEpgEventLongClicked(int epgItemIndex);
    }

    private class EpgItemLongClickedListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (epgListCallbacks != null) {
                epgListCallbacks.onEpgEventLongClicked(position);
            }
            // Returning true consumes the long press. When details on long click are enabled this
            // returns false, so the long press is not consumed and the list's default handling
            // still runs after the callback.
            return !showDetailsOnLongClick;
        }
    }
}
