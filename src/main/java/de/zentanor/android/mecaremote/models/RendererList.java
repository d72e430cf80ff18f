/*
 * Keeps the list of discovered AV renderers and announces each change through broadcasts.
 * Discovery callbacks, which may come from another thread, are packed into messages for a private
 * Handler, so add and remove run one at a time on that handler's thread in arrival order. The
 * list, the empty flag and the context are static and shared by every caller. The singleton made
 * by getInstance only sets them up, and it must exist before add or remove touch the list.
 */
package de.zentanor.android.mecaremote.models;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;

import java.util.ArrayList;

/**
 * This class handles AV renderer which had been found.
 */
public class RendererList implements MecaRemoteControl.RendererListener {
    public final static String EXTRA_UDN_RENDERER = "EXTRA_UDN_RENDERER";
    public final static String RENDERER_REMOVED = "RENDERER_REMOVED";
    public final static String RENDERER_FOUND = "RENDERER_FOUND";
    public final static String RENDERER_UNVAILABLE = "RENDERER_UNVAILABLE";
    private final static int MESSAGE_ADD = 0;
    private final static int MESSAGE_REMOVE = 1;
    private static Context context;
    private static RendererList instance;
    private static ArrayList<UpnpDevice> renderer;
    /**
     * Becomes false on the first add, and true again only through clear, which remove calls when
     * the last renderer goes.
     */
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


    private RendererList(Context context) {
        this.context = context;
        RendererList.renderer = new ArrayList<UpnpDevice>();
        RendererList.empty = true;
    }

    /**
     * might not be thread safe, if used direct instead of handler!
     * @param newRenderer
     */
    public static void add(UpnpDevice newRenderer) {
        Log.i("RendererList: ", "add renderer: " + newRenderer.descriptionUrl);

        // No udn check happens here, so a renderer announced twice is listed twice.
        RendererList.renderer.add(newRenderer);
        broadcast(RENDERER_FOUND);
        if (RendererList.empty) {
            RendererList.empty = false;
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
        intent.putExtra(EXTRA_UDN_RENDERER, udn);
        RendererList.context.sendBroadcast(intent);
    }

    public static void clear() {
        if (!RendererList.renderer.isEmpty()) {
            RendererList.renderer.clear();
            MecaRemoteControl.clear();
        }
        // Sent even when the list was already empty, so receivers may get it more than once in a
        // row.
        broadcast(RENDERER_UNVAILABLE);
        RendererList.empty = true;
    }

    public static RendererList getInstance(Context context) {
        if (instance == null) {
            instance = new RendererList(context);
        }
        return instance;
    }

    public static ArrayList<UpnpDevice> getRenderer() {
        return renderer;
    }

    private static UpnpDevice getRendererByUdn(String udn) {
        UpnpDevice device;
        int i = renderer.size();
        // Searches from the end, so with duplicate udns the most recently added entry is found,
        // and each remove call drops only one copy.
        while (i-- > 0) {
            device = renderer.get(i);
            if (device != null && udn.equals(device.udn)) {
                return device;
            }
        }
        return null;
    }

    public static boolean isEmpty() {
        return empty;
    }


    public static void remove(String udnOfTheRemovedRenderer) {
        Log.i("RendererList: ", "remove renderer:  "  + udnOfTheRemovedRenderer);
        UpnpDevice removedRenderer = getRendererByUdn(udnOfTheRemovedRenderer);
        if (removedRenderer != null) {
            renderer.remove(removedRenderer);
            broadcastWithUdn(RENDERER_REMOVED, udnOfTheRemovedRenderer);
        }

        // Example: with one renderer left, removing it leaves size 0 while empty is still false,
        // so clear broadcasts RENDERER_UNVAILABLE and sets the flag. A remove for an unknown udn
        // on an already empty list does nothing more.
        if (!empty && RendererList.renderer.size() == 0) {
            clear();
        }
    }

    @Override
    public void rendererAdded(String udn, String friendlyName, String descriptionUrl,
            String deviceType, String manufacturer, String modelName, String iconUrl) {
        Log.i("RendererList: ", " renderer added");
        Message msg = handler.obtainMessage();
        msg.what = MESSAGE_ADD;
        // The device object is built on the calling thread; only the list change waits for the
        // handler.
        msg.obj = new UpnpDevice(udn, friendlyName, descriptionUrl, deviceType, manufacturer, modelName, iconUrl);
        handler.sendMessage(msg);
    }

    @Override
    public void rendererRemoved(String udn) {
        Log.i("RendererList: ", " renderer removed");
        Message msg = handler.obtainMessage();
        msg.what = MESSAGE_REMOVE;
        msg.obj = udn;
        handler.sendMessage(msg);
    }

}
