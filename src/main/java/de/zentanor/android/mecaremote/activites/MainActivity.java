/*
 * Hosts one content frame and a navigation drawer whose header lists the discovered TVs, and
 * reacts to app-internal broadcasts about wifi state and the TV list. One receiver, registered in
 * onResume, routes each action string to a handler that refreshes the TV adapter, swaps the
 * content fragment or restarts MecaRemoteControl with fresh TvList, ServerList and RendererList
 * instances. The int currentFragment holds the FRAGMENT_ constant now shown and survives
 * recreation through the saved state. setContentFragment compares against it to skip replacing a
 * fragment already shown, and the handlers use it to move between the wait screen and the remote
 * control. onCreate assigns navigationView and builds the drawer header before initTvList and
 * initNavigationDrawer run, because both depend on them.
 */
package de.zentanor.android.mecaremote.activites;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.StationTable;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.EpgFragment;
import de.zentanor.android.mecaremote.fragments.RemoteControlFragment;
import de.zentanor.android.mecaremote.fragments.RemoteTimerFragment;
import de.zentanor.android.mecaremote.fragments.StationEditorFragment;
import de.zentanor.android.mecaremote.fragments.UpnpDeviceSelectionFragment;
import de.zentanor.android.mecaremote.fragments.WaitForTvFragment;
import de.zentanor.android.mecaremote.fragments.WakeOnLanFragment;
import de.zentanor.android.mecaremote.fragments.dialogfragments.TextInputDialogFragment;
import de.zentanor.android.mecaremote.models.RendererList;
import de.zentanor.android.mecaremote.models.ServerList;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.network.receiver.WifiReceiver;
import de.zentanor.android.mecaremote.network.service.EpgEventSyncService;
import de.zentanor.android.mecaremote.utils.StringHelper;
import de.zentanor.android.mecaremote.utils.ViewHelper;
import de.zentanor.android.mecaremote.views.adapters.TvAdapter;
import de.zentanor.android.mecaremote.views.widgets.ButtonLayout;

   public class MainActivity extends AppCompatActivity {
	   /**
	    * Name of the preferences file that holds lastRunVersionCode for showChangeLog.
	    */
	   public static final String PREFS_SAVE_LAST_VERSION = "save_last_version";
	   
	   /**
	    * Value currentFragment holds after onCreate until something is shown, and the default when
	    * saved state lacks the key. onResume, tvsAvailable and tvsUnavailable treat it as "nothing
	    * shown yet".
	    */
	   public static final int FRAGMENT_NO_FRAGMENT = -1;
	   /**
	    * These values are kept in currentFragment and saved under SELECTED_FRAGMENT, so
	    * renumbering them changes what a recreated activity restores. getFragmentTitle and
	    * showContentFragment both switch on them.
	    */
	   public static final int FRAGMENT_WAIT_FOR_TV = 0;
	   public static final int FRAGMENT_RC = 1;
	   public static final int FRAGMENT_STATION_EDITOR = 2;
	   public static final int FRAGMENT_WAKE_ON_LAN = 3;
	   public static final int FRAGMENT_EPG = 4;
	   public static final int FRAGMENT_REMOTE_TIMER = 5;
	   public static final int FRAGMENT_MEDIA_CONTROLLER = 6;
	   
	   private static final String SELECTED_FRAGMENT = "selected_fragment";
	   
	   private LinearLayout llMenuFrame;
	   private View emptyView;
	   private TextView tvEmptyTextView;
	   private TvAdapter tvListAdapter;
	   private ActionBarDrawerToggle drawerToggle;
	   private DrawerLayout drawerLayout;
	   /**
	    * Holds one of the FRAGMENT_ constants. It is written only in onCreate,
	    * onRestoreInstanceState and setContentFragment.
	    */
	   private int currentFragment;
	   /**
	    * These are static, so they outlive a recreated activity. The TV list click handler uses
	    * them to reach the visible remote control or editor, which is why the show methods
	    * reassign them from the fragment manager.
	    */
	   private static RemoteControlFragment remoteControlFragment;
	   private static StationEditorFragment stationEditorFragment;
	   private NavigationView navigationView;
	   /**
	    * A single receiver instance serves all six action filters registered in onResume. A null
	    * or unlisted action does nothing, and TV_REMOVED carries the removed TV's UDN in
	    * EXTRA_UDN.
	    */
	   private final BroadcastReceiver receiver = new BroadcastReceiver() {
		   @Override
		   public void onReceive(Context context, Intent intent) {
			   String action = intent.getAction();
			   
			   if (action == null) {
				   return;
			   }
			   
			   switch (action) {
				   case "WIFI_CONNECTED":
					   wifiConnected();
					   break;
				   case "WIFI_DISCONNECTED":
					   wifiDisconnected();
					   break;
				   case "TVS_AVAILABLE":
					   tvsAvailable();
					   break;
				   case "TVS_UNAVAILABLE":
					   tvsUnavailable();
					   break;
				   case "TV_UPDATED":
					   tvUpdated();
					   break;
				   case "TV_REMOVED":
					   tvRemoved(intent.getStringExtra("EXTRA_UDN"));
					   break;
			   }
		   }
	   };
	   
	   private void closeDrawer() {
		   if (drawerLayout != null) {
			   drawerLayout.closeDrawers();
		   }
	   }
	   
	   /**
	    * Maps a FRAGMENT_ constant to its string resource. FRAGMENT_WAIT_FOR_TV,
	    * FRAGMENT_NO_FRAGMENT (-1) and any unknown value all yield the app name, so tvsUnavailable
	    * with nothing shown sets label_appName.
	    */
	   private int getFragmentTitle(int fragment) {
		   int title;
		   
		   switch (fragment) {
			   case FRAGMENT_RC:
				   title = R.string.action_title_rc;
				   break;
			   case FRAGMENT_STATION_EDITOR:
				   title = R.string.action_title_stationEditor;
				   break;
			   case FRAGMENT_WAKE_ON_LAN:
				   title = R.string.action_title_wol;
				   break;
			   case FRAGMENT_EPG:
				   title = R.string.action_title_epg;
				   break;
			   case FRAGMENT_REMOTE_TIMER:
				   title = R.string.action_title_remoteTimer;
				   break;
			   case FRAGMENT_MEDIA_CONTROLLER:
				   title = R.string.action_title_media;
				   break;
			   case FRAGMENT_WAIT_FOR_TV:
			   default:
				   title = R.string.label_appName;
				   break;
		   }
		   
		   return title;
	   }
	   
	   /**
	    * Any type other than "userPrefs" returns the "version_code" file. For "userPrefs" the file
	    * name ends in the current orientation's Configuration value; in landscape (2) that is
	    * PREFERENCE_BUTTONS + "swipe.2".
	    */
	   private SharedPreferences getPreferences(String type) {
		   String orientation = String.valueOf(getBaseContext().getResources().getConfiguration().orientation);
		   
		   if (type.equals("userPrefs")) {
			   return getBaseContext().getSharedPreferences(ButtonLayout.PREFERENCE_BUTTONS + "swipe." + orientation, MODE_PRIVATE);
		   }
		   
		   return getBaseContext().getSharedPreferences("version_code", MODE_PRIVATE);
	   }
	   
	   /**
	    * registerForActivityResult must be called before the activity reaches STARTED, which a
	    * field initializer guarantees. initTvList launches it with the notification permission.
	    */
	   private ActivityResultLauncher<String> requestPermissionLauncher =
			   registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
			   });
	   
	   /**
	    * Needs navigationView already assigned by onCreate. Menu entries route through
	    * showContentFragment, except settings, which starts another activity and leaves
	    * currentFragment unchanged.
	    */
	   private void initNavigationDrawer(Toolbar toolbar) {
		   //Navigation drawer
		   drawerLayout = findViewById(R.id.drawer_layout);
		   llMenuFrame = findViewById(R.id.menu_frame);
		   
		   navigationView.setNavigationItemSelectedListener(menuItem -> {
			   int id = menuItem.getItemId();
			   
			   switch (id) {
				   case R.id.navigation_item_rc:
					   showContentFragment(FRAGMENT_RC);
					   break;
				   case R.id.navigation_item_wol:
					   showContentFragment(FRAGMENT_WAKE_ON_LAN);
					   break;
				   case R.id.navigation_item_stationeditor:
					   showContentFragment(FRAGMENT_STATION_EDITOR);
					   break;
				   case R.id.navigation_item_settings:
					   showSettings();
					   break;
				   case R.id.navigation_item_epg:
					   showContentFragment(FRAGMENT_EPG);
					   break;
				   case R.id.navigation_item_remotetimer:
					   showContentFragment(FRAGMENT_REMOTE_TIMER);
					   break;
				   case R.id.navigation_item_mediaController:
					   showContentFragment(FRAGMENT_MEDIA_CONTROLLER);
					   break;
			   }
			   
			   // Returning true marks the tapped entry as the selected item.
			   return true;
		   });
		   
		   // Opening or closing the drawer invalidates the options menu, so the toolbar items are
		   // rebuilt for the new drawer state.
		   drawerToggle = new ActionBarDrawerToggle(MainActivity.this, drawerLayout, toolbar, R.string.tag_drawerOpen, R.string.tag_drawerClose) {
			   @Override
			   public void onDrawerClosed(View view) {
				   super.onDrawerClosed(view);
				   supportInvalidateOptionsMenu();
			   }
			   
			   @Override
			   public void onDrawerOpened(View v) {
				   super.onDrawerOpened(v);
				   supportInvalidateOptionsMenu();
			   }
		   };
		   
		   // Shows the drawer indicator on the toolbar; onPostCreate later syncs its state with
		   // the drawer.
		   drawerToggle.setDrawerIndicatorEnabled(true);
		   drawerLayout.addDrawerListener(drawerToggle);
	   }
	   
	   /**
	    * The adapter is given the list from TvList.getTvs(). The handlers below call
	    * notifyDataSetChanged whenever TvList changes so the rows follow it.
	    */
	   private void initTvList(View header) {
		   tvListAdapter = new TvAdapter(this, R.layout.list_item_tv, TvList.getTvs());
		   
		   ListView tvListView = header.findViewById(R.id.active_tvs);
		   tvListView.setAdapter(tvListAdapter);
		   // The TV list sits inside the scrolling drawer header. While a finger is down the
		   // parent may not intercept, so vertical drags scroll the list rather than the header.
		   tvListView.setOnTouchListener((v, event) -> {
			   // Disallow the touch request for parent scroll on touch of child view
			   switch (event.getAction()) {
				   case MotionEvent.ACTION_DOWN:
					   v.getParent().requestDisallowInterceptTouchEvent(true);
					   break;
				   case MotionEvent.ACTION_UP:
					   // Allow ScrollView to intercept touch events.
					   v.getParent().requestDisallowInterceptTouchEvent(false);
					   break;
			   }
			   
			   // The event is passed on to the list itself so it still scrolls and reports clicks,
			   // and returning true keeps the parent from also handling it.
			   v.onTouchEvent(event);
			   return true;
		   });
		   
		   // Choosing a TV other than the primary one drops the station table and favourites
		   // settings of the old TV. It then lets the visible editor load the new TV's table or
		   // reloads the visible remote control, and ends a running EPG sync.
		   tvListView.setOnItemClickListener((parent, view, position, id) -> {
			   TvList.Tv tv = (TvList.Tv) parent.getItemAtPosition(position);
			   
			   if (!tv.getUdn().equals(TvList.getPrimaryUdn())) {
				   StationTable.clear();
				   Preferences.cleanFavListSettings(getApplicationContext());
				   
				   String udn = tv.getUdn();
				   
				   if (stationEditorFragment != null && (currentFragment == FRAGMENT_STATION_EDITOR)) {
					   stationEditorFragment.receiveStationTable(udn);
				   }
				   
				   if (remoteControlFragment != null && (currentFragment == FRAGMENT_RC)) {
					   remoteControlFragment.reloadFragment();
				   }
				   
				   // Stop Event Sync
				   if (EpgEventSyncService.isRunning()) {
					   // Clears the service's shouldContinue flag instead of stopping the service
					   // directly.
					   EpgEventSyncService.shouldContinue = false;
				   }
			   }
			   
			   // Runs for every click, including on the primary TV, which then only refreshes the
			   // rows and closes the drawer.
			   tv.activate();
			   tvListAdapter.notifyDataSetChanged();
			   closeDrawer();
		   });
		   
		   // A long press toggles the TV's active state without the cleanup a plain click does
		   // when the primary TV changes.
		   tvListView.setOnItemLongClickListener((parent, view, position, id) -> {
			   TvList.Tv tv = (TvList.Tv) parent.getItemAtPosition(position);
			   tv.toggleActive();
			   tvListAdapter.notifyDataSetChanged();
			   return true;
		   });
		   
		   // POST_NOTIFICATIONS exists only from API 33, so older versions skip the request. On
		   // newer ones it is asked for on each onCreate while not granted.
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			   if (!isNotificationPermissionGranted()) {
				   requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			   }
		   }
	   }
	   
	   /**
	    * Below API 33 this reports false without checking anything.
	    */
	   private boolean isNotificationPermissionGranted() {
		   boolean isNotificationPermissionGranted = false;
		   
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			   isNotificationPermissionGranted =
					   getApplicationContext().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
							   PackageManager.PERMISSION_GRANTED;
		   }
		   
		   Log.i("MainActivity", " permission is " + isNotificationPermissionGranted);
		   
		   return isNotificationPermissionGranted;
	   }
	   
	   /**
	    * The screen is kept on only while the remote control is shown and the wake-lock preference
	    * is set. Every other show method passes false, so leaving the remote control clears the
	    * flag.
	    */
	   private void keepScreenOn(boolean showRemoteControl) {
		   if (showRemoteControl && Preferences.getWakeLock(this)) {
			   getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		   } else {
			   getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		   }
	   }
	   
	   private void openDrawer() {
		   if (drawerLayout != null) {
			   drawerLayout.openDrawer(navigationView);
		   }
	   }
	   
	   /**
	    * A fragment passed with the number already in currentFragment is discarded, so the
	    * fragment manager keeps its current one. That includes the one rebuilt after a restore,
	    * since currentFragment comes back from saved state.
	    */
	   private void setContentFragment(Fragment fragment, int fragmentNumber) {
		   if (currentFragment == fragmentNumber) {
			   // This fragment is already shown -> do nothing
			   return;
		   }
		   
		   currentFragment = fragmentNumber;
		   FragmentManager fragmentManager = getSupportFragmentManager();
		   // commitAllowingStateLoss lets a broadcast switch fragments even after
		   // onSaveInstanceState has run. In that case the change may be missing from the saved
		   // state.
		   fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
	   }
	   
	   private void showChangeLog() {
		   SharedPreferences prefs = MainActivity.this.getSharedPreferences(PREFS_SAVE_LAST_VERSION, MODE_PRIVATE);
		   PackageInfo pInfo;
		   long lastRunVersionCode;
		   try {
			   pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			   lastRunVersionCode = prefs.getLong("lastRunVersionCode", 0L);
			   if (lastRunVersionCode < pInfo.versionCode) {
				   // Showing release notes
				   showUpdateMessage();
				   
				   // used once, so write to shared preferences and handled it
				   SharedPreferences.Editor editor = prefs.edit();
				   editor.putLong("lastRunVersionCode", pInfo.versionCode);
				   editor.commit();
			   }
		   } catch (PackageManager.NameNotFoundException e) {
			   // there should always be a package
			   Log.e("MainActivity", "Error reading versionCode");
			   e.printStackTrace();
		   }
	   }
	   
	   /**
	    * The default label sits above FRAGMENT_WAIT_FOR_TV, so -1 or any unknown number falls
	    * through to the wait screen. The title is then taken from the requested item.
	    */
	   private void showContentFragment(int item) {
		   switch (item) {
			   case FRAGMENT_RC:
				   navigationView.setCheckedItem(R.id.navigation_item_rc);
				   showRemoteControl();
				   break;
			   case FRAGMENT_WAKE_ON_LAN:
				   navigationView.setCheckedItem(R.id.navigation_item_wol);
				   showWakeOnLan();
				   break;
			   case FRAGMENT_STATION_EDITOR:
				   navigationView.setCheckedItem(R.id.navigation_item_stationeditor);
				   showStationEditor();
				   break;
			   case FRAGMENT_EPG:
				   navigationView.setCheckedItem(R.id.navigation_item_epg);
				   showEpg();
				   break;
			   case FRAGMENT_REMOTE_TIMER:
				   navigationView.setCheckedItem(R.id.navigation_item_remotetimer);
				   showRemoteTimer();
				   break;
			   case FRAGMENT_MEDIA_CONTROLLER:
				   navigationView.setCheckedItem(R.id.navigation_item_mediaController);
				   showDeviceSearchFragment();
				   break;
			   default:
			   case FRAGMENT_WAIT_FOR_TV:
				   showWaitForTv();
				   break;
		   }
		   
		   setTitle(getFragmentTitle(item));
		   closeDrawer();
	   }
	   
	   private void showDeviceSearchFragment() {
		   // A new instance is built on each call; setContentFragment drops it if the media
		   // controller is already shown.
		   setContentFragment(new UpnpDeviceSelectionFragment(), FRAGMENT_MEDIA_CONTROLLER);
		   keepScreenOn(false);
	   }
	   
	   private void showEpg() {
		   Fragment fragment = new EpgFragment();
		   
		   Bundle args = new Bundle();
		   // Passes the view id of the toolbar spinner to the fragment under arg_spinner_id.
		   args.putInt("arg_spinner_id", R.id.toolbar_spinner);
		   fragment.setArguments(args);
		   
		   setContentFragment(fragment, MainActivity.FRAGMENT_EPG);
		   keepScreenOn(false);
	   }
	   
	   private void showRemoteControl() {
		   // With no TVs this shows the wait screen and sets currentFragment to
		   // FRAGMENT_WAIT_FOR_TV, so a later TVS_AVAILABLE broadcast opens the remote control
		   // through tvsAvailable.
		   if (TvList.isEmpty()) {
			   showWaitForTv();
		   } else {
			   // setContentFragment keeps the shown remote control (after a restore, the one the
			   // FragmentManager rebuilt), so the field takes that one instead of a new instance.
			   Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			   if (currentFragment != FRAGMENT_RC) {
				   remoteControlFragment = new RemoteControlFragment();
			   } else if (shown instanceof RemoteControlFragment) {
				   remoteControlFragment = (RemoteControlFragment) shown;
			   }
			   setContentFragment(remoteControlFragment, FRAGMENT_RC);
			   keepScreenOn(true);
		   }
	   }
	   
	   private void showRemoteTimer() {
		   setContentFragment(new RemoteTimerFragment(), FRAGMENT_REMOTE_TIMER);
		   keepScreenOn(false);
	   }
	   
	   /**
	    * Clears the keep-screen-on flag even when the remote control stays behind. Because
	    * currentFragment is unchanged, onResume on return calls showContentFragment, and for
	    * FRAGMENT_RC that sets the flag again.
	    */
	   private void showSettings() {
		   closeDrawer();
		   startActivity(new Intent(MainActivity.this, SettingsActivity.class));
		   keepScreenOn(false);
	   }
	   
	   private void showStationEditor() {
		   // As in showRemoteControl: the field takes the editor that stays shown.
		   Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		   if (currentFragment != FRAGMENT_STATION_EDITOR) {
			   stationEditorFragment = new StationEditorFragment();
		   } else if (shown instanceof StationEditorFragment) {
			   stationEditorFragment = (StationEditorFragment) shown;
		   }
		   setContentFragment(stationEditorFragment, FRAGMENT_STATION_EDITOR);
		   keepScreenOn(false);
	   }
	   
	   private void showUpdateMessage() {
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setTitle(this.getResources().getString(R.string.dialog_title_newInVersion));
		   builder.setMessage(StringHelper.getStringFromRawRes(getApplicationContext(), R.raw.change_log));
		   builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
				   dialog.cancel();
			   }
		   });

		   builder.show();
	   }
	   
	   private void showWaitForTv() {
		   setContentFragment(new WaitForTvFragment(), FRAGMENT_WAIT_FOR_TV);
		   keepScreenOn(false);
	   }
	   
	   private void showWakeOnLan() {
		   setContentFragment(new WakeOnLanFragment(), FRAGMENT_WAKE_ON_LAN);
		   keepScreenOn(false);
	   }
	   
	   /**
	    * The adapter is refreshed first, then a removed primary TV drops its station table. The
	    * UDN is compared ignoring case.
	    */
	   private void tvRemoved(String udn) {
		   // A Tv has been removed.
		   
		   // Inform the adapter to update.
		   tvListAdapter.notifyDataSetChanged();
		   
		   // If the removed Tv was the primary the station table needs to be cleared.
		   if (udn.equalsIgnoreCase(TvList.getPrimaryUdn())) {
			   StationTable.clear();
		   }
		   
		   // An empty list ends the activity rather than falling back to the wait screen.
		   if (TvList.isEmpty()) {
			   // If there is no Tv left on the list finish the application.
			   finish();
		   }
	   }
	   
	   private void tvUpdated() {
		   // A Tv has been updated.
		   
		   // Inform the adapter to update.
		   tvListAdapter.notifyDataSetChanged();
	   }
	   
	   /**
	    * Only a blank screen or the wait screen is switched to the remote control; any other
	    * screen the user picked stays.
	    */
	   private void tvsAvailable() {
		   // TVs has been found, remove the not found list item.
		   ViewHelper.setViewVisible(emptyView, false);
		   // Inform the adapter to update.
		   tvListAdapter.notifyDataSetChanged();
		   
		   if ((currentFragment == FRAGMENT_NO_FRAGMENT) || (currentFragment == FRAGMENT_WAIT_FOR_TV)) {
			   showRemoteControl();
		   }
	   }
	   
	   private void tvsUnavailable() {
		   
		   // No TVs available, show the not found list item.
		   ViewHelper.setViewVisible(emptyView, true);
		   // Inform the adapter to update.
		   
		   tvListAdapter.notifyDataSetChanged();
		   
		   // Only a blank screen or the remote control falls back to the wait screen. The title
		   // below then reads currentFragment after that switch, so leaving the remote control
		   // shows the app name.
		   if ((currentFragment == FRAGMENT_NO_FRAGMENT) || (currentFragment == FRAGMENT_RC)) {
			   showWaitForTv();
		   }
		   
		   setTitle(getFragmentTitle(currentFragment));
	   }
	   
	   /**
	    * All three lists are emptied before init, so discovery on the new network starts with no
	    * entries left from the old one.
	    */
	   private void wifiConnected() {
		   // Clear all lists
		   TvList.clear();
		   ServerList.clear();
		   RendererList.clear();
		   
		   // (re)initializes mecaremote
		   MecaRemoteControl.init(TvList.getInstance(this), ServerList.getInstance(this), RendererList.getInstance(this));
		   
		   if (tvEmptyTextView != null) {
			   // Change the information message if the list is empty
			   tvEmptyTextView.setText(R.string.info_message_searchingTv);
		   }
	   }
	   
	   /**
	    * Empties the lists and stops discovery, then refreshes the drawer so no stale TVs remain
	    * visible.
	    */
	   private void wifiDisconnected() {
		   // Clear all lists
		   TvList.clear();
		   ServerList.clear();
		   RendererList.clear();
		   
		   // Stops mecaremote
		   MecaRemoteControl.stop();
		   tvListAdapter.notifyDataSetChanged();
		   
		   if (tvEmptyTextView != null) {
			   // Change the information message if the list is empty
			   tvEmptyTextView.setText(R.string.info_message_noWifi);
		   }
	   }
	   
	   
	   /**
	    * When the stored code differs from the current one, the button preferences of both
	    * orientations are cleared and the new code is stored. The default of 0 makes a first run
	    * count as a new build. If the package lookup fails, version stays 0.
	    */
	   void deleteOldSettingsOnNewBuild() {
		   
		   int version = 0;
		   SharedPreferences preferencesVersion;
		   SharedPreferences userPrefs;
		   PackageInfo pinfo;
		   
		   try {
			   PackageManager manager = getPackageManager();
			   pinfo = manager.getPackageInfo(getPackageName(), 0);
			   version = pinfo.versionCode;
		   } catch (PackageManager.NameNotFoundException e) {
			   e.printStackTrace();
		   }
		   
		   preferencesVersion = getPreferences("version_code");
		   userPrefs = getPreferences("userPrefs");
		   
		   // Compares the stored int with the installed code. For example, stored 41 and installed
		   // 42 clears the button files and stores 42, and the next onCreate finds them equal and
		   // skips this step.
		   if (preferencesVersion.getInt("version_code", 0) != version) {
			   try {
				   SharedPreferences.Editor settingEditor = userPrefs.edit();
				   settingEditor.clear();
				   settingEditor.commit();
				   // Each orientation keeps its own file, and both hold the old build's layout.
				   for (int orientation = Configuration.ORIENTATION_PORTRAIT; orientation <= Configuration.ORIENTATION_LANDSCAPE; orientation++) {
					   getBaseContext().getSharedPreferences(ButtonLayout.PREFERENCE_BUTTONS + "swipe." + orientation, MODE_PRIVATE).edit().clear().commit();
				   }
				   // The new code is written last. If anything before it throws, the catch ignores
				   // the error and the code stays unsaved, so the clearing is tried again on the
				   // next launch.
				   SharedPreferences.Editor saveVersionCode = preferencesVersion.edit();
				   saveVersionCode.putInt("version_code", version);
				   saveVersionCode.commit();
			   } catch (Throwable ignore) {
			   }
		   }
	   }
	   
	   @Override
	   public void onConfigurationChanged(Configuration newConfig) {
		   super.onConfigurationChanged(newConfig);
		   // Pass any configuration change to the drawer toggle
		   drawerToggle.onConfigurationChanged(newConfig);
	   }
	   
	   @Override
	   public void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   setContentView(R.layout.activity_main);
		   
		   // ToolBar
		   Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
		   // The support action bar takes its title from this toolbar. Later titles go through the
		   // setTitle override below.
		   toolbar.setTitle(R.string.label_appName);
		   setSupportActionBar(toolbar);
		   
		   //Navigation drawer
		   navigationView = findViewById(R.id.navigation_view);
		   View header = navigationView.getHeaderView(0);
		   emptyView = header.findViewById(R.id.list_view_empty);
		   tvEmptyTextView = emptyView.findViewById(R.id.empty_info);
		   // Tapping the "no TVs" entry in the drawer starts a new search.
		   emptyView.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   MecaRemoteControl.search();
			   }
		   });
		   
		   // MecaRemoteControl is called statically and can still be running from an earlier
		   // instance of this activity, so init runs only when it is not.
		   if (!MecaRemoteControl.isRunning()) {
			   MecaRemoteControl.init(TvList.getInstance(this), ServerList.getInstance(this), RendererList.getInstance(this));
		   }
		   
		   initTvList(header);
		   deleteOldSettingsOnNewBuild();
		   initNavigationDrawer(toolbar);
		   
		   // Set last in onCreate. onRestoreInstanceState runs afterwards on a recreated activity
		   // and overwrites it with the saved value.
		   currentFragment = FRAGMENT_NO_FRAGMENT;
	   }
	   
	   @Override
	   protected void onDestroy() {
		   super.onDestroy();
		   // Pairs with the registrations made in onResume.
		   unregisterReceiver(receiver);
	   }
	   
	   @Override
	   public boolean onKeyDown(int keyCode, KeyEvent event) {
		   // Handle the menu key
		   if (keyCode == KeyEvent.KEYCODE_MENU) {
			   // The hardware menu key toggles the drawer, using the drawerLayout assigned in
			   // initNavigationDrawer.
			   if (drawerLayout.isDrawerOpen(navigationView)) {
				   closeDrawer();
			   } else {
				   openDrawer();
			   }
			   
			   return true;
		   } else {
			   return super.onKeyDown(keyCode, event);
		   }
	   }
	   
	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
		   
		   // The toolbar's home button toggles the drawer, like the menu key.
		   if (item.getItemId() == android.R.id.home) {
			   // Handles the toggle of the drawer.
			   if (drawerLayout.isDrawerOpen(llMenuFrame)) {
				   closeDrawer();
			   } else {
				   openDrawer();
			   }
			   
			   return true;
		   } else if (item.getItemId() == R.id.send_text) {
			   // Handle the send text option button
			   TextInputDialogFragment dlg = new TextInputDialogFragment();
			   // The tag identifies the dialog in the fragment manager.
			   dlg.show(getSupportFragmentManager(), "TextInputDialogFragment");
			   return true;
		   } else if (item.getItemId() == R.id.wake_on_lan) {
			   // Handle the wol option button
			   showContentFragment(FRAGMENT_WAKE_ON_LAN);
			   return true;
		   }
		   
		   return super.onOptionsItemSelected(item);
	   }
	   
	   @Override
	   protected void onPostCreate(Bundle savedInstanceState) {
		   super.onPostCreate(savedInstanceState);
		   // Sync the toggle state after onRestoreInstanceState has occurred.
		   drawerToggle.syncState();
	   }
	   
	   @Override
	   protected void onRestoreInstanceState(Bundle savedInstanceState) {
		   // Restore the current fragment on resuming the activity or from configuration changes.
		   currentFragment = savedInstanceState.getInt(SELECTED_FRAGMENT, FRAGMENT_NO_FRAGMENT);
		   // A missing key restores FRAGMENT_NO_FRAGMENT, which makes onResume restart discovery
		   // rather than restore a screen.
		   super.onRestoreInstanceState(savedInstanceState);
	   }
	   
	   @Override
	   public void onResume() {
		   super.onResume();
		   
		   // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
		   // Android 14 and later require an export flag for receivers registered at runtime.
		   // Registered first, so the broadcasts of the lists cleared below reach it.
		   ContextCompat.registerReceiver(this, receiver, new IntentFilter("WIFI_CONNECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		   ContextCompat.registerReceiver(this, receiver, new IntentFilter("WIFI_DISCONNECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		   ContextCompat.registerReceiver(this, receiver, new IntentFilter("TVS_AVAILABLE"), ContextCompat.RECEIVER_NOT_EXPORTED);
		   ContextCompat.registerReceiver(this, receiver, new IntentFilter("TVS_UNAVAILABLE"), ContextCompat.RECEIVER_NOT_EXPORTED);
		   ContextCompat.registerReceiver(this, receiver, new IntentFilter("TV_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		   ContextCompat.registerReceiver(this, receiver, new IntentFilter("TV_REMOVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		   
		   // Without wifi the lists are emptied and discovery stops before the checks below, so
		   // the empty-list branch runs next.
		   if (!WifiReceiver.isWifiAvailable(this)) {
			   wifiDisconnected();
		   }
		   
		   // An empty list shows the "not found" entry and, from a blank screen or the remote
		   // control, the wait screen.
		   if (TvList.isEmpty()) {
			   tvsUnavailable();
		   } else {
			   // On the first resume after a fresh create, TVs may still be listed from an earlier
			   // instance. The lists are emptied and discovery restarted, and when the TVs come
			   // back tvsAvailable opens the remote control.
			   if (currentFragment == FRAGMENT_NO_FRAGMENT) {
				   tvListAdapter.notifyDataSetChanged();
				   // Clear all lists
				   TvList.clear();
				   ServerList.clear();
				   RendererList.clear();
				   
				   // Start mecaremote
				   MecaRemoteControl.init(TvList.getInstance(this), ServerList.getInstance(this), RendererList.getInstance(this));
			   } else {
				   // restore the current content if set
				   showContentFragment(currentFragment);
			   }
		   }
		   
		   // Start mecaremote if it is not running
		   if (!MecaRemoteControl.isRunning()) {
			   MecaRemoteControl.init(TvList.getInstance(this), ServerList.getInstance(this), RendererList.getInstance(this));
		   }
		   
		   tvListAdapter.notifyDataSetChanged();
	   }
	   
	   @Override
	   protected void onSaveInstanceState(Bundle outState) {
		   // Stores which FRAGMENT_ constant is shown, for onRestoreInstanceState on recreation.
		   outState.putInt(SELECTED_FRAGMENT, currentFragment);
		   super.onSaveInstanceState(outState);
	   }
	   
	   @Override
	   public void setTitle(int titleId) {
		   ActionBar actionBar = getSupportActionBar();
		   
		   if (actionBar != null) {
			   actionBar.setTitle(titleId);
		   }
	   }
   }
