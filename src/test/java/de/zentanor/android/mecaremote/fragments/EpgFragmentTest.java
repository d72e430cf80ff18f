/*
 * Exercises the EPG screen end to end against the TV reached through mecarc and against the app's
 * database. It covers the sync, the now and two-hour pages, and the detail cards with reminder,
 * record timer and share. It also covers alarms across a boot, search, the timers list, remote
 * timers in a WebView and the sync error dialogs. Most tests start MainActivity once, open the EPG
 * from the drawer, sync through the menu and run the started service, then act on views. setUp
 * drops the database and notification singletons, and tearDown restores state that outlives a
 * test.
 */
package de.zentanor.android.mecaremote.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.library.mecarc.EpgGenre;
import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Record;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.TestSupport;
import de.zentanor.android.mecaremote.activites.EpgDetailActivity;
import de.zentanor.android.mecaremote.activites.EpgSearchActivity;
import de.zentanor.android.mecaremote.activites.EpgTimersActivity;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.fragments.dialogfragments.EpgDetailDialogFragment;
import de.zentanor.android.mecaremote.models.content.EpgAlarm;
import de.zentanor.android.mecaremote.models.content.EpgRecordTimer;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.network.receiver.EpgAlarmDismissReceiver;
import de.zentanor.android.mecaremote.network.receiver.EpgBootReceiver;
import de.zentanor.android.mecaremote.network.service.EpgEventSyncService;
import de.zentanor.android.mecaremote.views.adapters.EpgListAdapter;
import de.zentanor.android.mecaremote.views.notifications.EpgAlarmNotification;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The EPG screen's jobs against the stand-in TV (stubs/mecarc/devices.txt) and the app's database. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EpgFragmentTest.WebViewWithoutSavedState.class)
public class EpgFragmentTest {

	/** Android's WebView ignores restoreState(null), which RemoteTimerFragment calls on a first start. */
	@Implements(WebView.class)
	public static class WebViewWithoutSavedState extends ShadowWebView {
		/**
		 * A null bundle returns null without reaching ShadowWebView, so RemoteTimerFragment can
		 * start without saved state.
		 */
		@Implementation
		protected WebBackForwardList restoreState(Bundle inState) {
			return inState == null ? null : super.restoreState(inState);
		}
	}

	/**
	 * Night watch's id as the detail intents carry it in ARG_EVENT_ID: 103 * 65536 + 3002 =
	 * 6753210.
	 */
	private static final int TV1_NIGHT_WATCH = 103 * 65536 + 3002;

	/**
	 * Set once per test; openEpg reuses it, so repeated drawer visits stay in the same activity.
	 */
	private MainActivity activity;
	/**
	 * Kept so the share and remote timer checks can read what the detail activity started or
	 * shows.
	 */
	private EpgDetailActivity detailActivity;

	@Before
	public void setUp() {
		// The singletons would keep the database file and the context of an earlier test.
		ReflectionHelpers.setStaticField(EpgDatabase.class, "instance", null);
		ReflectionHelpers.setStaticField(EpgAlarmNotification.class, "instance", null);
	}

	@After
	public void tearDown() {
		// Cleared so that a test which pointed mecarc at an empty device file leaves no TV-less
		// setup for later tests.
		System.clearProperty("mecarc.devices");
		for (TvList.Tv tv : TvList.getTvs()) {
			if (tv.getUdn().equals("uuid:tv-1")) {
				tv.activate(); // TvList outlives the test
			}
		}
	}

	/** Picks the drawer item and returns the screen it shows. */
	private <T> T drawer(int item) {
		((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
		TestSupport.idle();
		// The cast is unchecked: the caller's variable type decides the expected fragment class,
		// and a mismatch fails with ClassCastException at the call site.
		return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private EpgFragment openEpg() {
		// Only the first call starts MainActivity; setting activity back to null forces a fresh
		// start, as syncErrorsShowTheirDialogs does.
		if (activity == null) {
			activity = TestSupport.startMainActivity().get();
		}
		return drawer(R.id.navigation_item_epg);
	}

	private EpgFragment openSyncedEpg() {
		EpgFragment epg = openEpg();
		// The menu item only queues EpgEventSyncService; running it here means the database is
		// filled on return. With events already stored the item asks first, so this helper syncs
		// only an empty database.
		epg.onOptionsItemSelected(new RoboMenuItem(R.id.sync_epg));
		TestSupport.runStartedServices();
		return epg;
	}

	private EpgDatabase db() {
		return EpgDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void confirm() {
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	/** The pager's page at the index, with its list loaded. */
	private static EpgEventsListFragment page(EpgFragment epg, int index) {
		ViewPager pager = epg.getView().findViewById(R.id.viewpager);
		// Selecting the page first makes the pager create it; instantiateItem then returns that
		// existing fragment instead of a new one.
		pager.setCurrentItem(index);
		TestSupport.idle();
		EpgEventsFragment page = (EpgEventsFragment) pager.getAdapter().instantiateItem(pager, index);
		EpgEventsListFragment list = (EpgEventsListFragment) page.getListFragment();
		// isUpdating false means the list's background load has ended; a load that is not done
		// within 30 s fails the test here.
		assertTrue(TestSupport.waitFor(() -> list.getListAdapter() != null && !list.isUpdating()));
		return list;
	}

	/** The laid out card of the detail list under root that shows the title. */
	private static View card(View root, String title) {
		TestSupport.idle();
		RecyclerView list = root.findViewById(R.id.detail_list);
		list.measure(0, 0);
		// Layout at 1000 by 4000 px binds the cards that fit that height; a card below it would
		// not be found.
		list.layout(0, 0, 1000, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.title);
			// contentEquals compares against whatever CharSequence the TextView holds, plain or
			// styled.
			if (t != null && title.contentEquals(t.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no card " + title);
	}

	private static void click(View root, String title, int button) {
		card(root, title).findViewById(button).performClick();
		TestSupport.idle();
	}

	private static String text(View root, String title, int button) {
		return ((TextView) card(root, title).findViewById(button)).getText().toString();
	}

	/** Taps the event on the now page, as a user does, and opens the detail it asks for. */
	private View tapNowEvent(EpgFragment epg, int row) {
		EpgEventsListFragment list = page(epg, 0);
		// The row index serves as both position and id; the resulting detail start is only
		// recorded, so the activity is built here.
		list.onListItemClick(list.getListView(), null, row, row);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		detailActivity = Robolectric.buildActivity(EpgDetailActivity.class, intent).setup().get();
		// android.R.id.content is the root view, so card() searches whichever fragment the detail
		// activity shows.
		return detailActivity.findViewById(android.R.id.content);
	}

	@Test
	public void syncStoresTheFavouriteListsEventsForFiveDays() {
		openSyncedEpg();

		// Favourites (list index 2) holds 101, 103, 104, 105 with EPG and 106 without: 13 events.
		assertEquals(13, db().getEpgEventsTable().getCount());
		assertEquals(4, db().getEpgStationsTable().getAll().size());
		assertEquals("uuid:tv-1", db().getEpgTvSetsTable().get(db().getEpgTvSetsTable().getAll().get(0)));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_syncSuccessful, 13)));
		assertEquals("K7Q2-M4XW", Preferences.getLastSynchedActivationKey(activity));
	}

	@Test
	public void aCancelledSyncReleasesItsWakeLockAndTheNextSyncRuns() {
		openEpg().onOptionsItemSelected(new RoboMenuItem(R.id.sync_epg));
		List<Intent> started = shadowOf(activity.getApplication()).getAllStartedServices();
		// The last started service is the sync just asked for, kept so the same intent can be sent
		// again after the cancelled run.
		Intent sync = started.get(started.size() - 1);
		EpgEventSyncService.shouldContinue = false; // a TV picked in the drawer, as MainActivity cancels
		TestSupport.runStartedServices();
		// Even a cancelled run releases its wake lock, and it stores no events.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, db().getEpgEventsTable().getCount());

		// The same sync queued meanwhile runs in full.
		activity.startService(sync);
		TestSupport.runStartedServices();
		assertEquals(13, db().getEpgEventsTable().getCount());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void dailySyncRunsOnTheFirstVisitOfADay() {
		openSyncedEpg();
		// Backdating the last sync by two days makes the next visit to the EPG the first of a new
		// day.
		activity.getSharedPreferences(Preferences.SHARED_PREFERENCES_NAME, 0).edit()
				.putLong(Preferences.EPG_LAST_SYNC, System.currentTimeMillis() - 2 * 86400000L).commit();

		drawer(R.id.navigation_item_rc);
		openEpg();

		Intent sync;
		// Other started services are skipped until the sync intent turns up; null means no sync
		// started, which fails below.
		while ((sync = shadowOf(activity.getApplication()).getNextStartedService()) != null
				&& !sync.getComponent().getClassName().equals(EpgEventSyncService.class.getName())) {
		}
		assertNotNull(sync);
		// The interval spans five days: 5 * 86400 = 432000 seconds between begin and end.
		assertEquals(5 * 86400, sync.getLongExtra("extra_interval_end", 0) - sync.getLongExtra("extra_interval_begin", 0));
	}

	@Test
	public void nowPageShowsEachStationsEventsAndSwitchesTheTv() {
		EpgFragment epg = openSyncedEpg();
		EpgEventsListFragment now = page(epg, 0);
		EpgListAdapter<?> adapter = (EpgListAdapter<?>) now.getListAdapter();
		// Four rows, one per station of the favourite list that has EPG data.
		assertEquals(4, adapter.getCount());

		android.widget.ListView rows = now.getListView();
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 4000);
		View row = rows.getChildAt(0);
		// Row titles are filled in the background, so the test waits for them.
		assertTrue(TestSupport.waitFor(() -> "News hour".contentEquals(((TextView) row.findViewById(R.id.title_now)).getText())));
		assertEquals("News in brief", ((TextView) row.findViewById(R.id.title_next)).getText().toString());
		int progress = ((android.widget.ProgressBar) row.findViewById(R.id.duration_now)).getProgress();
		// Thirty minutes into a sixty-minute event is about half; the 45 to 60 window allows for
		// the time the test has run.
		assertTrue(progress >= 45 && progress <= 60); // News hour runs from 30 minutes ago for an hour

		// Pull to refresh redraws the list.
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) now.getView().getParent();
		// The gesture is not simulated, so the listener is read by reflection from
		// SwipeRefreshLayout's private field and called directly.
		refresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
		// The refresh handler itself must end the spinner.
		assertFalse(refresh.isRefreshing());

		long mark = TestSupport.standInLogMark();
		// A long click on row 1, Movie Channel, switches the TV to station 103; runStartedServices
		// runs whatever the click queued before the log is read.
		now.getListView().getOnItemLongClickListener().onItemLongClick(now.getListView(), null, 1, 1);
		TestSupport.runStartedServices();
		assertTrue(TestSupport.standInLogSince(mark).contains("TV uuid:tv-1 switch to station 103"));
	}

	@Test
	public void nowRowsShowOnlyTheStationTheyWereHandedLast() {
		EpgEventsListFragment now = page(openSyncedEpg(), 0);
		EpgListAdapter<?> adapter = (EpgListAdapter<?>) now.getListAdapter();
		ListView parent = now.getListView();
		// Calling getView directly imitates ListView recycling: passing a row back in as
		// convertView rebinds it to another position.
		View row = adapter.getView(0, null, parent);
		TextView title = row.findViewById(R.id.title_now);
		assertTrue(TestSupport.waitFor(() -> "News hour".contentEquals(title.getText())));

		// Scrolling hands the row to Movie Channel and, before that load ends, to Kids TV; a new
		// row is made for Kids TV too while the first row's load runs.
		adapter.getView(1, row, parent);
		// While the row waits for its new station's events, its content is hidden, so the previous
		// station's titles do not show.
		assertEquals(View.GONE, row.findViewById(R.id.event_content).getVisibility());
		adapter.getView(2, row, parent);
		List<String> titles = new ArrayList<>();
		// The watcher is attached after both rebinds and records every later title; a late result
		// from Movie Channel's load would appear as The long journey.
		title.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				titles.add(s.toString());
			}
		});
		// A second row bound to Kids TV while the first row's load is running checks that the two
		// rows do not mix their results.
		View other = adapter.getView(2, null, parent);
		// processedItems is the adapter's private list of pending loads; once it is empty every
		// load has ended, so the texts checked next are final.
		assertTrue(TestSupport.waitFor(() -> ((List<?>) ReflectionHelpers.getField(adapter, "processedItems")).isEmpty()
				&& "Cartoon hour".contentEquals(((TextView) other.findViewById(R.id.title_now)).getText())));
		assertEquals("Cartoon hour", title.getText().toString());
		assertFalse(titles.toString(), titles.contains("The long journey"));
	}

	@Test
	public void twoHourPagesOfADayListTheEventsOfTheirSlots() {
		EpgFragment epg = openSyncedEpg();
		android.widget.Spinner day = activity.findViewById(R.id.toolbar_spinner);
		// Index 1 is tomorrow, as the expected set below is built from tomorrow's midnight.
		assertEquals(2, day.getCount());
		day.setSelection(1);
		TestSupport.idle();

		// Tomorrow's events, as far as the pages of tomorrow list them.
		long midnight = java.time.LocalDate.now().plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
		Set<String> expected = new HashSet<>();
		for (int id : db().getEpgEventsTable().getAll()) {
			EpgEvent e = db().getEpgEventsTable().get(id);
			// Half-open range, so an event starting exactly at the next midnight belongs to the
			// following day.
			if (e.startTime >= midnight && e.startTime < midnight + 86400) {
				expected.add(e.title);
			}
		}
		Set<String> listed = new HashSet<>();
		ViewPager pager = epg.getView().findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			EpgEventsListFragment list = page(epg, i);
			// Slot pages list the events of their two hours, not the ones running now.
			assertFalse(list.isShowingCurrentEvents());
			for (int s = 0; s < list.getListAdapter().getCount(); s++) {
				List<EpgEvent> events = ((EpgListAdapter<?>) list.getListAdapter()).getItem(s);
				// Rows without events return null and are skipped.
				if (events != null) {
					for (EpgEvent e : events) {
						listed.add(e.title);
					}
				}
			}
		}
		// A non-empty expected set keeps containsAll from passing trivially.
		assertFalse(expected.isEmpty());
		assertTrue(listed.containsAll(expected));
	}

	@Test
	public void detailSetsAndRemovesReminderAndRecordTimerAndSharesTheEvent() {
		View detail = tapNowEvent(openSyncedEpg(), 1); // Movie Channel
		EpgEvent night = db().getEpgEventsTable().get(TV1_NIGHT_WATCH);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// The time line is the start and end in the event's own format, joined by " - ".
		assertEquals(night.getStartTime() + " - " + night.getEndTime(), text(detail, "Night watch", R.id.time));
		assertEquals("A thriller.", text(detail, "Night watch", R.id.shortInfo));
		assertTrue(text(detail, "Night watch", R.id.genre).startsWith(EpgGenre.GENRE_MOVIE_THRILLER.getString(activity)));

		click(detail, "Night watch", R.id.btn_remind);
		confirm();
		assertTrue(db().getEpgAlarmsTable().containsAlarmForEventId(TV1_NIGHT_WATCH));
		// The default lead time is 15 minutes, or 900000 ms; for example, a start at 1,000,000 s
		// fires at 999,100,000 ms.
		assertEquals(night.startTime * 1000L - 900000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(activity.getString(R.string.button_text_remindUnset), text(detail, "Night watch", R.id.btn_remind));
		// A second tap removes the reminder without a confirmation dialog, and its alarm is
		// cancelled with it.
		click(detail, "Night watch", R.id.btn_remind);
		assertFalse(db().getEpgAlarmsTable().containsAlarmForEventId(TV1_NIGHT_WATCH));
		assertNull(alarms.peekNextScheduledAlarm());

		long mark = TestSupport.standInLogMark();
		click(detail, "Night watch", R.id.btn_record);
		confirm();
		// The record timer is created in the background, so the test waits until it is stored.
		assertTrue(TestSupport.waitFor(() -> db().getEpgRecordTimersTable().containsRecordTimerForEventId(TV1_NIGHT_WATCH)));
		// The log line carries the station, the start in seconds and the length in minutes.
		assertTrue(TestSupport.standInLogSince(mark).contains("station 103 from " + night.startTime + " for 120 min (Night watch)"));
		assertEquals(activity.getString(R.string.button_text_recordUnset), text(detail, "Night watch", R.id.btn_record));
		assertEquals(View.VISIBLE, card(detail, "Night watch").findViewById(R.id.iv_record_timer_pending).getVisibility());
		click(detail, "Night watch", R.id.btn_record);
		// The delete also runs in the background; its log line marks the end before the database
		// is checked.
		assertTrue(TestSupport.waitFor(() -> TestSupport.standInLogSince(mark).contains("delete timer 1: done")));
		assertFalse(db().getEpgRecordTimersTable().containsRecordTimerForEventId(TV1_NIGHT_WATCH));

		// Item 0 of the share dialog starts an ACTION_SEND intent whose text is the title followed
		// by the times.
		click(detail, "Night watch", R.id.btn_share);
		((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
		Intent share = shadowOf(detailActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Night watch, " + night.getStartTime() + " - " + night.getEndTime(), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aDetailCardReboundToAnotherEventKeepsNoneOfItsIcons() {
		View detail = tapNowEvent(openSyncedEpg(), 1); // Movie Channel
		click(detail, "The long journey", R.id.btn_record); // running, with surround sound
		confirm();
		assertTrue(TestSupport.waitFor(() -> db().getEpgRecordTimersTable().containsRecordTimerForEventId(103 * 65536 + 3001)));
		View card = card(detail, "The long journey");
		assertEquals(View.VISIBLE, card.findViewById(R.id.iv_record_timer_now).getVisibility());

		// Scrolled on, the card is recycled for Night watch: not recorded, no surround sound.
		RecyclerView list = detail.findViewById(R.id.detail_list);
		// Binding the card's holder to Night watch's position imitates recycling without
		// scrolling.
		list.getAdapter().bindViewHolder(list.getChildViewHolder(card), list.getChildAdapterPosition(card(detail, "Night watch")));
		assertEquals("Night watch", ((TextView) card.findViewById(R.id.title)).getText().toString());
		// INVISIBLE rather than GONE keeps the card's layout while dropping the icon left over
		// from The long journey.
		assertEquals(View.INVISIBLE, card.findViewById(R.id.iv_record_timer_now).getVisibility());
		ImageView sound = card.findViewById(R.id.iv_surround_sound);
		// stereo_off is the drawable expected for an event without surround sound.
		assertEquals(R.drawable.stereo_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void reminderFiresDismissesAndSurvivesABoot() {
		View detail = tapNowEvent(openSyncedEpg(), 1);
		click(detail, "Night watch", R.id.btn_remind);
		confirm();
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		// Setting a reminder enables the boot receiver, so the stored reminders can be registered
		// again after a restart.
		assertTrue(EpgBootReceiver.isComponentEnabled(activity));

		// A boot loses the alarm; EpgBootReceiver registers the stored one again.
		alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
		new EpgBootReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);

		// Firing shows notification 3 and consumes the stored reminder; with none left, the boot
		// receiver is disabled again.
		alarms.fireAlarm(alarm);
		TestSupport.idle();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getNotification(3);
		assertEquals("Night watch", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(0, db().getEpgAlarmsTable().getCount());
		assertFalse(EpgBootReceiver.isComponentEnabled(activity));

		// The notification's delete intent targets EpgAlarmDismissReceiver, and broadcasting it
		// removes notification 3.
		Intent dismiss = shadowOf(shown.deleteIntent).getSavedIntent();
		assertEquals(EpgAlarmDismissReceiver.class.getName(), dismiss.getComponent().getClassName());
		activity.sendBroadcast(dismiss);
		TestSupport.idle();
		assertNull(shadowOf(notifications).getNotification(3));
	}

	@Test
	public void searchFromTheMenuFindsATitleWord() {
		openSyncedEpg().onOptionsItemSelected(new RoboMenuItem(R.id.search_epg));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		EpgSearchActivity search = Robolectric.buildActivity(EpgSearchActivity.class, intent).setup().get();
		((androidx.appcompat.widget.SearchView) search.getSupportActionBar().getCustomView()).setQuery("watch", true);
		EpgListFragment list = (EpgListFragment) search.getSupportFragmentManager().findFragmentById(R.id.content_settings);
		assertTrue(TestSupport.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2));
		// Row 1 is the single hit below the date header.
		list.onListItemClick(list.getListView(), null, 1, 1);

		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(TV1_NIGHT_WATCH, detail.getIntExtra(EpgSingleEventDetailFragment.ARG_EVENT_ID, -1));
	}

	@Test
	public void timersListShowsRemindersAndTheTvsRecordTimers() {
		EpgFragment epg = openSyncedEpg();
		// A reminder for event 1003 on station 101, added straight to the database.
		db().getEpgAlarmsTable().insert(new EpgAlarm(101 * 65536 + 1003));
		EpgEvent night = db().getEpgEventsTable().get(TV1_NIGHT_WATCH);
		// The timer is created on the TV through Record, so the app learns of it only when the EPG
		// is visited again.
		Record.createTimer("127.0.0.1", 103, night.startTime, 120);
		// Leaving for the remote control and coming back makes the EPG refresh; runStartedServices
		// runs whatever that visit queued.
		drawer(R.id.navigation_item_rc);
		openEpg();
		TestSupport.runStartedServices();

		// Navigating through the drawer replaced the fragment, so the current one is looked up
		// again.
		epg = (EpgFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		epg.onOptionsItemSelected(new RoboMenuItem(R.id.epg_alarms));
		EpgTimersActivity timers = Robolectric.buildActivity(EpgTimersActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		EpgListFragment list = (EpgListFragment) timers.getSupportFragmentManager().findFragmentById(R.id.content_settings)
				.getChildFragmentManager().findFragmentById(R.id.list_item);
		assertTrue(TestSupport.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 2));
		Set<Integer> shown = new HashSet<>();
		// Every row is clicked; rows that start no activity are skipped, so only event ids are
		// collected.
		for (int row = 0; row < list.getListAdapter().getCount(); row++) {
			list.onListItemClick(list.getListView(), null, row, row);
			Intent detail = shadowOf(timers).getNextStartedActivity();
			if (detail != null) {
				shown.add(detail.getIntExtra(EpgSingleEventDetailFragment.ARG_EVENT_ID, -1));
			}
		}
		assertTrue(shown.contains(101 * 65536 + 1003));
		assertTrue(shown.contains(TV1_NIGHT_WATCH));
	}

	@Test
	public void tvTimersReplaceTheStoredRecordTimers() {
		openSyncedEpg();
		EpgEvent night = db().getEpgEventsTable().get(TV1_NIGHT_WATCH);
		// A stored record timer under TV timer id 9 that the TV does not have; after the refresh
		// it must be gone.
		EpgRecordTimer stale = new EpgRecordTimer(101 * 65536 + 1002);
		stale.timerIdOnTv = 9;
		db().getEpgRecordTimersTable().insert(stale);
		// Timers made on the TV itself: one for an event in the EPG, one on a station outside it.
		Record.createTimer("127.0.0.1", 103, night.startTime, 120);
		// Station 102 is outside the synced list, so its event is requested straight from the TV
		// to get its start time.
		EpgEvent football = EpgEvent.request("127.0.0.1", 102, night.startTime - 3600, night.startTime).get(0);
		Record.createTimer("127.0.0.1", 102, football.startTime, 110);

		drawer(R.id.navigation_item_rc);
		openEpg();
		TestSupport.runStartedServices();

		List<Integer> timers = db().getEpgRecordTimersTable().getAll();
		// Exactly the TV's two timers remain: the stale one is dropped, and Night watch and the
		// football match come from the TV.
		assertEquals(2, timers.size());
		assertEquals(2, db().getEpgRecordTimersTable().getCount());
		assertTrue(db().getEpgRecordTimersTable().containsRecordTimerForEventId(TV1_NIGHT_WATCH));
		Set<String> titles = new HashSet<>();
		for (int id : timers) {
			titles.add(db().getEpgRecordTimersTable().get(id).title);
		}
		assertTrue(titles.contains("Football: cup final"));
	}

	@Test
	public void recordFromTheNowNextDialogSetsATimer() {
		activity = TestSupport.startMainActivity().get();
		// The event running now on station 102, found through a one-second window starting now.
		EpgEvent football = EpgEvent.request("127.0.0.1", 102, (int) (System.currentTimeMillis() / 1000), (int) (System.currentTimeMillis() / 1000) + 1).get(0);
		Bundle args = new Bundle();
		args.putInt(EpgDetailDialogFragment.STATION_UID, 102);
		args.putString(EpgDetailDialogFragment.STATION_NAME, "Sports One HD");
		args.putString(EpgDetailDialogFragment.EPG_NOW_TITLE, football.title);
		args.putString(EpgDetailDialogFragment.EPG_NOW_START, football.getStartTime());
		args.putString(EpgDetailDialogFragment.EPG_NOW_END, football.getEndTime());
		args.putInt(EpgDetailDialogFragment.EPG_NOW_START_INT, football.startTime);
		// The duration in whole minutes; the log check below expects 110 min.
		args.putInt(EpgDetailDialogFragment.EPG_NOW_DURATION_INT, (football.endTime - football.startTime) / 60);
		EpgDetailDialogFragment nowNext = new EpgDetailDialogFragment();
		nowNext.setArguments(args);
		nowNext.show(activity.getSupportFragmentManager(), "epg");
		TestSupport.idle();

		long mark = TestSupport.standInLogMark();
		// The record button asks first; idle shows that dialog so confirm can press its positive
		// button.
		nowNext.getDialog().findViewById(R.id.epg_now_record).performClick();
		TestSupport.idle();
		confirm();

		assertTrue(TestSupport.waitFor(() -> db().getEpgRecordTimersTable().getAll().size() == 1));
		int id = db().getEpgRecordTimersTable().getAll().get(0);
		assertEquals("Football: cup final", db().getEpgRecordTimersTable().get(id).title);
		assertTrue(TestSupport.standInLogSince(mark).contains("station 102 from " + football.startTime + " for 110 min"));
	}

	@Test
	public void recordForAnotherTvOpensTheRemoteTimerPage() {
		View detail = tapNowEvent(openSyncedEpg(), 1);
		TvList.getTvs().get(1).activate(); // the Kitchen TV is now the active one
		EpgEvent night = db().getEpgEventsTable().get(TV1_NIGHT_WATCH);

		click(detail, "Night watch", R.id.btn_record);
		// When another TV is active, the record confirmation offers an internet timer instead.
		assertEquals(activity.getString(R.string.dialog_message_createInternetTimer, "Night watch"), message(dialog()));
		confirm();

		RemoteTimerFragment page = (RemoteTimerFragment) detailActivity.getSupportFragmentManager().findFragmentById(R.id.content_settings);
		// The URL adds the key, the URL-encoded title, the station, and the start and end
		// converted from seconds to milliseconds.
		assertEquals(activity.getString(R.string.label_remoteTimerDomain) + "&key=K7Q2-M4XW&title=Night%20watch&station=103&startTime="
				+ night.startTime * 1000L + "&endTime=" + night.endTime * 1000L, shadowOf((WebView) page.getView()).getLastLoadedUrl());
	}

	/**
	 * The large qualifier selects the two-pane layout, where the detail fragment sits beside the
	 * list.
	 */
	@Test
	@Config(qualifiers = "large")
	public void twoPaneShowsTheDetailBesideTheListAndTheRemoteTimerInADialog() {
		EpgEventsListFragment now = page(openSyncedEpg(), 0);
		now.onListItemClick(now.getListView(), null, 1, 1);
		TestSupport.idle();
		View pane = ((EpgEventsFragment) now.getParentFragment()).getDetailFragment().getView();
		TvList.getTvs().get(1).activate();
		EpgEvent night = db().getEpgEventsTable().get(TV1_NIGHT_WATCH);

		click(pane, "Night watch", R.id.btn_record);
		confirm();

		// In two-pane mode the remote timer page opens in a dialog whose WebView loads a
		// path-style URL with parameters separated by semicolons.
		WebView web = dialog().findViewById(R.id.webview);
		assertEquals("https://record.example/tv-app/home/login;key=K7Q2-M4XW;title=Night%20watch;station=103;startTime="
				+ night.startTime * 1000L + ";endTime=" + night.endTime * 1000L, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void remoteTimerScreenLoadsThePageWithTheActivationKey() {
		activity = TestSupport.startMainActivity().get();
		Preferences.setLastSynchedActivationKey(activity, "K7Q2-M4XW");

		RemoteTimerFragment page = drawer(R.id.navigation_item_remotetimer);

		// Without an event, only the key follows the domain label.
		assertEquals(activity.getString(R.string.label_remoteTimerDomain) + "key=K7Q2-M4XW",
				shadowOf((WebView) page.getView()).getLastLoadedUrl());
	}

	@Test
	public void syncErrorsShowTheirDialogs() throws Exception {
		// No TV found: the EPG screen is still reachable from the drawer.
		File none = File.createTempFile("no-devices", ".txt");
		none.deleteOnExit();
		// An empty devices file, read through the mecarc.devices property once MecaRemoteControl
		// restarts, leaves mecarc with no TV.
		System.setProperty("mecarc.devices", none.getPath());
		MecaRemoteControl.stop();
		TestSupport.setWifi(true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the control to run again; the result is not asserted, as no TV will appear.
		TestSupport.waitFor(MecaRemoteControl::isRunning);
		openSyncedEpg();
		assertEquals(activity.getString(R.string.error_message_syncNoTv), message(dialog()));
		System.clearProperty("mecarc.devices");

		// Clearing activity makes openEpg start MainActivity again, now with the normal device
		// file and its TVs.
		activity = null;
		EpgFragment epg = openSyncedEpg();
		// Events exist: the sync asks first; the TV has nothing new.
		epg.onOptionsItemSelected(new RoboMenuItem(R.id.sync_epg));
		assertEquals(activity.getString(R.string.info_description_syncEpgEvents), message(dialog()));
		confirm();
		TestSupport.runStartedServices();
		assertEquals(activity.getString(R.string.error_message_syncNoEvents), message(dialog()));

		activity.getSharedPreferences(Preferences.SHARED_PREFERENCES_NAME, 0).edit()
				.putInt(Preferences.EPG_SELECTED_FAV_LIST_INDEX, 9).commit();
		epg.onOptionsItemSelected(new RoboMenuItem(R.id.sync_epg));
		confirm();
		TestSupport.runStartedServices();
		assertEquals(activity.getString(R.string.error_message_syncNoFavoriteList), message(dialog()));
	}
}
