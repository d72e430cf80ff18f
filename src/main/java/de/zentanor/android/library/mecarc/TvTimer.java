/*
 * Carries one timer as public fields and is Parcelable, so it can pass between Android components.
 * The parcel constructor and writeToParcel must handle the same fields in the same order: timerId,
 * eventId, startTime, endTime, progNum, progName, themeCode, title, shortinfo. That order differs
 * from the declaration order. The list of timers comes from the native requestTimersList, and this
 * class's static block loads mecarc.
 */
package de.zentanor.android.library.mecarc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TvTimer implements Parcelable {
  public String progName;
  public String title;
  public String shortinfo;

  public int timerId;
  public int eventId;
  public int[] themeCode;
  public int startTime;
  public int endTime;
  public int progNum;

  public TvTimer() {

  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, and moving any one read shifts
   * every later field.
   */
  protected TvTimer(final Parcel in) {
    timerId = in.readInt();
    eventId = in.readInt();
    startTime = in.readInt();
    endTime = in.readInt();
    progNum = in.readInt();
    progName = in.readString();
    // createIntArray returns null when writeIntArray was given null, so a missing themeCode
    // survives the round trip.
    themeCode = in.createIntArray();
    title = in.readString();
    shortinfo = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeInt(timerId);
    dest.writeInt(eventId);
    dest.writeInt(startTime);
    dest.writeInt(endTime);
    dest.writeInt(progNum);
    dest.writeString(progName);
    dest.writeIntArray(themeCode);
    dest.writeString(title);
    dest.writeString(shortinfo);
  }

  public static final Creator<TvTimer> CREATOR = new Creator<TvTimer>() {
    @Override
    public TvTimer createFromParcel(final Parcel in) {
      return new TvTimer(in);
    }

    @Override
    public TvTimer[] newArray(final int size) {
      return new TvTimer[size];
    }
  };

  static {
    System.loadLibrary("mecarc");
  }

  public native static List<TvTimer> requestTimersList(String id);
}
