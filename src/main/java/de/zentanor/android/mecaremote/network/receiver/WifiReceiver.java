/*
 * Tracks whether the active network is a connected Wi-Fi. On each connectivity broadcast it
 * announces a change of that state as the WIFI_CONNECTED or WIFI_DISCONNECTED broadcast.
 * isWifiAvailable is static, so the current state can also be read without a receiver.
 */
package de.zentanor.android.mecaremote.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Registered by MetzApplication for the network state broadcast. Each change of the Wi-Fi state
 * goes out as WIFI_CONNECTED or WIFI_DISCONNECTED to the screens that search the network.
 */
public class WifiReceiver extends BroadcastReceiver {
    public static final String WIFI_CONNECTED = "WIFI_CONNECTED";
    public static final String WIFI_DISCONNECTED = "WIFI_DISCONNECTED";

    /**
     * The Wi-Fi state last seen, null before the first broadcast.
     */
    private Boolean wifiAvailable;

    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only the active network counts: a connected Wi-Fi gives false while another network is
        // the active one.
        return activeNetwork != null && activeNetwork.isConnected()
                && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean available = isWifiAvailable(context);
        Boolean previous = wifiAvailable;
        // Stored before the checks, so even the sticky broadcast sets the baseline for the next
        // comparison.
        wifiAvailable = available;
        // The sticky broadcast delivered at registration only records the state, which the screens
        // read themselves when they resume. After that only a change is announced.
        if (isInitialStickyBroadcast() || (previous != null && previous == available)) {
            return;
        }
        // With previous true and a broadcast giving false, WIFI_DISCONNECTED is sent once, and
        // later false broadcasts send nothing. A first non-sticky broadcast, with previous still
        // null, is always announced.
        Log.i("WifiReceiver", "Wifi available: " + available);
        context.sendBroadcast(new Intent(available ? WIFI_CONNECTED : WIFI_DISCONNECTED));
    }
}
