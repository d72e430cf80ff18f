/*
 * Checks that each EPG list screen opens the detail of the tapped event: search results, a
 * station's event list and the reminders list. Events are written straight into the app's
 * EpgDatabase singleton, starting one hour after setUp. Each test then builds the screen with
 * Robolectric and waits for the list's background load. It clicks a row and builds the detail
 * activity from the intent that the click recorded.
 */
package de.zentanor.android.mecaremote.activites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.EpgListFragment;
import de.zentanor.android.mecaremote.fragments.EpgSingleEventDetailFragment;
import de.zentanor.android.mecaremote.models.content.EpgAlarm;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgEventsTable;

@RunWith(RobolectricTestRunner.class)
public class EpgActivitiesTest {

	/**
	 * A shared singleton whose data can outlive a test, which is why every test here inserts
	 * events with its own event ids.
	 */
	private EpgDatabase database;
	/**
	 * Start of the first inserted event, in seconds since the epoch, one hour after setUp runs.
	 */
	private int start;

	private int insertEvent(int station, int eventId, int startTime, String title) {
		EpgEvent event = new EpgEvent();
		event.station = station;
		event.eventId = eventId;
		event.startTime = startTime;
		// Every event lasts 1800 s, so one inserted at start + 1800 follows the previous one
		// directly.
		event.endTime = startTime + 1800;
		event.title = title;
		EpgEventsTable events = database.getEpgEventsTable();
		events.insert(event);
		// Returns the id the app uses to find this event again; tests compare it with the
		// ARG_EVENT_ID extra of the detail intent.
		return events.createUniqueEventId(station, eventId);
	}

	/** Waits for the list's AsyncTask and returns the first event row's position. */
	private int firstEventRow(EpgListFragment list) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// More than one row means the date header plus at least one event; 100 polls with 50
			// ms sleeps give the load about 5 s.
			if (list.getListAdapter() != null && list.getListAdapter().getCount() > 1) {
				return 1; // row 0 is the date header
			}
			Thread.sleep(50);
		}
		throw new AssertionError("list not loaded");
	}

	/** Opens EpgDetailActivity with the intent and returns the first title it shows. */
	private String detailTitle(Intent detail) {
		assertEquals(EpgDetailActivity.class.getName(), detail.getComponent().getClassName());
		EpgDetailActivity activity = Robolectric.buildActivity(EpgDetailActivity.class, detail).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = activity.findViewById(R.id.detail_list);
		// Measuring and laying out at 1000 by 4000 px makes the RecyclerView bind its cards;
		// without layout findViewById finds no title, and the first title found is the topmost
		// card.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 4000);
		return ((TextView) list.findViewById(R.id.title)).getText().toString();
	}

	@Before
	public void setUp() {
		database = EpgDatabase.getInstance(RuntimeEnvironment.getApplication());
		start = (int) (System.currentTimeMillis() / 1000) + 3600;
	}

	@Test
	public void searchResultOpensItsDetail() throws Exception {
		insertEvent(103, 3001, start, "The long journey");
		int nightWatch = insertEvent(103, 3002, start + 1800, "Night watch");

		EpgSearchActivity activity = Robolectric.buildActivity(EpgSearchActivity.class, new Intent(Intent.ACTION_SEARCH)).setup().get();
		((SearchView) activity.getSupportActionBar().getCustomView()).setQuery("watch", true);
		EpgListFragment list = (EpgListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_settings);
		int row = firstEventRow(list);
		// Only Night watch contains the query word, so the adapter holds the date header and one
		// event.
		assertEquals(2, list.getListAdapter().getCount());
		list.onListItemClick(list.getListView(), null, row, row);

		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(EpgDetailActivity.ACTION_SHOW_SINGLE_EVENT, detail.getAction());
		assertEquals(nightWatch, detail.getIntExtra(EpgSingleEventDetailFragment.ARG_EVENT_ID, -1));
		assertEquals("Night watch", detailTitle(detail));
	}

	@Test
	public void eventListDetailStartsAtTheTappedEvent() {
		insertEvent(104, 4001, start, "Cartoon hour");
		insertEvent(104, 4002, start + 1800, "Science for kids");

		// The intent as EpgEventsFragment builds it in one-pane mode.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpgDetailActivity.class);
		// The action and extra keys are written as literals; the detail must start at the event
		// beginning at start + 1800, not at the station's first event.
		intent.setAction("action_show_event_list");
		intent.putExtra("arg_station", 104);
		intent.putExtra("arg_start_time", start + 1800);

		assertEquals("Science for kids", detailTitle(intent));
	}

	@Test
	public void reminderInTimersListOpensItsDetail() throws Exception {
		int cartoon = insertEvent(104, 4003, start, "Cartoon time");
		// A stored reminder is what brings the event into the timers list.
		database.getEpgAlarmsTable().insert(new EpgAlarm(cartoon));

		EpgTimersActivity activity = Robolectric.buildActivity(EpgTimersActivity.class).setup().get();
		// The timers screen nests its list one level deeper, in the child fragment manager of the
		// content fragment.
		EpgListFragment list = (EpgListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_settings)
				.getChildFragmentManager().findFragmentById(R.id.list_item);
		int row = firstEventRow(list);
		list.onListItemClick(list.getListView(), null, row, row);

		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(EpgDetailActivity.ACTION_SHOW_SINGLE_EVENT, detail.getAction());
		assertEquals("Cartoon time", detailTitle(detail));
	}
}
