/*
 * Record loads no library itself, so its two native methods need mecarc already loaded by another
 * class.
 */
package de.zentanor.android.library.mecarc;

public class Record {

  public static native int createTimer(String id, int progNum, int startTime, int durationMinutes);

  public static native int deleteTimer(String id, int timerId);
}
