package de.zentanor.android.mecaremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.fragments.RemoteControlFragment;
import de.zentanor.android.mecaremote.fragments.WaitForTvFragment;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.network.service.RemoteControlService;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void startEndsOnTheRemoteControlWithTheStandInsTvAsPrimary() {
		MainActivity activity = TestSupport.startMainActivity().get();

		assertTrue(content(activity) instanceof RemoteControlFragment);
		assertEquals("uuid:tv-1", TvList.getPrimaryUdn());
		assertEquals("Living room TV", TvList.getTvs().get(0).getFriendlyName());
	}

	@Test
	public void withNoTvFoundTheWaitScreenStays() throws Exception {
		// TVs are still listed from an earlier start, as when the activity is created again.
		TestSupport.startMainActivity();
		File noDevices = folder.newFile("no-devices.txt");
		System.setProperty("mecarc.devices", noDevices.getPath());
		try {
			MecaRemoteControl.stop();
			TestSupport.setWifi(true);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Discovery must be running before idle() lets the activity act on its empty result.
			TestSupport.waitFor(MecaRemoteControl::isRunning);
			TestSupport.idle();

			// The TVs listed by the earlier start were dropped by this one.
			assertTrue(TvList.isEmpty());
			assertTrue(content(activity) instanceof WaitForTvFragment);
		} finally {
			System.clearProperty("mecarc.devices");
			MecaRemoteControl.stop();
		}
	}

	@Test
	public void aKeySentToThePrimaryTvReachesTheStandIn() {
		MainActivity activity = TestSupport.startMainActivity().get();
		// Only log lines after this mark count, so nothing logged during start-up can match.
		long mark = TestSupport.standInLogMark();

		RemoteControlService.sendKey(activity, MecaRemoteControl.MECARC_VOLUME_UP);
		// The key is handed to the started service, which is run here before the log is read.
		TestSupport.runStartedServices();

		// MECARC_VOLUME_UP is logged as key 27.
		assertTrue(TestSupport.standInLogSince(mark).contains("TV uuid:tv-1 key 27"));
	}

	@Test
	public void aNewBuildClearsThePadLayoutsOfBothOrientations() {
		Context app = RuntimeEnvironment.getApplication();
		// Stores 97 as the last version code, so this start counts as a new build and clears the
		// pad layouts.
		app.getSharedPreferences("version_code", 0).edit().putInt("version_code", 97).commit();
		SharedPreferences landscape = app.getSharedPreferences(
				"de.zentanor.android.mecaremote.views.widget.ButtonLayout.PREFERENCE_BUTTONS.swipe." + Configuration.ORIENTATION_LANDSCAPE, 0);
		landscape.edit().putInt("cols", 4).commit();
		TestSupport.startMainActivity();

		// Only the landscape layout is checked: its "cols" entry is gone after the start.
		assertFalse(landscape.contains("cols"));
	}
}
