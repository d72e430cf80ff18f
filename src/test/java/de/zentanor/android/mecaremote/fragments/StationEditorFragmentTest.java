/*
 * Drives the station editor inside MainActivity the way a user does, then checks what the TV
 * holds. Each test opens the editor from the navigation drawer, taps rows of the shown
 * StationListFragment, picks toolbar or contextual-bar actions and presses dialog buttons.
 * openEditor waits until the table has lists and the first page has an adapter, so every helper
 * may assume list() returns a filled page. Edits change only the app's local table until sync()
 * runs the sync action and waits for its success toast. onTv then receives the table from the TV
 * again and reads one list's names. Each helper idles after acting, so a dialog or fragment exists
 * before the next step looks it up by tag.
 */
package de.zentanor.android.mecaremote.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Station;
import de.zentanor.android.library.mecarc.StationTable;
import de.zentanor.android.library.mecarc.StringConverter;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.TestSupport;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.views.adapters.StationListAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The station editor's jobs as a user runs them, against the stand-in's TV uuid:tv-1 (lists TV,
 * Radio, Favourites, Sports, Music); each edit is checked in the table the TV holds after sync.
 */
@RunWith(RobolectricTestRunner.class)
public class StationEditorFragmentTest {

	/**
	 * List names in table order, which is also the tab order; tests index tabs and StationTable
	 * lists by these positions, so index 0 is TV and index 4 is Music.
	 */
	private static final List<String> LISTS = Arrays.asList("TV", "Radio", "Favourites", "Sports", "Music");

	private MainActivity activity;
	private StationEditorFragment editor;

	@Before
	public void openEditor() {
		// Clearing first keeps a table left by an earlier test from satisfying the wait below
		// before this activity has received its own table.
		StationTable.clear();
		activity = TestSupport.startMainActivity().get();
		openFromDrawer(R.id.navigation_item_stationeditor);
		// The editor loads the table asynchronously on opening; waiting for both a non-empty table
		// and an adapter ensures the tabs exist and list() is filled.
		assertTrue(TestSupport.waitFor(() -> StationTable.getStationListCount() > 0 && list().getListAdapter() != null));
	}

	private void openFromDrawer(int item) {
		NavigationView drawer = activity.findViewById(R.id.navigation_view);
		drawer.getMenu().performIdentifierAction(item, 0);
		TestSupport.idle();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// editor is null when the drawer item shows some other fragment, so list() and every
		// helper built on it only work while the station editor is shown.
		editor = shown instanceof StationEditorFragment ? (StationEditorFragment) shown : null;
	}

	private StationListFragment list() {
		// Returns whichever page the tabs currently show; it changes after a tab switch, so
		// callers fetch it anew each time instead of keeping it.
		return editor.getCurrentStationList();
	}

	private StationListAdapter stations() {
		return (StationListAdapter) list().getListAdapter();
	}

	private List<String> tabs() {
		TabLayout tabs = activity.findViewById(R.id.tabs);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			names.add(tabs.getTabAt(i).getText().toString());
		}
		return names;
	}

	private void showTab(int index) {
		((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
		// A tab switch swaps the page asynchronously; checking the page's index argument keeps a
		// page that still shows the previous list from passing the wait.
		assertTrue(TestSupport.waitFor(() -> list().getListAdapter() != null
				&& list().getArguments().getInt(StationListFragment.ARG_STATION_LIST_INDEX) == index));
	}

	/**
	 * Each click toggles a row in the current page's selection, and the first click starts the
	 * contextual bar that bar() reads; the view argument is null and the id equals the position.
	 */
	private void tap(int... positions) {
		for (int position : positions) {
			list().getListView().performItemClick(null, position, position);
		}
		TestSupport.idle();
	}

	private Menu toolbarMenu() {
		return ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu();
	}

	/** Picks an item of the toolbar's menu, which must be enabled for a user to pick it. */
	private void menu(int id) {
		assertTrue(toolbarMenu().findItem(id).isEnabled());
		toolbarMenu().performIdentifierAction(id, 0);
		TestSupport.idle();
	}

	/** The menu of the contextual bar that the selection started. */
	private Menu bar() throws ReflectiveOperationException {
		// The contextual bar's menu is reachable only through the private actionMode field; that
		// field is null until a tap starts a selection, so an earlier call fails with a
		// NullPointerException.
		Field mode = StationListFragment.class.getDeclaredField("actionMode");
		mode.setAccessible(true);
		return ((ActionMode) mode.get(list())).getMenu();
	}

	private void barAction(int id) throws ReflectiveOperationException {
		// Contextual actions that do not apply are hidden rather than disabled, so visibility is
		// what tells whether a user could pick one.
		assertTrue(bar().findItem(id).isVisible());
		bar().performIdentifierAction(id, 0);
		TestSupport.idle();
	}

	private static AlertDialog dialog(Fragment host, String tag) {
		// Dialogs are shown through the child fragment manager of the fragment that opened them,
		// so host must be editor for favourite-list dialogs and list() for station dialogs.
		return (AlertDialog) ((DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		TestSupport.idle();
	}

	/**
	 * typeRow picks a row of the dialog's type list; OK either adds the list or opens an error
	 * dialog, which shownMessage reads.
	 */
	private void newFavList(String name, int typeRow) {
		menu(R.id.newFavList);
		AlertDialog dialog = dialog(editor, "NewFavListDialogFragment");
		((EditText) dialog.findViewById(R.id.favlist_name)).setText(name);
		((ListView) dialog.findViewById(R.id.favlist_types)).performItemClick(null, typeRow, typeRow);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private void removeFavList(int row) {
		menu(R.id.removeFavList);
		((ListView) dialog(editor, "RemoveFavListDialogFragment").findViewById(R.id.existing_favlists)).performItemClick(null, row, row);
		TestSupport.idle();
	}

	private void sync() {
		menu(R.id.sync_table);
		// The sync action first asks for confirmation in a plain AlertDialog, which is found as
		// Robolectric's latest dialog.
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		String done = activity.getString(R.string.toast_stationTableSyncSuccessful);
		// The success toast is the only sign that the asynchronous sync has finished, so onTv must
		// not run before it appears.
		assertTrue(TestSupport.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast())));
	}

	/** The station names of one list of the table that the TV holds, received again through the app's own path. */
	private static List<String> onTv(int index) {
		// Receiving the table again makes the names come from the TV rather than from the editor's
		// local edits.
		receiveFromTv();
		List<String> names = new ArrayList<>();
		for (Station station : StationTable.getStationList(index).stations) {
			// Each name is converted together with its station's charCode before it is compared as
			// a String.
			names.add(StringConverter.getStringOfCharCode(station.name, station.charCode));
		}
		return names;
	}

	private static void receiveFromTv() {
		assertTrue(StationTable.receiveStationTable(MecaRemoteControl.getHost("uuid:tv-1")));
	}

	@Test
	public void theTableLoadsOnOpeningAndFromTheButtonWithOneTabPerList() {
		assertEquals(LISTS, tabs());

		// Clearing the table while the editor is open means the wait below succeeds only once the
		// load button has brought all five lists back.
		StationTable.clear();
		// The mark limits the log read below to what happened after this point, so the load done
		// on opening does not count.
		long mark = TestSupport.standInLogMark();
		activity.findViewById(R.id.btn_load_station_table).performClick();
		assertTrue(TestSupport.waitFor(() -> StationTable.getStationListCount() == 5));

		String log = TestSupport.standInLogSince(mark);
		assertTrue(log, log.contains("TV uuid:tv-1 sent its station table"));
		assertEquals(LISTS, tabs());
	}

	@Test
	public void aRenamedStationAndDeletedStationsReachTheTvOnSync() throws Exception {
		showTab(0);
		tap(0);
		barAction(R.id.editName);
		AlertDialog rename = dialog(list(), "RenameStationDialogFragment");
		EditText name = rename.findViewById(R.id.new_name);
		name.setText("World News and Weather 24h");
		// The name field cuts input to 24 characters: "World News and Weather 24h" has 26, so "4h"
		// is dropped.
		assertEquals("World News and Weather 2", name.getText().toString());
		press(rename, DialogInterface.BUTTON_POSITIVE);
		// Row 0 is still selected from the tap above, so tapping it again unselects it; only rows
		// 5 and 6 are deleted, and the renamed station stays first on the TV.
		tap(0, 5, 6);
		barAction(R.id.delete);
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, stations().getCount());
		sync();

		assertEquals(Arrays.asList("World News and Weather 2", "Sports One HD", "Movie Channel", "Kids TV", "Nature & Travel"), onTv(0));
		// The renamed station also heads list 2, Favourites, after the table comes back from the
		// TV.
		assertEquals("World News and Weather 2", onTv(2).get(0));
	}

	@Test
	public void stationsAddedToAFavouriteListAndMovedReachTheTvOnSync() throws Exception {
		tap(0);
		// On the first page, the TV list, addFavorite stays hidden; it is offered on the Radio
		// page selected next.
		assertFalse(bar().findItem(R.id.addFavorite).isVisible());
		showTab(1);
		tap(2, 3);
		barAction(R.id.addFavorite);
		ListView favLists = dialog(list(), "AddToFavoritesDialogFragment").findViewById(R.id.existing_favlists);
		assertEquals("Music", favLists.getAdapter().getItem(0));
		// The click on row 0 adds both selected stations to Music at once; no button press
		// follows.
		favLists.performItemClick(null, 0, 0);
		showTab(0);
		tap(3, 4, 6);
		// With 3, 4 and 6 selected, nextSelection moves the list's cursor to a selected row; the
		// assertion shows it lands on 4, the selected row after 3.
		barAction(R.id.nextSelection);
		assertEquals(4, list().getListView().getSelectedItemPosition());
		// Unselects 6, so only stations 3 and 4 are moved.
		tap(6);
		barAction(R.id.move);
		AlertDialog move = dialog(list(), "MoveStationsDialogFragment");
		((EditText) move.findViewById(R.id.new_position)).setText("1");
		press(move, DialogInterface.BUTTON_POSITIVE);
		sync();

		assertEquals(Arrays.asList("Radio Classic", "Jazz Radio", "City Pop", "Talk Radio"), onTv(4));
		assertEquals(Arrays.asList("Kids TV", "Nature & Travel", "News 24 HD", "Sports One HD", "Movie Channel", "Local TV", "Teleshop"), onTv(0));
	}

	/** Long-presses the station at position and drops it where the finger lifts. */
	private void drag(int position, int y) {
		ListView lv = list().getListView();
		// The long click goes straight to the list's listener, then the move and the lift share x
		// 10 and the given y; an idle after each event keeps the drag handling in order.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, position);
		TestSupport.idle();
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
		TestSupport.idle();
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
		TestSupport.idle();
	}

	@Test
	public void aDraggedStationReachesTheTvOnSync() {
		showTab(0);
		drag(5, 200);
		sync();

		assertEquals(Arrays.asList("News 24 HD", "Local TV", "Sports One HD", "Movie Channel", "Kids TV", "Nature & Travel", "Teleshop"), onTv(0));
	}

	@Test
	public void aDragTheTableRefusesLeavesTheListAsItWas() {
		showTab(0);
		List<Station> shown = shownStations();
		// As a switch to another TV does, before that TV's table has arrived.
		StationTable.clear();
		drag(5, 200);

		// Stations are compared as the objects the adapter shows, so a refused drag must neither
		// reorder nor replace them.
		assertEquals(shown, shownStations());
	}

	private List<Station> shownStations() {
		List<Station> shown = new ArrayList<>();
		for (int i = 0; i < stations().getCount(); i++) {
			shown.add(stations().getItem(i));
		}
		return shown;
	}

	@Test
	public void newAndRemovedFavouriteListsReachTheTvOnSync() {
		newFavList("Evening", 1);
		// Row 1 is Sports here: the tabs below no longer show it, and Evening is appended after
		// Music.
		removeFavList(1);
		assertEquals(Arrays.asList("TV", "Radio", "Favourites", "Music", "Evening"), tabs());
		// Leaving for the remote-control page and coming back builds a new editor, so the toolbar
		// state checked below belongs to a fresh fragment.
		openFromDrawer(R.id.navigation_item_rc);
		openFromDrawer(R.id.navigation_item_stationeditor);
		assertTrue(TestSupport.waitFor(() -> list().getListAdapter() != null));
		assertTrue(toolbarMenu().findItem(R.id.removeFavList).isEnabled());
		newFavList("Films", 0);
		sync();
		receiveFromTv();

		// Films, created after Evening with type row 0, comes back from the TV between Favourites
		// and Music, ahead of Evening.
		assertEquals(Arrays.asList("TV", "Radio", "Favourites", "Films", "Music", "Evening"), Arrays.asList(StationTable.getStationListNames()));
	}

	/** A sync and a page's list load, both still running when the user leaves the editor. */
	@Test
	public void tasksStillRunningWhenTheEditorIsLeftEndQuietly() {
		List<Runnable> held = new ArrayList<>();
		// Every AsyncTask is handed to held instead of being run, so the sync and the Music page's
		// list load stay pending while the editor is left.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		menu(R.id.sync_table);
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(4).select();
		TestSupport.idle();
		// Normal execution is restored before leaving, so only the two held tasks run late.
		ShadowPausedAsyncTask.overrideExecutor(null);
		openFromDrawer(R.id.navigation_item_rc);
		long mark = TestSupport.standInLogMark();
		// The held tasks run after the editor is gone; the test passes only if neither throws
		// while its fragment is detached and the sync still reaches the TV.
		held.forEach(Runnable::run);
		TestSupport.idle();

		// Exactly two tasks: the confirmed sync and the list load of tab 4.
		assertEquals(2, held.size());
		String log = TestSupport.standInLogSince(mark);
		assertTrue(log, log.contains("TV uuid:tv-1 got a station table"));
	}

	@Test
	public void searchSelectsTheMatchesOfTheShownListFromThreeLetters() {
		showTab(0);
		MenuItem search = toolbarMenu().findItem(R.id.search);
		search.expandActionView();
		SearchView field = (SearchView) search.getActionView();
		field.setQuery("tv", false);
		// "tv" has only two letters, so nothing is selected yet.
		assertTrue(stations().getSelection().isEmpty());
		// With its leading space " tv" has three characters, which reaches the threshold even
		// though it differs in case from the station names.
		field.setQuery(" tv", false);
		TestSupport.idle();

		assertEquals(Arrays.asList(3, 5), stations().getSelection());
		// The list's cursor moves to the first match, row 3.
		assertEquals(3, list().getListView().getSelectedItemPosition());
	}

	@Test
	public void syncWithoutListsReceivesTheTable() {
		// With no lists loaded, sync has nothing to send, so it receives the table from the TV
		// instead, as the log shows.
		StationTable.clear();
		long mark = TestSupport.standInLogMark();
		menu(R.id.sync_table);
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestSupport.waitFor(() -> StationTable.getStationListCount() == 5));

		String log = TestSupport.standInLogSince(mark);
		assertTrue(log, log.contains("TV uuid:tv-1 sent its station table"));
		assertEquals(LISTS, tabs());
	}

	@Test
	public void anEmptyNameANinthListAndTheLastListOfATypeAreRefused() {
		newFavList("", 0);
		// An empty name is refused with an error dialog before anything reaches the table.
		assertEquals(activity.getString(R.string.error_message_favoriteListName), shownMessage());
		// The six lists are added straight to the table, so type 3 reaches eight lists, as the
		// first assertion at the end confirms, and the editor refuses a ninth.
		for (int i = 0; i < 6; i++) {
			StationTable.newFavList("List " + i, 3);
		}
		newFavList("Ninth", 0);
		assertEquals(activity.getString(R.string.error_message_maxFavoriteLists), shownMessage());
		// Row 8 is refused as the last list of its type; the counts below show that nothing was
		// added or removed.
		removeFavList(8);
		assertEquals(activity.getString(R.string.error_message_minFavoriteLists), shownMessage());

		assertEquals(8, StationTable.getStationListCountByType(3));
		assertEquals(1, StationTable.getStationListCountByType(4));
	}

	private static String shownMessage() {
		// Reads the message view of the latest dialog and dismisses it with OK, so it does not
		// cover the next action.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		return message;
	}

	@Test
	public void aTvSwitchedAfterTheEditorIsOpenedAgainFillsTheShownEditor() {
		// Opening the editor a second time replaces the shown fragment, so the TV switch below
		// must fill this new instance.
		openFromDrawer(R.id.navigation_item_stationeditor);
		ListView tvs = activity.findViewById(R.id.active_tvs);
		try {
			tvs.performItemClick(tvs.getChildAt(1), 1, 1);

			assertTrue(TestSupport.waitFor(() -> tabs().equals(Arrays.asList("TV", "Radio", "Kitchen favourites", "Kitchen radio"))));
		} finally {
			// Switches back to the first TV even when the assertion fails, so the active TV does
			// not carry over into later tests.
			TvList.getTvs().get(0).activate();
		}
	}
}
