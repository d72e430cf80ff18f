/*
 * Shows EPG alarms as one system notification that turns into an inbox list once more than one
 * alarm has been posted. A single instance from getInstance keeps the alarms shown since the last
 * cancel; showAlarm appends to that list and reposts under the same id, replacing what was on
 * screen, and cancel empties the list and removes the notification. Tapping opens the EPG screen
 * through an implicit intent with its parent stack, and dismissing broadcasts EPG_ALARM_DISMISSED
 * to EpgAlarmDismissReceiver.
 */
package de.zentanor.android.mecaremote.views.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.content.EpgAlarm;
import de.zentanor.android.mecaremote.network.receiver.EpgAlarmDismissReceiver;

import java.util.ArrayList;
import java.util.List;

public class EpgAlarmNotification {
    /**
     * Action of the broadcast sent when the user dismisses the alarm notification.
     */
    public static final String EPG_ALARM_DISMISSED = "de.zentanor.android.mecaRemote.epg_main.EPG_ALARM_DISMISSED";

    /** Notification id for epg alarms */
    private static final int EPG_ALARM_NOTIFICATION = 3;

    private NotificationManager notificationManager;
    private Context context;
    private Resources res;

    /**
     * Created by the first getInstance call, whose Context it keeps; contexts passed later are
     * ignored.
     */
    private static EpgAlarmNotification instance;

    /**
     * Alarms posted since the last cancel, in posting order; adding the same alarm twice lists it
     * twice.
     */
    private List<EpgAlarm> notifiedAlarms;

    /**
     * Vibration timings in milliseconds; in the pattern built from them the entries alternate off
     * and on, starting with off.
     */
    private static final long VIBRATE_PAUSE_SHORT = 110;
    private static final long VIBRATE_PAUSE_LONG = 550;
    private static final long VIBRATE_DURATION = 260;

    // Pending intent flags
    final int pendingFlag;


    private EpgAlarmNotification(Context context) {
        this.context = context;
        this.res = context.getResources();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifiedAlarms = new ArrayList<>();

        // FLAG_IMMUTABLE exists only from API 23 (M), so older devices get FLAG_CANCEL_CURRENT.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingFlag = PendingIntent.FLAG_CANCEL_CURRENT;
        }

    }

    public static EpgAlarmNotification getInstance(Context context){
        if(instance == null){
            instance = new EpgAlarmNotification(context);
        }
        return instance;
    }

    private NotificationCompat.InboxStyle createInboxNotification(List<EpgAlarm> alarms){
        // The count is the list size, so with three alarms the title is formatted with 3.
        String bigContentTitle = String.format(res.getString(R.string.notification_title_alarmCount), alarms.size());

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        inbox.setBigContentTitle(bigContentTitle);
        // One line per alarm, oldest first.
        for (EpgAlarm alarm : alarms) {
            String inboxText = String.format(res.getString(R.string.notification_line_alarmEpgEvent),
                    alarm.stationName,
                    EpgEvent.formatTime(alarm.startTime),
                    alarm.title);
            inbox.addLine(inboxText);
        }

        return inbox;
    }

    public void cancel(){
        // Emptied first so the next showAlarm starts again with a single-alarm notification.
        notifiedAlarms.clear();
        notificationManager.cancel(EPG_ALARM_NOTIFICATION);
    }

    public void showAlarm(EpgAlarm alarm){
        if (alarm == null) {
            return;
        }

        // Added before building so the inbox below already holds this alarm.
        notifiedAlarms.add(alarm);

        String tickerText = String.format(res.getString(R.string.notification_ticker_alarmEpgEvent),
                EpgEvent.formatTime(alarm.startTime),
                alarm.title);
        String contentText = String.format(res.getString(R.string.notification_text_alarmEpgEvent),
                EpgEvent.formatTime(alarm.startTime),
                alarm.stationName);

        Intent intentShowEpgFragment = new Intent("de.zentanor.android.mecaremote.epg_main.SHOW_EPG_FRAGMENT");
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addNextIntentWithParentStack(intentShowEpgFragment);
        // Request code 0 with a fixed intent means each call yields the same PendingIntent for
        // opening the screen.
        PendingIntent intentOpen = taskStackBuilder.getPendingIntent(0, pendingFlag);

        Intent intentDelete = new Intent(EPG_ALARM_DISMISSED, null, context, EpgAlarmDismissReceiver.class);
        PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(context, 0, intentDelete, pendingFlag);

        // The "default" channel is created by EpgSyncNotification.initChannels on Android O and
        // later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default");

        // The vibration pattern is wait 110, buzz 260, wait 110, buzz 260, wait 550, buzz 260,
        // wait 110, buzz 260: two double pulses, 1920 ms in all.
        notificationBuilder
                .setContentTitle(alarm.title)
                .setContentText( contentText )
                .setSmallIcon(R.drawable.ic_notify_alarm)
                .setColor(ContextCompat.getColor(context, R.color.brand_primary))
                .setTicker( tickerText )
                .setCategory(Notification.CATEGORY_ALARM)
                // Both - category and priority is set for NotificationManager
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel( true )
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setVibrate(new long[] {
                        VIBRATE_PAUSE_SHORT,
                        VIBRATE_DURATION,
                        VIBRATE_PAUSE_SHORT,
                        VIBRATE_DURATION,
                        VIBRATE_PAUSE_LONG,
                        VIBRATE_DURATION,
                        VIBRATE_PAUSE_SHORT,
                        VIBRATE_DURATION,
                })
                .setContentIntent( intentOpen )
                .setDeleteIntent(pendingIntentDelete);

        // With one alarm the title and text describe it; from the second on the expanded view
        // lists all, while the collapsed view still shows the newest alarm.
        if(notifiedAlarms.size() > 1){
            notificationBuilder.setStyle(createInboxNotification(notifiedAlarms));
        }
        // The fixed id makes each post replace the previous alarm notification.
        notificationManager.notify(EPG_ALARM_NOTIFICATION, notificationBuilder.build());
    }
}
