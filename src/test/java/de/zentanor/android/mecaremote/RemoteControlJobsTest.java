package de.zentanor.android.mecaremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.nineoldandroids.animation.ValueAnimator;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.StationTable;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.activites.ShareTextActivity;
import de.zentanor.android.mecaremote.fragments.RemoteControlFragment;
import de.zentanor.android.mecaremote.fragments.WaitForTvFragment;
import de.zentanor.android.mecaremote.fragments.WakeOnLanFragment;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.views.widgets.FunctionKeysView;
import de.zentanor.android.mecaremote.views.widgets.FunctionsView;
import de.zentanor.android.mecaremote.views.widgets.RcView;
import de.zentanor.android.mecaremote.views.widgets.StationsView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The remote control's jobs as a user runs them, checked by what the stand-in TV received. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlJobsTest {

	/**
	 * Gives the no-device data files a place that JUnit deletes after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The activity under test; reassigned by start(), startWithoutTvs() and after a recreate.
	 */
	private MainActivity activity;
	private long mark;

	/** The web-link grid fetches favicons from the internet; here they go to a closed loopback port. */
	@BeforeClass
	public static void loopbackOnly() {
		// Set before any test opens the web-link grid, so every favicon request goes through this
		// proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
	}

	@AfterClass
	public static void clearProxy() {
		// Removed after the class, so the proxy does not outlast these tests in the same JVM.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Animations that an earlier test left running stay in the animation library's lists, while
	 * their next frame went with that test's looper; new ones would then never get a frame.
	 */
	private void start() {
		ValueAnimator.clearAllAnimations();
		// Each test begins with no StationTable data left from an earlier one.
		StationTable.clear();
		activity = TestSupport.startMainActivity().get();
		// Start-up work and the first screen's animations finish before the mark is taken, so
		// lines logged during start-up cannot satisfy a later received().
		settle();
		mark = TestSupport.standInLogMark();
	}

	/** Runs the main looper with its clock going on, until the condition holds (30 s at most). */
	private static boolean until(BooleanSupplier condition) {
		// The 30 s limit is wall-clock time. Each pass moves the looper clock by 50 ms and also
		// sleeps 20 ms, so the looper clock runs ahead of real time; the condition is tested only
		// after a pass.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		// Most callers assert the result; where one does not, a timeout simply lets the next step
		// run.
		return false;
	}

	/** Blocks the thread: the pad's block times are taken from System.nanoTime. */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared when it threw.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Eight passes of 50 ms looper time and 10 ms of real time each: 400 ms on the looper clock
	 * and at least 80 ms of real time, in which posted work, fragment transactions and short
	 * animations run.
	 */
	private static void settle() {
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(10);
		}
	}

	/** Starts the app while the stand-in's data file lists no device. */
	private void startWithoutTvs() throws Exception {
		// The property is set before the stop and restart below, so discovery started with the new
		// activity reads the empty file.
		System.setProperty("mecarc.devices", folder.newFile("none.txt").getPath());
		try {
			MecaRemoteControl.stop();
			TestSupport.setWifi(true);
			// TvList gets the application context before clear() empties it, so TVs found by an
			// earlier test do not stay listed.
			TvList.getInstance(app());
			TvList.clear();
			ValueAnimator.clearAllAnimations();
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Discovery has to be running on the empty file before the property is removed in
			// finally.
			TestSupport.waitFor(MecaRemoteControl::isRunning);
			settle();
		} finally {
			// Cleared even if start-up fails, so a later MecaRemoteControl.start() reads the usual
			// device file again.
			System.clearProperty("mecarc.devices");
		}
		mark = TestSupport.standInLogMark();
	}

	private Object content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private boolean received(String line) {
		return until(() -> {
			TestSupport.runStartedServices();
			return TestSupport.standInLogSince(mark).contains(line);
		});
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void pref(String key, boolean value) {
		// commit() writes at once, so the value is in place before the view built next reads it.
		app().getSharedPreferences(Preferences.SHARED_PREFERENCES_NAME, 0).edit().putBoolean(key, value).commit();
	}

	/** Opens the tab and waits until its new view has turned in. */
	private <T extends View> T tab(int tabId, Class<T> type) {
		// The click adds the new tab view at once: it is taken as the last child of tab_content,
		// while the old view may still be turning out.
		activity.findViewById(tabId).performClick();
		ViewGroup content = activity.findViewById(R.id.tab_content);
		View view = content.getChildAt(content.getChildCount() - 1);
		// The new view is ready once it is shown, its rotation about the x axis is back to 0 after
		// turning in, and no layout is pending.
		assertTrue(until(() -> view.isShown() && view.getRotationX() == 0 && !view.isLayoutRequested()));
		settle();
		return type.cast(view);
	}

	private static AlertDialog latestDialog() {
		// Throws a ClassCastException if the latest dialog is not an androidx AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog dialog) {
		// android.R.id.message is the AlertDialog's message view; on a dialog without one, getText
		// throws a NullPointerException.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void confirm(Dialog dialog) {
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the button's handler and what it posts run before the caller checks.
		settle();
	}

	private Dialog dialogOf(String tag) {
		// Only for dialogs in the activity's fragment manager; the MAC dialog lives in
		// WakeOnLanFragment's child manager and is looked up in macDialog.
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static void longPress(AdapterView<?> list, int position) {
		// Child views exist only for visible rows and are indexed from the first visible position:
		// with row 3 first visible, position 5 is child 2.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		// The listener is called directly, with the position also as the id, instead of timing a
		// real long press.
		list.getOnItemLongClickListener().onItemLongClick(list, child, position, position);
		settle();
	}

	private static void actionItem(Object owner, int itemId) {
		// The owner's private actionMode field holds the mode its long press opened; the menu item
		// then runs as if tapped.
		ActionMode mode = ReflectionHelpers.getField(owner, "actionMode");
		mode.getMenu().performIdentifierAction(itemId, 0);
		settle();
	}

	private static void click(AdapterView<?> list, int position) {
		// Indexed like longPress; the position also serves as the item id.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		settle();
	}

	// ---------------------------------------------------------------- 1. the pad

	private void touch(View rc, int action, float... xy) {
		// Fractions of the pad's size become screen points, offset by where the parent sits on
		// screen: on a 400 px wide pad whose parent starts at x 0, x 0.35 becomes 140.
		int[] at = new int[2];
		((View) rc.getParent()).getLocationOnScreen(at);
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids run from 0 to n−1 in argument order, so a finger keeps its id from one
			// event to the next.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[0] + xy[2 * i] * rc.getWidth();
			coords[i].y = at[1] + xy[2 * i + 1] * rc.getHeight();
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal in every event, so an event carries no duration of
		// its own; time between events comes from the looper clock or Thread.sleep.
		MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		rc.dispatchTouchEvent(e);
		// The event is recycled once the pad has handled it.
		e.recycle();
	}

	private void tapAt(View rc, float x, float y) {
		// No looper time passes between down and up, so no hold repeat can fire during a tap.
		touch(rc, MotionEvent.ACTION_DOWN, x, y);
		touch(rc, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void thePadSendsTapsHoldsSwipesAndTheKeyUnderTheLiftingFinger() {
		start();
		// Set before the tab opens, so the pad is built with the extra keys not shown permanently.
		pref(Preferences.RC_EXTRA_KEYS_PERMANENT, false);
		RcView rc = tab(R.id.tabSwipe, RcView.class);

		// Columns and rows are 0.2/0.3/0.2/0.3: VOL+ at row 0 column 1, OK at 1/2, CH- at 2/3.
		tapAt(rc, 0.35f, 0.1f);
		tapAt(rc, 0.6f, 0.35f);
		tapAt(rc, 0.85f, 0.6f);
		// With column and row edges at 0.2, 0.5 and 0.7: x 0.35 is column 1 and y 0.1 is row 0
		// (VOL+); x 0.6 and y 0.35 give column 2, row 1 (OK); x 0.85 and y 0.6 give column 3, row
		// 2 (CH-).
		assertTrue(received("key 27 "));
		assertTrue(received("key 39 "));
		assertTrue(received("key 47 "));

		// Holding VOL+ repeats it after 500 ms, then every 200 ms.
		mark = TestSupport.standInLogMark();
		touch(rc, MotionEvent.ACTION_DOWN, 0.35f, 0.1f);
		// The hold timer runs on looper time alone: within 750 ms the repeats come at 500 and 700
		// ms, and the next would come at 900.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
		// CANCEL ends the hold without sending a key, so only the two repeats are logged.
		touch(rc, MotionEvent.ACTION_CANCEL, 0.35f, 0.1f);
		TestSupport.runStartedServices();
		assertEquals(2, TestSupport.standInLogSince(mark).split("key 27 ").length - 1);

		// A swipe to the left longer than a fifth of the shorter side, then one upwards.
		touch(rc, MotionEvent.ACTION_DOWN, 0.9f, 0.5f);
		// A left swipe from x 0.9 to x 0.4 covers half the width, far past a fifth of the shorter
		// side (80 px on a 400×600 pad).
		touch(rc, MotionEvent.ACTION_MOVE, 0.4f, 0.5f);
		touch(rc, MotionEvent.ACTION_UP, 0.4f, 0.5f);
		touch(rc, MotionEvent.ACTION_DOWN, 0.5f, 0.9f);
		// An upward swipe from y 0.9 to y 0.5 covers 0.4 of the height.
		touch(rc, MotionEvent.ACTION_MOVE, 0.5f, 0.5f);
		touch(rc, MotionEvent.ACTION_UP, 0.5f, 0.5f);
		assertTrue(received("key 25 "));
		assertTrue(received("key 70 "));

		// MORE (row 3, column 3) opens the 6x5 extra keys; lifting on the 1st cell sends REW (41).
		mark = TestSupport.standInLogMark();
		touch(rc, MotionEvent.ACTION_DOWN, 0.85f, 0.85f);
		// Thread.sleep, not looper time, because the pad measures how long it was blocked with
		// System.nanoTime; the finger stays down for 700 ms of real time before it moves.
		sleep(700);
		// x 0.08 and y 0.1 lie in the first cell whichever way the 6×5 grid runs, since 0.08 < 1/6
		// and 0.1 < 1/5.
		touch(rc, MotionEvent.ACTION_MOVE, 0.08f, 0.1f);
		touch(rc, MotionEvent.ACTION_UP, 0.08f, 0.1f);
		assertTrue(received("key 41 "));
		// A plain tap afterwards sends VOL+ again, showing the extra keys have closed and the
		// normal layout is back.
		tapAt(rc, 0.35f, 0.1f);
		assertTrue(received("key 27 "));
	}

	@Test
	public void aPinchWidensTheMiddleColumnAndTheLayoutIsRestored() {
		start();
		// Set before the tab opens, so the pad is built with animations off.
		pref(Preferences.SHOW_ANIMATIONS, false);
		RcView rc = tab(R.id.tabSwipe, RcView.class);

		touch(rc, MotionEvent.ACTION_DOWN, 0.4f, 0.5f);
		// Pointer index 1 is shifted into the action, so the second finger is the one going down.
		touch(rc, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0.4f, 0.5f, 0.7f, 0.5f);
		// The fingers start 0.3 apart on either side of the column edge at 0.5 and spread to 0.6
		// apart.
		touch(rc, MotionEvent.ACTION_MOVE, 0.25f, 0.5f, 0.85f, 0.5f);
		touch(rc, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0.25f, 0.5f, 0.85f, 0.5f);
		touch(rc, MotionEvent.ACTION_UP, 0.25f, 0.5f);
		// The layout is stored under a name that ends in the current orientation; its "cols" entry
		// appears once the pinch has been saved.
		until(() -> app().getSharedPreferences(
				"de.zentanor.android.mecaremote.views.widget.ButtonLayout.PREFERENCE_BUTTONS.swipe."
						+ app().getResources().getConfiguration().orientation, 0).contains("cols"));

		// The rebuilt pad reads the stored layout: x = 0.45 now lies in the widened OK column.
		tab(R.id.tabFunctions, FunctionKeysView.class);
		rc = tab(R.id.tabSwipe, RcView.class);
		mark = TestSupport.standInLogMark();
		// Before the pinch, x 0.45 lay in column 1 (0.2 to 0.5); the widened OK column now reaches
		// past it.
		tapAt(rc, 0.45f, 0.35f);
		assertTrue(received("key 39 "));
	}

	@Test
	public void afterAGestureCancelledWithTwoFingersTheNextTouchStartsTheRings() {
		start();
		pref(Preferences.SHOW_ANIMATIONS, true);
		RcView rc = tab(R.id.tabSwipe, RcView.class);

		touch(rc, MotionEvent.ACTION_DOWN, 0.35f, 0.1f);
		touch(rc, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0.35f, 0.1f, 0.6f, 0.35f);
		// CANCEL with both fingers down ends the two-finger gesture without a finger lifting.
		touch(rc, MotionEvent.ACTION_CANCEL, 0.35f, 0.1f, 0.6f, 0.35f);
		touch(rc, MotionEvent.ACTION_DOWN, 0.35f, 0.1f);
		// The pad's private touching flag must be set again by the new touch.
		assertTrue(ReflectionHelpers.<Boolean>getField(rc, "touching"));
		// Cancels this touch, so no gesture stays open on the pad.
		touch(rc, MotionEvent.ACTION_CANCEL, 0.35f, 0.1f);
	}

	// ---------------------------------------------------------------- 2. function keys

	private static GridView grid(View tab) {
		// Function keys and web links both keep their keys in a grid with the id functions.
		return tab.findViewById(R.id.functions);
	}

	@Test
	public void functionKeysAreAddedExecutedDeletedAndMovedAndTheOrderStays() {
		start();
		FunctionKeysView keys = tab(R.id.tabFunctions, FunctionKeysView.class);
		assertTrue(received("TV uuid:tv-1 functions asked: 35 offered"));

		// The add dialog offers the 34 offered functions that the app knows, less those in the grid.
		for (int added = 0; added < 3; added++) {
			keys.findViewById(R.id.add_favorite).performClick();
			settle();
			ListView offered = dialogOf("AddFunctionDialogFragment").findViewById(R.id.existing_favlists);
			// Each pass picks the first function offered, so the list shrinks by one each time:
			// 34, 33, 32.
			assertEquals(34 - added, offered.getAdapter().getCount());
			// A null view is enough here; the position also serves as the id.
			offered.performItemClick(null, 0, 0);
			settle();
		}
		GridView grid = grid(keys);
		assertEquals(3, grid.getAdapter().getCount());
		// Title of the first key, used to find it again after the move.
		String first = text(grid.getChildAt(0), R.id.function_title);

		click(grid, 0);
		assertTrue(received("function "));
		// The result line is searched in the whole log since the mark, not only in the function
		// line.
		assertTrue(TestSupport.standInLogSince(mark).contains(": done"));

		// Long press: delete the second key after confirming, then drag the first onto the last.
		longPress(grid, 1);
		actionItem(keys, R.id.delete_function);
		confirm(latestDialog());
		assertEquals(2, grid.getAdapter().getCount());
		// A long press on key 0 starts the drag that the events below complete.
		longPress(grid, 0);
		View dragged = grid.getChildAt(0);
		View target = grid.getChildAt(1);
		// The drop point is the target's centre in the grid's own coordinates, since the events
		// are dispatched to the grid.
		float x = (target.getLeft() + target.getRight()) / 2f;
		float y = (target.getTop() + target.getBottom()) / 2f;
		// Started, drop and ended are sent in the order a real drag delivers them.
		for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
			grid.dispatchDragEvent(DragEvent.obtain(action, x, y, 0, 0, 0, dragged, null, null, null, null, true));
		}

		tab(R.id.tabStations, StationsView.class);
		// A new tab view reads the stored keys, so the order checked below is the saved one.
		grid = grid(tab(R.id.tabFunctions, FunctionKeysView.class));
		assertEquals(2, grid.getAdapter().getCount());
		// The first key now comes last, after the one it was dropped on.
		assertEquals(first, text(grid.getChildAt(1), R.id.function_title));
	}

	@Test
	public void aFunctionTheTvRefusesShowsItsError() {
		start();
		// The 3D menu (32) was kept from another TV: this one does not offer it.
		app().getSharedPreferences(FunctionKeysView.PREFERENCE_FUNCTIONS, 0).edit().putString("saved_keys_array", "32").commit();
		// The grid shows the one stored key, 32.
		GridView grid = grid(tab(R.id.tabFunctions, FunctionKeysView.class));

		click(grid, 0);
		assertTrue(received("TV uuid:tv-1 function 32: not offered"));
		// The answer arrives asynchronously, so the test waits until the error dialog is showing.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(activity.getString(R.string.error_message_functions_notSupported), message(latestDialog()));
	}

	// ---------------------------------------------------------------- 3. web links

	private void webLinkDialog(String title, String address) {
		// Fills the web-link dialog found by its tag and confirms it with the positive button.
		Dialog dialog = dialogOf("WebLinkDialog");
		((EditText) dialog.findViewById(R.id.web_link_title)).setText(title);
		((EditText) dialog.findViewById(R.id.web_link_address)).setText(address);
		confirm(dialog);
	}

	@Test
	public void webLinksAreAddedEditedSentAndDeleted() {
		start();
		FunctionsView links = tab(R.id.tabWebLinks, FunctionsView.class);
		links.findViewById(R.id.add_favorite).performClick();
		settle();
		// The address is entered without a scheme.
		webLinkDialog("News", "news.example.org");
		GridView grid = grid(links);

		click(grid, 0);
		assertTrue(received("TV uuid:tv-1 text (type 5): http://news.example.org"));

		longPress(grid, 0);
		actionItem(links, R.id.edit_function);
		// The edit dialog shows the stored address, including the scheme the app added.
		assertEquals("http://news.example.org", ((EditText) dialogOf("WebLinkDialog").findViewById(R.id.web_link_address)).getText().toString());
		webLinkDialog("Weather", "https://weather.example.org");
		click(grid, 0);
		// A scheme given as https is kept as it is.
		assertTrue(received("text (type 5): https://weather.example.org"));

		// The list is stored: a new tab view shows it, and a delete after confirming empties it.
		tab(R.id.tabSwipe, RcView.class);
		grid = grid(tab(R.id.tabWebLinks, FunctionsView.class));
		assertEquals("Weather", text(grid.getChildAt(0), R.id.function_title));
		longPress(grid, 0);
		// The grid's parent is passed as the owner of the action mode, because `links` still
		// refers to the view replaced by the tab switch.
		actionItem(grid.getParent(), R.id.delete_function);
		confirm(latestDialog());
		tab(R.id.tabSwipe, RcView.class);
		// The delete was stored: a fresh tab view shows no link.
		assertEquals(0, grid(tab(R.id.tabWebLinks, FunctionsView.class)).getAdapter().getCount());
	}

	@Test
	public void aLongPressWhileTheActionModeIsOpenEditsTheNewLink() {
		start();
		FunctionsView links = tab(R.id.tabWebLinks, FunctionsView.class);
		for (String name : new String[]{"news", "weather"}) {
			links.findViewById(R.id.add_favorite).performClick();
			settle();
			webLinkDialog(name, name + ".example.org");
		}
		GridView grid = grid(links);

		longPress(grid, 0);
		// The second long press, made while the action mode is still open, moves the selection to
		// the new link, so edit opens weather, not news.
		longPress(grid, 1);
		actionItem(links, R.id.edit_function);
		assertEquals("http://weather.example.org", ((EditText) dialogOf("WebLinkDialog").findViewById(R.id.web_link_address)).getText().toString());
	}

	@Test
	public void theSameAddressIsNotAddedTwice() {
		start();
		FunctionsView links = tab(R.id.tabWebLinks, FunctionsView.class);
		links.findViewById(R.id.add_favorite).performClick();
		settle();
		webLinkDialog("News", "http://news.example.org");
		links.findViewById(R.id.add_favorite).performClick();
		settle();
		webLinkDialog("Other title", "news.example.org");

		assertEquals(1, grid(links).getAdapter().getCount());
		assertEquals(1, app().getSharedPreferences(FunctionsView.PREFERENCE_WEB_LINKS, 0).getInt(FunctionsView.NUMBER_OF_FUNCTIONS, 0));
	}

	// ---------------------------------------------------------------- 4. stations

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void popupItem(int position) {
		// The station menu is the latest popup window, and its content view is the list of items.
		ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		items.performItemClick(null, position, position);
		settle();
	}

	@Test
	public void stationsShowTheirEpgSwitchTheTvAndSetRecordTimers() {
		start();
		StationsView stations = tab(R.id.tabStations, StationsView.class);
		ListView list = stations.findViewById(R.id.stations);
		Spinner spinner = stations.findViewById(R.id.station_lists);
		// The EPG titles arrive after the list, so the test waits until row 1 shows its now title.
		assertTrue(until(() -> list.getAdapter() != null && list.getChildCount() > 2
				&& text(list.getChildAt(1), R.id.epg_now_title).equals("News hour")));
		// Five lists and the sync row; the first favourite list is chosen.
		assertEquals(6, spinner.getAdapter().getCount());
		// Position 2 of the six entries is the first favourite list.
		assertEquals(2, spinner.getSelectedItemPosition());
		View row = list.getChildAt(2);
		assertEquals("2", text(row, R.id.station_position));
		assertEquals("Movie Channel", text(row, R.id.station_name));
		assertEquals("The long journey", text(row, R.id.epg_now_title));

		click(list, 2);
		// The switch is logged with 103 and the station name, not with the list position 2.
		assertTrue(received("TV uuid:tv-1 switch to station 103: Movie Channel"));
		// The current station's row gets the current-number background.
		assertEquals(R.drawable.station_number_current,
				shadowOf(list.getChildAt(2).findViewById(R.id.station_position).getBackground()).getCreatedFromResId());

		// The station menu: now/next details, and a record timer from them.
		list.getChildAt(2).findViewById(R.id.station_more).performClick();
		settle();
		// Item 0 of the station menu opens the now/next details.
		popupItem(0);
		Dialog detail = dialogOf("EpgDetailDialog");
		assertEquals("Night watch", text(detail.findViewById(R.id.epg_next_information), R.id.epg_next_title));
		// Records the now entry; the timer dialog that follows is then confirmed.
		detail.findViewById(R.id.epg_now_record).performClick();
		settle();
		confirm(latestDialog());
		assertTrue(received("station 103 from"));
		// The timer is checked in two parts: the station, and the programme title.
		assertTrue(received("min (The long journey)"));

		// "Record now" from the menu of News 24 HD.
		mark = TestSupport.standInLogMark();
		list.getChildAt(1).findViewById(R.id.station_more).performClick();
		settle();
		popupItem(1);
		confirm(latestDialog());
		// The timer set from row 1 carries its now title, News hour.
		assertTrue(received("min (News hour)"));

		// Pulling the list down asks the TV for the EPG titles again.
		mark = TestSupport.standInLogMark();
		// The listener is read from SwipeRefreshLayout's private mListener and called as a pull
		// would call it.
		SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(stations.findViewById(R.id.refresh_station_list), "mListener");
		pull.onRefresh();
		assertTrue(received("now/next asked"));
	}

	@Test
	public void theFirstStationListChosenIsShownAgainOnReturn() {
		start();
		Spinner lists = tab(R.id.tabStations, StationsView.class).findViewById(R.id.station_lists);
		assertTrue(until(() -> lists.getAdapter() != null));
		// Chooses list 0 instead of the first favourite list chosen at start.
		lists.setSelection(0);
		settle();
		tab(R.id.tabFunctions, FunctionKeysView.class);
		// A new stations view is built on return.
		Spinner again = tab(R.id.tabStations, StationsView.class).findViewById(R.id.station_lists);
		assertTrue(until(() -> again.getAdapter() != null));

		// The choice outlived the view: position 0 again, not the default 2.
		assertEquals(0, again.getSelectedItemPosition());
	}

	@Test
	public void withTheTvGoneTheStationsTabShowsItsError() throws Exception {
		start();
		// The TV is switched off after it was found: the stand-in knows no device any more.
		System.setProperty("mecarc.devices", folder.newFile("none.txt").getPath());
		MecaRemoteControl.stop();
		// Restarted while the property names the empty file; it is removed right after, so only
		// this start uses it.
		MecaRemoteControl.start();
		System.clearProperty("mecarc.devices");
		tab(R.id.tabStations, StationsView.class);

		assertTrue(until(() -> ShadowDialog.getLatestDialog() != null));
		assertEquals(activity.getString(R.string.error_message_loadingStationTable), message(latestDialog()));
	}

	// ---------------------------------------------------------------- 5. send text

	@Test
	public void textTypedOnTheRemoteControlReachesTheTv() {
		start();
		((RemoteControlFragment) content()).onOptionsItemSelected(new RoboMenuItem(R.id.send_text));
		settle();
		// The text field is the first child of the dialog's custom frame.
		Dialog dialog = dialogOf("TextInputDialogFragment");
		((EditText) ((FrameLayout) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Hello TV");
		confirm(dialog);

		// Plain text goes as type 0.
		assertTrue(received("TV uuid:tv-1 text (type 0): Hello TV"));
	}

	// ---------------------------------------------------------------- 6. the drawer's TV list

	@Test
	public void theDrawerSwitchesAndTogglesTvs() {
		start();
		StationsView stations = tab(R.id.tabStations, StationsView.class);
		// Waits for the first TV's stations, so the switch below replaces a loaded tab.
		until(() -> ((ListView) stations.findViewById(R.id.stations)).getAdapter() != null);
		ListView tvs = activity.findViewById(R.id.active_tvs);
		try {
			// A click on row 1 makes the second TV the only active one, and so the primary one.
			click(tvs, 1);
			assertEquals("uuid:tv-2", TvList.getPrimaryUdn());
			assertTrue(received("TV uuid:tv-2 sent its station table"));
			// The stations tab is built again with the second TV's four lists.
			Spinner lists = activity.findViewById(R.id.station_lists);
			// Four lists plus the sync row make five entries.
			assertTrue(until(() -> lists.getAdapter() != null && lists.getAdapter().getCount() == 5));

			// A long press makes the first TV active too; the first active TV in the list is primary.
			longPress(tvs, 0);
			assertTrue(TvList.getTvs().get(0).isActive() && TvList.getTvs().get(1).isActive());
			assertEquals("uuid:tv-1", TvList.getPrimaryUdn());
			// The same long press again makes the first TV inactive, so primary passes back to
			// tv-2.
			longPress(tvs, 0);
			assertFalse(TvList.getTvs().get(0).isActive());
			assertEquals("uuid:tv-2", TvList.getPrimaryUdn());
		} finally {
			// The choice is stored, and the next start would pick it again.
			TvList.getTvs().get(0).activate();
		}
	}

	@Test
	public void aTvSwitchedAfterAResumeOrARestoreReloadsTheShownRemoteControl() {
		ValueAnimator.clearAllAnimations();
		StationTable.clear();
		ActivityController<MainActivity> controller = TestSupport.startMainActivity();
		try {
			// The activity is paused and resumed before the switch; the shown fragment must still
			// be replaced afterwards.
			activity = controller.pause().resume().get();
			settle();
			// Kept to compare with the view shown after the switch; a reload gives a different
			// object.
			View shown = ((Fragment) content()).getView();
			click(activity.findViewById(R.id.active_tvs), 1);
			assertNotSame(shown, ((Fragment) content()).getView());

			// recreate() goes through a saved state; the switch back to row 0 must replace the
			// view again.
			activity = controller.recreate().get();
			settle();
			shown = ((Fragment) content()).getView();
			click(activity.findViewById(R.id.active_tvs), 0);
			assertNotSame(shown, ((Fragment) content()).getView());
		} finally {
			// Makes the first TV active again, as the drawer test does.
			TvList.getTvs().get(0).activate();
		}
	}

	@Test
	public void theNoTvRowSearchesAgain() throws Exception {
		startWithoutTvs();
		assertTrue(content() instanceof WaitForTvFragment);
		// The TVs are switched on: the stand-in reads its usual file again.
		MecaRemoteControl.stop();
		MecaRemoteControl.start();
		// The row shown while no TV is listed starts a new search.
		activity.findViewById(R.id.list_view_empty).performClick();

		// The new search finds both TVs of the usual file.
		assertTrue(until(() -> TvList.getTvs().size() == 2));
		settle();
		assertTrue(content() instanceof RemoteControlFragment);
	}

	// ---------------------------------------------------------------- 7. the notification

	@Test
	public void theNotificationsButtonsSendTheirKeys() {
		start();
		// Notification id 1 carries the buttons; applying its RemoteViews into a FrameLayout
		// builds real views that can be clicked.
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		View buttons = n.contentView.apply(app(), new FrameLayout(app()));

		for (int id : new int[]{R.id.channel_previous, R.id.channel_next, R.id.volume_up, R.id.volume_down, R.id.ok}) {
			buttons.findViewById(id).performClick();
		}
		// Each key line is awaited on its own, and the key string is the assertion message, so a
		// failure names the missing key.
		for (String key : new String[]{"key 47 ", "key 46 ", "key 27 ", "key 28 ", "key 39 "}) {
			assertTrue(key, received(key));
		}
	}

	// ---------------------------------------------------------------- 8. wake on LAN

	private void macDialog(String name, String... bytes) {
		// The MAC dialog is in WakeOnLanFragment's child fragment manager, not in the activity's.
		Dialog dialog = ((DialogFragment) ((WakeOnLanFragment) content()).getChildFragmentManager()
				.findFragmentByTag("MacAddressDialog")).getDialog();
		((EditText) dialog.findViewById(R.id.mac_name)).setText(name);
		// Six fields, one per byte, each filled with hex text.
		int[] ids = {R.id.mac_byte0, R.id.mac_byte1, R.id.mac_byte2, R.id.mac_byte3, R.id.mac_byte4, R.id.mac_byte5};
		for (int i = 0; i < 6; i++) {
			((EditText) dialog.findViewById(ids[i])).setText(bytes[i]);
		}
		confirm(dialog);
	}

	@Test
	public void wakeOnLanEntriesAreKeptEditedDeletedAndSent() throws Exception {
		// The option is on the screen that waits for the TV; it opens the drawer item's screen.
		startWithoutTvs();
		// The menu item on the wait screen opens the wake-on-LAN screen; the title and the
		// drawer's checked item follow it.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.wake_on_lan));
		settle();
		WakeOnLanFragment wol = (WakeOnLanFragment) content();
		assertEquals(activity.getString(R.string.action_title_wol), activity.getSupportActionBar().getTitle());
		assertEquals(R.id.navigation_item_wol,
				((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.navigation_view)).getCheckedItem().getItemId());

		wol.getView().findViewById(R.id.add_mac).performClick();
		settle();
		macDialog("NAS", "00", "1A", "2B", "3C", "4D", "5E");
		ListView macs = wol.getView().findViewById(R.id.mac_list);
		longPress(macs, 0);
		actionItem(wol, R.id.edit_mac);
		// The edit changes only the last byte, from 5E to 5F.
		macDialog("NAS", "00", "1A", "2B", "3C", "4D", "5F");
		click(macs, 0);
		assertTrue(received("wake-on-LAN for 00:1A:2B:3C:4D:5F"));
		assertEquals(activity.getString(R.string.toast_wolSent), ShadowToast.getTextOfLatestToast());

		// Kept over leaving the screen; a delete after confirming removes the entry.
		activity.getSupportFragmentManager().beginTransaction().detach(wol).commitNow();
		// Detach and attach destroy and rebuild the fragment's view, so the list has to come back
		// from storage.
		activity.getSupportFragmentManager().beginTransaction().attach(wol).commitNow();
		settle();
		// Looked up again, since the old list view went with the detach.
		macs = wol.getView().findViewById(R.id.mac_list);
		assertEquals(1, macs.getAdapter().getCount());
		longPress(macs, 0);
		actionItem(wol, R.id.delete_mac);
		confirm(latestDialog());
		assertEquals(0, macs.getAdapter().getCount());
	}

	@Test
	public void aLongPressWhileTheActionModeIsOpenEditsTheNewEntry() throws Exception {
		startWithoutTvs();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.wake_on_lan));
		settle();
		WakeOnLanFragment wol = (WakeOnLanFragment) content();
		for (String name : new String[]{"NAS", "Desktop"}) {
			wol.getView().findViewById(R.id.add_mac).performClick();
			settle();
			macDialog(name, "00", "1A", "2B", "3C", "4D", "5E");
		}
		ListView macs = wol.getView().findViewById(R.id.mac_list);

		longPress(macs, 0);
		// A second long press while the action mode is open moves the selection to Desktop.
		longPress(macs, 1);
		actionItem(wol, R.id.edit_mac);
		Dialog dialog = ((DialogFragment) wol.getChildFragmentManager().findFragmentByTag("MacAddressDialog")).getDialog();
		assertEquals("Desktop", ((EditText) dialog.findViewById(R.id.mac_name)).getText().toString());
	}

	// ---------------------------------------------------------------- 9. share text

	private ShareTextActivity share(String text) {
		// A text share as another app would send it; setup() takes the activity through resume.
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		return Robolectric.buildActivity(ShareTextActivity.class, intent).setup().get();
	}

	@Test
	public void sharedTextAndLinksReachTheTvAndLinksAreSaved() {
		start();
		// Shared plain text goes as type 0.
		share("Hello from another app").onOptionsItemSelected(new RoboMenuItem(R.id.send));
		assertTrue(received("TV uuid:tv-1 text (type 0): Hello from another app"));

		ShareTextActivity link = share("https://www.example.org/page");
		link.onOptionsItemSelected(new RoboMenuItem(R.id.send));
		// A shared link goes as type 5.
		assertTrue(received("TV uuid:tv-1 text (type 5): https://www.example.org/page"));
		link.onOptionsItemSelected(new RoboMenuItem(R.id.add_web_link));
		assertEquals(activity.getString(R.string.toast_webLinkAdded), ShadowToast.getTextOfLatestToast());

		GridView grid = grid(tab(R.id.tabWebLinks, FunctionsView.class));
		assertEquals("example.org", text(grid.getChildAt(0), R.id.function_title));
	}

	@Test
	public void aSharedLinkWithoutAHostKeepsItsTextAsTitle() {
		// For this address the title field keeps the whole shared text instead of a host name.
		ShareTextActivity link = share("https://living_room.example.org/page");

		assertEquals("https://living_room.example.org/page", ((EditText) link.findViewById(R.id.web_link_title)).getText().toString());
	}

	@Test
	public void sharingWithNoTvShowsTheError() {
		// No start() here: TvList is only set up and emptied, so there is no TV to send to.
		TvList.getInstance(app());
		TvList.clear();
		share("Hello").onOptionsItemSelected(new RoboMenuItem(R.id.send));

		// The failed send shows the share-text error dialog.
		assertEquals(app().getString(R.string.error_message_shareText), message(latestDialog()));
	}
}
