/*
 * Static accessors over a single private SharedPreferences file that holds remote settings,
 * last-used values and EPG favourite-list choices. Every getter opens the same store and supplies
 * its own default when the key is absent, so callers never see a missing value. Setters write
 * through an Editor and commit synchronously, so a read that follows sees the new value. The
 * favourite-list name and index are written separately, and cleanFavListSettings removes both so
 * that they fall back to their defaults together.
 */
package de.zentanor.android.mecaremote.models.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import de.zentanor.android.mecaremote.R;

public final class Preferences {
	/**
	 * Every method below uses this one file name, so all keys share a single store and must not
	 * clash.
	 */
	public static final String SHARED_PREFERENCES_NAME = "de.zentanor.android.mecaremote.Preferences";
	// Preferences Keys
	public static final String REMOTE_TIMER_ACC_MAIL = "internet_timer_mail";
	public static final String REMOTE_TIMER_ACC_PASSWORD = "internet_timer_password";
	public static final String REMOTE_TIMER_ACC_TV = "internet_timer_tv";
	public static final String CURRENT_SELECTED_RENDERER = "current_selected_renderer";
	public static final String EPG_LAST_SYNC = "epg_last_sync";
	public static final String EPG_DAILY_SYNC = "epg_daily_sync";
	public static final String EPG_FAV_LIST = "epg_fav_list";
	public static final String EPG_EVENTS_DAYS = "epg_events_days";
	public static final String EPG_ALARM_LEAD_TIME = "epg_alarm_lead_time";
	public static final String WAKE_LOCK = "wake_lock";
	public static final String SHOW_NOTIFICATION = "show_notification";
	public static final String APP_LOG_ERRORS = "log_app_errors";
	public static final String HAPTIC_FEEDBACK = "haptic_feedback";
	public static final String SHOW_NOTIFICATION_ONGOING = "show_notification_ongoing";
	public static final String SHOW_ANIMATIONS = "show_animations";
	public static final String LAST_SYNCHED_TV_LIST = "last_synched_tv_list";
	public static final String LAST_SYNCHED_ACTIVATION_KEY = "last_synched_activation_key";
	public static final String EPG_SELECTED_FAV_LIST = "epg_selected_fav_list";
	public static final String EPG_SELECTED_FAV_LIST_INDEX = "epg_selected_fav_list_index";
	public static final String EPG_SELECTED_FAV_LIST_NAME = "epg_selected_fav_list_name";
	public static final String LAST_TV = "last_tv";
	public static final String RC_EXTRA_KEYS_PERMANENT = "rc_extra_keys_permanent";


	/**
	 * Called afresh by each accessor instead of caching a reference, so any Context that reaches
	 * the same app storage works.
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Both removals go out in one commit, so the name and index reset together; afterwards the
	 * getters return index 2 and the name from the string resource.
	 */
	public static void cleanFavListSettings(Context context){
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(EPG_SELECTED_FAV_LIST_NAME);
		editor.remove(EPG_SELECTED_FAV_LIST_INDEX);
		editor.commit();
	}

	public static String getCurrentSelectedRenderer(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);

		// An empty string signals that no renderer has been stored yet.
		return sharedPreferences.getString(CURRENT_SELECTED_RENDERER, "");
	}
	
	public static long getEpgAlarmLeadTime(Context context){
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		
		// The value is kept as a string and parsed here; a stored string that is not a number
		// makes Long.valueOf throw NumberFormatException, and the default string is used only when
		// the key is absent.
		return Long.valueOf(sharedPreferences.getString(EPG_ALARM_LEAD_TIME, "900000"));
	}

	public static boolean getEpgDailySync(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		
		return sharedPreferences.getBoolean(EPG_DAILY_SYNC, true);
	}
	
	public static long getEpgEventDays(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		
		// Parsed from a stored string in the same way as the alarm lead time, with the same
		// NumberFormatException if the stored text is not numeric.
		return Long.valueOf(sharedPreferences.getString(EPG_EVENTS_DAYS,"432000000"));
	}

	public static int getEpgSelectedFavListIndex(Context context) {
		// Stored as an int, unlike the EPG string-backed numbers, and defaults to index 2 when
		// nothing has been saved.
		return getSharedPreferences(context).getInt(EPG_SELECTED_FAV_LIST_INDEX, 2);
	}		
	
	public static String getEpgFavListName(Context context) {
		// A null Context returns an empty string instead of failing in the preferences lookup or
		// the resource lookup; getLastTv applies the same guard.
		if (context == null){
			return "";
		}
		return getSharedPreferences(context).getString(EPG_SELECTED_FAV_LIST_NAME, context.getString(R.string.preference_defaultValue_epgList));
	}	

	public static boolean getHapticFeedback(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);

		return sharedPreferences.getBoolean(HAPTIC_FEEDBACK, true);
	}
	
	public static long getLastSync(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		
		// With no stored value the current time is returned, so a store that was never synced
		// reads as if it had just synced.
		return sharedPreferences.getLong(EPG_LAST_SYNC, System.currentTimeMillis());
	}

	public static String getLastSynchedActivationKey(Context context) {
		return getSharedPreferences(context).getString(LAST_SYNCHED_ACTIVATION_KEY, "");
	}

	public static String getLastSynchedTVList(Context context) {
		// Defaults to the literal "TV", the same default getLastTv uses.
		return getSharedPreferences(context).getString(LAST_SYNCHED_TV_LIST, "TV");
	}

	public static String getLastTv(Context context) {
		if (context == null){
			return "";
		}
		return getSharedPreferences(context).getString(LAST_TV, "TV");
	}

	public static boolean getLogAppErrors(Context context) {
		return getSharedPreferences(context).getBoolean(APP_LOG_ERRORS, false);
	}

	public static boolean getRcExtraKeysPermanent(Context context) {
		return getSharedPreferences(context).getBoolean(RC_EXTRA_KEYS_PERMANENT, true);
	}

	public static boolean getShowAnimations(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);

		return sharedPreferences.getBoolean(SHOW_ANIMATIONS, true);
	}
	
	public static boolean getShowNotifications(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);

		return sharedPreferences.getBoolean(SHOW_NOTIFICATION, true);
	}

	public static boolean getShowNotificationsOngoing(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);

		return sharedPreferences.getBoolean(SHOW_NOTIFICATION_ONGOING, true);
	}

	public static boolean getWakeLock(Context context ) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);

		return sharedPreferences.getBoolean(WAKE_LOCK, true);
	}

	public static void setEpgFavListName(Context context, String name){
		// commit writes to disk synchronously on the calling thread; its boolean success result is
		// discarded here and in every other setter.
		getSharedPreferences(context).edit().putString(EPG_SELECTED_FAV_LIST_NAME, name).commit();
	}
	
	/**
	 * The Integer is auto-unboxed for putInt, so passing null throws NullPointerException.
	 */
	public static void setEpgSelectedFavListIndex(Context context, Integer index){
		getSharedPreferences(context).edit().putInt(EPG_SELECTED_FAV_LIST_INDEX, index).commit();
	}
	public static void setLastSync(Context context, long lastSync) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		sharedPreferences.edit().putLong(EPG_LAST_SYNC, lastSync).commit();
	}

	public static void setLastSynchedActivationKey(Context context, String activationKey) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// For null, an empty string is committed first, and the following putString commits again
		// on the same editor; in either case getLastSynchedActivationKey then returns an empty
		// string.
		if (activationKey == null){
			editor.putString(LAST_SYNCHED_ACTIVATION_KEY, "").commit();
		}
		editor.putString(LAST_SYNCHED_ACTIVATION_KEY, activationKey).commit();
	}

	public static void setLastSynchedTVList(Context context, String tvList) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		sharedPreferences.edit().putString(LAST_SYNCHED_TV_LIST, tvList).commit();
	}

	public static void setLastTv(Context context, String lastTv) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		sharedPreferences.edit().putString(LAST_TV, lastTv).commit();
	}	

	public static void setLoginUserAccount(Context context, String mail, String password) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Each putString is followed by its own commit on the shared editor, so the account is
		// stored in two successive writes rather than one.
		editor.putString(REMOTE_TIMER_ACC_MAIL, mail).commit();
		editor.putString(REMOTE_TIMER_ACC_PASSWORD, password).commit();
	}
	
	public static void setNewUserAccount(Context context, String mail, String tv, String password) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Three successive commits on one editor; each commit writes the changes made so far, so
		// mail, password and TV are saved in separate writes.
		editor.putString(REMOTE_TIMER_ACC_MAIL, mail).commit();
		editor.putString(REMOTE_TIMER_ACC_PASSWORD, password).commit();
		editor.putString(REMOTE_TIMER_ACC_TV, tv).commit();
		

	}
}
