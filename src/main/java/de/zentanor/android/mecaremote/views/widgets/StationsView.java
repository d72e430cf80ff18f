/*
 * Shows the primary TV's station lists: a spinner picks one list and a list view shows its
 * stations with now/next EPG data, and tapping a row switches the TV to that station. On creation
 * the view asks in the background for the current program number and, through RequestStations, for
 * the station table; once the table is there, the spinner adapter is set and the chosen list
 * index, restored from shared preferences, drives updateListView. updateListView rebuilds the
 * StationAdapter, hands it to the shared EPG pool with the static host, restores the saved scroll
 * state and requests EPG rows. Scrolling fades the spinner out and back in at the top, and
 * pull-to-refresh re-requests EPG data and rebuilds the list.
 */
package de.zentanor.android.mecaremote.views.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Station;
import de.zentanor.android.library.mecarc.StationList;
import de.zentanor.android.library.mecarc.StationTable;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.EpgNowNextPool;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.network.service.RemoteControlService;
import de.zentanor.android.mecaremote.utils.ViewHelper;
import de.zentanor.android.mecaremote.views.adapters.StationAdapter;
import de.zentanor.android.mecaremote.views.adapters.StationListSpinnerAdapter;

public class StationsView extends RelativeLayout {
    public static final String PREFERENCE_STATIONLIST = "de.zentanor.android.mecaremote.views.widget.FunctionsView.PREFERENCE_STATIONLIST";
    public static final String LAST_SELECTED_FAV_LIST = "lastSelectedFavList";

    /**
     * Static, so it is shared by every instance; RequestStations sets it on its worker thread and
     * updateListView passes it to the EPG pool, so it stays null until a table request has
     * resolved a host.
     */
    private static String host;

    private LinearLayout llStationlists;
    private Spinner spStationlists;
    private ListView lvStations;
    private SwipeRefreshLayout srlStations;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * True while either fade runs; slideInSpinner and slideOutSpinner check it so that the stream
     * of scroll callbacks cannot restart an animation that is still running.
     */
    private boolean animating;

    private StationListSpinnerAdapter stationListSpinnerAdapter;
    /**
     * -1 means no list is chosen yet, and the refresh handler and initListView then skip
     * updateListView; it is set by the spinner listener or by RequestStations.
     */
    private int selectedList = -1;
    /**
     * Station uid the TV is showing, passed to each new StationAdapter; it is written by
     * requestCurrentProgNumber's worker thread and by switchToStation.
     */
    private int currentUid;

    /**
     * Static scroll state, saved on every scroll-state change and restored on every adapter
     * rebuild, so the position carries over list switches and new instances of this view.
     */
    private static Parcelable listViewState;
    private StationAdapter stationAdapter;

    private Context context;
    private Activity activity;

    private ProgramListener listener;

    public StationsView(Context context) {
        super(context);

        init(context);
    }

    /**
     * Resolves the host for the UDN off the UI thread and stores the TV's program number in
     * currentUid; with an unknown host it returns -1 and leaves currentUid unchanged, and the
     * value only shows in the next adapter built.
     */
    private void requestCurrentProgNumber(String udn) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                String host = MecaRemoteControl.getHost(udn);
                if (host == null) return -1;
                currentUid = StationTable.getCurrentProgNumber(host);
                return 0;
            }

            @Override
            protected void onPostExecute(Integer error) {
                if (error != 0) {
                }
            }
        }.execute();
    }

    /**
     * The layout must be inflated before initSpinner and initListView look up their views; both
     * requests below run asynchronously, so the view first appears without data.
     */
    public void init(Context context) {
        this.context = context;

        inflate(context, R.layout.view_stations, this);
        initSpinner();
        initListView();

        // get current uid
        requestCurrentProgNumber(TvList.getPrimaryUdn());

        // receive station table
        requestStationsFromTv(TvList.getPrimaryUdn());
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setProgramListener(ProgramListener listener) {
        this.listener = listener;
    }

    /**
     * Returns -1 when no list index has been stored yet.
     */
    private int getLastSelectedFavList() {
        return getPreferences().getInt(LAST_SELECTED_FAV_LIST, -1);
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(PREFERENCE_STATIONLIST, Context.MODE_PRIVATE);
    }

    private void initListView() {
        final EpgNowNextPool epgNowNextPool = EpgNowNextPool.getInstance();

        lvStations = findViewById(R.id.stations);

        // Header and footer use the same layout and are added as non-selectable, so item click
        // positions count the header as row 0.
        View header = View.inflate(context, R.layout.list_item_station_header, null);
        View footer = View.inflate(context, R.layout.list_item_station_header, null);

        lvStations.addHeaderView(header, null, false);
        lvStations.addFooterView(footer, null, false);

        lvStations.setSelectionAfterHeaderView();

        lvStations.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Row 0 is the header, so the spinner shows only while the list sits at its top
                // and fades out as soon as it scrolls.
                if (firstVisibleItem == 0)
                    slideInSpinner();
                else
                    slideOutSpinner();
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int firstItem = view.getFirstVisiblePosition();
                int lastItem = view.getLastVisiblePosition();
                // EPG data is requested only once scrolling stops. The
                // second argument is the visible span, e.g. rows 4..12 give (4, 8, count).
                if (scrollState == SCROLL_STATE_IDLE) {
                    epgNowNextPool.requestUsingTimeInterval(firstItem, lastItem - firstItem, view.getCount());
                }
                // Saved on every scroll-state change, not only when idle, so a rebuild restores
                // the latest position.
                listViewState = lvStations.onSaveInstanceState();
            }
        });

        lvStations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Subtracts the header row: clicked position 1 is station index 0 in the adapter.
                switchToStation(position - 1);
            }
        });

        srlStations = findViewById(R.id.refresh_station_list);
        srlStations.setColorSchemeResources(R.color.brand_primary_dark);
        srlStations.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                int firstPos = lvStations.getFirstVisiblePosition();
                int lastPos = lvStations.getLastVisiblePosition();
                // When request reports that no EPG request started, the refresh indicator is
                // stopped right here; otherwise it is left for onEpgRequestFinished to stop.
                boolean requestingEpgs = epgNowNextPool.request(firstPos, lastPos - firstPos, lvStations.getCount());
                if (!requestingEpgs && srlStations.isRefreshing()) {
                    srlStations.setRefreshing(false);
                }

                if (selectedList != -1) {
                    updateListView(selectedList);
                }
            }
        });

        // The pool is a shared instance; this listener ends the refresh indicator and redraws the
        // rows with the EPG data that has arrived.
        epgNowNextPool.setOnEpgRequestFinishedListener(new EpgNowNextPool.OnEpgRequestFinishedListener() {
            @Override
            public void onEpgRequestFinished() {
                if (srlStations.isRefreshing()) {
                    srlStations.setRefreshing(false);
                }
                if (stationAdapter != null) {
                    stationAdapter.notifyDataSetChanged();
                }
            }
        });

        // On the first init selectedList is still -1, so the list gets filled later by the spinner
        // listener or the table task.
        if (selectedList != -1) updateListView(selectedList);
    }

    private void initSpinner() {
        spStationlists = findViewById(R.id.station_lists);
        llStationlists = findViewById(R.id.station_lists_layout);
        // Without these views the method returns early, wiring no listeners and loading no fade
        // animations.
        if (spStationlists == null || llStationlists == null) return;

        llStationlists.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the row opens the spinner's dropdown.
                spStationlists.performClick();
            }
        });
        spStationlists.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the table's last station list are ignored, so they change neither
                // the selection nor the stored preference.
                if (position >= StationTable.getStationListCount()) return;

                selectedList = position;
                storeLastSelectedFavList(selectedList);

                updateListView(selectedList);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Reloads the table for the primary TV; with two or more lists already in the table,
        // RequestStations reuses them rather than receiving again.
        View btnReceiveStationTable = findViewById(R.id.btn_load_station_table);
        btnReceiveStationTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStationsFromTv(TvList.getPrimaryUdn());
            }
        });

        initSpinnerAnimations();
    }

    private void initSpinnerAnimations() {
        Context context = getContext();
        // The fade-in makes the spinner visible when it starts so it can be seen fading; the
        // fade-out hides it only when it ends.
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ViewHelper.setViewVisible(spStationlists, true);
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ViewHelper.setViewVisible(spStationlists, false);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * A null UDN shows the error state at once, without starting a task.
     */
    private void requestStationsFromTv(String udn) {
        if (udn == null) {
            showLoadStationListsError();
        } else {
            new RequestStations().execute(udn);
        }
    }

    public interface ProgramListener {
        public void onProgramRequested();
    }

    /**
     * Hides the spinner row and shows progress while it runs, loads the table on a worker thread,
     * then either shows the spinner or the error state.
     */
    private class RequestStations extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            ViewHelper.setViewVisible(llStationlists, false);
            setViewVisible(R.id.progress_bar, true);
            setViewVisible(R.id.empty_view, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (params.length < 0) return false;

            host = MecaRemoteControl.getHost(params[0]);
            if (host == null) return false;

            // With two or more lists already in the table no receive happens and the cached lists
            // are used; otherwise a failed receive fails the task.
            if (StationTable.getStationListCount() < 2 && !StationTable.receiveStationTable(host)) {
                return false;
            }

            // Built on the worker thread but only attached to the spinner in onPostExecute, on the
            // UI thread.
            stationListSpinnerAdapter = new StationListSpinnerAdapter(context, StationTable.getStationListNames());
            int lastSelectedFavList = getLastSelectedFavList();
            if (lastSelectedFavList != -1) {
                // With more than two spinner entries the stored index is used, or index 2 when
                // none is stored; otherwise index 0. For example 5 entries and nothing stored give
                // 2, while 2 entries and a stored 4 give 0; the stored index is range-checked only
                // in setSpinnerAdapter.
                selectedList = stationListSpinnerAdapter.getCount() > 2 ? lastSelectedFavList : 0;
            } else {
                selectedList = stationListSpinnerAdapter.getCount() > 2 ? 2 : 0;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                showLoadStationListsError();
                return;
            }

            setSpinnerAdapter();

            ViewHelper.setViewVisible(llStationlists, true);
            setViewVisible(R.id.empty_view, false);
            setViewVisible(R.id.progress_bar, false);
        }
    }

    private void setSpinnerAdapter() {
        // A sync request clears the table and detaches the list adapter before reloading, so no
        // rows from the old table stay on screen while RequestStations runs.
        stationListSpinnerAdapter.setOnTableSyncRequestedListener(new StationListSpinnerAdapter.OnTableSyncRequestedListener() {
            @Override
            public void onTableSyncRequested() {
                StationTable.clear();
                lvStations.setAdapter(null);
                requestStationsFromTv(TvList.getPrimaryUdn());
            }
        });
        spStationlists.setAdapter(stationListSpinnerAdapter);

        // An index beyond the spinner's entries is not applied; false selects without animation.
        if (selectedList < spStationlists.getCount()) {
            spStationlists.setSelection(selectedList, false);
        }
    }

    private void setViewVisible(int viewId, boolean isVisible) {
        ViewHelper.setViewVisible(findViewById(viewId), isVisible);
    }

    /**
     * Hides the spinner row and progress bar, shows the empty view and raises a dialog with just
     * an OK button.
     */
    private void showLoadStationListsError() {
        ViewHelper.setViewVisible(llStationlists, false);
        setViewVisible(R.id.progress_bar, false);
        setViewVisible(R.id.empty_view, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error_title_loadingStationTable);
        builder.setMessage(R.string.error_message_loadingStationTable);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    private void slideInSpinner() {
        if (!ViewHelper.isViewVisible(spStationlists) && !animating) {
            spStationlists.startAnimation(fadeInAnimation);
        }
    }

    private void slideOutSpinner() {
        if (ViewHelper.isViewVisible(spStationlists) && !animating) {
            spStationlists.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * commit writes synchronously on the calling thread, here the UI thread from the spinner
     * listener.
     */
    private void storeLastSelectedFavList(int selectedProgramList) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(LAST_SELECTED_FAV_LIST, selectedProgramList);
        editor.commit();
    }

    /**
     * stationNumber is an adapter index; a null item returns without sending anything. After the
     * switch command currentUid is set locally and the list rebuilt so the new station is marked
     * without waiting for the TV.
     */
    private void switchToStation(int stationNumber) {
        Station station = (Station) stationAdapter.getItem(stationNumber);
        if (station == null) return;

        RemoteControlService.switchToUid(context, station.uid);

        currentUid = station.uid;
        updateListView(selectedList);
    }

    /**
     * Does nothing when the table has no list at this index; otherwise it replaces the adapter and
     * re-registers it with the EPG pool each call.
     */
    public void updateListView(int listNumber) {
        final EpgNowNextPool epgNowNextPool = EpgNowNextPool.getInstance();
        StationList stationList = StationTable.getStationList(listNumber);
        if (stationList == null) return;

        stationAdapter = new StationAdapter(context, (FragmentActivity) activity, stationList.stations, epgNowNextPool.getData(), currentUid);
        // Asked only now: its worker thread writes currentUid, which the adapter has just read.
        requestCurrentProgNumber(TvList.getPrimaryUdn());

        epgNowNextPool.setup(host, stationAdapter);
        lvStations.setAdapter(stationAdapter);

        // Restored after the new adapter is set so the saved position applies to the new rows.
        if (listViewState != null) {
            lvStations.onRestoreInstanceState(listViewState);
        }

        int firstPos = lvStations.getFirstVisiblePosition();
        epgNowNextPool.request(firstPos, firstPos + 12, lvStations.getCount());
    }

}
