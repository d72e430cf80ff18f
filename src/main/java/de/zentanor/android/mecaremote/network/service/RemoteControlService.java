/*
 * Sends remote commands to the current primary TV off the main thread. Static helpers such as
 * sendKey and sendText pack an action and an extra into an intent and start this IntentService.
 * onHandleIntent then runs on the worker thread and dispatches by action to private methods of the
 * same names, which look up the primary TV in TvList and call MecaRemoteControl. The results of
 * those calls are not passed back to the caller.
 */
package de.zentanor.android.mecaremote.network.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.mecaremote.models.TvList;

public class RemoteControlService extends IntentService {

    /**
     * The last key sent, written after every send attempt that found a primary TV.
     */
    private static int previousKey;

    public static final String ACTION_SEND_KEY = "action_send_key";
    public static final String EXTRA_KEY_VALUE = "extra_key_value";
    public static final String EXTRA_MAC_ADDRESS = "extra_mac_address";
    public static final String EXTRA_UID = "extra_uid";
    public static final String VOLUME_UP = "de.zentanor.android.mecaremote.VOLUME_UP";
    public static final String VOLUME_DOWN = "de.zentanor.android.mecaremote.VOLUME_DOWN";
    public static final String OK = "de.zentanor.android.mecaremote.OK";
    public static final String CHANNEL_NEXT = "de.zentanor.android.mecaremote.CHANNEL_NEXT";
    public static final String CHANNEL_PREVIOUS = "de.zentanor.android.mecaremote.CHANNEL_PREVIOUS";
    public static final String ACTION_SEND_TEXT = "action_send_text";
    public static final String EXTRA_TEXT_MESSAGE = "extra_text_message";
    public static final String ACTION_SEND_WOL = "action_send_wol";
    public static final String ACTION_SWITCH_TO_UID = "action_switch_to_uid";
    public static final String ACTION_SEND_WEBLINK = "action_send_weblink";
    public static final String EXTRA_WEBLINK_ADDRESS = "extra_weblink_address";

    public RemoteControlService() {
        super("RemoteControlService");
    }

    /**
     * Returns as soon as the intent is queued; the key is sent later on the service thread.
     * RemoteControlReceiver uses this for its button actions.
     */
    public static void sendKey(Context context, int key){
        Log.i("RemoteControlService: ", "Send Key: "+key);
        Intent i = new Intent(context, RemoteControlService.class);
        i.setAction(ACTION_SEND_KEY);
        i.putExtra(EXTRA_KEY_VALUE, key);
        context.startService(i);
    }

    public static void sendText(Context context, String text){
        Intent i = new Intent(context, RemoteControlService.class);
        i.setAction(ACTION_SEND_TEXT);
        i.putExtra(EXTRA_TEXT_MESSAGE, text);
        context.startService(i);
    }

    /**
     * The MAC address travels as a byte array extra and goes straight to
     * MecaRemoteControl.wakeOnLan, which does not need a primary TV.
     */
    public static void sendWakeOnLan(Context context, byte[] macAddress){
        Intent i = new Intent(context, RemoteControlService.class);
        i.setAction(ACTION_SEND_WOL);
        i.putExtra(EXTRA_MAC_ADDRESS, macAddress);
        context.startService(i);
    }

    public static void sendWebLink(Context context, String webLink){
        Intent i = new Intent(context, RemoteControlService.class);
        i.setAction(ACTION_SEND_WEBLINK);
        i.putExtra(EXTRA_WEBLINK_ADDRESS, webLink);
        context.startService(i);
    }

    public static void switchToUid(Context context, int uid){
        Intent i = new Intent(context, RemoteControlService.class);
        i.setAction(ACTION_SWITCH_TO_UID);
        i.putExtra(EXTRA_UID, uid);
        context.startService(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Intents without an action are dropped, and actions that match no case do nothing.
        if (action == null){
            return;
        }
        switch (action){
            case ACTION_SEND_KEY:
                // A missing key extra becomes key 0, and a missing uid extra below becomes uid 0.
                sendKey(intent.getIntExtra(EXTRA_KEY_VALUE, 0));
                break;
            case ACTION_SEND_WOL:
                sendWakeOnLan(intent.getByteArrayExtra(EXTRA_MAC_ADDRESS));
                break;
            case ACTION_SWITCH_TO_UID:
                switchToUid(intent.getIntExtra(EXTRA_UID, 0));
                break;
            case ACTION_SEND_TEXT:
                sendText(intent.getStringExtra(EXTRA_TEXT_MESSAGE));
                break;
            case ACTION_SEND_WEBLINK:
                sendWebLink(intent.getStringExtra(EXTRA_WEBLINK_ADDRESS));
        }
    }

    /**
     * With no primary TV, nothing is sent and false is returned.
     */
    private boolean sendText(String message){
        String primaryUdn = TvList.getPrimaryUdn();
        if (primaryUdn == null){
            return false;
        }
        return MecaRemoteControl.sendText(primaryUdn, message, MecaRemoteControl.MESSAGE_TYPE_STRING);
    }

    private boolean sendWakeOnLan(byte[] macAddress){
        return MecaRemoteControl.wakeOnLan(macAddress);
    }

    private boolean sendWebLink(String message){
        String primaryUdn = TvList.getPrimaryUdn();
        if (primaryUdn == null){
            return false;
        }
        // Same call as sendText, but the text goes as a link for the TV's app.
        return MecaRemoteControl.sendText(primaryUdn, message, MecaRemoteControl.MESSAGE_TYPE_TV_APP_LINK);
    }

    /**
     * The host is resolved from the primary TV id on each call, and the station switch is sent to
     * it.
     */
    private boolean switchToUid(int uid){
        return MecaRemoteControl.switchToStation(MecaRemoteControl.getHost(TvList.getPrimaryUdn()), uid);
    }

    /**
     * The key goes to the primary TV with 0 as the third argument. The send status is returned
     * after the bookkeeping below.
     */
    private boolean sendKey(int key){
        String primaryUdn = TvList.getPrimaryUdn();
        if (primaryUdn == null){
            return false;
        }
        boolean status = MecaRemoteControl.sendKey(primaryUdn, key, 0);
        Log.i("RemoteControlService: ", "Send key " + key + " to TV: " + primaryUdn);

        // The off/on key takes the TV out of the list.
        if (key == MecaRemoteControl.MECARC_OFF_ON){
            // The TV is removed whether or not the send succeeded, because status is not checked
            // first.
            TvList.remove(primaryUdn);
        }
        previousKey = key;
        return status;
    }
}
