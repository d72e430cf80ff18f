/*
 * Collects the display name, size and MIME type of a local Uri once, in the constructor. It then
 * offers them together with two UPnP helpers: the protocolInfo string and the UPnP class, both
 * derived from the MIME type. getInputStream opens the content itself when it is to be served.
 */
package de.zentanor.android.mecaremote.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads name, size and mime type of a local file from the content resolver, for a content:// Uri
 * as well as for a file:// Uri, and describes it the way a UPnP renderer expects.
 */
public class LocalUriInterpretation {
    private final Uri uri;
    private final ContentResolver contentResolver;
    private String name;
    private long size;
    private String mime;

    public LocalUriInterpretation(Uri uri, ContentResolver contentResolver) {
        this.uri = uri;
        this.contentResolver = contentResolver;

        // A file:// Uri has no provider, so the query gives null and the file itself is read.
        Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
        if (cursor != null) {
            // The projection fixes the column order: 0 is the display name, 1 the size. An empty
            // cursor leaves name null and size 0.
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
                size = cursor.getLong(1);
            }
            cursor.close();
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // File.length gives 0 for a missing file, so size stays 0 then.
            size = new File(uri.getPath()).length();
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }

        mime = contentResolver.getType(uri);
        if (mime == null && name != null) {
            // The extension is the text after the last dot, lowercased: "Clip.MP4" gives "mp4" and
            // so video/mp4. Without a dot lastIndexOf gives -1, so the whole name is looked up as
            // the extension.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
    }

    public InputStream getInputStream() throws IOException {
        // Opens a new stream on every call, and the caller has to close it.
        return contentResolver.openInputStream(uri);
    }

    public String getMime() {
        return mime;
    }

    public String getName() {
        return name;
    }

    /**
     * UPnP protocolInfo of the served file: http-get:*:<mime>:*.
     */
    public String getResProtocollInfo() {
        return "http-get:*:" + mime + ":*";
    }

    public long getSize() {
        return size;
    }

    /**
     * The UPnP class for audio, image and video files. Any other file is a plain object.item.
     */
    public String getUpnpClass() {
        // A null MIME type also gives object.item, while "image/png" gives object.item.imageItem.
        if (mime != null) {
            if (mime.startsWith("audio/")) {
                return "object.item.audioItem";
            } else if (mime.startsWith("image/")) {
                return "object.item.imageItem";
            } else if (mime.startsWith("video/")) {
                return "object.item.videoItem";
            }
        }
        return "object.item";
    }

    public Uri getUri() {
        return uri;
    }
}
