/*
 * Lets the app tests drive the Robolectric environment the way a device would. They fake the Wi-Fi
 * state, pump the main looper until a condition holds, and run the services the app queued. They
 * also read what the mecarc library appended to its log. A typical test starts MainActivity
 * through these helpers, acts, runs the queued services, and then reads the log from a mark taken
 * before the action, so lines written by earlier tests never reach its assertions.
 */
package de.zentanor.android.mecaremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.models.TvList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests and the start: the Wi-Fi state, the main looper, the services
 * that the app starts (Robolectric only records them), and what the stand-in stubs/mecarc
 * received (the lines it appends to the file MECARC_LOG names).
 */
public final class TestSupport {

	/**
	 * The path comes from the MECARC_LOG environment variable, else target/mecarc.log relative to
	 * the working directory; it has to be the file the mecarc library writes to, or every log
	 * check sees an empty string.
	 */
	private static final File LOG = new File(System.getenv().getOrDefault("MECARC_LOG", "target/mecarc.log"));

	private TestSupport() {
	}

	public static void setWifi(boolean connected) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is always reported as available (the true argument); only the detailed and plain
		// states follow connected.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		// Without the broadcast, code listening for connectivity changes would not notice the new
		// state; idle delivers it before the method returns.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads go on meanwhile), up to 30 s: on a
	 * machine with two cores, the classes a player or server thread first loads under Robolectric can take over 10 s. */
	public static boolean waitFor(BooleanSupplier condition) {
		// The condition is checked after each idle, so one that already holds returns at once; if
		// it never holds, false comes back after about 30 s and the caller decides whether to
		// assert.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}

	/**
	 * Starts the app as the launcher does, with Wi-Fi, the stand-in loaded again from its data
	 * file, and waits until it has found its TVs.
	 */
	public static ActivityController<MainActivity> startMainActivity() {
		MecaRemoteControl.stop();
		setWifi(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> !TvList.isEmpty() && TvList.getTvs().size() == 2);
		return controller;
	}

	/** Runs the services that the app has started since, as Android would. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				// Each queued intent is mapped back to its component class; an IntentService gets
				// a full create, handleIntent and destroy cycle, any other service only create and
				// one startCommand with start id 1.
				Class<?> c = Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(c)) {
					Robolectric.buildIntentService((Class<IntentService>) c, intent).create().handleIntent().destroy();
				} else {
					Robolectric.buildService((Class<Service>) c, intent).create().startCommand(0, 1);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		idle();
	}

	/** Where the stand-in's log stands now; standInLogSince reads what comes after it. */
	public static long standInLogMark() {
		return LOG.length();
	}

	public static String standInLogSince(long mark) {
		try (RandomAccessFile f = new RandomAccessFile(LOG, "r")) {
			// A mark past the file's end gives an empty array instead of a negative size; a
			// missing or unreadable log yields an empty string, so contains checks simply fail.
			byte[] b = new byte[(int) Math.max(0, f.length() - mark)];
			f.seek(mark);
			f.readFully(b);
			return new String(b, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}
}
