/*
 * Wraps one EPG event as an event row of the EPG list. The row takes its id and start time from
 * the wrapped event, and it carries a show-more/less flag. A static helper turns theme codes into
 * genre text.
 */
package de.zentanor.android.mecaremote.models.content;

import android.content.Context;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.library.mecarc.EpgGenre;

public class EpgEventItem extends EpgListItem {
    private EpgEvent epgEvent;
    /**
     * Starts true, and only the setter changes it.
     */
    private boolean showMoreLessEnabled = true;

    public EpgEventItem(EpgEvent epgEvent) {
        this.epgEvent = epgEvent;
    }

    @Override
    public ItemType getItemType() {
        return ItemType.EPG_EVENT_ITEM;
    }

    @Override
    public int getEventId() {
        return epgEvent.eventId;
    }

    @Override
    public int getStartTime() {
        return epgEvent.startTime;
    }

    public EpgEvent getEpgEvent() {
        return epgEvent;
    }

    public boolean isShowMoreLessEnabled() {
        return showMoreLessEnabled;
    }

    public void setShowMoreLessEnabled(boolean showMoreLessEnabled) {
        this.showMoreLessEnabled = showMoreLessEnabled;
    }

    /**
     * Joins the genre text of each code and skips codes whose text is null, with a space after
     * each one, so two named codes give "A B " with a trailing space and an empty array gives "".
     */
    public static String themeCodeToString(Context context, int[] themeCodes) {
        StringBuilder themeListSb = new StringBuilder();
        for (int themeCode : themeCodes) {
            String themeString = EpgGenre.fromThemeCode(themeCode).getString(context);
            if (themeString != null) {
                themeListSb.append(themeString);
                themeListSb.append(" ");
            }
        }
        return themeListSb.toString();
    }
}
