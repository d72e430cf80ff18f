/*
 * Shows a media-style notification with controls for a UPnP renderer that is playing.
 * rendererAvailable stores the renderer's description URL, name and media title, then posts the
 * notification with Pause and Stop; updatePlayPause rebuilds it from those stored fields with Play
 * or Pause on the first button, so rendererAvailable must have run first. Each button broadcasts
 * PAUSE, PLAY or STOP to UpnpActionReceiver with the description URL as an extra, and tapping the
 * body opens MainActivity. cancel removes the notification and clears the application's reference
 * to this object.
 */
package de.zentanor.android.mecaremote.views.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.util.Log;

import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.network.receiver.UpnpActionReceiver;
import de.zentanor.android.mecaremote.utils.LocalUriInterpretation;

import java.io.Serializable;
import java.util.HashMap;

public class MediaPlayerNotification implements Serializable{
    /**
     * Channel id for the builder and for the channel created on Android O and later.
     */
    public static final String NOTIFY_CHANNEL_ID = "MEDIA_PLAYER_NOTIFICATION";
    /**
     * Fixed id, so every post from this class replaces the previous playback notification.
     */
    public static final int NOTIFY_MEDIA_PLAYER = 4;

    public static final String NOTIFY_CHANNEL_NAME = "Metz playback controls";

    private NotificationManager notificationManager;
    private Context context;

    private String uri;

    private LocalUriInterpretation localUriInterpretation;
    /**
     * Last built notification, returned by getNotificationInstance; null until rendererAvailable
     * runs.
     */
    public android.app.Notification notification;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Passed as the large icon; while null, no large icon is shown.
     */
    Bitmap thumbnail = null;
    private int pendingFlag;
    /**
     * Built in rendererAvailable on Android O and later and kept so updatePlayPause can register
     * it again.
     */
    NotificationChannel mChannel = null;
    /**
     * Title, renderer name and description URL stored by rendererAvailable and reused by
     * updatePlayPause.
     */
    String mMediaTitle = null;
    String mRendererName = null;
    String mRendererDescription = null;



    private static Intent getDefaultIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP reuses MainActivity when it is already on top; NEW_TASK lets a non-activity
        // context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    /**
     * Opens the path through the overload that takes request headers, here an empty map, and
     * returns the frame from getFrameAtTime, which may be null. Any exception is printed and
     * rethrown as a Throwable carrying its message, and the retriever is released in finally on
     * success and on failure.
     */
    public static Bitmap retriveVideoFrameFromVideo(String videoPath) throws Throwable {
        Bitmap bitmap = null;

        Log.i("MediaPlayerNotification", "Start getting image from video frame task...");
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try
        {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
            bitmap = mediaMetadataRetriever.getFrameAtTime();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)"+ e.getMessage());
        }
        finally
        {
            if (mediaMetadataRetriever != null)
            {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    public MediaPlayerNotification(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the intents are immutable, and FLAG_UPDATE_CURRENT lets a new renderer's
            // extras replace those of an existing PendingIntent; older devices cancel and recreate
            // it instead.
            this.pendingFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            this.pendingFlag = PendingIntent.FLAG_CANCEL_CURRENT;
        }
    }
    public MediaPlayerNotification(Context context, String uri, @Nullable LocalUriInterpretation localUriInterpretation) {
        this.context = context;
        this.uri = uri;
        // With a null argument the field keeps its default of null.
        if (localUriInterpretation != null) {
            this.localUriInterpretation = localUriInterpretation;
        }
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingFlag = PendingIntent.FLAG_CANCEL_CURRENT;
        }
    }

    public void cancel(int id) {
        notificationManager.cancel(id);
        ((MetzApplication) context.getApplicationContext()).setMediaPlayerNotification(null);
    }

    public android.app.Notification getNotificationInstance(){
        return notification;
    }

    /**
     * The three action intents share request code 0 but differ in action, so each gets its own
     * PendingIntent. Extras take no part in that comparison; FLAG_UPDATE_CURRENT puts the current
     * renderer into an existing one.
     */
    PendingIntent getPendingIntentPause(String rendererDescription){
        Intent intent = new Intent("de.zentanor.android.mecaremote.PAUSE");
        intent.putExtra("extra_renderer_desc_url", rendererDescription);
        intent.setClass(context, UpnpActionReceiver.class);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, pendingFlag);
    }
    PendingIntent getPendingIntentPlay(String rendererDescription){
        Intent intent = new Intent("de.zentanor.android.mecaremote.PLAY");
        intent.putExtra("extra_renderer_desc_url", rendererDescription);
        intent.setClass(context, UpnpActionReceiver.class);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, pendingFlag);
    }
    PendingIntent getPendingIntentStop(String rendererDescription){
        Intent intent = new Intent("de.zentanor.android.mecaremote.STOP");
        intent.putExtra("extra_renderer_desc_url", rendererDescription);
        intent.setClass(context, UpnpActionReceiver.class);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, pendingFlag);
    }

    public void rendererAvailable(String desc,String rendererName,String title) {
        mRendererDescription = desc;
        mMediaTitle = title;
        mRendererName = rendererName;

        // importance is only read when the channel is built on Android O and later, where it is
        // always IMPORTANCE_DEFAULT.
        int importance = Notification.PRIORITY_DEFAULT;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel(NOTIFY_CHANNEL_ID, NOTIFY_CHANNEL_NAME, importance);
        }

        // A fresh builder so the actions added below are the only ones.
        notificationBuilder = new NotificationCompat.Builder(this.context, NOTIFY_CHANNEL_ID);

        // The compact view shows actions 0 and 1, here Pause and Stop.
        notificationBuilder.setContentTitle(mMediaTitle)
                .setColor(ContextCompat.getColor(this.context, R.color.brand_primary_dark))
                .setContentText(mRendererName)
                .setSmallIcon(R.drawable.ic_notification_stream)
                .setChannelId(NOTIFY_CHANNEL_ID)
                // TODO insert video thumbnail as large icon
                .setLargeIcon(thumbnail)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this.context, 0, getDefaultIntent(this.context), pendingFlag))
                .addAction(R.drawable.ic_rc_white_pause, "Pause", getPendingIntentPause(mRendererDescription))
                .addAction(R.drawable.ic_material_clear, "Stop", getPendingIntentStop(mRendererDescription))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1));

        notification = notificationBuilder.build();

       // On Android O and later the channel must be registered before notify or the notification
       // is not shown.
       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
           notificationManager.createNotificationChannel(mChannel);
        notificationManager.notify(NOTIFY_MEDIA_PLAYER, notification);
    }

    public void updatePlayPause(String act) {

        PendingIntent pendingIntentAction = null;
        String actionText = null;
        int icon = -1;

        // The button offers the opposite of the action just performed: after PAUSE it offers Play,
        // after PLAY it offers Pause. Any other value leaves the icon at -1 and a null label and
        // intent for the first button.
        if (act.equals("de.zentanor.android.mecaremote.PAUSE")) {
            Log.i("MediaPlayerNotification: ", "set icon to play");

            pendingIntentAction = getPendingIntentPlay(mRendererDescription);
            actionText = "Play";
            icon = R.drawable.exo_icon_play;
        } else if (act.equals("de.zentanor.android.mecaremote.PLAY")) {
            Log.i("MediaPlayerNotification: ", "set icon to pause");

            pendingIntentAction = getPendingIntentPause(mRendererDescription);
            actionText = "Pause";
            icon = R.drawable.ic_rc_white_pause;
        }

        // A new builder each time, since addAction appends and reusing the old one would pile up
        // buttons.
        notificationBuilder = new NotificationCompat.Builder(this.context, NOTIFY_CHANNEL_ID);

        notificationBuilder.setContentTitle(mMediaTitle)
                .setColor(ContextCompat.getColor(this.context, R.color.brand_primary_dark))
                .setContentText(mRendererName)
                .setSmallIcon(R.drawable.ic_notification_stream)
                .setChannelId(NOTIFY_CHANNEL_ID)
                // TODO insert video thumbnail as large icon
                .setLargeIcon(thumbnail)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this.context, 0, getDefaultIntent(this.context), pendingFlag))
                .addAction(icon, actionText, pendingIntentAction)
                .addAction(R.drawable.ic_material_clear, "Stop", getPendingIntentStop(mRendererDescription))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1));

        notification = notificationBuilder.build();

        // mChannel is null when rendererAvailable ran below Android O or has not run at all, so
        // registration is skipped then.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mChannel != null)
            notificationManager.createNotificationChannel(mChannel);
        // Same id as in rendererAvailable, so the rebuilt notification replaces the one on screen.
        notificationManager.notify(NOTIFY_MEDIA_PLAYER, notification);
    }
}
