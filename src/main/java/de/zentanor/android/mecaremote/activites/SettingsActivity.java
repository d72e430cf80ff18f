/*
 * Shows the app's settings screen: the activity sets up a toolbar with an up button and places a
 * PreferenceFragmentCompat that loads its preferences from a named shared-preferences file. While
 * resumed, the fragment listens for preference changes, refreshes summaries, registers the EPG
 * alarms again when the lead time changes and saves the chosen favourite list. The favourite-list
 * choice starts disabled with the last saved name. A background task fetches the station table
 * from the primary TV's host and enables the choice only when that table holds at least one
 * favourite TV list. Tapping the version entry ten times opens SecretActivity.
 */
package de.zentanor.android.mecaremote.activites;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.StationList;
import de.zentanor.android.library.mecarc.StationTable;
import de.zentanor.android.mecaremote.BuildConfig;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.dialogfragments.CustomDialogPreference;
import de.zentanor.android.mecaremote.fragments.dialogfragments.DialogPrefFragCompat;
import de.zentanor.android.mecaremote.managers.EpgAlarmManager;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.models.database.EpgAlarmsTable;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside.SecretActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity
{
	/**
	 * Uses the layout's toolbar as the action bar; the up arrow it enables is handled in
	 * onOptionsItemSelected.
	 */
	private void initActionBar()
	{
		Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(R.string.action_title_settings);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initActionBar();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		SettingsFragment settingsFragment = new SettingsFragment();
		// Replace swaps out whatever fragment the container already holds, so running onCreate
		// again after a configuration change still leaves a single settings fragment in it.
		fragmentTransaction.replace(R.id.content_settings, settingsFragment).commit();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The up arrow closes this screen instead of navigating to a parent activity.
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fragment holding the preference list; it is also its own change listener, registered only
	 * between onResume and onPause.
	 */
	@SuppressWarnings("WeakerAccess")
	public static class SettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		private void clearFavListSettings()
		{
			Preferences.cleanFavListSettings(getContext());
		}

		/**
		 * Tells whether the favourite list was last saved for the given TV, by comparing the UDN
		 * stored as last TV with it.
		 */
		private boolean isSameTV(String udnActiveTv)
		{
			return Preferences.getLastTv(getContext()).equals(udnActiveTv);
		}

		private void setDefaultSummary(ListPreference listPreference, String defaultSummary)
		{
			listPreference.setSummary(defaultSummary);
		}

		/**
		 * Shows the favourite list name saved by updateEpgFavListSummary, so the entry keeps
		 * showing the last choice while the lists cannot be loaded.
		 */
		private void setLastSavedSummary(ListPreference listPreference)
		{
			listPreference.setSummary(Preferences.getEpgFavListName(getContext()));
		}

		private void setSecretOnBuildNumber()
		{
			Preference prefBuildNumber = findPreference("version");

			prefBuildNumber.setSummary(BuildConfig.VERSION_NAME);

			prefBuildNumber.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				// Taps left until SecretActivity opens. Starting at 10, taps one to four show
				// nothing, taps five to nine show a toast counting 5 down to 1, and the tenth tap
				// opens the activity; later taps leave cnt below zero and do nothing.
				private int cnt = 10;
				private Toast toast;

				@Override public boolean onPreferenceClick(Preference preference)
				{
					cnt--;

					if (cnt < 6 && cnt > 0)
					{
						// Cancelling the previous toast keeps the countdown from queueing up
						// behind toasts still on screen.
						if (toast != null)
						{
							toast.cancel();
						}

						toast = Toast.makeText(
							getContext(),
							getResources().getString(R.string.secret, cnt),
							Toast.LENGTH_SHORT);

						toast.show();
					}
					else if (cnt == 0)
					{
						toast.cancel();
						startActivity(new Intent(getContext(), SecretActivity.class));
					}

					// Returning false lets the preference go on with its normal click handling.
					return false;
				}
			});
		}

		/**
		 * Offers to restart the app: the positive button finishes the hosting activity and then
		 * ends the process with System.exit; cancel only closes the dialog.
		 */
		private void showSaveLogSettingsDialog(Context context)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.dialog_title_saveErrorLogs);
			builder.setMessage(R.string.dialog_message_saveErrorLogs);
			builder.setPositiveButton(R.string.button_text_restart, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialogInterface, int i)
				{
					getActivity().finish();
					System.exit(0);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.create().show();
		}

		private void updateActivationCodeSummary(CustomDialogPreference preference)
		{
			String activationCode = Preferences.getLastSynchedActivationKey(getContext());
			preference.setSummary(activationCode);
		}

		/**
		 * Registers an alarm again for each stored EPG alarm id, so a new lead time applies to
		 * alarms already set; a null id list means there is nothing to register.
		 */
		private void updateAlarmTimes(Context context)
		{
			EpgAlarmsTable table = EpgDatabase.getInstance(context).getEpgAlarmsTable();
			List<Integer> epgAlarms = table.getAll();

			if (epgAlarms == null)
			{
				return;
			}

			for (Integer id : epgAlarms)
			{
				EpgAlarmManager.registerAlarm(context, table.get(id));
			}
		}

		/**
		 * Puts the chosen lead time's label into the summary format string; getEntry is null when
		 * the stored value matches no entry.
		 */
		private void updateEpgAlarmSummary(ListPreference listPreference)
		{
			CharSequence summary = listPreference.getEntry();

			listPreference.setSummary(getResources()
				.getString(R.string.preference_summary_epgAlarmLeadTime, summary));
		}

		private void updateEpgEventsDaysSummary(ListPreference listPreference)
		{
			CharSequence summary = listPreference.getEntry();

			listPreference.setSummary(getResources()
				.getString(R.string.preference_summary_epgEventDays, summary));
		}

		/**
		 * Runs when the favourite list choice changes. Besides the summary, it saves the list's
		 * label, its station-table index and the primary TV's UDN as last TV, which isSameTV later
		 * compares against.
		 */
		private void updateEpgFavListSummary(ListPreference listPreference)
		{
			String udn = TvList.getPrimaryUdn();
			String summary = getResources()
				.getString(R.string.preference_summary_epgFavList, listPreference.getEntry());

			// The favourite lists sit in the station table from index 2 on, in the order offered.
			int indexSelectedFavList = listPreference.findIndexOfValue(listPreference.getValue());
			// Example: picking the third entry gives index 2, which is stored as 4.
			int selectedFavListIndexForXMLStationTable = indexSelectedFavList + 2;

			Preferences.setEpgFavListName(getContext(), listPreference.getEntry().toString());
			Preferences.setEpgSelectedFavListIndex(getContext(), selectedFavListIndexForXMLStationTable);
			Preferences.setLastTv(getContext(), udn);

			listPreference.setSummary(summary);
		}

		/**
		 * Uses each list name as both its label and its value. An empty array leaves the current
		 * entries in place.
		 */
		@SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
		public void initSelectableFavLists(String[] stationListNames)
		{
			if (stationListNames.length == 0)
			{
				return;
			}

			ListPreference listPreference = findPreference("epg_fav_list");

			ArrayList<CharSequence> favListNames = new ArrayList<>();
			ArrayList<CharSequence> favListValues = new ArrayList<>();

			for (int i = 0; i < stationListNames.length; i++)
			{
				favListNames.add(stationListNames[i]);
				favListValues.add(stationListNames[i]);
			}

			listPreference.setEntries(favListNames.toArray(new String[stationListNames.length]));
			listPreference.setEntryValues(favListValues.toArray(new String[stationListNames.length]));
		}

		/**
		 * The shared-preferences name must be set before addPreferencesFromResource, so the
		 * preferences loaded from the resource read and write that file.
		 */
		@Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			getPreferenceManager().setSharedPreferencesName(
				"de.zentanor.android.mecaremote.Preferences");

			// The primary TV's UDN decides below whether the favourite lists can be fetched at
			// all.
			String udnLastTv = TvList.getPrimaryUdn();

			addPreferencesFromResource(R.xml.settings);

			// Summaries are filled in once here; later changes reach them through
			// onSharedPreferenceChanged.
			updateActivationCodeSummary(findPreference("last_synched_activation_key"));

			ListPreference prefEpgEventsDays = findPreference("epg_events_days");
			updateEpgEventsDaysSummary(prefEpgEventsDays);

			ListPreference prefEpgAlarmLeadTime = findPreference("epg_alarm_lead_time");
			updateEpgAlarmSummary(prefEpgAlarmLeadTime);

			ListPreference prefFavList = findPreference("epg_fav_list");

			// disable listPreferenceCategory if no TV_UDN available
			if (udnLastTv != null)
			{
				receiveStationTable(udnLastTv, prefFavList);
			}
			else
			{
				// show summary if an entry exist without any connected TV device
				setLastSavedSummary(prefFavList);
				prefFavList.setEnabled(false);
			}

			setSecretOnBuildNumber();
		}

		/**
		 * Custom dialog preferences open their own dialog fragment with this fragment as its
		 * target; every other preference uses the library's dialog.
		 */
		@Override public void onDisplayPreferenceDialog(Preference preference)
		{
			if (preference instanceof CustomDialogPreference)
			{
				DialogPrefFragCompat fragment =
					DialogPrefFragCompat.newInstance(preference.getKey());

				fragment.setTargetFragment(this, 0);
				fragment.show(getParentFragmentManager(), null);
			}
			else
			{
				super.onDisplayPreferenceDialog(preference);
			}
		}

		@Override public void onPause()
		{
			super.onPause();
			// Paired with the registration in onResume, so summaries and alarms are only updated
			// while the screen is visible; changes made in between are not replayed.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override public void onResume()
		{
			super.onResume();
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			Preference preference = findPreference(key);

			switch (key)
			{
				case "epg_events_days":
					updateEpgEventsDaysSummary((ListPreference) preference);
					break;

				// A new lead time also moves every stored alarm, not only the summary.
				case "epg_alarm_lead_time":
					updateEpgAlarmSummary((ListPreference) preference);
					updateAlarmTimes(getContext());
					break;

				case "epg_fav_list":
					updateEpgFavListSummary((ListPreference) preference);
					break;

				case "last_synched_activation_key":
					updateActivationCodeSummary((CustomDialogPreference) preference);
					break;

				case "show_notification":
					// Passes whether any TV is currently in the list.
					boolean available = !TvList.isEmpty();
					TvList.showHideTvAvailableNotification(available);
					break;

				case "show_notification_ongoing":
					TvList.showHideTvAvailableNotification(true);
					break;

				default:
					break;
			}
		}

		/**
		 * Fetches the station table of a TV host off the main thread, then fills and enables the
		 * favourite list choice when done. Its constructor runs on the calling thread and captures
		 * the preference and the primary TV's UDN at that moment.
		 */
		public class StationTableReceiver extends AsyncTask<String, Void, Integer>
		{
			/**
			 * Result codes of doInBackground; HAS_FAV_LIST being 0 is also used as an array index
			 * in onPostExecute.
			 */
			final int HAS_FAV_LIST = 0;
			final int NO_FAV_LIST = 1;
			final int NO_STATION_LIST = 2;

			String[] stationListNames;
			ListPreference listPreferenceCategory;
			String udnActiveTv;

			public StationTableReceiver()
			{
				super();

				listPreferenceCategory = findPreference("epg_fav_list");
				udnActiveTv = TvList.getPrimaryUdn();
			}

			@Override protected Integer doInBackground(String... params)
			{
				// params[0] is the host passed to execute. The favourite list count is read right
				// after the fetch, before its success is checked.
				boolean connectionSuccessful = StationTable.receiveStationTable(params[0]);
				boolean favListsAvailable = StationTable.getStationListCountByType(StationList.FAV_TV) >= 1;

				if (connectionSuccessful)
				{
					// Starts with all list names and replaces them with the favourite TV list names when at
					// least one exists.
					stationListNames = StationTable.getStationListNames();

					if (favListsAvailable)
					{
						stationListNames = StationTable.getStationListNamesByType(StationList.FAV_TV);
						return HAS_FAV_LIST;
					}
					else
					{
						return NO_FAV_LIST;
					}
				}

				return NO_STATION_LIST;
			}

			@Override protected void onPostExecute(Integer resultCode)
			{
				// Every outcome starts from the saved summary and a disabled entry; only
				// HAS_FAV_LIST enables it again.
				setLastSavedSummary(listPreferenceCategory);
				listPreferenceCategory.setEnabled(false);

				// If the list was last saved for this same TV, the saved name stays; otherwise the
				// first favourite list's name is shown.
				boolean foundTV = isSameTV(udnActiveTv);

				switch (resultCode)
				{
					case HAS_FAV_LIST:
						if (foundTV)
						{
							setLastSavedSummary(listPreferenceCategory);
						}
						else
						{
							// resultCode is HAS_FAV_LIST (0) here, so this is the first
							// favourite list name.
							String defaultSummary = stationListNames[resultCode];
							setDefaultSummary(listPreferenceCategory, defaultSummary);
						}

						// Replaces the single empty placeholder entry set in receiveStationTable
						// with the favourite list names.
						initSelectableFavLists(stationListNames);
						listPreferenceCategory.setEnabled(true);
						break;

					case NO_FAV_LIST:
						setLastSavedSummary(listPreferenceCategory);
						listPreferenceCategory.setEnabled(false);
						break;

					case NO_STATION_LIST:
						setLastSavedSummary(listPreferenceCategory);
						listPreferenceCategory.setEnabled(false);
						break;
				}
			}
		}

		/**
		 * Starts the station-table fetch for the TV with the given UDN. Until it finishes, the
		 * entry shows the saved name, is disabled and holds one empty placeholder entry and value;
		 * with no known host it stays that way.
		 */
		public void receiveStationTable(String udnLastTv, ListPreference listPreferenceCategory)
		{
			// host of the TV with the given UDN
			String tvIp = MecaRemoteControl.getHost(udnLastTv);

			String[] placeholderEntries = new String[]{""};
			String[] placeholderEntryValues = new String[]{""};

			// set defaults for ListPreference
			setLastSavedSummary(listPreferenceCategory);
			listPreferenceCategory.setEntries(placeholderEntries);
			listPreferenceCategory.setEntryValues(placeholderEntryValues);
			listPreferenceCategory.setEnabled(false);

			if (tvIp != null)
			{
				// receive the StationTable
				StationTableReceiver stationTableReceiver = new StationTableReceiver();
				stationTableReceiver.execute(tvIp);
			}
		}
	}
}
