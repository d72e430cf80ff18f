/*
 * Carries stream control actions to a UPnP renderer and reports the stream state to listeners by
 * broadcast. Each received intent brings the renderer description URL, which is forwarded together
 * with the action to UpnpActionService. A stop also stops StreamingService and announces that the
 * stream has ended.
 */
package de.zentanor.android.mecaremote.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.zentanor.android.mecaremote.network.service.StreamingService;
import de.zentanor.android.mecaremote.network.service.UpnpActionService;

public class UpnpActionReceiver extends BroadcastReceiver {

    /**
     * Both fields are overwritten on each onReceive and hold values only for that call.
     */
    String descrUrl;
    private Context context;
    public static final String STARTED_STREAM="STARTED_STREAM";
    public static final String ENDED_STREAM="ENDED_STREAM";

    /**
     * The broadcast is implicit and carries only the action, so a receiver must register for
     * STARTED_STREAM or ENDED_STREAM to get it. A null context sends nothing.
     */
    private void sendCallbackToMediaPlayerActivity(String action, Context context){
        Log.i("UpnpActionReceiver","Send callback : " +action);
        Intent intent = new Intent();
        intent.setAction(action);
        if (context != null)
            context.sendBroadcast(intent);
    }

    /**
     * This uses the context stored by onReceive, so it may only run after that field has been set.
     */
    private void sendStopToForegroundService(){
        Intent i = new Intent(context, StreamingService.class);
        context.stopService(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        descrUrl = intent.getStringExtra("extra_renderer_desc_url");
        this.context = context;
        // STARTED_STREAM is sent for every action before the switch runs, so a stop produces
        // STARTED_STREAM and then ENDED_STREAM.
        sendCallbackToMediaPlayerActivity(STARTED_STREAM, context);
        switch(intentAction){
            case "de.zentanor.android.mecaremote.STOP":
                UpnpActionService.sendAVCommand(context, descrUrl, "de.zentanor.android.mecaremote.STOP");
                sendStopToForegroundService();
                sendCallbackToMediaPlayerActivity(ENDED_STREAM, context);
                break;
            case "de.zentanor.android.mecaremote.PLAY":
                UpnpActionService.sendAVCommand(context, descrUrl, "de.zentanor.android.mecaremote.PLAY");
                break;
            case "de.zentanor.android.mecaremote.PAUSE":
                UpnpActionService.sendAVCommand(context, descrUrl, "de.zentanor.android.mecaremote.PAUSE");
                break;
        }
    }

}
