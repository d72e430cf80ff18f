/*
 * Holds one DIDL-Lite object from a UPnP ContentDirectory. It is either filled by the constructor,
 * or it holds raw bytes in res and dcTitle that parse() turns into fields. parse() decodes res
 * into a string separated by ;; whose four segments carry the uri, protocolInfo, size and
 * duration. Each private helper decodes that string again, cuts its own segment after a fixed
 * label and stores the result in the matching field. The MIME type is then derived from upnpClass,
 * so upnpClass must be set before parse() runs on an object with res.
 */
package de.zentanor.android.library.mecarc.Upnp.DIDL;

import android.util.Log;

import de.zentanor.android.library.mecarc.StringConverter;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class DIDLObject implements Serializable {
    /**
     * Used as regular expressions with String.matches: each dot matches any character and the
     * trailing .* accepts any subclass, so object.item.videoItem.movie matches the video pattern.
     */
    public static final String DIDL_CLASS_CONTAINER = "object.container.*";
    public static final String DIDL_CLASS_ITEM_VIDEO = "object.item.videoItem.*";
    public static final String DIDL_CLASS_ITEM_AUDIO = "object.item.audioItem.*";
    public static final String DIDL_CLASS_ITEM_IMAGE = "object.item.imageItem.*";

    public static final String MIME_TYPE_VIDEO = "video/*";
    public static final String MIME_TYPE_AUDIO = "audio/*";
    public static final String MIME_TYPE_IMAGE = "image/*";
    public int childCount;

    /**
     * Raw encoded bytes of the res element and of the title, read as text through getDecodedRes
     * and getDecodedTitle.
     */
    public byte[] res;
    public byte[] dcTitle;
    public String title;
    public String containerId;
    public String parentId;
    public String upnpClass;
    public String description;
    public String resProtocollinfo;
    public String uri;
    public String mimeType;
    public long size;
    public long duration;

    public DIDLObject(String title, long size, String mimeType, String resProtocollinfo, String upnpClass, String uri) {
        this.title = title;
        this.size = size;
        this.mimeType = mimeType;
        this.resProtocollinfo = resProtocollinfo;
        this.upnpClass = upnpClass;
        this.uri = uri;
    }

    public DIDLObject() {
    }

    private long getItemSizeFromRes() {
        String[] data = getDecodedRes().split(";;");
        String sizeString = data[2];
        // Skips the six characters of " size:" and drops the segment's last character, so
        // size:1234 followed by one trailing character yields 1234. An empty remainder gives size
        // 0.
        sizeString = sizeString.substring(sizeString.indexOf(" size:") + 6, sizeString.length() - 1);
        if (sizeString.equals("")) {
            this.size = 0L;
            return 0L;
        }
        this.size = Long.parseLong(sizeString);
        return this.size;
    }

    private long getItemDurationFromRes() {
        String[] data = getDecodedRes().split(";;");
        String durationString = data[3];
        // Skips the ten characters of " duration:". A value containing colons is read as a clock
        // time, any other value as a plain number, and an empty one gives 0.
        durationString = durationString.substring(durationString.indexOf(" duration:") + 10, durationString.length());
        if (durationString.equals("")) {
            this.duration = 0L;
            return 0L;
        } else if (durationString.contains(":")) {
            this.duration = getTimeStamp(durationString);
            return this.duration;
        } else {
            this.duration = Long.parseLong(durationString);
            return this.duration;
        }
    }

    private String getProtocolInfoFromRes() {
        String[] data = getDecodedRes().split(";;");
        String infoString = data[1];
        infoString = infoString.substring(infoString.indexOf(" protocolInfo:") + 14, infoString.length());
        this.resProtocollinfo = infoString;
        return infoString;
    }

    /**
     * Parses HH:mm:ss in UTC so the epoch offset equals the elapsed time, then truncates to whole
     * seconds in milliseconds: 00:01:30 gives 90000. On a ParseException the trace is printed and
     * 0 is returned.
     */
    public static long getTimeStamp(String timeString) {
        DateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long duration = 0;

        try {
            duration = sdf.parse(timeString).getTime() / 1000 * 1000L;
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return duration;

    }

    private String getUriFromRes() {
        String[] data = getDecodedRes().split(";;");
        String urlString = data[0];
        // Keeps everything after the nine characters of "res: uri:" in the first segment and also
        // stores it in uri.
        urlString = urlString.substring(urlString.indexOf("res: uri:") + 9, urlString.length());
        Log.i("Encoded uri : ", "" + urlString);
        uri = urlString;
        return urlString;
    }

    /**
     * @return the containerId
     */
    public String getContainerId() {
        return containerId;
    }

    public String getDecodedRes() {
        return StringConverter.unescapeXMLChars(StringConverter.getStringOfCharCode(res, 0));
    }

    public String getDecodedTitle() {
        this.title = StringConverter.unescapeXMLChars(StringConverter.getStringOfCharCode(dcTitle, 0));
        return title;
    }

    /**
     * @return the mimeType
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Checks the video, audio and image class patterns in that order; any other class, containers
     * included, leaves an empty string, which is also stored in mimeType.
     */
    public String getMimetypeFromUpnpClass() {
        String mime = "";
        if (upnpClass.matches(DIDL_CLASS_ITEM_VIDEO)) {
            mime = MIME_TYPE_VIDEO;
        } else if (upnpClass.matches(DIDL_CLASS_ITEM_AUDIO)) {
            mime = MIME_TYPE_AUDIO;
        } else if (upnpClass.matches(DIDL_CLASS_ITEM_IMAGE)) {
            mime = MIME_TYPE_IMAGE;
        }
        this.mimeType = mime;
        return mime;
    }

    /**
     * @return the parentId
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * @return the resProtocollinfo
     */
    public String getResProtocollinfo() {
        return resProtocollinfo;
    }

    /**
     * @return the size
     */
    public long getSize() {
        return size;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the upnpClass
     */
    public String getUpnpClass() {
        return upnpClass;
    }

    /**
     * get Uri taken from the &#60;res&#62; tag
     *
     * @return Uri-String
     */
    public String getUriString() {
        return uri;
    }

    /**
     * check whether this DIDL object is a container
     *
     * @return true when it is a container, otherwise false
     */
    public boolean isDIDLContainer() {
        // A case-insensitive substring test, so it throws if upnpClass is null.
        return this.upnpClass.toLowerCase().contains("container");
    }

    /**
     * check whether this DIDL object is a item
     *
     * @return true when it is a item, otherwise false
     */
    public boolean isDIDLItem() {
        return this.upnpClass.toLowerCase().contains("item");
    }

    /**
     * Runs only when res is set; otherwise the object is returned unchanged. Each helper also
     * writes its own field, so the assignments here repeat those writes.
     */
    public DIDLObject parse() {
        if (res != null) {
            this.title = getDecodedTitle();
            this.uri = getUriFromRes();
            this.resProtocollinfo = getProtocolInfoFromRes();
            this.size = getItemSizeFromRes();
            this.duration = getItemDurationFromRes();
            this.mimeType = getMimetypeFromUpnpClass();
        }

        return this;
    }

    public static native List<DIDLObject> getDIDLObjectsList(String descriptionUrl, String objectId);

}
