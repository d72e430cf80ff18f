/*
 * Shows a detail dialog for one station's current program and the one after it, built from values
 * passed in the fragment arguments, and lets the user create a recording timer for either program.
 * onCreateDialog inflates the layout and, only when arguments exist, hands them to
 * fillEpgDetailView. That method binds the views through initDialogViews, fills the texts and
 * wires both record icons. Each record icon opens a confirmation dialog whose positive button
 * computes start and end values and passes them to createRecordTimer, which wraps them in an
 * EpgEvent and an ExternEpgEvent.
 */
package de.zentanor.android.mecaremote.fragments.dialogfragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.models.content.ExternEpgEvent;
import de.zentanor.android.mecaremote.utils.ViewHelper;

public class EpgDetailDialogFragment extends DialogFragment {

    /**
     * Argument keys read by fillEpgDetailView: the *_INT keys and STATION_UID are read with
     * getInt, so a missing one yields 0, and the rest with getString, so a missing one yields
     * null.
     */
    public static final String STATION_UID = "station_uid";
    public static final String STATION_NAME = "station_name";
    public static final String EPG_NOW_TITLE = "epg_title_now";
    public static final String EPG_NOW_START = "epg_start_now";
    public static final String EPG_NOW_START_INT = "epg_start_now_int";
    public static final String EPG_NOW_END = "epg_end_now";
    public static final String EPG_NOW_SHORTINFO = "epg_shortinfo_now";
    public static final String EPG_NOW_LONGINFO = "epg_longinfo_now";
    public static final String EPG_NOW_DURATION_INT = "epg_duration_now_int";
    public static final String EPG_NEXT_TITLE = "epg_title_next";
    public static final String EPG_NEXT_START = "epg_start_next";
    public static final String EPG_NEXT_END = "epg_end_next";
    public static final String EPG_NEXT_SHORTINFO = "epg_shortinfo_next";
    public static final String EPG_NEXT_LONGINFO = "epg_longinfo_next";
    public static final String EPG_NEXT_DURATION_INT = "epg_duration_next_int";

    /**
     * These view references are assigned only in initDialogViews, so they stay null when the
     * fragment has no arguments.
     */
    private TextView tvEpgNowTitle;
    private TextView tvEpgNowTime;
    private TextView tvEpgNowShortinfo;
    private TextView tvEpgNowLonginfo;
    private ImageView ivEpgNowRecord;
    private LinearLayout llEpgNextInformation;
    private TextView tvEpgNextTitle;
    private TextView tvEpgNextTime;
    private TextView tvEpgNextShortinfo;
    private TextView tvEpgNextLonginfo;
    private ImageView ivEpgNextRecord;

    /**
     * Builds an EpgEvent from the given times, station and texts, with an empty theme code array
     * and a fixed event id. It wraps the event together with the TV udn and the station name in an
     * ExternEpgEvent, and lets that object create the timer with the given context.
     */
    private void createRecordTimer(int startTime, int endTime, int station, Context c, String udn, String title, String stationName,
                                   String shortinfo, String longinfo) {
        int[]themeCode = {};
        EpgEvent event = new EpgEvent();
        event.startTime = startTime;
        event.endTime = endTime;
        event.station = station;
        event.title = title;
        event.shortinfo = shortinfo;
        event.longinfo = longinfo;
        event.themeCode = themeCode;
        event.eventId = 99999;
        ExternEpgEvent externEvent = new ExternEpgEvent(event, udn, stationName);
        externEvent.createRecordTimerForExternEvent(externEvent, c);
    }

    private void fillEpgDetailView(View v, Bundle b) {
        final Context c = getContext();
        final String epgNowTitle = b.getString(EPG_NOW_TITLE);
        final String epgNowStart = b.getString(EPG_NOW_START);
        final String epgNowEnd = b.getString(EPG_NOW_END);
        final String epgNowShortinfo = b.getString(EPG_NOW_SHORTINFO);
        final String epgNowLonginfo = b.getString(EPG_NOW_LONGINFO);
        final String epgNextTitle = b.getString(EPG_NEXT_TITLE);
        final String epgNextStart = b.getString(EPG_NEXT_START);
        final String epgNextEnd = b.getString(EPG_NEXT_END);
        final String epgNextShortinfo = b.getString(EPG_NEXT_SHORTINFO);
        final String epgNextLonginfo = b.getString(EPG_NEXT_LONGINFO);
        final int stationUid = b.getInt(STATION_UID);
        // Only the start of the current program is passed in; the start of the next program is
        // derived from it below by adding the current duration.
        final int epgStartNowInt = b.getInt(EPG_NOW_START_INT);
        final int epgDurationNowInt = b.getInt(EPG_NOW_DURATION_INT);
        final int epgDurationNextInt = b.getInt(EPG_NEXT_DURATION_INT);
        final String stationName = b.getString(STATION_NAME);

        // This message resource is formatted later with title, start and end strings, in that
        // order.
        final String msg = c.getResources().getString(R.string.info_message_createRecordTimer);

        // The primary udn is read once, when the view is filled. Both positive buttons return
        // without creating a timer when it is null, even if a TV becomes primary while the dialog
        // is open.
        final String udnActiveTv = TvList.getPrimaryUdn();
        initDialogViews(v);
        ivEpgNowRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside this listener, this builder shadows the Bundle parameter b.
                AlertDialog.Builder b = new AlertDialog.Builder(c);
                b.setTitle(R.string.dialog_title_createRecordTimer);
                final String d = String.format(msg, epgNowTitle, epgNowStart, epgNowEnd);
                b.setMessage(d);

                b.setPositiveButton(R.string.button_text_setTimer, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (udnActiveTv == null)
                            return;

                        int startTime = epgStartNowInt;
                        // The end is the start plus the duration times 60. For example, a start of
                        // 1000 and a duration of 30 give 1000 + 1800 = 2800.
                        int endTime = startTime + epgDurationNowInt * 60;
                        createRecordTimer(startTime, endTime, stationUid, c, udnActiveTv, epgNowTitle,
                                stationName, epgNowShortinfo, epgNowLonginfo);
                    }
                });
                b.setNegativeButton(android.R.string.cancel, null);
                b.create().show();
            }
        });
        ivEpgNextRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the first record button, this one fetches the context again at click time
                // and uses it both for the builder and for the timer.
                final Context nextContext = getContext();
                AlertDialog.Builder b = new AlertDialog.Builder(nextContext);
                b.setTitle(R.string.dialog_title_createRecordTimer);
                final String d = String.format(msg, epgNextTitle, epgNextStart, epgNextEnd);
                b.setMessage(d);

                b.setPositiveButton(R.string.button_text_setTimer, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (udnActiveTv == null)
                            return;

                        // The next program is taken to start where the current one ends. With a
                        // start of 1000, a current duration of 30 and a next duration of 45, start
                        // is 2800 and end is 2800 + 2700 = 5500.
                        int startTime = epgStartNowInt + epgDurationNowInt * 60;
                        int endTime = startTime + epgDurationNextInt * 60;
                        createRecordTimer(startTime, endTime, stationUid, nextContext, udnActiveTv, epgNextTitle,
                                stationName, epgNextShortinfo, epgNextLonginfo);
                    }
                });
                b.setNegativeButton(android.R.string.cancel, null);
                b.create().show();
            }
        });

        // One interval format serves both time lines and receives start, then end.
        String infoMessageTimeInterval = getString(R.string.info_message_timeInterval);

        tvEpgNowTitle.setText(epgNowTitle);
        tvEpgNowTime.setText(String.format(infoMessageTimeInterval, epgNowStart, epgNowEnd));
        tvEpgNowShortinfo.setText(epgNowShortinfo);
        tvEpgNowLonginfo.setText(epgNowLonginfo);

        // The whole next section is hidden when its title, start or end is missing. Shortinfo and
        // longinfo may be null and are set as they are.
        if (epgNextTitle == null || epgNextStart == null || epgNextEnd == null) {
            ViewHelper.setViewVisible(llEpgNextInformation, false);
        } else {
            tvEpgNextTitle.setText(epgNextTitle);
            tvEpgNextTime.setText(String.format(infoMessageTimeInterval, epgNextStart, epgNextEnd));
            tvEpgNextShortinfo.setText(epgNextShortinfo);
            tvEpgNextLonginfo.setText(epgNextLonginfo);
        }
    }

    /**
     * Must run before any of these fields is used; fillEpgDetailView calls it before it attaches
     * the listeners.
     */
    private void initDialogViews(View v) {
        tvEpgNowTitle = v.findViewById(R.id.epg_now_title);
        tvEpgNowTime = v.findViewById(R.id.epg_now_time);
        tvEpgNowShortinfo = v.findViewById(R.id.epg_now_shortInfo);
        tvEpgNowLonginfo = v.findViewById(R.id.epg_now_longInfo);
        ivEpgNowRecord = v.findViewById(R.id.epg_now_record);
        llEpgNextInformation = v.findViewById(R.id.epg_next_information);
        tvEpgNextTitle = v.findViewById(R.id.epg_next_title);
        tvEpgNextTime = v.findViewById(R.id.epg_next_time);
        tvEpgNextShortinfo = v.findViewById(R.id.epg_next_shortInfo);
        tvEpgNextLonginfo = v.findViewById(R.id.epg_next_longInfo);
        ivEpgNextRecord = v.findViewById(R.id.epg_next_record);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context c = getContext();
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        LayoutInflater inflater = LayoutInflater.from(c);
        View v = inflater.inflate(R.layout.dialog_epg_detail, null);

        // Without arguments, fillEpgDetailView is skipped, so the dialog shows the bare layout
        // with no title and no record listeners.
        Bundle args = getArguments();
        if (args != null) {
            fillEpgDetailView(v, args);
            b.setTitle(args.getString(STATION_NAME));
        }

        b.setView(v);

        return b.create();
    }
}
