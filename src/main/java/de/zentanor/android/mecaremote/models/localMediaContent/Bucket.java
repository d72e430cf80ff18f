/*
 * Describes one group of local media: a name, one of the TYPE_ kinds, a file path and a count of
 * child items. A caller can build an empty instance and call addItem once per item it finds, or
 * pass a known count to the full constructor. The stored path is turned into a file Uri only when
 * getUriFromPath is asked for it, and the extension is read from the name. It implements
 * Serializable, so it can be passed around in serialized form.
 */
package de.zentanor.android.mecaremote.models.localMediaContent;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

public class Bucket implements Serializable
    {

        /**
         * Type codes for the type field; setType and the constructor accept any int and do not
         * check it against these.
         */
        public static final int TYPE_IMAGE = 1;
        public static final int TYPE_MUSIC = 2;
        public static final int TYPE_VIDEO = 3;
        // content
        private String name;
        private int type;
        private int childCount;
        private String uriPath;


        public Bucket()
        {
            // The count starts at zero so that repeated addItem calls give the number of items
            // added.
            childCount = 0;
        }

        public Bucket(String Name, int type, int childCount, String uriPath)
        {
            this.type = type;
            this.name = Name;
            this.childCount = childCount;
            this.uriPath = uriPath;
        }


        /**
         * Adds one to childCount; calling it once per discovered item keeps the count equal to the
         * items seen.
         */
        public void addItem(){
            childCount++;
        }

        public int getChildCount() {
            return childCount;
        }

        public String getName()
        {
            return name;
        }

        public int getType()
        {
            return type;
        }

        // file:///..../test.png
        public Uri getUriFromPath(){
            if (uriPath != null){
                return Uri.fromFile(new File(uriPath));
            } else {
                return null;
            }
        }

        // /..../test.png
        public String getUriPath() {
            return uriPath;
        }

        public String getFileExtension(){
            // The name must be set, or this throws NullPointerException; only the text after the
            // last dot counts, so "Trip.Photo.JPG" gives "jpg".
            int suffixCharPos = getName().lastIndexOf(".");
            // A position of 0 (a name like ".nomedia") or -1 (no dot at all) yields null rather
            // than an extension.
            if (suffixCharPos > 0){
                return getName().substring(suffixCharPos + 1).toLowerCase();
            } else {
                return null;
            }
        }

        public void setChildCount(int childCount) {
            this.childCount = childCount;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public void setType(int type)
        {
            this.type = type;
        }

        public void setUriPath(String uriPath) {
            this.uriPath = uriPath;
        }
    }
