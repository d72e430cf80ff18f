/*
 * Keeps the discovered TVs, tracks which of them is active, and announces changes through
 * broadcasts and a notification. TV callbacks are turned into handler messages, so add and remove
 * run in order on the handler's thread. The list, the empty flag and the context are static, and
 * getInstance must run first because the broadcasts use the context directly. Tv.activate saves
 * the chosen TV's udn in shared preferences and add reads it back, so a TV picked earlier becomes
 * active again when it reappears.
 */
package de.zentanor.android.mecaremote.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.StringConverter;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.views.notifications.TvNotification;

import java.util.ArrayList;

/**
 * This class handles Tvs.
 */
public final class TvList implements MecaRemoteControl.TvListener {
    private static final String LAST_ACTIVE_TV = "active_tv_udn";
    private static final String PREFERENCE_TVS = "de.zentanor.android.mecaremote.views.widget.ButtonLayout.PREFERENCE_TVS.";
    public final static String EXTRA_UDN = "EXTRA_UDN";
    public final static String TVS_AVAILABLE = "TVS_AVAILABLE";
    public final static String TVS_UNAVAILABLE = "TVS_UNAVAILABLE";
    public final static String TV_UPDATED = "TV_UPDATED";
    public final static String TV_REMOVED = "TV_REMOVED";
    private final static int MESSAGE_ADD = 0;
    private final static int MESSAGE_REMOVE = 1;
    private static Context context;
    private static TvList instance;
    private static ArrayList<Tv> tvs;
    private static boolean empty;
    /**
     * Created on the first notification call from the application context, then reused.
     */
    private static TvNotification tvNotification;


    /**
     * Container class storing the TV's udn and its friendlyName.
     */
    public class Tv {
        private String udn;
        private String friendlyName;
        private boolean active;

        public Tv(String udn, String friendlyName) {
            this.udn = udn;
            this.friendlyName = friendlyName;
            this.active = false;
        }

        /**
         * Makes this TV the only active one and saves its udn, so restoreActiveTv picks it again
         * later.
         */
        public void activate() {
            activateExclusively(this);
            storeActiveTv(this);
        }

        /**
         * Returns a user friendly name.
         */
        public String getFriendlyName() {
            String decodedFriendlyName = StringConverter.unescapeXMLChars(friendlyName);
            return decodedFriendlyName != null ? decodedFriendlyName : friendlyName;
        }

        /**
         * @return UDN.
         */
        public String getUdn() {
            return udn;
        }

        public boolean isActive() {
            return active;
        }

        /**
         * Other TVs are not cleared here, so several can be active at once; if this was the only
         * active one, the flip is undone and it stays active.
         */
        public void toggleActive() {
            active = ! active;
            if (!isAnyTvActive()) {
                // Ensure that at least one TV keeps active.
                active = true;
            }
        }

        /**
         * Updates an existing TV information.
         * @param friendlyName New friendly name.
         */
        public void update(String friendlyName) {
            this.friendlyName = friendlyName;
        }
    }


    // Use handler, when threading may overlap:
    private static class Handler extends android.os.Handler {
        public Handler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ADD:
                    add ((Tv)msg.obj);
                    break;
                case MESSAGE_REMOVE:
                    remove ((String)msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
    // Instance of current handler:
    private static final Handler handler = new Handler();


    private TvList(Context context) {
        TvList.context = context;
        TvList.tvs = new ArrayList<Tv>();
        TvList.empty = true;
    }


    private void activateExclusively(Tv tvToActivate) {
        for (Tv t : tvs) {
            // Compares object identity rather than udn, so tvToActivate must be the object held in
            // the list.
            t.active = t == tvToActivate;
        }
    }

    /**
     * might not be thread safe, if used direct instead of handler!
     * @param newTv
     */
    public static void add(Tv newTv) {
        Tv tv = getTvByUdn(newTv.udn);
        if (tv != null) {
            // A known udn only gets its name refreshed: the new Tv object is dropped and the
            // active flag stays as it was.
            tv.update(newTv.friendlyName);
        } else {
            tvs.add(newTv);
        }
        broadcastWithUdn(TV_UPDATED, newTv.udn);
        // Through this class's own methods the list is empty whenever empty is true, so newTv has
        // just been appended; it becomes active, but its udn is not saved.
        if (empty) {
            broadcast(TVS_AVAILABLE);
            newTv.active = true;
            empty = false;
        } else {
            // Example: TV A arrives first and becomes active; later B arrives while the saved udn
            // is B's, so B is activated and A loses its flag.
            restoreActiveTv();
        }
    }

    /**
     * send a broadcast
     */
    private static void broadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
        // Any action other than TVS_AVAILABLE, including TVS_UNAVAILABLE from clear, cancels the
        // notification.
        showHideTvAvailableNotification(action.equals(TVS_AVAILABLE));
    }

    /**
     * sends a broadcast with some additional information in it.
     */
    private static void broadcastWithUdn(String action, String udn) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(EXTRA_UDN, udn);
        context.sendBroadcast(intent);
    }

    public static void clear() {
        if (!tvs.isEmpty()) {
            tvs.clear();
            MecaRemoteControl.clear();
        }
        broadcast(TVS_UNAVAILABLE);
        empty = true;
    }

    public static TvList getInstance(Context context) {
        if (instance == null) {
            instance = new TvList(context);
        }
        return instance;
    }

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCE_TVS, Context.MODE_PRIVATE);
    }

    /**
     * Get actual primary TV device.
     * @return Active TV UDN or {@code null}, if no TV available or selected.
     */
    public static String getPrimaryUdn() {
        if (tvs != null) {
            // Returns the first active TV in list order, which decides the result when
            // toggleActive has left more than one active.
            for (Tv tv: tvs) {
                if (tv.active) {
                    return tv.getUdn();
                }
            }
        }
        return null;
    }

    /**
     * Find a TV object by its UDN.
     * @return Tv object.
     */
    private static Tv getTvByUdn(String udn) {
        Tv device;
        // Searches from the end; add keeps udns unique by updating an existing entry instead of
        // appending.
        int i = tvs.size();
        while (i-- > 0) {
            device = tvs.get(i);
            if (device != null && udn.equals(device.udn)) {
                return device;
            }
        }
        return null;
    }

    public static ArrayList<Tv> getTvs() {
        return tvs;
    }

    private static boolean isAnyTvActive() {
        for (Tv tv : tvs) {
            if (tv.active) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty() {
        return empty;
    }


    /**
     * Remove a UPnP TV client.
     * @param udn
     */
    public static void remove(String udn) {
        Tv tv = getTvByUdn(udn);

        if (tv != null) {
            tvs.remove(tv);
            // Example: with A active and B idle, removing A makes B, now at index 0, active; this
            // choice is not saved.
            if (tvs.size() > 0 && !isAnyTvActive()) {
                // Ensure that at least one TV keeps active.
                tvs.get(0).active = true;
            }
            broadcastWithUdn(TV_REMOVED, udn);
        }

        // When the last TV goes, clear sends TVS_UNAVAILABLE, cancels the notification and sets
        // empty back to true.
        if (!empty && tvs.size() == 0) {
            clear();
        }
    }


    private static void restoreActiveTv() {
        String activeTvUdn = getPreferences().getString(LAST_ACTIVE_TV, "");
        Tv tv = getTvByUdn(activeTvUdn);
        // Nothing changes when the saved udn matches no listed TV or that TV is already active.
        if (tv != null && !tv.active) {
            tv.activate();
        }
    }


    public static void showHideTvAvailableNotification(boolean show) {
        if (tvNotification == null) {
            tvNotification = new TvNotification(context.getApplicationContext());
        }
        // The notification is shown only when this setting is true; otherwise any one already
        // shown is cancelled.
        boolean preferenceAllows = Preferences.getShowNotifications(context);
        if (show && preferenceAllows) {
            tvNotification.tvAvailable();
        } else {
            tvNotification.cancel(TvNotification.NOTIFY_TV_AVAILABLE);
        }
    }

    private static void storeActiveTv(Tv tvToActivate) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(LAST_ACTIVE_TV, tvToActivate.udn);
        editor.commit();
    }

    @Override
    public void tvAdded(String udn, String friendlyName) {
        Message msg = handler.obtainMessage();
        msg.what = MESSAGE_ADD;
        // Built on the callback thread as an inner object of this TvList; only the list change
        // waits for the handler.
        msg.obj = new Tv(udn, friendlyName);
        handler.sendMessage(msg);
    }

    @Override
    public void tvRemoved(String udn) {
        Message msg = handler.obtainMessage();
        msg.what = MESSAGE_REMOVE;
        msg.obj = udn;
        handler.sendMessage(msg);
    }

}
