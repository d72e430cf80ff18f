/*
 * Drives the app's media screens end to end under Robolectric. Each test starts MainActivity
 * through TestSupport, gives Wi-Fi a loopback address, answers the runtime permission request and
 * opens the media drawer item. It then taps through the device, folder and item lists and the
 * renderer choice dialog. Results are checked against the application object's state, the log read
 * by TestSupport.standInLogSince, renderer transport states from UpnpCommand, the media
 * notification, and recorded activity and service starts. MediaStoreProvider backs the media store
 * with an in-memory SQLite table, so local browsing and the local file server have rows and files
 * to read. The list helper waits for an exact row count, so every step must state the count it
 * expects after its tap.
 */
package de.zentanor.android.mecaremote.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.navigation.NavigationView;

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
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Upnp.DIDL.DIDLObject;
import de.zentanor.android.library.mecarc.Upnp.Renderer;
import de.zentanor.android.library.mecarc.Upnp.UpnpCommand;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.TestSupport;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.activites.MediaPlayerActivity;
import de.zentanor.android.mecaremote.fragments.dialogfragments.RendererSelectionDialogFragment;
import de.zentanor.android.mecaremote.models.RendererList;
import de.zentanor.android.mecaremote.models.localMediaContent.Bucket;
import de.zentanor.android.mecaremote.models.localMediaContent.BucketItem;
import de.zentanor.android.mecaremote.network.service.StreamingService;
import de.zentanor.android.mecaremote.utils.StringHelper;
import de.zentanor.android.mecaremote.views.notifications.MediaPlayerNotification;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The media jobs as a user runs them, against the stand-in's media server and renderer. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

	/**
	 * Holds the devices file and the media files a test writes; JUnit deletes them after each
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Replaced after a recreate or a restart from saved state, and the helpers read both fields,
	 * so tests must reassign them whenever the activity instance changes.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Starts the app with Wi-Fi at 127.0.0.1 and opens the drawer item "media". */
	private void openMedia() {
		MetzApplication app = (MetzApplication) RuntimeEnvironment.getApplication();
		// Clears any saved renderer, so tapping an item asks for a renderer instead of going
		// straight to a remembered one, as the saved-renderer step in the streaming test shows.
		app.deleteCurrentRenderer();
		controller = TestSupport.startMainActivity();
		activity = controller.get();
		setWifiAddress();
		// The request raised at start is consumed here, because each answerPermissionRequest call
		// takes the next recorded for-result start in order; otherwise the local browser's later
		// request would read this one.
		answerPermissionRequest();
		NavigationView navigation = activity.findViewById(R.id.navigation_view);
		// Fires the drawer item as a tap would, and the idle lets the fragment transaction it
		// starts run.
		navigation.getMenu().performIdentifierAction(R.id.navigation_item_mediaController, 0);
		TestSupport.idle();
	}

	/** Android's part: the Wi-Fi connection's address is this machine's. */
	private static void setWifiAddress() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** The user grants what the app asks for (Android allows one request at a time); answers the names. */
	private String[] answerPermissionRequest() {
		// A permission request is recorded as a started-for-result intent; the names are read from
		// it and sent back unchanged in the reply.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		// A fresh int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
		// name is reported as granted; the shadow grant keeps later permission checks in
		// agreement.
		int[] granted = new int[names.length];
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
		TestSupport.idle();
		return names;
	}

	/**
	 * Re-fetched on every call because each navigation step swaps the fragment in content_frame.
	 */
	private Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The content screen's list once it shows this many rows (headers included). */
	private ListView list(int id, int rows) {
		// While a fragment replacement is under way its view can be null, so the poll checks for
		// that first. Its result is ignored, and the assertEquals below reports expected against
		// actual when the count never arrives; a folder holding one item, for example, shows 2
		// rows.
		TestSupport.waitFor(() -> {
			ListView l = content().getView() == null ? null : content().getView().findViewById(id);
			return l != null && l.getAdapter() != null && l.getAdapter().getCount() == rows;
		});
		ListView l = content().getView().findViewById(id);
		assertEquals(rows, l.getAdapter().getCount());
		return l;
	}

	private static String row(ListView list, int position) {
		Object item = list.getAdapter().getItem(position);
		// Device rows hold UpnpDevice objects, shown by their decoded name; any other row, such as
		// this device's entry, is compared through its toString.
		return item instanceof UpnpDevice ? ((UpnpDevice) item).getDecodedName() : String.valueOf(item);
	}

	private static void tap(ListView list, int position) {
		// A null view and an id of 0 are enough for the list's click listener, which uses the
		// position; the idle then runs the navigation the click started.
		list.performItemClick(null, position, 0);
		TestSupport.idle();
	}

	private RendererSelectionDialogFragment rendererChoice() {
		// The idle lets a dialog shown by the last tap be added first; the result is null when no
		// choice is shown, which the saved-renderer step relies on.
		TestSupport.idle();
		return (RendererSelectionDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(RendererSelectionDialogFragment.TAG);
	}

	@Test
	public void theMediaScreenListsThisDeviceAndTheServerAndRefreshSearches() {
		openMedia();
		// Two rows: this device first, then the server found on the network.
		ListView devices = list(R.id.upnp_device_list, 2);
		assertEquals(StringHelper.getDeviceName(), row(devices, 0));
		assertEquals("Photos & Music", row(devices, 1));

		// The fragment's handler is called directly, with no inflated menu needed; a refresh
		// starts a search, so the progress bar turns visible.
		content().onOptionsItemSelected(new RoboMenuItem(R.id.actualize_list));
		assertEquals(View.VISIBLE, content().getView().findViewById(R.id.progress_bar_upnp).getVisibility());
	}

	@Test
	public void anItemOfTheServerIsStreamedToTheChosenRenderer() {
		MetzApplication app = (MetzApplication) RuntimeEnvironment.getApplication();
		// Root row 1 is the music folder; inside a folder, row 0 leads back to the parent, which
		// is why item rows start at 1.
		ListView music = browseServer(1);
		assertEquals("tone", title(music, 1));
		tap(music, 0);
		ListView root = list(R.id.didl_object_list, 4);
		assertEquals("Pictures", title(root, 2));
		// Reopens the music folder, so the item list read earlier shows music again before the tap
		// below.
		tap(root, 1);
		list(R.id.didl_object_list, 2);

		// Only log lines written after this mark are searched, so output from earlier steps cannot
		// satisfy the checks.
		long mark = TestSupport.standInLogMark();
		tap(music, 1);
		// Row 0 holds the prompt text, and choosing it plays on this device, as the local-play
		// test shows; row 1 is the one renderer listed.
		ListView renderers = rendererChoice().getDialog().findViewById(R.id.rendererDevices);
		assertEquals(Arrays.asList(activity.getString(R.string.dialog_message_selectRenderer), "Living room TV renderer"),
				Arrays.asList(renderers.getAdapter().getItem(0), renderers.getAdapter().getItem(1)));
		// This first dialog is only inspected; choose taps the item again and gets a new dialog.
		rendererChoice().dismiss();
		// The negative button streams once without saving the renderer, so the player type stays
		// -1; the positive button below also stores the renderer.
		choose(music, 1, 1, AlertDialog.BUTTON_NEGATIVE);
		// Robolectric records service starts but does not run them, so the streaming service
		// started by the choice is run here.
		TestSupport.runStartedServices();
		assertTrue(TestSupport.waitFor(() -> TestSupport.standInLogSince(mark).contains("tone.wav: 444 bytes")));
		assertTrue(TestSupport.standInLogSince(mark).contains("renderer uuid:renderer-1 takes file://"));
		assertEquals(-1, app.getCurrentPlayerType());

		choose(music, 1, 1, AlertDialog.BUTTON_POSITIVE);
		assertEquals("uuid:renderer-1", app.getCurrentRenderer().udn);
		// The next item goes straight to the saved renderer.
		tap(music, 0);
		// Mark taken after going back to the root list; browseFolder(2) then opens the Pictures
		// folder, and its row 1 is tapped.
		long next = TestSupport.standInLogMark();
		tap(browseFolder(2), 1);
		// With a renderer saved, no choice dialog is added and the item is sent directly.
		assertNull(rendererChoice());
		TestSupport.runStartedServices();
		assertTrue(TestSupport.waitFor(() -> TestSupport.standInLogSince(next).contains("blue.png: 74 bytes")));

		// Turned after that, the screen still shows the folder of the item played.
		controller.recreate();
		activity = controller.get();
		// After the recreate, the new activity's list still holds the Pictures folder, two rows
		// with the item at row 1.
		assertEquals("blue", title(list(R.id.didl_object_list, 2), 1));
	}

	private static String title(ListView list, int position) {
		// Rows of server folders hold DIDLObject items; callers never pass row 0, the way back to
		// the parent.
		return ((DIDLObject) list.getAdapter().getItem(position)).getDecodedTitle();
	}

	/** Opens the stand-in's server and the folder in the given root row; answers its list. */
	private ListView browseServer(int folder) {
		openMedia();
		// Device row 1 is the server; the argument is a row of the server's four-row root list.
		tap(list(R.id.upnp_device_list, 2), 1);
		return browseFolder(folder);
	}

	/** Taps the item and picks a row of the renderer choice with the given button. */
	private void choose(ListView items, int item, int renderer, int button) {
		// The renderer argument is a dialog row: 0 plays on this device, later rows are renderers.
		// The negative button sends once, and the positive button also saves the renderer.
		tap(items, item);
		RendererSelectionDialogFragment choice = rendererChoice();
		tap(choice.getDialog().findViewById(R.id.rendererDevices), renderer);
		((AlertDialog) choice.getDialog()).getButton(button).performClick();
		TestSupport.idle();
	}

	private static <A extends android.app.Activity> A started(Class<A> type) {
		// Robolectric only records activity starts, so the recorded intent is checked for the
		// expected class and then built into a running activity.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void thisDevicePlaysTheItemAndSharesItOnToTheRenderer() {
		ListView music = browseServer(1);
		choose(music, 1, 0, AlertDialog.BUTTON_NEGATIVE);
		// Dialog row 0 plays on this device by starting the player activity, whose player item
		// points at the music file.
		MediaPlayerActivity player = started(MediaPlayerActivity.class);
		PlayerView view = player.findViewById(R.id.simple_exoplayer_view);
		assertTrue(view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/stubs/mecarc/media/Music/tone.wav"));

		// The first tap on the full-screen icon turns the screen to landscape and hides the action
		// bar; the second tap turns it back to portrait.
		view.findViewById(R.id.exo_fullscreen_icon).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
		assertFalse(player.getSupportActionBar().isShowing());
		view.findViewById(R.id.exo_fullscreen_icon).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());

		long mark = TestSupport.standInLogMark();
		player.onOptionsItemSelected(new RoboMenuItem(R.id.share_on_tv));
		TestSupport.idle();
		RendererSelectionDialogFragment choice = (RendererSelectionDialogFragment) player.getSupportFragmentManager().findFragmentByTag(RendererSelectionDialogFragment.TAG);
		ListView renderers = choice.getDialog().findViewById(R.id.rendererDevices);
		// Shared from the player, the dialog lists only the renderer, without this device's row,
		// so row 0 is the renderer.
		assertEquals(1, renderers.getAdapter().getCount());
		tap(renderers, 0);
		((AlertDialog) choice.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(TestSupport.waitFor(() -> TestSupport.standInLogSince(mark).contains("tone.wav: 444 bytes")));

		// The main activity is still alive, so its music list is used to go back to the root and
		// open Pictures, whose image plays in an image view.
		tap(music, 0);
		choose(browseFolder(2), 1, 0, AlertDialog.BUTTON_NEGATIVE);
		MediaPlayerActivity image = started(MediaPlayerActivity.class);
		assertEquals(View.VISIBLE, image.findViewById(R.id.image_view).getVisibility());
	}

	private ListView browseFolder(int folder) {
		tap(list(R.id.didl_object_list, 4), folder);
		return list(R.id.didl_object_list, 2);
	}

	@Test
	public void theNotificationButtonsReachTheRendererAndStopEndsTheStream() throws Exception {
		// A second renderer: the buttons must reach the one streamed to last.
		File devices = folder.newFile("devices.txt");
		Files.write(devices.toPath(), (new String(Files.readAllBytes(new File("stubs/mecarc/devices.txt").toPath()), StandardCharsets.UTF_8)
				.replace(" media ", " " + new File("stubs/mecarc/media").getAbsolutePath() + " ")
				+ "renderer uuid:renderer-2 http://127.0.0.3:49153/renderer.xml Kitchen renderer|Stand-in|Media renderer|Model 2\n").getBytes(StandardCharsets.UTF_8));
		// The devices file is read through this system property; the finally block clears it and
		// stops the control library, so later tests see only the original devices.
		System.setProperty("mecarc.devices", devices.getPath());
		try {
			ListView music = browseServer(1);
			choose(music, 1, 1, AlertDialog.BUTTON_NEGATIVE);
			TestSupport.runStartedServices();
			// Streaming to row 2 after row 1 makes the second renderer the last one streamed to,
			// which the notification buttons must then reach.
			choose(music, 1, 2, AlertDialog.BUTTON_NEGATIVE);
			TestSupport.runStartedServices();
			String first = "http://127.0.0.1:49153/renderer.xml", renderer = "http://127.0.0.3:49153/renderer.xml";
			assertTrue(TestSupport.waitFor(() -> UpnpCommand.getTransportInfo(renderer) == Renderer.STATE_PLAYING));
			NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

			press(notifications, "Pause");
			// Pause reaches only the second renderer; the first keeps playing, which shows the
			// buttons follow the last stream.
			assertEquals(Renderer.STATE_PAUSED_PLAYBACK, UpnpCommand.getTransportInfo(renderer));
			assertEquals(Renderer.STATE_PLAYING, UpnpCommand.getTransportInfo(first));
			press(notifications, "Play");
			assertEquals(Renderer.STATE_PLAYING, UpnpCommand.getTransportInfo(renderer));
			press(notifications, "Stop");
			assertEquals(Renderer.STATE_STATUS_STOPPED, UpnpCommand.getTransportInfo(renderer));
			// Stop also ends the streaming service, seen as the next recorded service stop.
			assertEquals(StreamingService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		} finally {
			System.clearProperty("mecarc.devices");
			MecaRemoteControl.stop();
		}
	}

	/** Taps the media notification's button with this title. */
	private static void press(NotificationManager notifications, String button) throws Exception {
		// Every action whose title equals the button text is sent. contentEquals compares with the
		// CharSequence title, and the runStartedServices call runs whatever service each pending
		// intent started.
		Notification notification = shadowOf(notifications).getNotification(MediaPlayerNotification.NOTIFY_MEDIA_PLAYER);
		for (Notification.Action action : notification.actions) {
			if (button.contentEquals(action.title)) {
				action.actionIntent.send();
			}
		}
		TestSupport.idle();
		TestSupport.runStartedServices();
	}

	@Test
	public void mediaSharedFromAnotherAppIsStreamedToTheChosenRenderer() throws Exception {
		// Each test registers its own provider, so rows never carry over between tests.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		byte[] clip = "....ftypisom a clip from another app".getBytes(StandardCharsets.US_ASCII);
		Uri shared = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies", null, "clip.mp4", "video/mp4", clip);
		// Shared into an app that does not run yet: no discovery, no renderer list.
		MecaRemoteControl.stop();
		ReflectionHelpers.setStaticField(RendererList.class, "instance", null);
		ReflectionHelpers.setStaticField(RendererList.class, "renderer", null);
		TestSupport.setWifi(true);
		setWifiAddress();

		MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class,
				new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, shared)).setup().get();
		// The share itself starts discovery, so the dialog and then its single renderer row are
		// waited for.
		TestSupport.waitFor(() -> player.getSupportFragmentManager().findFragmentByTag(RendererSelectionDialogFragment.TAG) != null);
		RendererSelectionDialogFragment choice = (RendererSelectionDialogFragment) player.getSupportFragmentManager().findFragmentByTag(RendererSelectionDialogFragment.TAG);
		ListView renderers = choice.getDialog().findViewById(R.id.rendererDevices);
		TestSupport.waitFor(() -> renderers.getAdapter().getCount() == 1);
		long mark = TestSupport.standInLogMark();
		tap(renderers, 0);
		((AlertDialog) choice.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.runStartedServices();

		String url = ((MetzApplication) RuntimeEnvironment.getApplication()).getLocalServerInstance().getFileUrl();
		// The renderer fetches the clip from the app's local server, and the log line must show
		// the full clip length served.
		assertTrue(TestSupport.waitFor(() -> TestSupport.standInLogSince(mark).contains("GET " + url + " -> HTTP/1.1 200 OK, " + clip.length + " bytes")));
	}

	@Test
	public void withoutWifiNoServerIsFoundAndWithoutAChoiceNothingIsStreamed() {
		ListView music = browseServer(1);
		// Pressing the negative button with no row tapped only shows a toast, leaves the dialog
		// open and starts no service.
		tap(music, 1);
		RendererSelectionDialogFragment choice = rendererChoice();
		((AlertDialog) choice.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertEquals(activity.getString(R.string.error_message_noSelectedDevice), ShadowToast.getTextOfLatestToast());
		assertTrue(choice.getDialog().isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		choice.dismiss();

		tap(music, 0);
		// Root row 0 leads back to the two-row device list, where turning Wi-Fi off shows the
		// no-server dialog.
		tap(list(R.id.didl_object_list, 4), 0);
		list(R.id.upnp_device_list, 2);
		TestSupport.setWifi(false);
		AlertDialog noServer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.error_message_noServerFound),
				((TextView) noServer.findViewById(android.R.id.message)).getText().toString());
	}

	/**
	 * Android's media store, which Robolectric lacks: the files this run made, as MediaStore
	 * lists them (images, audio and video rows with their bucket, album and file).
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/** When set, the next file opened waits for it: a reader that is slow to start. */
		static volatile CountDownLatch nextOpenWaits;
		/**
		 * One table holds images, audio and video, told apart by the kind column taken from the
		 * URI.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database that exists only as long as this provider
			// instance.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, kind TEXT, _display_name TEXT, bucket_display_name TEXT,"
					+ " album TEXT, _size INTEGER, mime_type TEXT, duration TEXT, date_added INTEGER, _data TEXT)");
			return true;
		}

		/** content://media/external/{images,audio,video}/media[/id] */
		private String where(Uri uri, String selection, String[] args, List<String> out) {
			out.add(uri.getPathSegments().get(1));
			String where = "kind = ?";
			if (uri.getPathSegments().size() > 3) {
				out.add(uri.getLastPathSegment());
				where += " AND _id = ?";
			}
			if (args != null) {
				out.addAll(Arrays.asList(args));
			}
			return selection == null ? where : where + " AND (" + selection + ")";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			List<String> values = new ArrayList<>();
			String where = where(uri, selection, args, values);
			return db.query("media", projection, where, values.toArray(new String[0]), null, null, sortOrder);
		}

		/**
		 * Returns the first row's value, or null when the URI matches no row.
		 */
		private String column(Uri uri, String column) {
			try (Cursor c = query(uri, new String[]{column}, null, null, null)) {
				return c.moveToFirst() ? c.getString(0) : null;
			}
		}

		@Override
		public String getType(Uri uri) {
			return column(uri, "mime_type");
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The latch is taken and cleared before waiting, so only one open waits, and the test
			// can see null once that open has begun. The wait gives up after 10 seconds, and an
			// interrupt is re-flagged rather than lost.
			CountDownLatch wait = nextOpenWaits;
			nextOpenWaits = null;
			try {
				if (wait != null) {
					wait.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Serves the file at the row's _data path, read-only.
			return ParcelFileDescriptor.open(new File(column(uri, "_data")), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Kind comes from the collection URI, and the returned URI is the collection plus the
			// new row id.
			values.put("kind", uri.getPathSegments().get(1));
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("media", null, values)));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Makes a file and lists it in the media store. */
	private Uri addMedia(Uri collection, String bucket, String album, String name, String mime, byte[] content) throws IOException {
		// Each file gets its own new folder, so equal names in one test cannot overwrite each
		// other; _data records the path openFile reads.
		File file = new File(folder.newFolder(), name);
		Files.write(file.toPath(), content);
		ContentValues values = new ContentValues();
		values.put("_display_name", name);
		values.put("bucket_display_name", bucket);
		values.put("album", album);
		values.put("_size", content.length);
		values.put("mime_type", mime);
		values.put("_data", file.getPath());
		return RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
	}

	@Test
	public void theLocalBrowserSurvivesARestartAndBeingLeftWhileItReads() throws Exception {
		// This test checks that local browsing survives a restart from saved state and a user
		// leaving before a read finishes.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music", "Tones", "tone.wav", "audio/wav", new byte[]{1});
		openMedia();
		tap(list(R.id.upnp_device_list, 2), 0);
		// The local browser raises its own permission request; kind row 2 holds the audio buckets.
		answerPermissionRequest();
		tap(list(R.id.didl_object_list, 4), 2);
		list(R.id.didl_object_list, 2);

		// The app's process restarts from the saved state: the audio buckets come back.
		Bundle state = new Bundle();
		// Saves state, tears the old activity down, then builds a new one from that bundle, as
		// after a process restart.
		controller.saveInstanceState(state).pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup(state);
		activity = controller.get();
		ListView albums = list(R.id.didl_object_list, 2);
		assertEquals("Music", ((Bucket) albums.getAdapter().getItem(1)).getName());

		// The user goes back from the album's items, and then from the kinds, before they are read.
		albums.performItemClick(null, 1, 0);
		// Runs the pending transaction now, so the items fragment and its list exist before back
		// is pressed.
		activity.getSupportFragmentManager().executePendingTransactions();
		ListView items = activity.getSupportFragmentManager().findFragmentByTag("LocalContentFragment").getView().findViewById(R.id.didl_object_list);
		activity.onBackPressed();
		// The read finishes after the user has left, and its adapter must still be set without
		// failing.
		assertTrue(TestSupport.waitFor(() -> items.getAdapter() != null));
		albums.performItemClick(null, 0, 0);
		activity.onBackPressed();
		// The same list view now shows the four kind rows again, before the last back returns to
		// the device list.
		assertTrue(TestSupport.waitFor(() -> albums.getAdapter().getCount() == 4));
		list(R.id.upnp_device_list, 2);
	}

	@Test
	public void aScrolledListOfLocalItemsShowsEachDuration() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Newest first: eight items without a duration, then seven with one.
		for (int i = 0; i < 15; i++) {
			// date_added runs from 100 down to 86, so newest first puts the eight items without
			// duration (i from 0 to 7) at the top.
			ContentValues values = new ContentValues();
			values.put("_display_name", "tone" + i + ".wav");
			values.put("bucket_display_name", "Music");
			values.put("date_added", 100 - i);
			values.put("duration", i < 8 ? null : "1000");
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		openMedia();
		tap(list(R.id.upnp_device_list, 2), 0);
		answerPermissionRequest();
		tap(list(R.id.didl_object_list, 4), 2);
		tap(list(R.id.didl_object_list, 2), 1);
		// Sixteen rows: one back row plus the fifteen items.
		ListView items = list(R.id.didl_object_list, 16);
		// Scrolled by a screen: the rows of items without a duration now show items with one.
		TestSupport.idle();
		// Scrolling by the full height makes recycled rows, first used for items without duration,
		// show items with one.
		items.scrollListBy(items.getHeight());
		TestSupport.idle();
		int shown = 0;
		for (int i = 0; i < items.getChildCount(); i++) {
			Object item = items.getItemAtPosition(items.getFirstVisiblePosition() + i);
			// Visible items whose duration is not "0" must show their duration view; the count
			// checked afterwards proves at least one row was checked.
			if (item instanceof BucketItem && !((BucketItem) item).getDuration().equals("0")) {
				assertEquals(View.VISIBLE, items.getChildAt(i).findViewById(R.id.itemDuration).getVisibility());
				shown++;
			}
		}
		assertTrue(shown > 0);
	}

	private static byte[] get(String url, String range) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// With a Range header the server answers with just that span; without it, with the whole
		// file.
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void aFileOfThisDeviceIsServedToTheChosenRenderer() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		byte[] tone = "RIFF....WAVEfmt a tone of this device".getBytes(StandardCharsets.US_ASCII);
		addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Camera", null, "photo.png", "image/png", new byte[]{1, 2, 3});
		Uri toneUri = addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music", "Tones", "tone.wav", "audio/wav", tone);
		addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies", null, "clip.mp4", "video/mp4", new byte[]{4, 5});
		openMedia();
		tap(list(R.id.upnp_device_list, 2), 0);

		// The local browser asks for exactly these three permissions, in this order.
		assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
				Manifest.permission.READ_MEDIA_VIDEO), Arrays.asList(answerPermissionRequest()));
		// Four rows: back, then images, audio and video; video at row 3 holds the Movies bucket.
		ListView kinds = list(R.id.didl_object_list, 4);
		assertEquals(activity.getString(R.string.bucket_title_images), ((Bucket) kinds.getAdapter().getItem(1)).getName());
		tap(kinds, 3);
		assertEquals("Movies", ((Bucket) list(R.id.didl_object_list, 2).getAdapter().getItem(1)).getName());
		tap(kinds, 0);
		list(R.id.didl_object_list, 4);
		tap(kinds, 2);
		ListView albums = list(R.id.didl_object_list, 2);
		assertEquals("Music", ((Bucket) albums.getAdapter().getItem(1)).getName());
		tap(albums, 1);
		ListView items = list(R.id.didl_object_list, 2);
		assertEquals("tone.wav", ((BucketItem) items.getAdapter().getItem(1)).getItemName());

		long mark = TestSupport.standInLogMark();
		// Sending the tone to a renderer makes the local server offer it at one URL, which the log
		// shows fetched in full.
		choose(items, 1, 1, AlertDialog.BUTTON_NEGATIVE);
		TestSupport.runStartedServices();

		String url = ((MetzApplication) RuntimeEnvironment.getApplication()).getLocalServerInstance().getFileUrl();
		assertTrue(url.startsWith("http://127.0.0.1:"));
		assertTrue(TestSupport.waitFor(() -> TestSupport.standInLogSince(mark).contains("GET " + url + " -> HTTP/1.1 200 OK, " + tone.length + " bytes")));
		// Ranges are inclusive: bytes 4-11 is 8 bytes, copyOfRange(4, 12). The open range from 30
		// gives the last 7 of the 37 bytes.
		assertArrayEquals(Arrays.copyOfRange(tone, 4, 12), get(url, "bytes=4-11"));
		assertArrayEquals(Arrays.copyOfRange(tone, 30, tone.length), get(url, "bytes=30-"));
		// Two connections at once: a ranged one whose file opens late, and a whole GET meanwhile.
		CountDownLatch late = new CountDownLatch(1);
		// The ranged request's file open is held by the latch; once the provider has cleared its
		// field, a whole GET is made and must finish before the latch is released.
		MediaStoreProvider.nextOpenWaits = late;
		HttpURLConnection ranged = (HttpURLConnection) new URL(url).openConnection();
		ranged.setRequestProperty("Range", "bytes=4-11");
		assertEquals(206, ranged.getResponseCode());
		assertTrue(TestSupport.waitFor(() -> MediaStoreProvider.nextOpenWaits == null));
		assertArrayEquals(tone, get(url, null));
		late.countDown();
		try (InputStream in = ranged.getInputStream()) {
			assertArrayEquals(Arrays.copyOfRange(tone, 4, 12), in.readAllBytes());
		}

		// Played here, the tone fails to play; the error dialog hands it to another player as audio.
		choose(items, 1, 0, AlertDialog.BUTTON_NEGATIVE);
		// Dialog row 0 plays the tone on this device, which fails and shows an error dialog.
		MediaPlayerActivity player = started(MediaPlayerActivity.class);
		// The player's clock runs on until its error dialog shows.
		assertTrue(TestSupport.waitFor(() -> {
			// Each poll advances the main looper's clock by 100 ms, so the player keeps running
			// until its error dialog appears.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return ShadowDialog.getLatestDialog().isShowing();
		}));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button hands the file to another app through a chooser.
		TestSupport.idle();
		Intent chooser;
		// Permission requests from the screens opened are also recorded as starts, so they are
		// skipped until the chooser appears.
		do { // past the permission requests of the screens opened
			chooser = shadowOf(player).getNextStartedActivity();
		} while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
		Intent other = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(toneUri, other.getData());
		assertEquals("audio/*", other.getType());

		// A second file has the same URL: the renderer gets its bytes, not the first file's.
		tap(items, 0);
		// Back from the items to the albums, then to the kinds; kind row 1 opens the images and
		// its Camera bucket, holding the photo.
		tap(list(R.id.didl_object_list, 2), 0);
		tap(list(R.id.didl_object_list, 4), 1);
		tap(list(R.id.didl_object_list, 2), 1);
		long second = TestSupport.standInLogMark();
		choose(list(R.id.didl_object_list, 2), 1, 1, AlertDialog.BUTTON_NEGATIVE);
		TestSupport.runStartedServices();
		// The same URL must now serve the photo's 3 bytes, not the tone's 37.
		assertTrue(TestSupport.waitFor(() -> TestSupport.standInLogSince(second).contains("GET " + url + " -> HTTP/1.1 200 OK, 3 bytes")));
	}
}
