/*
 * Posts a notification whose custom view carries five remote-control buttons, each sending its own
 * broadcast action to RemoteControlReceiver, while tapping the body opens MainActivity. The
 * constructor captures the NotificationManager and picks one PendingIntent flag by API level, and
 * every PendingIntent built later reuses that flag. tvAvailable builds the button view, registers
 * the channel on Android O and later, and posts under NOTIFY_TV_AVAILABLE; cancel removes it again
 * by that id.
 */
package de.zentanor.android.mecaremote.views.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.network.receiver.RemoteControlReceiver;

public class TvNotification {

	/**
	 * The builder and the channel must use this same id, or on Android O and later the
	 * notification is posted to a channel that was never created.
	 */
	public static final String NOTIFY_CHANNEL_ID = "REMOTE_CONTROL_NOTIFICATION";
	public static final String NOTIFY_CHANNEL_NAME = "Metz remote control";

	/**
	 * Posting again with this id replaces the shown notification instead of adding a second one.
	 */
	public static final int NOTIFY_TV_AVAILABLE = 1;

	private NotificationManager notificationManager;
	private Context context;
	private final int pendingFlag;

	public TvNotification(Context context) {
		notificationManager =
				(NotificationManager) context.getSystemService
				(Context.NOTIFICATION_SERVICE);
		this.context = context;
		// FLAG_IMMUTABLE exists only from API 23 (M), so older devices fall back to
		// FLAG_UPDATE_CURRENT.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingFlag = PendingIntent.FLAG_IMMUTABLE;
		} else {
			pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
		}

	}

    /* create default intent to start app */
    private static Intent getDefaultIntent(Context context) {
        Intent returnIntent = new Intent(context, MainActivity.class);
        // NEW_TASK lets the activity start from a non-activity context, and SINGLE_TOP reuses a
        // MainActivity already on top instead of stacking another.
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return returnIntent;
    }

	private RemoteViews getRcView()
    {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_control);
        
        /* channel previous */
        Intent intent = new Intent("de.zentanor.android.mecaremote.CHANNEL_PREVIOUS");
        // The explicit class routes the broadcast straight to RemoteControlReceiver, whose action
        // then tells it which button was pressed.
        intent.setClass(context, RemoteControlReceiver.class);
        // All five buttons use request code 0, but their actions differ, so each one still gets
        // its own PendingIntent rather than sharing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingFlag);        
        contentView.setOnClickPendingIntent(R.id.channel_previous, pendingIntent);
        
        /* channel next */
        intent = new Intent("de.zentanor.android.mecaremote.CHANNEL_NEXT");
        intent.setClass(context, RemoteControlReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingFlag);
        contentView.setOnClickPendingIntent(R.id.channel_next, pendingIntent);
                
        /* volume up */
        intent = new Intent("de.zentanor.android.mecaremote.VOLUME_UP");
        intent.setClass(context, RemoteControlReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingFlag);
        contentView.setOnClickPendingIntent(R.id.volume_up, pendingIntent);
                
        /* volume down */
        intent = new Intent("de.zentanor.android.mecaremote.VOLUME_DOWN");
        intent.setClass(context, RemoteControlReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingFlag);
        contentView.setOnClickPendingIntent(R.id.volume_down, pendingIntent);  
        
        /* Ok Button */
        intent = new Intent("de.zentanor.android.mecaremote.OK");
        intent.setClass(context, RemoteControlReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingFlag);
        contentView.setOnClickPendingIntent(R.id.ok, pendingIntent);   
        return contentView;
    }

	/**
	 * Pass NOTIFY_TV_AVAILABLE to remove the notification posted by tvAvailable.
	 */
	public void cancel(int id) {
		notificationManager.cancel(id);		
	}
	
	/** if tv available show notification */
	public void tvAvailable() {
		Resources res = context.getResources();
		RemoteViews remoteControl = getRcView();
		final NotificationChannel channel;
		int importance;
		// The importance is only read on O and later, where the N branch always applies, so the 0
		// fallback is never handed to a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			importance = NotificationManager.IMPORTANCE_DEFAULT;
		} else {
			importance = 0;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channel = new NotificationChannel(NOTIFY_CHANNEL_ID, NOTIFY_CHANNEL_NAME, importance);
		} else {
			channel = null;
		}

		// NotificationCompat ignores the channel id on versions before O, so the same builder
		// chain serves every API level.
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, NOTIFY_CHANNEL_ID)
					.setSmallIcon(R.drawable.notify)
			        .setTicker(res.getString(R.string.info_message_tvAvailable))
			        .setChannelId(NOTIFY_CHANNEL_ID)
			        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(PendingIntent.getActivity(context, 0, getDefaultIntent(context), pendingFlag));
		mBuilder.setContent(remoteControl);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not add a duplicate, so calling
			// tvAvailable repeatedly is harmless here.
			notificationManager.createNotificationChannel(channel);
		}
		notificationManager.notify(NOTIFY_TV_AVAILABLE, mBuilder.build());
	}  
}
