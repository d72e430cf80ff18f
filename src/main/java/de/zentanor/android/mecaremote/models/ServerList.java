/*
 * Keeps the list of discovered media servers and announces changes through broadcasts, in the same
 * shape as the renderer list. Server callbacks become handler messages, so add and remove run in
 * order on the handler's thread. getMediaServer also puts an entry for the local device at the
 * front of the shared list, which changes what remove and clear later see. All state is static,
 * and getInstance must have run first so that the list and context exist.
 */
package de.zentanor.android.mecaremote.models;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.utils.StringHelper;

import java.util.ArrayList;

public class ServerList implements MecaRemoteControl.ServerListener {
    public final static String EXTRA_UDN_SERVER = "EXTRA_UDN_SERVER";
    public final static String SERVER_REMOVED = "SERVER_REMOVED";
    /**
     * Receivers must filter on the string value, which differs from the constant's name.
     */
    public final static String SERVER_FOUND = "SERVERS_FOUND";
    public final static String SERVER_UNVAILABLE = "SERVERS_UNVAILABLE";
    private final static int MESSAGE_ADD = 0;
    private final static int MESSAGE_REMOVE = 1;
    private static Context context;
    private static ServerList instance;
    private static ArrayList<UpnpDevice> mediaServer;
    private static boolean empty;

    // Use handler, when threading may overlap:
    private static class Handler extends android.os.Handler {
        public Handler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ADD:
                    add ((UpnpDevice)msg.obj);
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


    private ServerList(Context context) {
        mediaServer = new ArrayList<UpnpDevice>();
        empty = true;
        ServerList.context = context;
    }

    /**
     * might not be thread safe, if used direct instead of handler!
     * @param newMediaServer
     */
    public static void add(UpnpDevice newMediaServer) {
        // Appends without checking the udn, so repeated announcements give duplicate entries.
        mediaServer.add(newMediaServer);
        broadcast(SERVER_FOUND);
        if (empty) {
            empty = false;
        }
    }

    /** send a broadcast */
    private static void broadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /** sends a broadcast with some additional information in it. */
    private static void broadcastWithUdn(String action, String udn) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(EXTRA_UDN_SERVER, udn);
        context.sendBroadcast(intent);
    }

    public static void clear() {
        if (!mediaServer.isEmpty()) {
            // This also drops the local device entry that getMediaServer may have inserted.
            mediaServer.clear();
            MecaRemoteControl.clear();
        }
        broadcast(SERVER_UNVAILABLE);
        empty = true;
    }

    public static ServerList getInstance(Context context) {
        if (instance == null) {
            instance = new ServerList(context);
        }
        return instance;
    }

    /**
     * Returns the media server list with the local device as the first
     * entry.
     * @return media server list
     */
    public static ArrayList<UpnpDevice> getMediaServer() {
        // Make a new UpnpDevice class for the local device that has the
        // device name and then add it to the beginning of the device list
        // if it is not already there
        UpnpDevice localDevice = new UpnpDevice();
        // Built fresh on each call, with only its friendly name set here.
        localDevice.friendlyName = StringHelper.getDeviceName();

        if (mediaServer != null) {
            // The duplicate check compares names only: if the first entry's friendly name equals
            // the device name, nothing is inserted, even when that entry is a discovered server
            // that happens to share the name.
            if (!mediaServer.isEmpty()) {
                // Only add it, if it is not already the first entry, to
                // prevent duplication of the local device
                if (!mediaServer.get(0).friendlyName
                        .equals(localDevice.friendlyName)) {
                    mediaServer.add(0, localDevice);
                }
            } else {
                // On an empty list the local entry is inserted anyway, yet the empty flag stays
                // true because add is bypassed.
                mediaServer.add(0, localDevice);
            }
        }

        // This is the shared list itself, so callers see, and may change, the same entries that
        // add and remove work on.
        return mediaServer;
    }

    private static UpnpDevice getServerByUdn(String udn) {
        UpnpDevice device;
        int i = mediaServer.size();
        while (i-- > 0) {
            device = mediaServer.get(i);
            if (device != null && udn.equals(device.udn)) {
                return device;
            }
        }
        return null;
    }

    public static boolean isEmpty() {
        return empty;
    }


    public static void remove(String udnOfTheRemovedMediaServer) {
        Log.i("ServerList", "Remove called...");
        UpnpDevice removedServer = getServerByUdn(udnOfTheRemovedMediaServer);
        if (removedServer != null) {
            mediaServer.remove(removedServer);
            broadcastWithUdn(SERVER_REMOVED, udnOfTheRemovedMediaServer);
        }

        // The local entry counts toward this size, so while it stays in the list, removing every
        // discovered server does not trigger clear.
        if (!empty && mediaServer.size() == 0) {
            clear();
        }
    }

    @Override
    public void serverAdded(String udn, String friendlyName, String descriptionUrl,
            String deviceType, String manufacturer, String modelName, String iconUrl) {
        Log.i("ServerList: ", " server added");
        Message msg = handler.obtainMessage();
        msg.what = MESSAGE_ADD;
        // Built on the callback thread; the list itself changes only when the handler runs.
        msg.obj = new UpnpDevice(udn, friendlyName, descriptionUrl, deviceType, manufacturer, modelName, iconUrl);
        handler.sendMessage(msg);
    }

    @Override
    public void serverRemoved(String udn) {
        Log.i("ServerList: ", " server removed");
        Message msg = handler.obtainMessage();
        msg.what = MESSAGE_REMOVE;
        msg.obj = udn;
        handler.sendMessage(msg);
    }

}
