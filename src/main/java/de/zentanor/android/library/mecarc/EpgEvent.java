/*
 * Holds one programme-guide entry whose start and end times are Unix seconds, fetched through a
 * native library, formatted for display and passed between Android components as a Parcel. The
 * field order in writeToParcel and the Parcel constructor must match exactly, or every later field
 * is read from the wrong slot.
 */
package de.zentanor.android.library.mecarc;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EpgEvent implements Parcelable {
    static {
        // Runs once when the class is first used, so the native request method is linked before
        // any call to it.
        System.loadLibrary("mecarc");
    }

    public int station;
    public int startTime;
    public int endTime;
    public String title;
    public String shortinfo;
    public String longinfo;
    public int eventId;
    public int themeCode[];
    public boolean aspectRatio16To9;
    public boolean subtitles;
    public boolean stereoSound;
    public boolean surroundSound;
    public boolean ac3Sound;

    public static final Creator<EpgEvent> CREATOR = new Creator<EpgEvent>() {
        @Override
        public EpgEvent createFromParcel(Parcel in) {
            return new EpgEvent(in);
        }

        @Override
        public EpgEvent[] newArray(int size) {
            return new EpgEvent[size];
        }
    };

    public EpgEvent() {
    }

    public static String formatTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        // The timestamp is in seconds, so it is scaled to the milliseconds Calendar expects; the
        // result uses the device's default time zone.
        calendar.setTimeInMillis(timestamp*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Formats the signed length of the event, truncating seconds: 5400 gives "1 h 30 min", 3600
     * gives "1 h" and -1500 gives "-25 min".
     */
    public String duration() {
        long duration = endTime-startTime;
        long durationSec = Math.abs(duration);
        if (durationSec < 3600) {
            String s = String.format("%02d min", (durationSec%3600)/60);
            if (duration<0) {
                s = "-" + s;
            }
            return s;
        } else if (durationSec == 3600) {
            return "1 h";
        } else {
            String s = String.format("%d h %02d min", durationSec/3600, (durationSec%3600)/60);
            if (duration<0) {
                s = "-" + s;
            }
            return s;
        }
    }

    public String getEndTime() {
        return formatTime(endTime);
    }

    public String getStartTime() {
        return formatTime(startTime);
    }


    public boolean hasLonginfo() {
        // An empty string counts as absent, the same as null.
        return longinfo != null && longinfo.length()>0;
    }

    public boolean hasShortinfo() {
        return shortinfo != null && shortinfo.length()>0;
    }

    public static native List<EpgEvent> request(String host, int station, int beginTime, int endTime);

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(station);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeString(title);
        dest.writeString(shortinfo);
        dest.writeString(longinfo);
        dest.writeIntArray(themeCode);
        // Booleans are stored as the ints 1 or 0, and any nonzero value reads back as true.
        dest.writeInt(aspectRatio16To9 ? 1 : 0);
        dest.writeInt(subtitles ? 1 : 0);
        dest.writeInt(stereoSound ? 1 : 0);
        dest.writeInt(surroundSound ? 1 : 0);
        dest.writeInt(ac3Sound ? 1 : 0);
        dest.writeInt(eventId);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them, including eventId last.
     */
    protected EpgEvent(Parcel in) {
        station = in.readInt();
        startTime = in.readInt();
        endTime = in.readInt();
        title = in.readString();
        shortinfo = in.readString();
        longinfo = in.readString();
        themeCode = in.createIntArray();
        aspectRatio16To9 = in.readInt()!=0;
        subtitles = in.readInt()!=0;
        stereoSound = in.readInt()!=0;
        surroundSound = in.readInt()!=0;
        ac3Sound = in.readInt()!=0;
        eventId = in.readInt();
    }
}
