/*
 * Switches Wi-Fi through TestSupport.setWifi while MainActivity is running and reads the
 * navigation header's empty_info text after each change. With Wi-Fi off it must show the no-Wi-Fi
 * message; with Wi-Fi back on, the searching message.
 */
package de.zentanor.android.mecaremote.network.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.TestSupport;
import de.zentanor.android.mecaremote.activites.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class WifiReceiverTest {

	@Test
	public void wifiChangesReachMainActivity() {
		Application app = RuntimeEnvironment.getApplication();
		// Wi-Fi is on before the activity is built, so the first change the activity sees is the
		// switch to off.
		TestSupport.setWifi(true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		NavigationView navigationView = activity.findViewById(R.id.navigation_view);
		TextView emptyInfo = navigationView.getHeaderView(0).findViewById(R.id.empty_info);

		TestSupport.setWifi(false);
		assertEquals(app.getString(R.string.info_message_noWifi), emptyInfo.getText().toString());

		TestSupport.setWifi(true);
		assertEquals(app.getString(R.string.info_message_searchingTv), emptyInfo.getText().toString());
	}
}
