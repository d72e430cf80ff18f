package de.zentanor.android.mecaremote.models;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseArray;

import de.zentanor.android.library.mecarc.EpgNowNext;
import de.zentanor.android.library.mecarc.Station;
import de.zentanor.android.mecaremote.views.adapters.StationAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * <b class="comment">Like all singletons: use with care!</b>
 * <br/>
 * This thing handles all EPG data, which the app needs.
 */
public class EpgNowNextPool {
    /**
     * Accumulates the visible station range from request calls and sends at most one debounced EPG
     * request per burst. EPG data is kept in data, keyed by station uid.
     */
    private static EpgNowNextPool instance;
    private SparseArray<EpgNowNext> data;
    private Handler handler;
    private int last;
    private int first;
    private String host;
    private StationAdapter stationAdapter;
    private long dontRequestUntil;
    private OnEpgRequestFinishedListener listener;
    private SparseArray<Long> requestQueue;

    /**
     * Called when the data pool receives a response from the MRC client.
     */
    public interface OnEpgRequestFinishedListener {
        /**
         * This will be called when the response arrived.
         * Its existence has nothing to do with the current ListView visibility.
         */
        public void onEpgRequestFinished();
    }

    /**
     * Sends the range gathered since the last run, then resets it so the next burst starts from an
     * empty range.
     */
    private Runnable updateEpgNowAndNextRunnable = new Runnable() {
        @Override
        public void run() {
            updateEpgNowNext(first, last);
            resetRange();
        }
    };

    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance, so the
     * debounced runnable runs on that thread.
     */
    private EpgNowNextPool() {
        data = new SparseArray<EpgNowNext>();
        requestQueue = new SparseArray<Long>();
        handler = new Handler();

        dontRequestUntil = 0;

        resetRange();

        // Registers a single static listener. Replies fill data by uid, whatever the current range
        // is. They arrive on the request's background thread and are handed to the handler's
        // thread, which alone reads and writes data, in the order they came.
        EpgNowNext.setEpgNowNextListener(new EpgNowNext.EpgNowNextListener() {

            @Override
            public void onEpgNowNextInfo(final int uid, final EpgNowNext epgData) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        data.put(uid, epgData);
                    }
                });
            }

            @Override
            public void onEpgDetailInfo(final int uid, final String shortInfoNow, final String longInfoNow, final String shortInfoNext, final String longInfoNext) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Detail replies only extend an entry that a now/next reply has already
                        // created. Details for an unknown uid are dropped.
                        EpgNowNext epg = data.get(uid);
                        if (epg == null) {
                            return;
                        }
                        epg.shortInfoNow = shortInfoNow;
                        epg.longInfoNow = longInfoNow;
                        epg.shortInfoNext = shortInfoNext;
                        epg.longInfoNext = longInfoNext;
                    }
                });
            }
        });
    }

    /**
     * Returns an array of uids, representing all stations, for which a fresh EPG data may be requested.
     * Stations with valid data or with a pending request are skipped.
     * @return Station uids, of which the EPG data shall be requested.
     * An {@code null} value indicates invalid arguments or a missing station adapter.
     */
    private int[] collectStationsToRequest(int first, int last) {
        // A reset range has first 0xFFFF and last 0, so a run with no request in between ends here
        // with null.
        if (stationAdapter == null || last <= first) {
            return null;
        }

        first = Math.max(first, 0);
        // With an empty adapter last becomes -1, the loop is skipped and an empty array is
        // returned, not null.
        last = Math.min(last, stationAdapter.getCount() - 1);

        long now = System.currentTimeMillis() / 1000; // Seconds since 1.1.1970 00:00:00
        List<Integer> listOfUids = new ArrayList<Integer>();

        for (int i = first; i <= last; i++) {
            Station s = (Station)stationAdapter.getItem(i);
            if (s == null) {
                continue;
            }
            int uid = s.uid;

            // If a request for the uid is active:
            Long timeout = requestQueue.get(uid);
            // A uid still inside its queue timeout was requested moments ago and is not asked for
            // again.
            if (timeout != null && timeout > now) {
                continue;
            }

            // skip, if valid data is available:
            EpgNowNext epg = data.get(uid);
            // start and now are in seconds and durationNow is in minutes. For example, start 1000
            // and durationNow 30 expire at 2800.
            if ( epg == null
                    || epg.durationNext <= 0 // no "next" ...
                    || epg.start + epg.durationNow * 60 <= now // EPG "NOW" is expired
                ) {
                // otherwise: add uid to the list:
                listOfUids.add(s.uid);
            }
        }

        // Put uids into the request queue:
        long requestTimeout = now + 1; // [seconds] tolerance value
        // The timeout is now + 1. Because times are whole seconds, a uid queued at second 100 gets
        // timeout 101. It is skipped by collections during second 100 and eligible again from
        // second 101.
        int[] uids = new int[listOfUids.size()];
        // j starts at -1 and is pre-incremented, so the first uid lands at index 0.
        int j = -1;
        for (Integer i : listOfUids) {
            uids[++j] = i;
            requestQueue.put(i, requestTimeout);
        }
        return uids;
    }


    /**
     * Handle singleton nature.
     * @return instance
     */
    public static EpgNowNextPool getInstance() {
        if (instance == null) {
            instance = new EpgNowNextPool();
        }
        return instance;
    }

    /**
     * Debounce: every call cancels the pending run and schedules a new one 300 ms later, so a
     * burst of scroll requests merges into one range.
     */
    private void postRequest() {
        handler.removeCallbacks(updateEpgNowAndNextRunnable);
        handler.postDelayed(updateEpgNowAndNextRunnable, 300);
    }

    /**
     * These sentinels let the first min() and max() in request take the caller's values directly.
     */
    private void resetRange() {
        first = 0xFFFF;
        last  = 0x0000;
    }

    /**
     * Sends a "give me this station" request to the server.
     * @param first Adapter position of the first station.
     * @param last  Adapter position of the last station.
     */
    private void updateEpgNowNext(int first, int last) {
        final int[] uids = collectStationsToRequest(first, last);
        if (uids == null) {
            return;
        }

        // The 2 s hold-off is set whenever the collection succeeded, even if it returned no uids.
        // requestUsingTimeInterval reads it.
        dontRequestUntil = System.nanoTime() + 2000000000l; // 2[s]

        // Network calls run off the handler thread. onPostExecute returns to the UI thread for
        // adapter and listener updates.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The now/next request goes first because onEpgDetailInfo ignores uids that have
                // no entry yet.
                EpgNowNext.request(host, uids);
                for (int i : uids) {
                    EpgNowNext.requestDetail(host, i);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                stationAdapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onEpgRequestFinished();
                }
            }

        }.execute();
    }


    /**
     * Returns the live map that the listener keeps writing into, not a snapshot.
     */
    public SparseArray<EpgNowNext> getData() {
        return data;
    }

    /**
     * <p>
     * Request EPG data for a given range of stations.
     * A useful range will be adjusted so:
     * first == recommendedBaseStation
     * last = {@code last = first + 2 * stations};
     * To ensure, that all valid stations get correct informations, each station
     * will be requested more than once.
     * </p>
     * @param recommendedBaseStation Origin for a (fast) range finding process.
     * @param stations Maximum number (count) of stations, to be updated. Must be >= 1;
     * @param stationCount Number of stations in the list, the upper limit for the last station of the range. Must be >= 1;
     * @return true, if the request was done.
     */
    public boolean request(int recommendedBaseStation, int stations, int stationCount) {
        if (stations < 1 || stationCount < 1) {
            return false;
        }
        // The range only widens until the debounced run resets it. For example, a pending range of
        // 5..12 and a call with base 10, stations 5 and stationCount 100 give 5..20.
        first = Math.min(recommendedBaseStation, first);
        // last is capped by stationCount, so base 10, stations 5 and stationCount 15 give 15.
        last  = Math.max(last, Math.min(stationCount, recommendedBaseStation + 2 * stations));
        postRequest();
        return true;
    }


    /**
     * Same as request, but returns false without queuing anything while the 2 s hold-off from the
     * last send is running.
     */
    public boolean requestUsingTimeInterval(int recommendedBaseStation, int stations, int stationCount) {
        // Discard, if too early:
        if (dontRequestUntil >= System.nanoTime()) {
            return false;
        }
        return request(recommendedBaseStation, stations, stationCount);
    }



    /**
     * Set up the listener.
     * Leave {@code null} to disable any listener.
     * @param listener
     */
    public void setOnEpgRequestFinishedListener(OnEpgRequestFinishedListener listener) {
        this.listener = listener;
    }


    /**
     * To enable EPG infos, the instance needs to known the host and the stationAdapter.
     * @param host
     * @param stationAdapter
     */
    public void setup(String host, StationAdapter stationAdapter) {
        // Until this is called, stationAdapter is null and every collection returns null, so
        // nothing is sent.
        this.host = host;
        this.stationAdapter = stationAdapter;
    }
}
