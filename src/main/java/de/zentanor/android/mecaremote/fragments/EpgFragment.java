/*
 * Shows programme guide events from the local database as tabs of two-hour start times, for one
 * day picked in a spinner that belongs to the host activity. On resume it registers for sync
 * result broadcasts, prunes outdated events, listens for table changes and builds the spinner and
 * then the tabs. A day selection recomputes start times, which replace the pages of the pager's
 * adapter. Syncs of events and record timers are started as services through intents, and their
 * outcome comes back as a local broadcast shown as a dialog or toasts. The selected day and tab
 * are saved in onPause and reapplied, when still in range, after the adapters are rebuilt.
 */
package de.zentanor.android.mecaremote.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.activites.EpgSearchActivity;
import de.zentanor.android.mecaremote.activites.EpgTimersActivity;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgEventsTable;
import de.zentanor.android.mecaremote.models.database.EpgRecordTimersTable;
import de.zentanor.android.mecaremote.models.database.EpgStationsTable;
import de.zentanor.android.mecaremote.models.database.EpgTvSetsTable;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.network.service.EpgEventSyncService;
import de.zentanor.android.mecaremote.network.service.EpgRecordTimerSyncService;
import de.zentanor.android.mecaremote.network.service.TvTimerService;
import de.zentanor.android.mecaremote.utils.DateTimeHelper;
import de.zentanor.android.mecaremote.utils.ViewHelper;
import de.zentanor.android.mecaremote.views.adapters.EpgDatesAdapter;
import de.zentanor.android.mecaremote.views.adapters.EpgEventsFragmentAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EpgFragment extends Fragment {

    /**
     * Argument key for the view id of the day spinner; onCreateView looks that id up in the
     * activity, not in this fragment's layout.
     */
    public final static String ARG_SPINNER_ID = "arg_spinner_id";
    public static final String SHOW_EPG_FRAGMENT = "de.zentanor.android.mecaremote.epg_main.SHOW_EPG_FRAGMENT";

    public static final int DAY_IN_SECONDS = 86400; // seconds in a day

    /**
     * Bundle keys under which the last selected spinner position and pager page survive
     * recreation.
     */
    private static final String STATE_SELECTED_DAY = "state_selected_day";
    private static final String STATE_SELECTED_TAB = "state_selected_tab";

    // dates
    private int currentDaysInFuture = 0; // days in the future
    /**
     * Epoch seconds of the first tab start not yet reached when the tabs were built; the events
     * listener rebuilds the tabs once the clock passes it.
     */
    private int currentFirstInterval = 0;

    /**
     * Stays 0 when no arguments are given.
     */
    private int spinnerId; // activity stores ui-id for spinner
    /**
     * -1 means nothing to restore; both values come from the widgets in onPause or from saved
     * state in onCreate.
     */
    private int selectedDay = -1;
    private int selectedTab = -1;
    private View emptyView;
    private Spinner spSelectedDay;
    // database
    private EpgTvSetsTable tvSetsTable;
    private EpgEventsTable eventsTable;
    private EpgStationsTable stationsTable;
    private EpgRecordTimersTable timersTable;
    private EpgEventsTable.OnEpgEventsChangedListener epgEventsChangedListener;
    // View
    private TabLayout tabs;
    private ViewPager viewPager;
    private TabLayout.TabLayoutOnPageChangeListener onPageChangeListener;
    /**
     * Last visibility state applied by epgEventsAvailable, which does nothing while the state is
     * unchanged; onPause resets it to false so a resume with events present reapplies visibility
     * and reruns the sync checks.
     */
    private boolean epgAvailable = false;
    /**
     * Set when the stored events belong to another TV or another favourite list; sent once with
     * the next event sync, then cleared.
     */
    boolean tvChanged = false;
    /**
     * Registered in onResume and unregistered in onPause, so sync results only reach the user
     * while the fragment is resumed.
     */
    private BroadcastReceiver syncResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("de.zentanor.android.mecaremote.EPG_SYNC_RESULT")) {
                // A missing result code falls back to NO_ERROR and is treated as success.
                int error = intent.getIntExtra("sync_result_code", EpgEventSyncService.NO_ERROR);
                if (error != EpgEventSyncService.NO_ERROR) {
                    showSyncFailedError(getContext(), error);
                } else {
                    int amountEvents = intent.getIntExtra("sync_amount_events", 0);
                    showSyncSuccessful(getContext(), amountEvents);
                }
            }
        }
    };

    /**
     * create a list of names or dates of the days
     *
     * @param daysInFuture number of days after today
     * @return list of names or dates of the days
     */
    private List<String> createSelectableDates(int daysInFuture){
        // Returns daysInFuture + 1 labels: today, tomorrow, weekday names up to index 6, then full
        // dates; for example 8 gives nine labels ending in two dates, and a negative count below
        // -1 gives an empty list.
        List<String> dates = new ArrayList<>();
        long now = System.currentTimeMillis();

        Context context = getContext();

        // getResources needs an attached fragment, so a detached fragment yields an empty list.
        if (context == null) {
            return dates;
        }

        Resources resources = getResources();

        for (int i = 0; i < daysInFuture + 1; i++) {
            if (i == 0) dates.add(resources.getString(R.string.spinner_item_today));
            else if (i == 1) dates.add(resources.getString(R.string.spinner_item_tomorrow));
            else {
                // Each label is offset from now by whole days; for i = 3 that is 259,200,000 ms
                // ahead.
                long dateMillis = now + i * DAY_IN_SECONDS * 1000L;
                if (i < 7)
                    dates.add(DateTimeHelper.getFormattedDate(dateMillis, "EEEE"));
                else
                    dates.add(DateTimeHelper.getFormattedDate(dateMillis, "dd.MM.yyyy"));
            }
        }
        return dates;
    }

    /**
     * Creates start times depending on selected date for tabs
     *
     * @return startTimes
     */
    private List<Integer> createStartTimes(int selectedDate) {
        long now = System.currentTimeMillis();
        // Latest event start in the table; slots after it are left out, since they would hold no
        // events.
        int maxEventTime = eventsTable.getMaximumEventStartTime();
        // Cleared to local midnight of today so that slots fall on even two-hour marks.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // Start of the chosen day in epoch seconds; with midnight at 1,700,000,000 and
        // selectedDate 2 this gives 1,700,172,800.
        int startCal = (int) (c.getTimeInMillis()/1000 + DAY_IN_SECONDS * selectedDate);

        List<Integer> startTimes = new ArrayList<>();
        // current point in time if today (starttime spinner item equals 0)
        if (spSelectedDay.getSelectedItemPosition() == 0) startTimes.add((int) (now/1000));

        // up to 12 two-hour tabs per day
        for (int tab = 0; tab < 12; tab++) {
            // Slots start at 00:00, 02:00 and so on up to 22:00 of that day.
            int startTime = tab * 2 * 60 * 60 + startCal;
            // Slots that have already begun are skipped; at 09:30 today the list is now, 10:00,
            // 12:00 and later, and the part from 09:30 to 10:00 is covered by the entry for now.
            if (startTime >= now/1000) {
                // Slot starts only grow, so the first slot past the latest event start ends the
                // list; with events starting up to 15:00 the list stops after 14:00.
                if (maxEventTime >= startTime) startTimes.add(startTime);
                else return startTimes;
            }
        }
        // Can be empty for a later day with no events left; initTabs then keeps the existing
        // pages.
        return startTimes;
    }

    /**
     * Called if epg events are added or removed from they database
     * and changes UI depending on epg data
     *
     * @param epgEventsAvailable if true, epg events are available, otherwise not.
     */
    private void epgEventsAvailable(boolean epgEventsAvailable) {
        // Acts only when availability flips, so repeated change notifications do not reopen sync
        // dialogs.
        if (epgEventsAvailable == epgAvailable) return;
        epgAvailable = epgEventsAvailable;
        ViewHelper.setViewVisible(emptyView, !epgEventsAvailable);
        ViewHelper.setViewVisible(tabs, epgEventsAvailable);
        ViewHelper.setViewVisible(spSelectedDay, epgEventsAvailable);
        // With no events there is no sync check to run.
        if (!epgEventsAvailable) return;

        Context context = getContext();
        // Without a primary TV there is no owner to compare the events against.
        String tvUdn = TvList.getPrimaryUdn();
        if (tvUdn == null) return;
        // check if epg events are from active tv
        if (hasEpgEventsFromActiveTv(tvUdn)) {
            long lastSync = Preferences.getLastSync(context);
            // init auto sync if this is the first sync of day and auto sync is active
            if (!DateTimeHelper.isDateToday(lastSync) && Preferences.getEpgDailySync(context)) {
                startEpgSync(context);
            }
            startEpgRecordTimerSync(context);
        } else {
            // Events of another TV: ask the user to resync, and mark the change so the service is
            // told when that sync starts.
            showTvDiffSync(context);
            tvChanged = true;
        }
    }

    /**
     * True when the favourite list chosen for the guide has the same name as the list last synced;
     * syncEpgEvents marks a TV change otherwise.
     */
    private boolean epgListIsSameAsSetFavList(){
        String epgListName = Preferences.getEpgFavListName(getContext());
        String lastSyncedListName = Preferences.getLastSynchedTVList(getContext());
        if(lastSyncedListName.equals(epgListName)){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Whole days from now to the end of the latest event, truncated; an end 200,000 s ahead gives
     * 2, so the spinner lists today, tomorrow and one weekday.
     */
    private int getAmountOfDaysFromNowWithEpgEvents(){
        long now = System.currentTimeMillis() / 1_000;
        return (int)((eventsTable.getMaximumEventEndTime() - now) / DAY_IN_SECONDS);
    }

    /**
     * Opens the TV sets table lazily because this can run before onCreateView has fetched it.
     */
    private boolean hasEpgEventsFromActiveTv(String tvUdn) {
        if (!hasEpgEvents()) return false;
        if (tvSetsTable == null) tvSetsTable = EpgDatabase.getInstance(getContext()).getEpgTvSetsTable();
        List<Integer> tvSetIds = tvSetsTable.getAll();
        if (tvSetIds.size() != 1) return false;
        return tvSetsTable.get(tvSetIds.get(0)).equals(tvUdn);
    }

    /**
     * Fetches the events table lazily for the same reason; true when it holds at least one row.
     */
    public boolean hasEpgEvents() {
        if (eventsTable == null)
            eventsTable = EpgDatabase.getInstance(getContext()).getEpgEventsTable();
        return eventsTable.getCount() > 0;
    }

    /**
     * create Fragment instances for content area and pass them through
     * adapter to the viewpager
     *
     * @param startTimes List of start times
     */
    private void initContentFragments(List<Integer> startTimes){
        // Reuses the adapter installed by initTabLayout, which must have run first for this cast
        // to hold.
        EpgEventsFragmentAdapter adapter = (EpgEventsFragmentAdapter) viewPager.getAdapter();
        Log.i("EgFragment", "init content fragment : adapter = (EpgEventsFragmentAdapter) viewPager.getAdapter ");
        Log.i("EgFragment", "init content fragment : set startTimes");
        adapter.setStartTimes(startTimes);
        // Detaching and reattaching the adapter makes the pager drop its current pages and rebuild
        // them from the new start times.
        viewPager.setAdapter(null);
        viewPager.setAdapter(adapter);
        // Rebuilds the tab strip from the adapter's pages.
        tabs.setupWithViewPager(viewPager);
        // The saved tab is reapplied only if the new page count still contains it.
        if (this.selectedTab >= 0 && this.selectedTab < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(this.selectedTab);
            Log.i("EpgFragment:" , "viewpager.setCurrentItem(" + this.selectedTab + ")");
        }
    }

    /**
     * Outdated events are pruned before counting, so availability and the day range reflect only
     * current events.
     */
    private void initEpgEvents() {
        eventsTable.removeOutdatedEvents();
        eventsTable.addOnEpgEventsChangedListener(epgEventsChangedListener);
        epgEventsAvailable(hasEpgEvents());
        initSpinnerLayout();
        initTabLayout();
    }

    /**
     * Initialize spinner layout
     */
    private void initSpinnerLayout(){
        // The spinner lives in the activity and is null if its id was not found there.
        if (spSelectedDay == null) return;

        Context context = getContext();

        // Recorded so the events listener can tell when the number of days changes.
        int daysInFuture = getAmountOfDaysFromNowWithEpgEvents();
        if (daysInFuture != currentDaysInFuture) {
            currentDaysInFuture = daysInFuture;
        }

        List<String> items = createSelectableDates(daysInFuture);
        ViewHelper.setViewVisible(spSelectedDay, true);
        spSelectedDay.setAdapter(new EpgDatesAdapter(context, items));
        // Every selection, including the programmatic one below, rebuilds the tabs for the chosen
        // day.
        spSelectedDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Log.i("EpgFragment:", " initTabs: onSpinnerLayout selected ");
                    initTabs();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) { }
            });
            // The saved day is reapplied only if the new list still has that position.
            if (selectedDay >= 0 && selectedDay < spSelectedDay.getAdapter().getCount()) {
            spSelectedDay.setSelection(selectedDay);
        }
    }

    private void initTabLayout() {
        if (tabs == null || viewPager == null) return;

        // Paging moves the tab indicator while the tab listener below moves the pager, keeping
        // both in step.
        onPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabs);
        Log.i("EpgFragment", "init EpgEventsFragmentAdapter");
        // Pages are child fragments of this fragment, held by a fresh adapter each time the layout
        // is set up.
        viewPager.setAdapter(new EpgEventsFragmentAdapter(getChildFragmentManager(), getContext()));
        viewPager.addOnPageChangeListener(onPageChangeListener);
        // Scrollable because a day can have up to thirteen tabs: twelve slots plus the entry for
        // now.
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.i("EpgFragment", "on Tab selected: " +tab.getPosition());
                viewPager.setCurrentItem(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tabLayout) { }
            @Override
            public void onTabReselected(TabLayout.Tab tabLayout) { }
        });

        // Builds the first set of pages immediately instead of waiting for a spinner selection.
        initTabs();
    }

    /**
     * (re)initialize spinner and tabs to update Epg data when
     * changes occur.
     */
    private void initTabs(){
        Log.i("EpgFragment", "Init Tabs");
        // Any of the three widgets missing leaves the tabs untouched.
        if (spSelectedDay == null || viewPager == null || tabs == null) {
            return;
        }

        // create start times from spinner selection
        List<Integer> startTimes = createStartTimes(spSelectedDay.getSelectedItemPosition());
        if (startTimes.size() == 0) return;

        // if today first not yet started epg start time is first time
        if (spSelectedDay.getSelectedItemPosition() == 0 && startTimes.size() >= 2) {
            currentFirstInterval = startTimes.get(1);
        // else use first start time
        } else {
            currentFirstInterval = startTimes.get(0);
        }

        initContentFragments(startTimes);
    }

    /**
     *
     * request current record timer entries from tv
     */
    private void requestTimerFromTv(Context context){
        // Without a known TV there is nowhere to ask for timers.
        if (TvList.isEmpty()) return;
        // The primary TV's UDN is resolved to a network host; an unresolved host stops the
        // request.
        String primaryHost = MecaRemoteControl.getHost(TvList.getPrimaryUdn());
        if (primaryHost == null) return;

        // create intent to request timer
        Intent intent = new Intent(context, TvTimerService.class);
        intent.putExtra("extra_timer_host", primaryHost);
        context.startService(intent);
    }

    /**
     * Confirmation dialog; only the positive button starts an event sync, cancel does nothing.
     */
    private void showStartSync(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_syncEpgEvents);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_text_sync, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startEpgSync(context);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Maps the sync service's error codes to messages; any unlisted code gets the generic sync
     * error text.
     */
    private void showSyncFailedError(Context context, int error) {
        int messageId;
        switch (error) {
            case EpgEventSyncService.SYNC_NO_TV : messageId = R.string.error_message_syncNoTv; break;
            case EpgEventSyncService.SYNC_NO_STATION_TABLE : messageId = R.string.error_message_syncNoStationTable; break;
            case EpgEventSyncService.SYNC_NO_FAV_LIST : messageId = R.string.error_message_syncNoFavoriteList; break;
            case EpgEventSyncService.SYNC_NO_EVENTS : messageId = R.string.error_message_syncNoEvents; break;
            case EpgEventSyncService.SYNC_EPG_NOT_ACTIVATED : messageId = R.string.error_message_syncEpgNotActive; break;
            default : messageId = R.string.error_message_syncEpg; break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error_title_syncEpg);
        builder.setMessage(messageId);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Shows two toasts: one about the activation key stored by the last sync, with that key
     * inserted when one is stored, and one with the number of synced events.
     */
    private void showSyncSuccessful(Context context, int amountEvents){
        String lastSynchedActivationKey = Preferences.getLastSynchedActivationKey(getContext());
        String activationsKeyToast;

        if(!lastSynchedActivationKey.equals("")) {
            activationsKeyToast = getResources().getString(R.string.toast_activationSaved, lastSynchedActivationKey);
        }
        else{
            activationsKeyToast  = getResources().getString(R.string.toast_activationFailed);
        }
        String eventsToast = getResources().getString(R.string.toast_syncSuccessful,amountEvents);
        Toast.makeText(context,activationsKeyToast, Toast.LENGTH_SHORT).show() ;
        Toast.makeText(context, eventsToast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Joins the TV mismatch notice and the sync prompt with a blank line before asking to sync.
     */
    private void showTvDiffSync(Context context) {
        Resources res = context.getResources();
        String message = res.getString(R.string.info_description_tvDiffEpgEvents)
                + "\n\n"
                + res.getString(R.string.info_description_syncEpgEvents);
        showStartSync(context, message);
    }

    /**
     * The value passed as host is the primary TV's UDN.
     */
    private void startEpgRecordTimerSync(Context context) {
        syncEpgRecordTimers(context, TvList.getPrimaryUdn());
    }

    private void startEpgSync(Context context) {
        String primaryHost = TvList.getPrimaryUdn();
        long beginEpoch = System.currentTimeMillis() / 1000;
        // The preference value is divided by 1000 before being added to the begin in seconds;
        // 259,200,000 gives an end 259,200 s later.
        long endEpoch = beginEpoch + (Preferences.getEpgEventDays(context) / 1000L);
        syncEpgEvents(context, primaryHost, beginEpoch, endEpoch);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("EpgFragment: ", "onCreate");

        // get epg spinner id from arguments
        Bundle args = getArguments();
        // Lets the host activity follow the device orientation again while this fragment is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        if (args != null) {
            spinnerId = args.getInt(ARG_SPINNER_ID, 0);
        }
        // Restored values are applied later, when the spinner and pager adapters are rebuilt.
        if (savedInstanceState != null) {
            selectedDay = savedInstanceState.getInt(STATE_SELECTED_DAY, -1);
            selectedTab = savedInstanceState.getInt(STATE_SELECTED_TAB, -1);
        }
        // Needed for onCreateOptionsMenu to contribute the guide menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.epg, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_epg, container, false);

        // All tables are fetched here; the change listener made below is registered in onResume
        // and removed in onDestroyView.
        EpgDatabase db = EpgDatabase.getInstance(getContext());
        tvSetsTable = db.getEpgTvSetsTable();
        eventsTable = db.getEpgEventsTable();
        stationsTable = db.getEpgStationsTable();
        timersTable = db.getEpgRecordTimersTable();
        epgEventsChangedListener = new EpgEventsTableListener();

        emptyView = view.findViewById(R.id.empty_view);

        // Looked up in the activity with the id from the arguments, so it is null when no such
        // view exists.
        spSelectedDay = (Spinner) getActivity().findViewById(spinnerId);
        tabs = view.findViewById(R.id.content_tabs);
        viewPager = view.findViewById(R.id.viewpager);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The spinner sits outside this fragment's layout, so it must be hidden here or it stays
        // on screen.
        ViewHelper.setViewVisible(spSelectedDay, false);
        viewPager.removeOnPageChangeListener(onPageChangeListener);
        eventsTable.removeOnEpgEventsChangedListener(epgEventsChangedListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        Context context = getContext();

        // With events present the user confirms first; with none the sync starts at once.
        if (id == R.id.sync_epg) {
            if (hasEpgEvents()) {
                showStartSync(context, R.string.info_description_syncEpgEvents);
            } else {
                startEpgSync(context);
            }
        } else if (id == R.id.epg_alarms) {
            Intent intent = new Intent(context, EpgTimersActivity.class);
            startActivity(intent);
        } else if (id == R.id.search_epg) {
            Intent intent = new Intent(context, EpgSearchActivity.class);
            intent.setAction(Intent.ACTION_SEARCH);
            startActivity(intent);
        }
        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Snapshot of the selection, which onSaveInstanceState and the next rebuild reuse.
        if (spSelectedDay != null && viewPager != null) {
            selectedDay = spSelectedDay.getSelectedItemPosition();
            selectedTab = viewPager.getCurrentItem();
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncResultReceiver);
        // Forces the next resume to reapply visibility and rerun the sync checks.
        epgAvailable = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before initEpgEvents, so results of syncs started there can be received.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncResultReceiver,
                new IntentFilter("de.zentanor.android.mecaremote.EPG_SYNC_RESULT"));
        initEpgEvents();
        // Timers are requested from the TV on each resume.
        requestTimerFromTv(getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_SELECTED_DAY, selectedDay);
        outState.putInt(STATE_SELECTED_TAB, selectedTab);
        super.onSaveInstanceState(outState);
    }

    /**
     * Public; the flag below is set before the running check, so it is set even when no new
     * service is started.
     */
    public void syncEpgEvents(Context context, String host, long begin, long end) {
        EpgEventSyncService.shouldContinue = true;
        // check if already running
        if (EpgEventSyncService.isRunning()) {
            return;
        }
        // A mismatched favourite list counts as a TV change as well.
        if(!epgListIsSameAsSetFavList()){
            tvChanged = true;
        }
        Intent intent = new Intent(context, EpgEventSyncService.class);
        intent.putExtra("extra_host", host);
        intent.putExtra("extra_interval_begin", begin);
        intent.putExtra("extra_interval_end", end);
        intent.putExtra("extra_changed_tv", tvChanged);

        context.startService(intent);
        // Cleared after the start so the change is reported to one sync only; a skipped start
        // above keeps it set.
        tvChanged = false;
    }

    /**
     * Does nothing while a timer sync is already running.
     */
    public void syncEpgRecordTimers(Context context, String host) {
        // check if already running
        if (EpgRecordTimerSyncService.isRunning()) {
            return;
        }

        Intent intent = new Intent(context, EpgRecordTimerSyncService.class);
        intent.putExtra("extra_host", host);
        context.startService(intent);
    }

    private void showStartSync(Context context, int resourceId) {
        showStartSync(context, context.getResources().getString(resourceId));
    }

    /**
     * Same choice as the sync menu item: confirm when events exist, otherwise sync at once.
     */
    private class EpgSyncListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Context context = getContext();
            if (hasEpgEvents()) {
                showStartSync(context, R.string.info_description_syncEpgEvents);
            } else {
                startEpgSync(context);
            }
        }
    }

    private class EpgEventsTableListener implements EpgEventsTable.OnEpgEventsChangedListener {
        @Override
        public void onEpgEventsChanged() {
            // Visibility and sync checks follow every change of the events table.
            epgEventsAvailable(hasEpgEvents());
            int daysInFuture = getAmountOfDaysFromNowWithEpgEvents();
            // The spinner is rebuilt only when the number of days with events changes.
            if (daysInFuture != currentDaysInFuture) {
                initSpinnerLayout();
                currentDaysInFuture = daysInFuture;
            }
            int epoch = (int) (System.currentTimeMillis() / 1000);
            // Once the first slot boundary has passed, rebuilding the tabs drops the slot that has
            // started.
            if (epoch > currentFirstInterval) {
                Log.i("EpgFragment:", " initTabs: now > currentFirstInterval");
                initTabs();
            }
        }
    }
}
