/*
 * Turns the UPnP layer's local media server start and stop callbacks into app-wide broadcasts, so
 * other components learn of them by registering receivers for the two action strings. It is a
 * lazily created singleton, and the Context it broadcasts with, kept in a static field, is the one
 * passed on the first getInstance call.
 */
package de.zentanor.android.mecaremote.models;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;

public class LocalServerService implements UpnpDevice.UpnpDeviceListener {
    public static final String TAG = "LocalServerService";
    public final static String LOCAL_SERVER_STARTED = "LOCAL_SERVER_STARTED";
    public final static String LOCAL_SERVER_STOPPED = "LOCAL_SERVER_STOPPED";
    private static LocalServerService instance;
    private static Context context;

    private LocalServerService(Context context) {
        this.context = context;
    }

    private static void broadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Without a context the broadcast is dropped and only the log line records the event.
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Implements Singleton behavior.
     * @return instance of this class
     */
    public static LocalServerService getInstance(Context context) {
        // Later calls return this first instance and ignore their context argument.
        if (instance == null) {
            instance = new LocalServerService(context);
        }
        return instance;
    }

    @Override
    public void onLocalMediaServerStarted() {
        Log.i(TAG, "Broadcast: LOCAL SERVER STARTED");
        broadcast(LOCAL_SERVER_STARTED);
    }

    @Override
    public void onLocalMediaServerStopped() {
        Log.i(TAG, "Local server stopped" );
        broadcast(LOCAL_SERVER_STOPPED);
    }

}
