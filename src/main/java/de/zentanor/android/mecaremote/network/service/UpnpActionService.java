/*
 * Sends play, pause and stop transport commands to a UPnP renderer on a worker thread and keeps
 * the play/pause state of the media player notification in step. Callers start it through
 * sendAVCommand with one of the PLAY, STOP or PAUSE action strings and the renderer's description
 * URL. onHandleIntent then looks up the notification shared through MetzApplication and dispatches
 * on the action. If the UPnP stop call does not report success, stop falls back to an exit key
 * sent through RemoteControlService. The inner SendAVCommand task turns play and pause into
 * toggles based on the renderer's reported transport state.
 */
package de.zentanor.android.mecaremote.network.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Upnp.Renderer;
import de.zentanor.android.library.mecarc.Upnp.UpnpCommand;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.models.RendererList;
import de.zentanor.android.mecaremote.views.notifications.MediaPlayerNotification;

import java.util.ArrayList;

public class UpnpActionService extends IntentService {
    public static final String EXTRA_RENDERER_DESC_URL = "extra_renderer_desc_url";
    public static final String EXTRA_RENDERER_NOTIFICATION = "extra_renderer_notification";
    /**
     * These action strings also serve as the values passed to updatePlayPause, so the notification
     * receives the same constants that route the intents.
     */
    public static final String PLAY = "de.zentanor.android.mecaremote.PLAY";
    public static final String STOP = "de.zentanor.android.mecaremote.STOP";
    public static final String PAUSE = "de.zentanor.android.mecaremote.PAUSE";

    private MetzApplication metzApplication;
    /**
     * Refreshed on every intent in onHandleIntent; the private send methods and SendAVCommand all
     * update the notification through this field.
     */
    private MediaPlayerNotification mediaPlayerNotification;


    public UpnpActionService()
    {

        super("UpnpActionService");
    }

    // Public APIs needed to use the service
    // Static methods for Activitys
    public static void sendAVCommand(Context context, String descriptionUrl, String command)
    {
        // The action carries the command and should be PLAY, STOP or PAUSE; any other value
        // reaches onHandleIntent and is ignored by its switch.
        Intent statusIntent = new Intent(context, UpnpActionService.class);
        statusIntent.setAction(command);
        statusIntent.putExtra(EXTRA_RENDERER_DESC_URL, descriptionUrl);
        context.startService(statusIntent);
    }

       private void sendAVPause(String descriptionUrl)
       {
           Log.i("UpnpActionService: ", "Send Pause to renderer");
           UpnpCommand.sendAVPause(descriptionUrl);
           // The notification is updated right after the command is sent; the result of
           // sendAVPause is not read.
           mediaPlayerNotification.updatePlayPause(PAUSE);
       }
       private void sendAVPlay(String descriptionUrl)
       {
           Log.i("UpnpActionService: ", "Send Play to renderer");
           UpnpCommand.sendAVPlay(descriptionUrl);
           mediaPlayerNotification.updatePlayPause(PLAY);
       }
       /**
        * This method is static and takes a Context, so code outside the service can call it too.
        * Unlike play and pause, it does not touch the notification.
        */
       public static void sendAVStop(String descriptionUrl, Context context)
       {
           Log.i("UpnpActionService: ", "Send Stop to renderer");
           // if the stop send via service to upnp failed, send a upnp RCR stop command
           // to avoid TV freezing if this is called in the UI activity context.
           int state = UpnpCommand.sendAVStop(descriptionUrl);
           // Any return value other than 1 counts as a failed stop here.
           if(state != 1)
           {
               Log.i(UpnpActionService.class.getSimpleName(), "stop command returns: " + state + ", \nsend RCR command instead to avoid freezing TV");
               // The exit key is sent through RemoteControlService, started with the given
               // context.
               RemoteControlService.sendKey(context, MecaRemoteControl.MECARC_EXIT);
           }
       }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        String descUrl = intent.getStringExtra(EXTRA_RENDERER_DESC_URL);
        ArrayList<UpnpDevice> renderers = RendererList.getRenderer();
        // Reassigned on every intent, since this service defines no onCreate of its own.
        metzApplication = (MetzApplication) getApplicationContext();

        mediaPlayerNotification = metzApplication.getMediaPlayerNotification();
        // When StreamingService has not registered a notification, a bare one is built here. It is
        // not stored back in MetzApplication, so it lasts only for this intent.
        if (mediaPlayerNotification == null) {
            mediaPlayerNotification = new MediaPlayerNotification(getApplicationContext());
        }
        // The renderer list is not used beyond this check; a null list stops dispatch, but only
        // after the notification lookup above.
        if (renderers == null) {
            return;
        }
        if (action == null) {
            return;
        }
        // Actions that match no case fall through without sending anything.
        switch (action) {
            case PLAY:
                sendAVPlay(descUrl);
                break;
            case STOP:
                sendAVStop(descUrl, getApplicationContext());
                break;
            case PAUSE:
                sendAVPause(descUrl);
                break;
        }
    }

    /**
     * Takes the description URL as params[0] and the command as params[1]. doInBackground queries
     * the transport state off the main thread, and onPostExecute decides on the main thread which
     * command to send.
     */
    private class SendAVCommand extends AsyncTask<String, Void, Integer>
    {

        String sendCommand;
        Renderer renderer;
        @Override
        protected Integer doInBackground(String... params) {
            renderer = new Renderer(params[0]);
            sendCommand = params[1];

            return renderer.getTransportInfo();
        }

        @Override
        protected void onPostExecute(Integer transportState) {
            // ask for transport info failed
            if(transportState == -1)
            {
                // When the state is unknown, the requested command is sent as is; anything other
                // than PLAY is treated as pause.
                if(sendCommand.equals(PLAY))
                {
                    UpnpCommand.sendAVPlay(renderer.descriptionUrl);
                }
                else{
                    UpnpCommand.sendAVPause(renderer.descriptionUrl);
                }
            }

            // current state is paused and user pressed play, send play
            else if(sendCommand.equals(PLAY) && (transportState == Renderer.STATE_PAUSED_PLAYBACK))
            {
                Log.i("UpnpActionService: ", "send play on state PAUSED_PLAYBACK");
                UpnpCommand.sendAVPlay(renderer.descriptionUrl);
            }

            // current state is playing and user presses play, send pause
            else if(sendCommand.equals(PLAY) && (transportState == Renderer.STATE_PLAYING))
            {
                Log.i("UpnpActionService: ", "send play on state PLAYING");
                UpnpCommand.sendAVPause(renderer.descriptionUrl);
            }

            // current state is paused and user pressed pause, send play
            else if(sendCommand.equals(PAUSE) && (transportState == Renderer.STATE_PAUSED_PLAYBACK))
            {
                Log.i("UpnpActionService: ", "send pause on state PAUSED_PLAYBACK");
                UpnpCommand.sendAVPlay(renderer.descriptionUrl);
            }

            // current state is playing and user presses pause, send pause
            else if(sendCommand.equals(PAUSE) && (transportState == Renderer.STATE_PLAYING))
            {
                Log.i("UpnpActionService: ", "send pause on state PLAYING");
                UpnpCommand.sendAVPause(renderer.descriptionUrl);
            }

            // Runs after every branch, including states no branch matched where nothing was sent,
            // so the notification always shows the requested command.
            updateNotification(sendCommand);
        }

        private void updateNotification(String sendCommand)
        {
            mediaPlayerNotification.updatePlayPause(sendCommand);
        }
    }
}
