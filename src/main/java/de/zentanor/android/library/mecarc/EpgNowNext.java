/*
 * Holds the current and the following programme entry of one station and formats their times as
 * HH:mm for display. start is in Unix seconds and both durations are in minutes, so the next
 * programme ends at start + (durationNow + durationNext) * 60. The detail strings may be null or
 * empty, and the has...info checks treat both as absent. Titles are kept as raw bytes and decoded
 * on each call.
 */
package de.zentanor.android.library.mecarc;

import android.content.Context;

import java.util.Calendar;

public class EpgNowNext {
	public int start;
	public int station;
	public int durationNow;
	public byte[] titleNow;
	public String shortInfoNow;
	public String longInfoNow;
	public int durationNext;
	public byte[] titleNext;
	public String shortInfoNext;
	public String longInfoNext;
	
	static {
		// Runs once when the class is initialised, which happens before any of the static native
		// methods below can be called.
		System.loadLibrary("mecarc");
	}
	
	/**
	 * For example, start 1000, durationNow 30 and durationNext 45 give 1000 + 1800 + 2700 = 5500
	 * seconds. Once that moment has passed, an empty string is returned instead of a time.
	 */
	public String getNextEndTime(Context c) {
		String sTime = "";
		long lTime = start + durationNow*60 + durationNext*60;
		if (lTime*1000 > System.currentTimeMillis()) {
			Calendar cal = Calendar.getInstance(c.getResources().getConfiguration().locale);
			cal.setTimeInMillis(lTime * 1000);
			sTime = String.format("%02d:%02d",
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE));
		}
		
		return sTime;
	}
	
	/**
	 * The next programme starts exactly when the current one ends, so this shares getNowEndTime's
	 * empty result after that moment.
	 */
	public String getNextStartTime(Context c) {
		return getNowEndTime(c);
	}

	public String getNowEndTime(Context c) {
		String sTime = "";
		long lTime = start + durationNow*60;
		if (lTime*1000 > System.currentTimeMillis()) {
			Calendar cal = Calendar.getInstance(c.getResources().getConfiguration().locale);
			cal.setTimeInMillis(lTime * 1000);
			sTime = String.format("%02d:%02d",
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE));
		}
		
		return sTime;
	}
	
	public String getNowStartTime(Context c) {
		Calendar cal = Calendar.getInstance(c.getResources().getConfiguration().locale);
		// The 1000L literal makes the millisecond product a long, so large second values do not
		// overflow int.
		cal.setTimeInMillis(start * 1000L);
		return String.format("%02d:%02d",
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE));
	}
	
	public String getTitleNext() {
		return StringConverter.getStringOfCharCode(titleNext, 0);
	}
	
	public String getTitleNow() {
		return StringConverter.getStringOfCharCode(titleNow, 0);
	}
	
	public boolean hasLonginfoNext() {
		return (longInfoNext != null) && (longInfoNext.length() > 0);
	}
	
	public boolean hasLonginfoNow() {
		return (longInfoNow != null) && (longInfoNow.length() > 0);
	}
	
	public boolean hasShortinfoNext() {
		return (shortInfoNext != null) && (shortInfoNext.length() > 0);
	}
	
	public boolean hasShortinfoNow() {
		return (shortInfoNow != null) && (shortInfoNow.length() > 0);
	}
	
	// Native functions
	public static native String getAuthKey(String node);
	public static native boolean request(String node, int[] stations);
	public static native boolean requestDetail(String node, int station);
	public static native void setEpgNowNextListener(EpgNowNextListener l);
	
	// Native interface
	public interface EpgNowNextListener {
		void onEpgNowNextInfo(int station, EpgNowNext epg);
		void onEpgDetailInfo(int station, String shortInfoNow, String longInfoNow, String shortInfoNext, String longInfoNext);
	}
	
}
