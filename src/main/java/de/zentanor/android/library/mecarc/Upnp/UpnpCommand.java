/*
 * Static native entry points that send AVTransport Stop, Play, Pause and GetTransportInfo requests
 * to the device at a description URL.
 */
package de.zentanor.android.library.mecarc.Upnp;

public class UpnpCommand {
	
	/**
	 * AV Tranport Commands
	 * */
	public static native int sendAVStop(String descriptionUrl);

    public static native int sendAVPlay(String descriptionUrl);

    public static native int sendAVPause(String descriptionUrl);

    /**
     * AVTransport GetTransportInfo
     * */
    public static native int getTransportInfo(String descriptionUrl);

}
