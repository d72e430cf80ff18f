/*
 * Runs a foreground service that sends one media item to a UPnP renderer and shows a media player
 * notification for it. Each start intent brings either a local content URI or a DIDL object, plus
 * the target renderer. A local URI is served over HTTP by the application's shared
 * LocalFileStreamingServer. A DIDL object supplies its own URI. The resulting title and URL feed a
 * MediaPlayerNotification, which is stored in MetzApplication for other components such as
 * UpnpActionService and is cancelled again in onDestroy.
 */
package de.zentanor.android.mecaremote.network.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import androidx.annotation.Nullable;

import de.zentanor.android.library.mecarc.Upnp.DIDL.DIDLObject;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.network.MediaServer.LocalFileStreamingServer;
import de.zentanor.android.mecaremote.utils.LocalUriInterpretation;
import de.zentanor.android.mecaremote.views.notifications.MediaPlayerNotification;

import java.net.ServerSocket;

public class StreamingService extends Service {
    public static final String EXTRA_LOCAL_OBJECT = "extra_local_uri";
    public static final String EXTRA_GLOBAL_OBJECT = "extra_global_uri";
    public static final String EXTRA_RENDERER = "extra_renderer";
    private MetzApplication metzApplication;
    private LocalFileStreamingServer mServer;
    private LocalUriInterpretation localObject;
    private DIDLObject globalObject;
    private ServerSocket srvSocket;
    private MediaPlayerNotification mediaPlayerNotification;
    private UpnpDevice renderer;

    public StreamingService() {
    }

    public String getFileUrl()
    {
        return "http://" + srvSocket.getInetAddress().getHostAddress() + ":" + srvSocket.getLocalPort() + "/";
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven entirely through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        metzApplication = (MetzApplication) getApplicationContext();
    }

    @Override
    public void onDestroy() {
        // Relies on onStartCommand having already created the notification; the id matches the one
        // used for startForeground.
        mediaPlayerNotification.cancel(MediaPlayerNotification.NOTIFY_MEDIA_PLAYER);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String mediaTitle = "";
        String url = "";
        String localUrl;
        globalObject = (DIDLObject)intent.getSerializableExtra(EXTRA_GLOBAL_OBJECT);
        localUrl = intent.getStringExtra(EXTRA_LOCAL_OBJECT);
        // The renderer extra is required, because its fields are read for the notification
        // whichever branch runs below.
        renderer = (UpnpDevice)intent.getSerializableExtra(EXTRA_RENDERER);


        // check if this is a local uri
        if(localUrl != null)
        {
            mServer = metzApplication.getLocalServerInstance();
            srvSocket = mServer.getSrvSocket();

            localObject = new LocalUriInterpretation(Uri.parse(localUrl), getContentResolver());
            mediaTitle = localObject.getName();
            url = getFileUrl();
            // The server is started with the resolved object only after the URL has been built
            // from its socket.
            mServer.start(localObject);

        }
        else {
            // content must come from global server
            if (globalObject != null)
            {
                mediaTitle = globalObject.title;
                url = globalObject.getUriString();
            }
        }
        if(mediaPlayerNotification == null)
        {
            // The notification is created only on the first start of this service instance. Later
            // starts reuse it, so the URL and local object passed here stay those of the first
            // request, and only the renderer and title are refreshed below.
            mediaPlayerNotification = new MediaPlayerNotification(getApplicationContext(), url, localObject);
        }
        mediaPlayerNotification.rendererAvailable(renderer.descriptionUrl, renderer.getDecodedName(), mediaTitle);

        // Registering the notification in the application lets UpnpActionService update its
        // play/pause state instead of building a separate one.
        metzApplication.setMediaPlayerNotification(mediaPlayerNotification);
        startForeground(MediaPlayerNotification.NOTIFY_MEDIA_PLAYER, mediaPlayerNotification.getNotificationInstance());

        // START_NOT_STICKY: the service is not recreated if its process is killed.
        return START_NOT_STICKY;
    }
}
