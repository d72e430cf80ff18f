/*
 * Base type for EPG list rows: each row reports its kind, an event id and a start time.
 */
package de.zentanor.android.mecaremote.models.content;

public abstract class EpgListItem {
    public enum ItemType {
        EPG_HEADER(0),
        EPG_EVENT_ITEM(1),
        EPG_ALARM_ITEM(2),
        EPG_RECORD_TIMER_ITEM(3);
        public int value;

        ItemType(int value) {
            this.value = value;
        }

        /**
         * Searches the four kinds in order by numeric value, so any value outside 0 to 3 returns
         * null.
         */
        public static ItemType fromValue(int value) {
            for (ItemType type : ItemType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public abstract ItemType getItemType();
    public abstract int getEventId();
    public abstract int getStartTime();
}
