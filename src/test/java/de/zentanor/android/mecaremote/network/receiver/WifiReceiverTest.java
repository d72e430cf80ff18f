package de.zentanor.android.mecaremote.network.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.activites.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class WifiReceiverTest {

	private void setWifi(Application app, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiChangesReachMainActivity() {
		Application app = RuntimeEnvironment.getApplication();
		setWifi(app, true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		NavigationView navigationView = activity.findViewById(R.id.navigation_view);
		TextView emptyInfo = navigationView.getHeaderView(0).findViewById(R.id.empty_info);

		setWifi(app, false);
		assertEquals(app.getString(R.string.info_message_noWifi), emptyInfo.getText().toString());

		setWifi(app, true);
		assertEquals(app.getString(R.string.info_message_searchingTv), emptyInfo.getText().toString());
	}
}
