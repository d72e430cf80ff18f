/*
 * Turns remote-control button broadcasts into TV key presses. Each known action from
 * RemoteControlService is mapped to a key code, and that code is handed to
 * RemoteControlService.sendKey, which queues it for that service. Any exception along the way is
 * printed and dropped, so a broadcast the receiver cannot handle does not escape onReceive.
 */
package de.zentanor.android.mecaremote.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.zentanor.android.mecaremote.network.service.RemoteControlService;

public class RemoteControlReceiver extends BroadcastReceiver {

    /**
     * These are the codes passed unchanged to RemoteControlService.sendKey, one for each button
     * action.
     */
    private static final int KEY_PREVIOUS_CHAN = 47;
    private static final int KEY_NEXT_CHAN = 46;
    private static final int KEY_VOL_UP = 27;
    private static final int KEY_VOL_DOWN = 28;
    private static final int KEY_OK = 39;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int key;
            switch (intent.getAction()){
                case RemoteControlService.CHANNEL_PREVIOUS:
                    key = KEY_PREVIOUS_CHAN; break;
                case RemoteControlService.CHANNEL_NEXT:
                    key = KEY_NEXT_CHAN; break;
                case RemoteControlService.VOLUME_UP:
                    key = KEY_VOL_UP; break;
                case RemoteControlService.VOLUME_DOWN:
                    key = KEY_VOL_DOWN; break;
                case RemoteControlService.OK:
                    key = KEY_OK; break;
                // Unknown actions get -1, which matches no case in the second switch, so nothing
                // is sent.
                default: key = -1;
            }

            // Each case sends the same code it matched. For example, CHANNEL_NEXT maps to 46 and
            // sends 46.
            switch (key){
                case KEY_PREVIOUS_CHAN:
                    RemoteControlService.sendKey(context, KEY_PREVIOUS_CHAN); break;
                case KEY_NEXT_CHAN:
                    RemoteControlService.sendKey(context, KEY_NEXT_CHAN); break;
                case KEY_VOL_UP:
                    RemoteControlService.sendKey(context, KEY_VOL_UP); break;
                case KEY_VOL_DOWN:
                    RemoteControlService.sendKey(context, KEY_VOL_DOWN); break;
                case KEY_OK:
                    RemoteControlService.sendKey(context, KEY_OK); break;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
