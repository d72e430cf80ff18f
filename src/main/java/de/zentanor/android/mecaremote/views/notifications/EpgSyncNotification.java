/*
 * Posts the ongoing progress notification for syncing EPG events and the station table, all under
 * the one id NOTIFY_SYNC_EPG_EVENTS, so each call replaces the one before. syncEpgEvents and
 * syncStationTable show an indeterminate bar, and updateEpgEventSyncProgress then shows a
 * determinate bar with the current station. initChannels creates the "default" channel that these
 * builders and the EPG alarm notification use; only syncStationTable calls it itself.
 */
package de.zentanor.android.mecaremote.views.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.zentanor.android.mecaremote.R;

public class EpgSyncNotification {
    /**
     * Public so callers can pass it to cancel when the sync ends.
     */
    public static final int NOTIFY_SYNC_EPG_EVENTS = 2;

    private NotificationManager notificationManager;
    private Context context;
    private Resources res;

    // Pending intent flags
    private final int pendingFlag;

    public EpgSyncNotification(Context context){
        this.context = context;
        res = context.getResources();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingFlag = PendingIntent.FLAG_CANCEL_CURRENT;
        }
    }

    /**
     * Removes whichever notification id is passed, not only the sync one.
     */
    public void cancel(int id){
        notificationManager.cancel( id );
    }

    public void initChannels(Context context) {
        // Notification channels exist only from API 26 (O); on older devices the builders ignore
        // the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so this may run
        // before every post.
        NotificationChannel channel = new NotificationChannel(
                "default",
                "Channel name",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Channel description");
        manager.createNotificationChannel(channel);
    }

    public void syncEpgEvents(){
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default");

        // Ongoing keeps the user from swiping it away, progress (0, 0, true) gives an
        // indeterminate bar, and only-alert-once keeps the repeated posts of one sync from
        // alerting again.
        notificationBuilder
                .setSmallIcon(R.drawable.ic_sync_white)
                .setColor(ContextCompat.getColor(context, R.color.brand_primary))
                .setTicker(res.getString(R.string.action_title_syncEpgEvents))
                .setOngoing(true)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setContentTitle(res.getString(R.string.notification_title_syncEpgEvents))
                .setContentInfo("")
                .setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent("de.zentanor.android.mecaremote.EPG_SYNC_RESULT"), pendingFlag));

        notificationManager.notify(NOTIFY_SYNC_EPG_EVENTS, notificationBuilder.build());
    }

    public void syncStationTable(){

        // Makes sure the "default" channel exists before the post below on Android O and later.
        initChannels(context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default");

        notificationBuilder
                .setSmallIcon(R.drawable.ic_sync_white)
                .setColor(ContextCompat.getColor(context, R.color.brand_primary))
                .setTicker(res.getString(R.string.action_title_syncEpgEvents))
                .setOngoing(true)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setContentTitle(res.getString(R.string.notification_title_syncStationTable))
                .setContentInfo("")
                .setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent("de.zentanor.android.mecaremote.EPG_SYNC_RESULT"), pendingFlag));

        notificationManager.notify(NOTIFY_SYNC_EPG_EVENTS, notificationBuilder.build());
    }

    /**
     * For example, station index 3 of 10 fills the subtext format with 3, 10 and the station name,
     * and progress 40 with max 100 draws a 40 % bar; setProgress takes max first.
     */
    public void updateEpgEventSyncProgress(String stationName, int progressStationIndex, int stationCount, int progress, int max){
        String progressInfo = String.format( res.getString(R.string.notification_info_syncStationProgress), progressStationIndex, stationCount, stationName);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default");

        notificationBuilder
                .setSmallIcon(R.drawable.ic_sync_white)
                .setColor(ContextCompat.getColor(context, R.color.brand_primary))
                .setTicker(res.getString(R.string.action_title_syncEpgEvents))
                .setOngoing(true)
                .setProgress(max, progress, false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setContentTitle(res.getString(R.string.notification_title_syncEpgEvents))
                .setSubText( progressInfo )
                .setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent("de.zentanor.android.mecaremote.EPG_SYNC_RESULT"), pendingFlag));

        // Same id as the indeterminate notification, so the bar replaces it in place.
        notificationManager.notify(NOTIFY_SYNC_EPG_EVENTS, notificationBuilder.build());
    }
}
