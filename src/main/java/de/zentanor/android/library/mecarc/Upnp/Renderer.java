/*
 * Wraps a UPnP media renderer by its description URL and forwards transport-state queries and
 * stream requests to native calls.
 */
package de.zentanor.android.library.mecarc.Upnp;

import android.util.Log;

import de.zentanor.android.library.mecarc.Upnp.DIDL.DIDLObject;

import java.io.Serializable;

public class Renderer extends UpnpDevice implements Serializable {

    public static final int STATE_NO_MEDIA_PRESENT = 1;
    public static final int STATE_STATUS_STOPPED = 2;
    public static final int STATE_TRANSITIONING = 3;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_RECORDING = 5;
    public static final int STATE_PAUSED_RECORDING = 6;
    public static final int STATE_PAUSED_PLAYBACK = 7;

    /**
     * Declared here as well, so it hides the inherited UpnpDevice field; both constructors set
     * only this one.
     */
    public String descriptionUrl;

    public Renderer(UpnpDevice upnpDevice){
        this.descriptionUrl = upnpDevice.descriptionUrl;
    }

    public Renderer(String location) {
        this.descriptionUrl = location;
    }

    public int getTransportInfo() {
        // The native state code is logged and returned unchanged.
        int state = UpnpCommand.getTransportInfo(descriptionUrl);
        Log.i("Renderer", "returns state: " + state);
        return state;
    }

    public boolean sendStream(DIDLObject didlObject) {
        Log.i("Renderer class: ", "Send av Stream :\n uri:" + didlObject.getUriString() + "\ntitle:" + didlObject.getTitle() +
                "\nupnpClass:" + didlObject.getUpnpClass() + "\nresProtocollInfo:" + didlObject.getResProtocollinfo());

        // Refuses to send when the object has no uri. The last two arguments go out as "0", and
        // only a native return of 1 counts as success.
        if (didlObject.getUriString() != null && !didlObject.getUriString().equals("")) {
            int successCode = UpnpDevice.sendAVTransport(this.descriptionUrl,
                    didlObject.getUriString(), didlObject.getTitle(), didlObject.getUpnpClass(), didlObject.getResProtocollinfo(), "0", "0");

            return successCode == 1;
        } else
            return false;
    }
}
