/*
 * Plain holder for one EPG alarm: a row id, the event it points to, a start time, a title and a
 * station name.
 */
package de.zentanor.android.mecaremote.models.content;

public class EpgAlarm {
    public int id;
    public int eventId;
    public int startTime;
    public String title;
    public String stationName;

    public EpgAlarm(int id, int eventId, int startTime, String title, String stationName) {
        this.id = id;
        this.eventId = eventId;
        this.startTime = startTime;
        this.title = title;
        this.stationName = stationName;
    }

    /**
     * Sets only eventId, so id and startTime stay 0 and both strings stay null.
     */
    public EpgAlarm(int eventId) {
        this.eventId = eventId;
    }
}
