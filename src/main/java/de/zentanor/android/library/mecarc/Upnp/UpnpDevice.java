/*
 * Describes a discovered UPnP device through public description fields and exposes static native
 * calls for ContentDirectory browsing and AVTransport sending. Hashing depends on udn alone.
 */
package de.zentanor.android.library.mecarc.Upnp;

import de.zentanor.android.library.mecarc.StringConverter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class UpnpDevice implements Serializable {

    /**
     * The ContentDirectory root object id, held as a string.
     */
    public static final String ROOT_OBJECT_ID = "0";

    /**
     * Integer codes that tell a renderer apart from a server.
     */
    public static final int DEVICE_TYPE_RENDERER = 1;
    public static final int DEVICE_TYPE_SERVER = 2;

    /**
     * URL of the device description document; the native AVTransport calls take it to address the
     * device.
     */
    public String descriptionUrl;
    public String udn;
    public String devType;
    public String friendlyName;
    public String manufacturer;
    public String modelName;
    public String modelDevice;
    public String upc;
    public String modelUrl;
    public String serialNumber;
    public String modelNumber;
    public String manufacturerUrl;

    /**
     * Leaves every field null; MetzApplication uses such an empty device as a placeholder for the
     * local media player.
     */
    public UpnpDevice() {
    }

    public UpnpDevice(String devType, String friendlyName, String udn, String modelName) throws UnsupportedEncodingException {
        this.devType = devType;
        this.friendlyName = friendlyName;
        this.udn = udn;
        this.modelName = modelName;
    }

    public UpnpDevice(String descriptionUrl, String devType, String udn, String friendlyName, String manufacturer,
                      String modelDevice, String modelName) {
        this.devType = devType;
        this.udn = udn;
        this.descriptionUrl = descriptionUrl;
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
        this.modelDevice = modelDevice;
    }

    public String getDecodedName() {
        return StringConverter.unescapeXMLChars(this.friendlyName);
    }

    public String getUdn() {
        return this.udn;
    }

    /**
     * get hash code of device
     *
     * @return udn.hashCode
     */
    @Override
    public int hashCode() {
        // Throws if udn is null, so a device must carry a udn before it goes into a hash-based
        // collection.
        return udn.hashCode();
    }

    /**
     * Methods related to ContentDirectory
     */

    /**
     * Browse the files and directories of a ContentDirectory
     *
     * @param container  the device descriptionUrl of the container object
     * @param objectFlag
     */
    public static native void executeBrowsing(String container, int objectFlag);


    /**
     * Session Managers
     */
    /**
     * Try to send a file or stream via AVTransport to this device
     */
    public static native int sendAVTransport(String descriptionUrl, String mediaFileUri, String mediaServerTitle,
                                             String mediaClass, String resProtocolInfo, String currentDuration,
                                             String metaDataItem);

    /**
     * Callbacks for the start and stop of a local media server.
     */
    public interface UpnpDeviceListener {
        void onLocalMediaServerStarted();

        void onLocalMediaServerStopped();
    }


}
