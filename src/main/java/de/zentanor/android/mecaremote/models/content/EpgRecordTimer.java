/*
 * Holds a recording timer for one EPG event: a row id, the event id, start and end times, the
 * timer id on the TV, title, station name and a sync flag.
 */
package de.zentanor.android.mecaremote.models.content;

public class EpgRecordTimer {
    public int id;
    public int eventId;
    public int startTime;
    public int endTime;
    public int timerIdOnTv;
    public String title;
    public String stationName;
    public boolean syncedWithTv;

    /**
     * The timerIdOnServer argument is stored in timerIdOnTv.
     */
    public EpgRecordTimer(int id, int eventId, int startTime, int endTime, int timerIdOnServer, String title, String stationName, boolean syncedWithTv) {
        this.id = id;
        this.eventId = eventId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timerIdOnTv = timerIdOnServer;
        this.title = title;
        this.stationName = stationName;
        this.syncedWithTv = syncedWithTv;
    }

    /**
     * All other fields stay at their defaults; insertInRecordTimer fills in the times and title
     * afterwards.
     */
    public EpgRecordTimer(int eventId) {
        this.eventId = eventId;
    }
}
