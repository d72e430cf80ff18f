/*
 * Downloads EPG events from a TV into the local EPG database on the IntentService worker thread.
 * onHandleIntent reads the time window, the TV id and the changed-TV flag, creates a partial wake
 * lock and runs syncEpgEvents. That method fetches the station table, keeps the stations that have
 * EPG from the chosen favourite list, rewrites the TV set and station tables, and then requests
 * and stores events station by station. A finished run ends in onResult, which sends a local
 * result broadcast, while a cancel through shouldContinue returns early without one. The static
 * isRunning and shouldContinue are shared with other threads.
 */
package de.zentanor.android.mecaremote.network.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.format.DateFormat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.util.Log;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.library.mecarc.EpgNowNext;
import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Station;
import de.zentanor.android.library.mecarc.StationList;
import de.zentanor.android.library.mecarc.StationTable;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgEventsTable;
import de.zentanor.android.mecaremote.models.database.EpgStationsTable;
import de.zentanor.android.mecaremote.models.database.EpgTvSetsTable;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.views.notifications.EpgSyncNotification;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EpgEventSyncService extends IntentService {

    public static final String SYNC_RESULT_CODE = "sync_result_code";
    public static final String SYNC_AMOUNT_EVENTS = "sync_amount_events";
    public static final String EXTRA_TV_SET = "extra_host";
    public static final String EXTRA_INTERVAL_START = "extra_interval_begin";
    public static final String EXTRA_INTERVAL_END = "extra_interval_end";
    public static final String EXTRA_CHANGED_TV = "extra_changed_tv";
    public static final String EPG_SYNC_RESULT = "de.zentanor.android.mecaremote.EPG_SYNC_RESULT";
    private static final String EPG_SYNC_PARTIAL_WAKE_LOCK = "epg_sync_partial_wake_lock";
    private static final String PREFERENCE_LAST_SYNC_DAYS = "de.zentanor.android.mecaremote.network.service.EpgEventSyncService." ;

    /**
     * Set while syncEpgEvents works and cleared by onResult or by a cancel return. Other
     * components read it through isRunning().
     */
    private static boolean isRunning;

    /**
     * Overwritten from EXTRA_CHANGED_TV at the start of each run. When true, all stored events are
     * deleted before new ones are fetched.
     */
    public static Boolean changedTv = false;
    /**
     * Set to false from another thread to cancel. It is checked between steps, and is set back to
     * true when the run ends, cancelled or not, for the next run.
     */
    public static volatile boolean shouldContinue = true;

    /**
     * These result codes travel in SYNC_RESULT_CODE, and only NO_ERROR also carries the event
     * count.
     */
    public static final int NO_ERROR = 0;
    public static final int SYNC_NO_TV = 1;
    public static final int SYNC_NO_STATION_TABLE = 2;
    public static final int SYNC_NO_FAV_LIST = 3;
    public static final int SYNC_NO_EVENTS = 4;
    public static final int SYNC_EPG_NOT_ACTIVATED = 5;

    /**
     * Progress state of the running loop. EpgEventsInsertedListener reads these fields during
     * inserts, so the loop sets them before each insert.
     */
    private int indexOfCurrentStation, amountSynchedEvents;
    private List<Integer> stations;

    private Station currentStation;
    private PowerManager.WakeLock wakeLock;
    private EpgSyncNotification epgSyncNotification;

    public EpgEventSyncService() {
        super("EpgEventSyncService");
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app process get it. The
     * SYNC_AMOUNT_EVENTS extra is added only for NO_ERROR.
     */
    private void broadcastResultCode(int resultCode){
        Intent localIntent = new Intent(EPG_SYNC_RESULT);
        localIntent.putExtra(SYNC_RESULT_CODE, resultCode);
        if (resultCode == NO_ERROR) {
            localIntent.putExtra(SYNC_AMOUNT_EVENTS, amountSynchedEvents);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Takes a time in seconds and multiplies it by 1000L, as a long, to get the milliseconds
     * Calendar expects. The result uses the default time zone and is used only in log lines.
     */
    private String getDate(long timeStamp){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timeStamp * 1000L);
        return DateFormat.format("dd-MM-yyyy", cal).toString();
    }

    @SuppressLint("InvalidWakeLockTag")
    private PowerManager.WakeLock getPartialWakeLock(Context context){
        PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, EPG_SYNC_PARTIAL_WAKE_LOCK);
    }

    /**
     * Removes the stations without EPG from the list held by stationList, changing it in place,
     * and returns that same list. Walking from the end keeps the indexes of unvisited entries
     * stable while items are removed.
     */
    private List<Station> getStationsWithEpg(StationList stationList){
        List<Station> stations = stationList.stations;
        for (int i = stations.size()-1; i>=0 ; i--){
            Station station = stations.get(i);
            if (!station.hasEpg){
                stations.remove(station);
            }
        }
        return stations;
    }

    public static boolean isRunning(){
        return isRunning;
    }

    /**
     * Ends a run that was not cancelled. It resets both flags for the next run, releases the wake
     * lock if it is held, removes the progress notification, broadcasts the result and stores the
     * current time in milliseconds as the last sync. It needs epgSyncNotification, which every
     * caller creates before reaching it.
     */
    private void onResult(int result){
        isRunning = false;
        shouldContinue = true;
        if (wakeLock != null && wakeLock.isHeld()){
            wakeLock.release();
        }
        epgSyncNotification.cancel(EpgSyncNotification.NOTIFY_SYNC_EPG_EVENTS);
        broadcastResultCode(result);
        Preferences.setLastSync(getApplicationContext(), System.currentTimeMillis());
    }

    private void setActivationKey(String activationKey, Context context){
        Preferences.setLastSynchedActivationKey(context, activationKey);
    }

    private void setLastSynchedTVSettings(String lastSynchedTvList, String lastSynchedTv, Context context){
        Preferences.setLastSynchedTVList(context, lastSynchedTvList);
        Preferences.setLastTv(context, lastSynchedTv);
    }

    /**
     * All times are in seconds. Each failed check sends its own result code and leaves the stored
     * tables as they were, because truncation only happens once the station list is known to hold
     * EPG stations.
     */
    private void syncEpgEvents(String primaryUdn, long minBeginTime, long maxEndTime){
        if (wakeLock != null){
            // The lock is acquired with no timeout, so it stays held until onResult or
            // onHandleIntent releases it.
            wakeLock.acquire();
        }
        isRunning = true;
        // A cancel requested before the run starts ends the run here, with no result broadcast.
        if (!shouldContinue) {
            isRunning = false;
            this.stopSelf();
            return;
        }
        EpgDatabase db = EpgDatabase.getInstance(getBaseContext());
        EpgTvSetsTable epgTvSetsTable = db.getEpgTvSetsTable();
        EpgStationsTable epgStationsTable = db.getEpgStationsTable();
        EpgEventsTable epgEventsTable = db.getEpgEventsTable();

        if (epgStationsTable.tableExists()){
            Log.i("EpgEventSynchService", "Stationstable exists before sync");
        }

        Context context = getApplicationContext();
        epgSyncNotification = new EpgSyncNotification(getApplicationContext());

        if (primaryUdn == null){
            onResult(SYNC_NO_TV);
            return;
        }
        String host = MecaRemoteControl.getHost(primaryUdn);
        if (host == null){
            onResult(SYNC_NO_TV);
            return;
        }
        epgSyncNotification.syncStationTable();
        // Get the station table from the TV.
        if (!StationTable.receiveStationTable(host)){
            onResult(SYNC_NO_STATION_TABLE);
            return;
        }

        StationList stationList;
        int favList = Preferences.getEpgSelectedFavListIndex(getApplicationContext());
        // Indexes below 2 fall back to list 2. For example, a stored index of 0 loads list 2, and
        // an index of 4 loads list 4.
        if (favList >= 2) {
            stationList = StationTable.getStationList(favList);
        } else {
            stationList = StationTable.getStationList(2);
        }

        if (stationList == null){
            onResult(SYNC_NO_FAV_LIST);
            return;
        }

        List<Station> stationsWithEpg = getStationsWithEpg(stationList);
        if (stationsWithEpg.size()==0) {
            onResult(SYNC_EPG_NOT_ACTIVATED);
            return;
        }

        Log.i("EpgEventSynchService", "Size of stationsWithEpg: " + stationsWithEpg.size());
        // From here on, the old TV set and station rows are replaced by the current TV and its EPG
        // stations.
        epgTvSetsTable.truncate();
        epgStationsTable.truncate();
        Log.i("EpgEventSynchService", "Stationstable truncate...");

        // When the TV has not changed, the stored events stay, and the loop below fetches only
        // what follows each station's latest stored event.
        if (changedTv){
            Log.i("EpgEventSynchService", "Tv list changed (other tv or changed favorite list from settings!)");
            epgEventsTable.truncate();
        }

        epgTvSetsTable.insert(primaryUdn);
        epgStationsTable.insert(stationsWithEpg);
        Log.i("EpgEventSynchService", "Insert epg events in stations table");

        epgSyncNotification.syncEpgEvents();
        // The loop works on the uids read back from the station table, not on stationsWithEpg
        // directly.
        stations = epgStationsTable.getAll();
        amountSynchedEvents = 0;
        // A cancel at this point keeps the newly written station rows and sends no result
        // broadcast.
        if (!shouldContinue) {
            stopSelf();
            epgSyncNotification.cancel(EpgSyncNotification.NOTIFY_SYNC_EPG_EVENTS);
            isRunning = false;
            return;
        }
        // Fill with Meca Remote Epg Events
        epgEventsTable.setOnEpgEventInsertedListener(new EpgEventsInsertedListener());
        // The key that EpgNowNext returns for this host is stored in preferences before any events
        // are requested.
        setActivationKey(EpgNowNext.getAuthKey(host), context);

        for (int idx = 0; idx < stations.size(); idx++){
            int uid = stations.get(idx);
            currentStation = epgStationsTable.get(uid);
            indexOfCurrentStation = idx;
            // Station positions are shown counting from 1, so the first of 10 stations is reported
            // as 1 of 10.
            epgSyncNotification.updateEpgEventSyncProgress(currentStation.getName(), idx+1, stations.size(), NO_ERROR, 1);
            int latestEventEndTime = epgEventsTable.getMaximumEventEndTime(uid);

            Log.i("EpgEventSynchService", "\n Latest event in DB for uid " + uid +": "+ getDate(latestEventEndTime));
            long beginTime = minBeginTime;
            // A value of -1 means nothing is stored yet. Example: stored end 1000 with window
            // 500..2000 requests 1000..2000. If the stored end is at or past maxEndTime, nothing
            // is requested and epgEvents stays null.
            if (latestEventEndTime > 0) {
                // If events are already stored for this station, request only the following ones.
                beginTime = latestEventEndTime;
            }
            if (!shouldContinue) {
                isRunning = false;
                stopSelf();
                epgSyncNotification.cancel(EpgSyncNotification.NOTIFY_SYNC_EPG_EVENTS);
                return;
            }
            List<EpgEvent> epgEvents = null;
            if (beginTime < maxEndTime){
                Log.i("EpgEventSynchService", "Request events for Station: " + uid);
                // The window bounds are narrowed to int for the request.
                epgEvents = EpgEvent.request(host, uid, (int) beginTime, (int) maxEndTime);
            }

            // A station that was skipped, or whose request returned null, still moves the progress
            // notification forward and adds nothing to the count.
            if(epgEvents == null){
                epgSyncNotification.updateEpgEventSyncProgress(currentStation.getName(), idx+1, stations.size(), 1, 1);
            } else {
                if (!shouldContinue) {
                    isRunning = false;
                    stopSelf();
                    epgSyncNotification.cancel(EpgSyncNotification.NOTIFY_SYNC_EPG_EVENTS);
                    return;
                }
                amountSynchedEvents += epgEvents.size();
                Log.i("EpgEventSynchService", "Totally received " + epgEvents.size() + " events, now insert in DB...");
                epgEventsTable.insert(epgEvents);
            }
        }

        // Detaching the listener stops later inserts from updating this run's notification.
        epgEventsTable.setOnEpgEventInsertedListener(null);
        // The favourite list name and the TV are recorded only when the loop has gone through
        // every station.
        setLastSynchedTVSettings(Preferences.getEpgFavListName(context), primaryUdn, context);
        // A run in which every station was already up to date also ends as SYNC_NO_EVENTS, because
        // the count covers only newly received events.
        if (amountSynchedEvents == 0){
            onResult(SYNC_NO_EVENTS);
        } else {
            onResult(NO_ERROR);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // By default the window starts now, in seconds, and lasts 24*60*60 = 86400 seconds. For
        // example, a start of 1000 gives an end of 87400.
        long minBeginTime = intent.getLongExtra(EXTRA_INTERVAL_START, System.currentTimeMillis()/1000);
        long maxEndTime = intent.getLongExtra(EXTRA_INTERVAL_END, minBeginTime + 24*60*60);
        changedTv = intent.getBooleanExtra(EXTRA_CHANGED_TV, false);
        // A new wake lock is created for each intent. IntentService handles intents one at a time,
        // so two runs never overlap.
        wakeLock = getPartialWakeLock(getApplicationContext());
        syncEpgEvents(intent.getStringExtra(EXTRA_TV_SET), minBeginTime, maxEndTime);
        // A cancelled run returns without onResult, so the flag and the wake lock are reset here.
        shouldContinue = true;
        if (wakeLock.isHeld()){
            wakeLock.release();
        }
    }

    /**
     * Called by the events table for each inserted event. It adds one to current for display and
     * shows it together with the station position and the station count.
     */
    private class EpgEventsInsertedListener implements EpgEventsTable.OnEpgEventInsertedListener{

        @Override
        public void epgEventInserted(int current, int of) {
            epgSyncNotification.updateEpgEventSyncProgress(currentStation.getName(), indexOfCurrentStation+1, stations.size(), current + 1, of);
        }
    }
}
