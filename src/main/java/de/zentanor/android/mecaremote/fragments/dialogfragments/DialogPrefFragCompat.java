/*
 * Preference dialog that, on OK, looks up the primary TV's host and fetches an activation code
 * from it on a background thread. It then shows the result in a toast and saves it as the last
 * synchronised activation key. Cancelling does nothing.
 */
package de.zentanor.android.mecaremote.fragments.dialogfragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.PreferenceDialogFragmentCompat;

import de.zentanor.android.library.mecarc.EpgNowNext;
import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.models.preferences.Preferences;

public class DialogPrefFragCompat extends PreferenceDialogFragmentCompat {

	public static DialogPrefFragCompat newInstance(String key) {
		DialogPrefFragCompat fragment = new DialogPrefFragCompat();
		// The base class finds its preference through the "key" argument, so the key must be set
		// here before the dialog is shown.
		Bundle bundle = new Bundle(1);
		bundle.putString("key", key);
		fragment.setArguments(bundle);
		return fragment;
	}

	private void getActivationCode(final String host, final Context ctx) {
		AsyncTask<Void, Void, Integer> getActivationCodeTask = new AsyncTask<Void, Void, Integer>() {
			private static final int NO_TV = 1;
			private static final int NO_ACTIVATION_CODE = 2;
			private static final int RESULT_OK = 0;

			String activationCode;

			@Override
			protected Integer doInBackground(Void... voids) {
				// Runs off the main thread because it contacts the host; a null or empty code is
				// reported as NO_ACTIVATION_CODE.
				activationCode = EpgNowNext.getAuthKey(host);
				
				if(activationCode == null || activationCode.equals("")) 
					return NO_ACTIVATION_CODE;
				
				return RESULT_OK;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// onPostExecute runs on the main thread, so the toasts and the settings write
				// happen there; only a successful code is stored.
				if(result == NO_TV) {
					Toast.makeText(ctx, "No TV", Toast.LENGTH_SHORT).show();
				} else if(result == NO_ACTIVATION_CODE) {
					Toast.makeText(ctx, "No Code", Toast.LENGTH_SHORT).show();
				} else if(result == RESULT_OK) {
					Toast.makeText(ctx, "Sucess code: " + activationCode,
							Toast.LENGTH_SHORT).show();
					setInSettings(activationCode, ctx);
				}
			}
		};
		getActivationCodeTask.execute();
	} 
	
	private void setInSettings(String activationKey, Context context) {
		Preferences.setLastSynchedActivationKey(context, activationKey);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			/* 
			 * OK Pressed by User
			 */
			Context ctx = getContext();
			String tvUdn = TvList.getPrimaryUdn();
			// A missing primary TV or a missing host for it stops here with a toast, before any
			// background work starts.
			if(tvUdn == null) {
				Toast.makeText(ctx, "No TV", Toast.LENGTH_SHORT).show();
				return;
			}

			String host = MecaRemoteControl.getHost(tvUdn);

			if(host == null) {
				Toast.makeText(ctx, "No TV", Toast.LENGTH_SHORT).show();
				return;
			}

			getActivationCode(host, ctx);

		}
	}
}
