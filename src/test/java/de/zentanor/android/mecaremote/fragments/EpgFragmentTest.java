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
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Record;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.TestSupport;
import de.zentanor.android.mecaremote.activites.EpgDetailActivity;
import de.zentanor.android.mecaremote.activites.EpgSearchActivity;
import de.zentanor.android.mecaremote.activites.EpgTimersActivity;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.fragments.dialogfragments.EpgDetailDialogFragment;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.network.receiver.EpgAlarmDismissReceiver;
import de.zentanor.android.mecaremote.network.receiver.EpgBootReceiver;
import de.zentanor.android.mecaremote.network.service.EpgEventSyncService;
import de.zentanor.android.mecaremote.views.adapters.EpgListAdapter;
import de.zentanor.android.mecaremote.views.notifications.EpgAlarmNotification;

import java.io.File;
import java.nio.file.Files;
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
		@Implementation
		protected WebBackForwardList restoreState(Bundle inState) {
			return inState == null ? null : super.restoreState(inState);
		}
	}

	private static final int TV1_NIGHT_WATCH = 103 * 65536 + 3002;

	private MainActivity activity;

	@Before
	public void setUp() {
		// The singletons would keep the database file and the context of an earlier test.
		ReflectionHelpers.setStaticField(EpgDatabase.class, "instance", null);
		ReflectionHelpers.setStaticField(EpgAlarmNotification.class, "instance", null);
	}

	@After
	public void tearDown() {
		System.clearProperty("mecarc.devices");
	}

	/** Picks the drawer item and returns the screen it shows. */
	private <T> T drawer(int item) {
		((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
		TestSupport.idle();
		return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private EpgFragment openEpg() {
		if (activity == null) {
			activity = TestSupport.startMainActivity().get();
		}
		return drawer(R.id.navigation_item_epg);
	}

	private EpgFragment openSyncedEpg() {
		EpgFragment epg = openEpg();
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
		pager.setCurrentItem(index);
		TestSupport.idle();
		EpgEventsFragment page = (EpgEventsFragment) pager.getAdapter().instantiateItem(pager, index);
		EpgEventsListFragment list = (EpgEventsListFragment) page.getListFragment();
		assertTrue(TestSupport.waitFor(() -> list.getListAdapter() != null && !list.isUpdating()));
		return list;
	}

	/** The card views of the detail list, laid out. */
	private static RecyclerView cards(EpgDetailActivity detail) {
		TestSupport.idle();
		RecyclerView list = detail.findViewById(R.id.detail_list);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 4000);
		return list;
	}

	private static Button button(EpgDetailActivity detail, int id) {
		return cards(detail).findViewById(id);
	}

	/** Taps the event on the now page, as a user does, and opens the detail it asks for. */
	private EpgDetailActivity tapNowEvent(EpgFragment epg, int row) {
		EpgEventsListFragment list = page(epg, 0);
		list.onListItemClick(list.getListView(), null, row, row);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(EpgDetailActivity.class, intent).setup().get();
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
	public void dailySyncRunsOnTheFirstVisitOfADay() {
		openSyncedEpg();
		activity.getSharedPreferences(Preferences.SHARED_PREFERENCES_NAME, 0).edit()
				.putLong(Preferences.EPG_LAST_SYNC, System.currentTimeMillis() - 2 * 86400000L).commit();

		drawer(R.id.navigation_item_rc);
		openEpg();

		Intent sync;
		while ((sync = shadowOf(activity.getApplication()).getNextStartedService()) != null
				&& !sync.getComponent().getClassName().equals(EpgEventSyncService.class.getName())) {
		}
		assertNotNull(sync);
		assertEquals(5 * 86400, sync.getLongExtra("extra_interval_end", 0) - sync.getLongExtra("extra_interval_begin", 0));
	}

	@Test
	public void nowPageShowsEachStationsEventsAndSwitchesTheTv() {
		EpgFragment epg = openSyncedEpg();
		EpgEventsListFragment now = page(epg, 0);
		EpgListAdapter<?> adapter = (EpgListAdapter<?>) now.getListAdapter();
		assertEquals(4, adapter.getCount());

		View row = adapter.getView(0, null, now.getListView());
		assertTrue(TestSupport.waitFor(() -> "News hour".contentEquals(((TextView) row.findViewById(R.id.title_now)).getText())));
		assertEquals("News in brief", ((TextView) row.findViewById(R.id.title_next)).getText().toString());
		int progress = ((android.widget.ProgressBar) row.findViewById(R.id.duration_now)).getProgress();
		assertTrue(progress >= 49 && progress <= 52);

		// Pull to refresh redraws the list.
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) now.getView().getParent();
		refresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
		assertFalse(refresh.isRefreshing());

		long mark = TestSupport.standInLogMark();
		now.getListView().getOnItemLongClickListener().onItemLongClick(now.getListView(), null, 1, 1);
		TestSupport.runStartedServices();
		assertTrue(TestSupport.standInLogSince(mark).contains("TV uuid:tv-1 switch to station 103"));
	}

	@Test
	public void twoHourPagesOfADayListTheEventsOfTheirSlots() {
		EpgFragment epg = openSyncedEpg();
		android.widget.Spinner day = activity.findViewById(R.id.toolbar_spinner);
		assertEquals(2, day.getCount());
		day.setSelection(1);
		TestSupport.idle();

		// Tomorrow's events, as far as the pages of tomorrow list them.
		long midnight = java.time.LocalDate.now().plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
		Set<String> expected = new HashSet<>();
		for (int id : db().getEpgEventsTable().getAll()) {
			EpgEvent e = db().getEpgEventsTable().get(id);
			if (e.startTime >= midnight && e.startTime < midnight + 86400) {
				expected.add(e.title);
			}
		}
		Set<String> listed = new HashSet<>();
		ViewPager pager = epg.getView().findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			EpgEventsListFragment list = page(epg, i);
			assertFalse(list.isShowingCurrentEvents());
			for (int s = 0; s < list.getListAdapter().getCount(); s++) {
				List<EpgEvent> events = ((EpgListAdapter<?>) list.getListAdapter()).getItem(s);
				if (events != null) {
					for (EpgEvent e : events) {
						listed.add(e.title);
					}
				}
			}
		}
		assertFalse(expected.isEmpty());
		assertTrue(listed.containsAll(expected));
	}
}
