package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.content.EpgEventItem;
import de.zentanor.android.mecaremote.models.content.EpgHeader;
import de.zentanor.android.mecaremote.models.content.EpgListItem;
import de.zentanor.android.mecaremote.models.database.EpgAlarmsTable;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgRecordTimersTable;
import de.zentanor.android.mecaremote.utils.ViewHelper;

import java.util.List;

/**
 * Adapter to populate EPG {@link androidx.recyclerview.widget.RecyclerView}.
 */
public class EpgDetailAdapter extends RecyclerView.Adapter<EpgDetailAdapter.EpgViewHolder> {

    private static final String CANONICAL_URL = "https://fb.me/APP_LINK_ID?event=";

    public String youtubeLink = "";

    public static String VIDEO_ID;

    private View thisView;
    /**
     * Reference to the {@link EpgAlarmsTable} to access alarms.
     */
    private EpgAlarmsTable alarmsTable;
    /**
     * Reference to the {@link EpgRecordTimersTable} to access application record timers.
     */
    private EpgRecordTimersTable recordTimersTable;
    /**
     * Simple context
     */
    Context context;
    /**
     * Source of epg data containing titles. A mixture of {@link EpgHeader} items and {@link EpgEventItem}.
     */
    private List<EpgListItem> epgItems;


    /**
     * This stays null until setOnEpgActionListener is called. The button handlers check for null
     * and then do nothing.
     */
    private OnEpgActionListener listener;

    public static class EpgDetailViewHolder extends EpgViewHolder {
        View thisView;
        public TextView tvTime;
        public TextView tvTitle;
        public TextView tvShortInfo;
        public TextView tvLongInfo;
        public TextView tvGenre;
        public Button btnShare;
        public Button btnRecord;
        public Button btnRemind;
        public ImageButton btnMoreLess;
        public ImageView ivSubtitles;
        public ImageView ivSurroundSound;
        public ImageView ivRecordTimer;
        public ImageView ivRecordTimerNow;

        public EpgDetailViewHolder(View thisView) {
            super(thisView);
            this.thisView = thisView;
            tvTime = thisView.findViewById(R.id.time);
            tvTitle = thisView.findViewById(R.id.title);
            tvShortInfo = thisView.findViewById(R.id.shortInfo);
            tvLongInfo = thisView.findViewById(R.id.longInfo);
            tvGenre = thisView.findViewById(R.id.genre);
            btnRecord = thisView.findViewById(R.id.btn_record);
            btnRemind = thisView.findViewById(R.id.btn_remind);
            btnShare = thisView.findViewById(R.id.btn_share);
            btnMoreLess = thisView.findViewById(R.id.btn_more_less);
            ivSubtitles = thisView.findViewById(R.id.iv_subtitle);
            ivSurroundSound = thisView.findViewById(R.id.iv_surround_sound);
            ivRecordTimer = thisView.findViewById(R.id.iv_record_timer_pending);
            ivRecordTimerNow = thisView.findViewById(R.id.iv_record_timer_now);
        }
    }

    static class EpgHeaderViewHolder extends EpgViewHolder {
        public TextView tvWeekday;
        public TextView tvDate;

        public EpgHeaderViewHolder(View itemView) {
            super(itemView);

            tvWeekday = itemView.findViewById(R.id.weekday);
            tvDate = itemView.findViewById(R.id.date);
        }
    }

    /**
     * A base view holder used to close the class hierarchy of {@link EpgDetailAdapter}
     */
    static abstract class EpgViewHolder extends RecyclerView.ViewHolder {
        /**
         * The common base lets one adapter type parameter cover both header and event holders.
         */
        public EpgViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * All actions done on an {@link EpgEvent} can be overriden and reimplemented.
     */
    public interface OnEpgActionListener {

        /**
         * Defines an action to create a record timer.
         * @param epgEvent the {@link EpgEvent} to record later on.
         */
        void onCreateEpgRecordTimer(EpgEvent epgEvent);

        /**
         * Defines an action to remove a record timer.
         * @param epgEvent the {@link EpgEvent} to stop recording or cancel recording.
         */
        void onRemoveEpgRecordTimer(EpgEvent epgEvent);

        /**
         * Defines an action to create an alarm.
         * @param epgEvent the {@link EpgEvent} to remainder later on.
         */
        void onCreateEpgAlarm(EpgEvent epgEvent);

        /**
         * Defines an action to remove an alarm.
         * @param epgEvent the {@link EpgEvent} to stop remainding or cancel remaind.
         */
        void onRemoveEpgAlarm(EpgEvent epgEvent);

        /**
         * Defines an action to create a sharing String.
         * @param epgEvent the {@link EpgEvent} to share its title and description first.
         */
        void onCreateSharingContent(EpgEvent epgEvent);
    }

    /**
     * Constructor of this adapter.
     * @param epgItems source of epg data containing titles. A mixture of {@link EpgHeader} items and {@link EpgEventItem}.
     */
    public EpgDetailAdapter(List<EpgListItem> epgItems) {
        // The list is kept by reference. After it changes, the matching notify calls are needed
        // before the view shows the change.
        this.epgItems = epgItems;
    }

    /**
     * Renews the view for an {@link EpgDetailViewHolder} after its binding.
     * @param holder The {@link EpgDetailViewHolder} to bind the model onto.
     * @param item The {@link EpgEventItem} with the data to display.
     */
    private void bindEpgDetailViewHolder(EpgDetailViewHolder holder, EpgEventItem item) {
        // These are final locals so the anonymous listeners below can capture them.
        final Context context = holder.tvTitle.getContext();
        final EpgEvent epgEvent = item.getEpgEvent();
        final boolean showMoreLessEnabled = item.isShowMoreLessEnabled();

        // If the item has no event, nothing is bound.
        if (epgEvent == null) {
            return;
        }

        // onCreateViewHolder always runs before any bind, so both tables are set by this point.
        // Both flags are read at bind time, so after an alarm or timer changes, the row must be
        // rebound before its buttons switch action.
        final boolean hasRemind = alarmsTable.containsAlarmForEventId(epgEvent.eventId);
        final boolean hasRecordTimer = recordTimersTable.containsRecordTimerForEventId(epgEvent.eventId);
        String genre = EpgEventItem.themeCodeToString(context, epgEvent.themeCode);
        // The genre line is "<genre> | <duration>". For example, a theme text of "Sport" gives
        // "Sport | " followed by duration().
        genre = genre.concat(" | ");
        String time = String.format("%s - %s", epgEvent.getStartTime(), epgEvent.getEndTime());
        String genreTime = genre.concat(epgEvent.duration());

        // A long press on the sound or subtitle icon explains what it means through a toast.
        holder.ivSurroundSound.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (epgEvent.surroundSound) {
                    Toast.makeText(context, R.string.info_description_surroundSound, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.info_description_noSurroundSound, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        holder.ivSubtitles.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (epgEvent.subtitles) {
                    Toast.makeText(context, R.string.info_description_subtitles, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.info_description_noSubtitles, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        if (epgEvent.subtitles) {
            holder.ivSubtitles.setImageResource(R.drawable.cc_on);
        } else {
            holder.ivSubtitles.setImageResource(R.drawable.cc_off);
        }
        if (epgEvent.surroundSound) {
            holder.ivSurroundSound.setImageResource(R.drawable.stereo_on);
        } else {
            holder.ivSurroundSound.setImageResource(R.drawable.stereo_off);
        }

        // set the texts and actions of the views:
        holder.tvTime.setText(time);
        holder.tvTitle.setText(epgEvent.title);
        holder.tvShortInfo.setText(epgEvent.shortinfo);
        holder.tvLongInfo.setText(epgEvent.longinfo);
        holder.tvGenre.setText(genreTime);
        holder.btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }

                // The choice between removing and creating uses the state captured at bind time,
                // not the state at the moment of the click.
                if (hasRecordTimer) {
                    listener.onRemoveEpgRecordTimer(epgEvent);
                } else {
                    listener.onCreateEpgRecordTimer(epgEvent);
                }
            }
        });

        if (hasRecordTimer) {
            holder.btnRecord.setText(R.string.button_text_recordUnset);
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.brand_primary));

            // startTime is in epoch seconds, so the current time is divided by 1000 to match. For
            // example, a start of 1000 s with now at 1500 s shows the "recording now" icon; a
            // start later than now shows the pending icon.
            if (epgEvent.startTime <= System.currentTimeMillis() / 1000) {
                holder.ivRecordTimerNow.setVisibility(View.VISIBLE);
                holder.ivRecordTimer.setVisibility(View.INVISIBLE);
            } else {
                holder.ivRecordTimerNow.setVisibility(View.INVISIBLE);
                holder.ivRecordTimer.setVisibility(View.VISIBLE);
            }
        } else {
            // An event that is not being recorded hides both record icons and gets the black
            // title colour back.
            holder.btnRecord.setText(R.string.button_text_record);
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.ivRecordTimer.setVisibility(View.INVISIBLE);
            holder.ivRecordTimerNow.setVisibility(View.INVISIBLE);
        }
        holder.btnRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }

                if (hasRemind) {
                    listener.onRemoveEpgAlarm(epgEvent);
                } else {
                    listener.onCreateEpgAlarm(epgEvent);
                }
            }
        });
        holder.btnRemind.setText(hasRemind ? R.string.button_text_remindUnset : R.string.button_text_remind);

        holder.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCreateSharingContent(epgEvent);
                }
            }
        });

        holder.btnMoreLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The expanded or collapsed state is read from btnRecord's visibility. GONE counts
                // as collapsed, so the hiding done in showLess has to leave it GONE for this
                // toggle to expand.
                if(holder.btnRecord.getVisibility() == View.GONE) {
                    showMore(holder, context);
                } else {
                    showLess(holder, context);
                }
            }
        });

        // Visibility is first set from the content. If the row is collapsible, showLess below then
        // hides the extra views.
        ViewHelper.setViewVisible(holder.btnMoreLess, showMoreLessEnabled);
        ViewHelper.setViewVisible(holder.tvShortInfo, epgEvent.hasShortinfo());
        ViewHelper.setViewVisible(holder.tvGenre, epgEvent.themeCode.length > 0);
        ViewHelper.setViewVisible(holder.tvLongInfo, epgEvent.hasLonginfo());

        // This must run after the visibility calls above, so that a collapsible row starts
        // collapsed. Rows that are not collapsible keep their content-based visibility.
        if (showMoreLessEnabled) {
            showLess(holder, context);
        }
    }

    /**
     * Sets the views for an {@link EpgHeaderViewHolder} after its binding.
     * @param holder The {@link EpgHeaderViewHolder} to bind the model onto.
     * @param item The {@link EpgHeader} with the data to display.
     */
    private void bindEpgHeaderViewHolder(EpgHeaderViewHolder holder, EpgHeader item) {
        holder.tvWeekday.setText(item.getWeekday());
        holder.tvDate.setText(item.getDate());
    }

    /**
     * Hides some components of the view {@link EpgDetailViewHolder}.
     * @param holder an {@link EpgDetailViewHolder} to hide views of.
     * @param context to retrieve {@link ContextCompat#getDrawable(Context, int)}.
     */
    private void showLess(EpgDetailViewHolder holder, Context context) {
        ViewHelper.setViewVisible(holder.tvLongInfo, false);
        ViewHelper.setViewVisible(holder.tvGenre, false);
        ViewHelper.setViewVisible(holder.ivSubtitles, false);
        ViewHelper.setViewVisible(holder.ivSurroundSound, false);
        ViewHelper.setViewVisible(holder.btnRemind, false);
        ViewHelper.setViewVisible(holder.btnRecord, false);
        ViewHelper.setViewVisible(holder.btnShare, false);
        holder.btnMoreLess.setImageDrawable(ContextCompat.getDrawable(context,
                R.drawable.ic_expand_more));
    }

    /**
     * Shows some components of the view {@link EpgDetailViewHolder}.
     * @param holder an {@link EpgDetailViewHolder} to show views of.
     * @param context to retrieve {@link ContextCompat#getDrawable(Context, int)}.
     */
    private void showMore(EpgDetailViewHolder holder, Context context) {
        // Long info and genre reappear only if they had text from the last bind. This keeps empty
        // fields hidden when the row expands.
        ViewHelper.setViewVisible(holder.tvLongInfo, holder.tvLongInfo.getText().length() > 0);
        ViewHelper.setViewVisible(holder.tvGenre, holder.tvGenre.getText().length() > 0);
        ViewHelper.setViewVisible(holder.btnRemind, true);
        ViewHelper.setViewVisible(holder.btnRecord, true);
        ViewHelper.setViewVisible(holder.btnShare, true);
        ViewHelper.setViewVisible(holder.ivSubtitles, true);
        ViewHelper.setViewVisible(holder.ivSurroundSound, true);
        holder.btnMoreLess.setImageDrawable(ContextCompat.getDrawable(context,
                R.drawable.ic_expand_less));
    }

    @Override
    public int getItemCount() {
        return epgItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item type's value. onCreateViewHolder maps it back with
        // ItemType.fromValue, so both sides must use the same values.
        EpgListItem epgListItem = epgItems.get(position);
        return epgListItem.getItemType().value;
    }

    /**
     * Sets the listener performing all actions defined in {@link EpgDetailAdapter.OnEpgActionListener}.
     * @param listener the {@link de.zentanor.android.mecaremote.views.adapters.EpgDetailAdapter.OnEpgActionListener} to perform all regarding actions.
     */
    public void setOnEpgActionListener(final OnEpgActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(EpgViewHolder holder, int position) {
        if (holder == null) {
            return;
        }

        EpgListItem epgItem = this.epgItems.get(position);

        switch (epgItem.getItemType()) {
            case EPG_HEADER:
                bindEpgHeaderViewHolder((EpgHeaderViewHolder) holder, (EpgHeader) epgItem);
                break;
            case EPG_EVENT_ITEM:
                // These casts hold because the holder was created from the view type of this same
                // position's item.
                bindEpgDetailViewHolder((EpgDetailViewHolder) holder, (EpgEventItem) epgItem);
                break;
        }
    }

    @Override
    public EpgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        // The tables are fetched once from the database instance, on the first holder creation.
        // Binding depends on them being set.
        EpgDatabase database = EpgDatabase.getInstance(context);

        if (alarmsTable == null) {
            alarmsTable = database.getEpgAlarmsTable();
        }
        if (recordTimersTable == null) {
            recordTimersTable = database.getEpgRecordTimersTable();
        }

        EpgListItem.ItemType type = EpgListItem.ItemType.fromValue(viewType);
        View view;

        if (type == null) {
            return null;
        }

        switch (type) {
            case EPG_HEADER:
                view = inflater.inflate(R.layout.card_item_epg_event_header, parent, false);
                return new EpgHeaderViewHolder(view);
            case EPG_EVENT_ITEM:
                view = inflater.inflate(R.layout.card_item_epg_event, parent, false);
                return new EpgDetailViewHolder(view);
        }

        return null;
    }
}
