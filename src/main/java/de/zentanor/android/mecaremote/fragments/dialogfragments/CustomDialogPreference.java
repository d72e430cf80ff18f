/*
 * Dialog-backed preference whose constructors all chain to the four-argument one, defaulting the
 * style attribute to the app's dialogPreferenceStyle.
 */
package de.zentanor.android.mecaremote.fragments.dialogfragments;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import de.zentanor.android.mecaremote.R;

public class CustomDialogPreference extends DialogPreference {


    public CustomDialogPreference(Context context) {
        this(context, null);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // The style attribute is passed again as the default style resource, so both come from the
        // same id.
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


}
