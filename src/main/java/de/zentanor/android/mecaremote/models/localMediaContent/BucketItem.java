/*
 * Holds one media entry's id, name, type code and content Uri. Its duration is kept as a string of
 * milliseconds and formatted into a clock-style text only when getDuration is called.
 */
package de.zentanor.android.mecaremote.models.localMediaContent;

import android.net.Uri;

public class BucketItem
{

    private String name;
    private String duration;
    private int type;
    private Uri contentUri;
    private int id;

    public BucketItem(int id, String Name, int type, Uri contentUri, String duration)
    {
        this.id = id;
        this.name = Name;
        this.type = type;
        this.contentUri = contentUri;
        this.duration = duration;
    }

    public Uri getContentUri()
    {
        return contentUri;
    }

    /**
     * Returns "0" for a missing or "0" duration; any other value must parse as a long, or
     * Long.valueOf throws NumberFormatException.
     */
    public String getDuration()
    {
        if (duration != null) {
            if (duration.equals("0")) {
                return "0";
            }
            // Milliseconds are cut to whole seconds: "3725000" gives 3725 s, so hours 1, minutes
            // 2, seconds 5 and the text "01:02:05", while "95000" gives "01:35".
            Long durationInSeconds = Long.valueOf(duration) / 1000;
            int seconds = (int) (durationInSeconds % 60);
            int minutes = (int) ((durationInSeconds / 60) % 60);
            int hours = (int) (durationInSeconds / 3600);
            // 00:00
            if (hours == 0) {
                return String.format("%02d:%02d", minutes, seconds);
            } else {
                // 00:00:00
                return String.format("%02d:%02d:%02d", hours, minutes, seconds);
            }
        } else {
            return "0";
        }
    }
    public String getItemName()
    {
        return name;
    }

    public int getItemType()
    {
        return type;
    }

}
