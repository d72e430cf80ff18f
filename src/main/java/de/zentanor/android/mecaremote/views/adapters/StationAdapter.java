/*
 * Lists TV stations with position number, name and the current EPG programme, and highlights the
 * station whose uid equals currentStationId. getView looks up each station's EpgNowNext by uid.
 * When an end time exists, the row's more icon opens a popup. The popup leads either to
 * showEpgDetail, which packs the EPG into a Bundle for EpgDetailDialogFragment, or to recordNow,
 * which asks for confirmation and then creates a timer on the primary receiver's host. A
 * ProgramListener, if set, is told on every row bind.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import de.zentanor.android.library.mecarc.EpgNowNext;
import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Record;
import de.zentanor.android.library.mecarc.Station;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.dialogfragments.EpgDetailDialogFragment;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.utils.ViewHelper;

import java.util.List;

public class StationAdapter extends BaseAdapter {

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView tvStationPosition;
        TextView tvStationName;
        TextView tvEpgNowTitle;
        TextView tvEpgNowEnd;
        ImageView ivStationMore;

        public ViewHolder(View view) {
            tvStationPosition = view.findViewById(R.id.station_position);
            tvStationName = view.findViewById(R.id.station_name);
            tvEpgNowTitle = view.findViewById(R.id.epg_now_title);
            tvEpgNowEnd = view.findViewById(R.id.epg_now_end);
            ivStationMore = view.findViewById(R.id.station_more);
        }
    }

    /**
     * Called from getView each time a row is bound.
     */
    public interface ProgramListener {
        void onProgramRequested();
    }

    private List<Station> stations;
    /**
     * Now/next EPG per station, keyed by station uid. It may be null, in which case every row
     * shows the no-EPG text.
     */
    private SparseArray<EpgNowNext> info;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Resolved once in the constructor and reused for every row without current EPG.
     */
    private String noEpgInfoAvailable;
    /**
     * Supplies the fragment manager for the detail dialog; when it is null, the dialog is not
     * shown.
     */
    private FragmentActivity activity;
    // uid of the current station, whose list item is highlighted
    public int currentStationId;
    private ProgramListener listener;

    public StationAdapter(
            Context context,
            FragmentActivity activity,
            List<Station> stations,
            SparseArray<EpgNowNext> info,
            int currentStation) {

        this.stations = stations;
        this.info = info;
        this.activity = activity;
        this.context = context;
        this.currentStationId = currentStation;
        inflater = LayoutInflater.from(context);
        noEpgInfoAvailable = context.getString(R.string.info_message_noEpgAvailable);
        listener = null;
    }

    /**
     * Asks for confirmation. On the positive button it creates a record timer on the station for
     * the current programme's start and duration. Nothing is recorded if no primary receiver UDN
     * is known when the button is pressed.
     */
    private void recordNow(final Station station, final EpgNowNext epg) {
        String message = context.getResources().getString(R.string.info_message_createRecordTimerNow);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_recordNow);
        // The string resource is a format whose placeholder takes the current title.
        builder.setMessage(String.format(message, epg.getTitleNow()));
        builder.setPositiveButton(R.string.button_text_startRecord, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Looked up at click time, not when the dialog is built, so the receiver primary
                // at that moment is used.
                String udn = TvList.getPrimaryUdn();
                if (udn == null) {
                    return;
                }
                String host = MecaRemoteControl.getHost(udn);
                Record.createTimer(host, station.uid, epg.start, epg.durationNow);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setEpgInfo(TextView view, EpgNowNext info) {
        // start is treated as seconds and durationNow as minutes, giving epoch milliseconds to
        // compare with currentTimeMillis. For example, start 1000 and duration 30 give (1000 +
        // 1800) * 1000 = 2,800,000 ms.
        long end = (info.start + info.durationNow*60) * 1000L;
        long now = System.currentTimeMillis();
        String channelInfo;
        // Once the programme has ended, its stale title gives way to the no-EPG text.
        if (end > now) {
            channelInfo = info.getTitleNow();
        } else {
            channelInfo = noEpgInfoAvailable;
        }
        view.setText(channelInfo);
    }

    private void showEpgDetail(Station station, EpgNowNext epg) {
        String epgTitleNow = epg.getTitleNow();
        String epgStartNow = epg.getNowStartTime(context);
        String epgEndNow = epg.getNowEndTime(context);

        String epgTitleNext = epg.getTitleNext();
        String epgStartNext = epg.getNextStartTime(context);
        String epgEndNext = epg.getNextEndTime(context);

        // Empty now fields mean the EPG is out of date. The toast reports it, and
        // notifyDataSetChanged redraws the rows so setEpgInfo checks them against the current time
        // again.
        if(epgTitleNow.length() == 0 || epgStartNow.length() == 0 || epgEndNow.length() == 0) {
            Toast.makeText(
                    context, R.string.toast_epgOutdated, Toast.LENGTH_LONG).show();
            notifyDataSetChanged();

            return;
        }

        // Display strings go in together with the raw start and duration integers.
        Bundle args = new Bundle();
        args.putString("station_name", station.getName());
        args.putInt("station_uid", station.uid);
        args.putString("epg_title_now", epgTitleNow);
        args.putString("epg_start_now", epgStartNow);
        args.putString("epg_end_now", epgEndNow);
        args.putString("epg_shortinfo_now", epg.shortInfoNow);
        args.putString("epg_longinfo_now", epg.longInfoNow);
        args.putInt("epg_start_now_int", epg.start);
        args.putInt("epg_duration_now_int", epg.durationNow);

        // The next-programme keys are added only when all three next strings are non-empty;
        // otherwise they are absent from the bundle.
        if(
                epgTitleNext.length() > 0 &&
                epgStartNext.length() > 0 &&
                epgEndNext.length() > 0) {

            args.putString("epg_title_next", epgTitleNext);
            args.putString("epg_start_next", epgStartNext);
            args.putString("epg_end_next", epgEndNext);
            args.putString("epg_shortinfo_next", epg.shortInfoNext);
            args.putString("epg_longinfo_next", epg.longInfoNext);
            args.putInt("epg_duration_next_int", epg.durationNext);
        }
        if (activity == null) {
            return;
        }
        EpgDetailDialogFragment epgDetailDialog = new EpgDetailDialogFragment();
        epgDetailDialog.setArguments(args);
        epgDetailDialog.show(activity.getSupportFragmentManager(), "EpgDetailDialog");
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // make items recyclable
        ViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_station, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Station station = stations.get(position);
        // TODO how can a station be null?
        if (station == null) {
            return convertView;
        }
        // Numbering is one-based: position 0 shows "1".
        holder.tvStationPosition.setText(String.valueOf(position + 1));
        holder.tvStationName.setText(station.getName());

        // Fires on every bind, so scrolling calls it repeatedly.
        if (listener != null) {
            listener.onProgramRequested();
        }

        // Both branches set a background because a recycled row may still carry another station's
        // highlight.
        if(station.uid == this.currentStationId) {
            holder.tvStationPosition.setBackgroundResource(R.drawable.station_number_current);
        } else {
            // clear background
            holder.tvStationPosition.setBackgroundResource(R.drawable.station_number_background);
        }

        if (info != null) {
            EpgNowNext epg = info.get(station.uid);
            if (epg != null) {
                setEpgInfo(holder.tvEpgNowTitle, epg);
                String epgEndNow = epg.getNowEndTime(context);
                holder.tvEpgNowEnd.setText(epgEndNow);

                // An empty end time hides the more icon, so the popup can only be opened for
                // usable EPG.
                if(epgEndNow.length() > 0) {
                    ViewHelper.setViewVisible(holder.ivStationMore, true);
                    // A new listener is set on each bind and replaces the one from the row's
                    // previous station; it captures this row's station and epg.
                    holder.ivStationMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu menu = new PopupMenu(context, v);
                            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    int itemId = item.getItemId();
                                    if (itemId == R.id.station_epg_detail) {
                                        showEpgDetail(station, epg);
                                        return true;
                                    } else if (itemId == R.id.station_record_now) {
                                        recordNow(station, epg);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            menu.inflate(R.menu.station_popup);
                            menu.show();
                        }
                    });
                } else {
                    ViewHelper.setViewVisible(holder.ivStationMore, false);
                }
                // Returns early so the no-EPG fallback below is skipped.
                return convertView;
            }
        }
        // Reached when info is null or has no entry for the uid. All three views are reset, so a
        // recycled row shows no other station's EPG.
        holder.tvEpgNowTitle.setText(noEpgInfoAvailable);
        holder.tvEpgNowEnd.setText("");
        ViewHelper.setViewVisible(holder.ivStationMore, false);
        return convertView;
    }

    public void setProgramListener(ProgramListener listener) {
        this.listener = listener;
    }
}
