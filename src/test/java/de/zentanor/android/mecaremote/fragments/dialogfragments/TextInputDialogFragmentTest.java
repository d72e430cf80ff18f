/*
 * Checks that text typed into the send-text dialog leaves the app as a service start. MainActivity
 * handles the send_text item by showing TextInputDialogFragment; the test fills its input and
 * presses OK. The next started service must carry the send-text action and the typed text.
 */
package de.zentanor.android.mecaremote.fragments.dialogfragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.network.service.RemoteControlService;

@RunWith(RobolectricTestRunner.class)
public class TextInputDialogFragmentTest {

	@Test
	public void typedTextIsSentToTheTv() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.send_text));
		// The dialog fragment is committed on the main looper, so the looper must idle before the
		// fragment can be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();

		TextInputDialogFragment fragment = (TextInputDialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("TextInputDialogFragment");
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		// The input field is found as the first child of the AlertDialog's custom frame rather
		// than by an id of its own.
		FrameLayout custom = dialog.findViewById(androidx.appcompat.R.id.custom);
		((EditText) custom.getChildAt(0)).setText("Hello TV");
		// Clearing the services started during activity setup makes the next started service the
		// one that OK sends.
		shadowOf(activity).clearStartedServices();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent sent = shadowOf(activity).getNextStartedService();
		assertEquals(RemoteControlService.ACTION_SEND_TEXT, sent.getAction());
		assertEquals("Hello TV", sent.getStringExtra(RemoteControlService.EXTRA_TEXT_MESSAGE));
	}
}
