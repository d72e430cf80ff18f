/*
 * Drives SettingsActivity the way a user reaches it, from MainActivity's drawer with the TVs
 * found. Each test checks a preference's summary and its side effect: reminders rescheduled for a
 * new lead time, the favourite list stored and used by the next sync, the activation key fetched,
 * the TV notification toggled and the hidden game opened. Results are read through Robolectric
 * shadows for alarms, toasts, notifications and started activities. The mecarc log shows what
 * reached the TV.
 */
package de.zentanor.android.mecaremote.activites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside.SecretActivity;
import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.library.mecarc.Station;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.TestSupport;
import de.zentanor.android.mecaremote.models.content.EpgAlarm;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.network.service.EpgEventSyncService;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by openSettings; pref and every test read preferences through it, so openSettings must
	 * run first.
	 */
	private SettingsActivity.SettingsFragment settings;

	/** Opens the settings as the user does, from MainActivity's drawer, and waits for the TV's lists. */
	private void openSettings() {
		MainActivity main = TestSupport.startMainActivity().get();
		NavigationView navigation = main.findViewById(R.id.navigation_view);
		// The drawer item starts SettingsActivity; Robolectric only records that start, so the
		// recorded intent is built into an activity here.
		navigation.getMenu().performIdentifierAction(R.id.navigation_item_settings, 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		settings = (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.content_settings);
		// Waiting until the favourite list preference is enabled is how the TV's lists are
		// awaited; the tests that read its entries depend on them.
		TestSupport.waitFor(() -> pref("epg_fav_list").isEnabled());
	}

	/** TvList is static: the Wi-Fi drop empties it, as the next test classes expect at their start. */
	@After
	public void tearDown() {
		TestSupport.setWifi(false);
	}

	private Preference pref(String key) {
		return settings.findPreference(key);
	}

	private static AlertDialog click(Preference preference) {
		preference.performClick();
		TestSupport.idle();
		// The cast expects every preference clicked here to open an AndroidX AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks an item of a list preference's dialog as a tap on it does. */
	private static void choose(Preference preference, int item) {
		// The item index serves as both position and id, selecting the entry at that index.
		click(preference).getListView().performItemClick(null, item, item);
		TestSupport.idle();
	}

	@Test
	public void opensWithItsPreferencesAndSummaries() {
		// Stored before opening, so the activation key preference has a summary to show.
		Preferences.setLastSynchedActivationKey(app, "K7Q2-M4XW");
		openSettings();

		assertEquals("5 days ahead", pref("epg_events_days").getSummary());
		assertEquals("15 minutes before the start", pref("epg_alarm_lead_time").getSummary());
		assertEquals("Favourites", pref("epg_fav_list").getSummary());
		assertEquals("K7Q2-M4XW", pref("last_synched_activation_key").getSummary());
		assertTrue(((TwoStatePreference) pref("show_notification")).isChecked());
		assertEquals("3.2", pref("version").getSummary());
	}

	@Test
	public void aNewLeadTimeRegistersTheStoredRemindersAgain() {
		EpgDatabase database = EpgDatabase.getInstance(app);
		database.getEpgAlarmsTable().truncate(); // reminders that other tests left in the shared database
		Station station = new Station();
		station.uid = 103;
		// Station names are stored as ASCII bytes.
		station.name = "Movie Channel".getBytes(StandardCharsets.US_ASCII);
		database.getEpgStationsTable().insert(station);
		EpgEvent event = new EpgEvent();
		event.station = 103;
		event.eventId = 3900;
		// Two hours ahead, so the reminder still lies in the future when it is registered again.
		event.startTime = (int) (System.currentTimeMillis() / 1000) + 7200;
		event.endTime = event.startTime + 1800;
		event.title = "Late film";
		database.getEpgEventsTable().insert(event);
		database.getEpgAlarmsTable().insert(new EpgAlarm(database.getEpgEventsTable().createUniqueEventId(103, 3900)));
		openSettings();

		// Index 0 is the shortest lead time, five minutes.
		choose(pref("epg_alarm_lead_time"), 0);

		assertEquals("5 minutes before the start", pref("epg_alarm_lead_time").getSummary());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The trigger is the start in milliseconds minus the lead time; for example, a start at
		// 1,000,000 s gives 1,000,000,000 - 300,000 = 999,700,000 ms. It is only the next alarm
		// because the truncate above removed other reminders.
		assertEquals(event.startTime * 1000L - 300000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void theChosenFavouriteListIsStoredAndSynced() {
		openSettings();
		assertArrayEquals(new CharSequence[]{"Favourites", "Sports"}, ((ListPreference) pref("epg_fav_list")).getEntries());

		// Entry 1 is Sports, yet the stored index below is 3, so the dialog position and the
		// stored list index are different numbers.
		choose(pref("epg_fav_list"), 1);

		assertEquals("Sports", pref("epg_fav_list").getSummary());
		assertEquals("Sports", Preferences.getEpgFavListName(app));
		assertEquals(3, Preferences.getEpgSelectedFavListIndex(app));
		long mark = TestSupport.standInLogMark();
		// Services started earlier are cleared, so runStartedServices runs only this sync.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// Started as EpgFragment starts it, with the primary TV.
		app.startService(new Intent(app, EpgEventSyncService.class).putExtra(EpgEventSyncService.EXTRA_TV_SET, "uuid:tv-1"));
		TestSupport.runStartedServices();
		String log = TestSupport.standInLogSince(mark);
		// The log lists the stations the sync asked for: 102 from the chosen list must appear and
		// 101 must not.
		assertTrue(log, log.contains("EPG events of station 102"));
		assertFalse(log, log.contains("EPG events of station 101"));
	}

	@Test
	public void theActivationKeyIsFetchedStoredAndShown() {
		openSettings();
		long mark = TestSupport.standInLogMark();

		// The positive button starts the fetch, and the key arrives in the background, so the test
		// waits for it to be stored before checking the summary and toast.
		click(pref("last_synched_activation_key")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "K7Q2-M4XW".equals(Preferences.getLastSynchedActivationKey(app)));

		assertEquals("K7Q2-M4XW", pref("last_synched_activation_key").getSummary());
		assertEquals("Sucess code: K7Q2-M4XW", ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.standInLogSince(mark).contains("TV uuid:tv-1 activation key asked"));
	}

	@Test
	public void withNoTvTheActivationKeyDialogToastsTheFailure() {
		openSettings();
		// Dropping Wi-Fi after opening leaves the preference usable but no TV to ask.
		TestSupport.setWifi(false);

		click(pref("last_synched_activation_key")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();

		assertEquals("No TV", ShadowToast.getTextOfLatestToast());
		// After the failure the stored key is still unset.
		assertEquals("", Preferences.getLastSynchedActivationKey(app));
	}

	@Test
	public void theNotificationSwitchShowsAndRemovesTheTvNotification() {
		openSettings();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// The switch starts checked, so the first click removes notification 1 and the second
		// shows it again.
		pref("show_notification").performClick();
		assertNull(shadowOf(manager).getNotification(1));

		pref("show_notification").performClick();
		assertNotNull(shadowOf(manager).getNotification(1));
	}

	@Test
	public void tenTapsOnTheVersionCountDownAndOpenTheGame() {
		openSettings();
		shadowOf(settings.requireActivity()).clearNextStartedActivities();

		for (int tap = 1; tap <= 9; tap++) {
			// Nine taps start nothing; only the tenth opens SecretActivity.
			pref("version").performClick();
		}
		assertNull(shadowOf(settings.requireActivity()).getNextStartedActivity());
		pref("version").performClick();

		for (int left = 5; left >= 1; left--) {
			// Taps five to nine each showed a countdown toast, from five taps left down to one.
			assertTrue(ShadowToast.showedToast(left + " more taps to the secret"));
		}
		Intent game = shadowOf(settings.requireActivity()).getNextStartedActivity();
		assertEquals(SecretActivity.class.getName(), game.getComponent().getClassName());
		SecretActivity secret = Robolectric.buildActivity(SecretActivity.class, game).setup().get();
		// Building the game activity shows that its intent resolves and its layout has the game
		// view.
		assertNotNull(secret.findViewById(de.quariria.games.metzsecret.R.id.view_game));
	}
}
