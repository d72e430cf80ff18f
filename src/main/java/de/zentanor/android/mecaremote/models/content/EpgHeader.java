/*
 * Builds day-separator rows for the EPG list. create compares a new item's start time, in seconds,
 * with the previous item's start time, and returns a header only when hasSameDay reports a
 * different day; otherwise it returns null, which callers must skip. Headers hold weekday and date
 * text and report -1 as their event id and start time.
 */
package de.zentanor.android.mecaremote.models.content;

import android.content.Context;
import android.util.Log;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.utils.DateTimeHelper;

public class EpgHeader extends EpgListItem {
    private String weekday;
    private String date;

    private EpgHeader(String weekday, String date) {
        this.weekday = weekday;
        this.date = date;
    }

    public static EpgHeader create(Context context, int prevStartTime, int newStartTime) {
        // A negative prevStartTime means there is no previous item, so a header is always built;
        // if the day is today it gets the localized today label and a null date.
        if (prevStartTime < 0) { // first EpgEventItem -> create start Header
            String weekday;
            String date = null;
            // 1000L widens seconds to milliseconds as a long, because 1,700,000,000 * 1000 would
            // overflow an int.
            if (DateTimeHelper.isDateToday(newStartTime * 1000L)) {
                weekday = context.getResources().getString(R.string.spinner_item_today);
            } else {
                weekday = DateTimeHelper.getFormattedDate(newStartTime * 1000L, "EEEE");
                date = DateTimeHelper.getFormattedDate(newStartTime * 1000L, "dd.MM.yyyy");
            }
            Log.i("Header: ", weekday + ", " + date);
            return new EpgHeader(weekday, date);
        } else {
            if (!DateTimeHelper.hasSameDay(prevStartTime * 1000L, newStartTime * 1000L)) {
                String weekday = DateTimeHelper.getFormattedDate(newStartTime * 1000L, "EEEE");
                String date = DateTimeHelper.getFormattedDate(newStartTime * 1000L, "dd.MM.yyyy");
                return new EpgHeader(weekday, date);
            }
        }

        return null;
    }

    @Override
    public ItemType getItemType() {
        return ItemType.EPG_HEADER;
    }

    @Override
    public int getEventId() {
        return -1;
    }

    @Override
    public int getStartTime() {
        return -1;
    }

    public String getWeekday() {
        return weekday;
    }

    public String getDate() {
        return date;
    }
}
