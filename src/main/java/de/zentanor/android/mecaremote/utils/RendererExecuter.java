/*
 * Starts playback of a DIDL object on a UPnP renderer in two steps. First it starts
 * StreamingService with the renderer, the object and, for a local file, its content Uri. Then it
 * sends the object to the renderer over AVTransport on a background thread. For a local file the
 * shared LocalFileStreamingServer is stopped first, and the thread waits until the server runs
 * again before sending.
 */
package de.zentanor.android.mecaremote.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.zentanor.android.library.mecarc.Upnp.DIDL.DIDLObject;
import de.zentanor.android.library.mecarc.Upnp.Renderer;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.network.MediaServer.LocalFileStreamingServer;
import de.zentanor.android.mecaremote.network.service.StreamingService;

import java.util.concurrent.Executors;

/**
 * Hands a DIDL object to a UPnP renderer. StreamingService serves a local file and shows the
 * media notification whose buttons control the renderer.
 */
public class RendererExecuter {
    private final static String TAG = "RendererExecuter";

    private final UpnpDevice renderer;
    private final DIDLObject didlObject;
    private final Context context;
    private final String localContentUri;

    /**
     * localContentUri is the content Uri of a local file, whose DIDL object carries the local
     * server's file URL. It is null for an item of a media server.
     */
    public RendererExecuter(UpnpDevice renderer, DIDLObject didlObject, Context context, String localContentUri) {
        this.renderer = renderer;
        this.didlObject = didlObject;
        this.context = context;
        this.localContentUri = localContentUri;
    }

    /**
     * Each call starts the service and a new background thread of its own.
     */
    public void stream() {
        // The service reads descriptionUrl of the plain UpnpDevice; Renderer hides that field.
        Intent intent = new Intent(context, StreamingService.class);
        intent.putExtra(StreamingService.EXTRA_RENDERER, renderer);
        intent.putExtra(StreamingService.EXTRA_GLOBAL_OBJECT, didlObject);
        final LocalFileStreamingServer server = ((MetzApplication) context.getApplicationContext()).getLocalServerInstance();
        if (localContentUri != null) {
            // Only this extra tells the service that a local file is to be served.
            intent.putExtra(StreamingService.EXTRA_LOCAL_OBJECT, localContentUri);
            // Every local file has the same URL: the previous one is no longer served, and the
            // renderer is handed the URL once StreamingService serves this file.
            server.stop();
        }
        context.startService(intent);

        // AVTransport goes over the network, so it is sent off the main thread.
        final Renderer avRenderer = new Renderer(renderer);
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Polls every 50 ms. For a media server item localContentUri is null, and the
                    // loop ends at once.
                    while (localContentUri != null && !server.isRunning()) {
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    // An interrupt gives up without sending anything to the renderer.
                    return;
                }
                // The result is only logged, and a failed send is not reported further.
                boolean sent = avRenderer.sendStream(didlObject);
                Log.i(TAG, "Sent " + didlObject.getUriString() + " to " + renderer.getDecodedName() + ": " + sent);
            }
        });
    }
}
