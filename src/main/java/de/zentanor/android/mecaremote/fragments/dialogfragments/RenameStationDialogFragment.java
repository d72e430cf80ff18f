/*
 * Asks for a new station name in a dialog whose text field starts with the old name from the
 * arguments and is capped at 24 characters. The typed text goes to the listener either when the
 * keyboard's Done action fires or when the Rename button is pressed. Both paths read the field at
 * that moment and pass the text unchanged, even when it is empty.
 */
package de.zentanor.android.mecaremote.fragments.dialogfragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.zentanor.android.mecaremote.R;

public class RenameStationDialogFragment extends DialogFragment {

        /**
         * Argument key for the old name; a missing bundle or key gives null, which shows as an
         * empty field.
         */
        public static final String EXTRA_STATION_NAME = "extra_station_name";

        private OnNewNameEnteredListener listener;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();

            InputFilter[] filterArray = new InputFilter[1];
            // LengthFilter stops input beyond 24 characters. TextView also runs its filters on
            // setText, so a longer prefilled name is cut to 24.
            filterArray[0] = new InputFilter.LengthFilter(24);

            LayoutInflater inflater;
            View dialogView;

            inflater = LayoutInflater.from(activity);
            dialogView = inflater.inflate(R.layout.dialog_rename_station, null);

            Bundle arguments = getArguments();
            // A missing arguments bundle is allowed here and simply leaves the field empty.
            String oldName = arguments != null ? arguments.getString(EXTRA_STATION_NAME) : null;

            final EditText etNewName = dialogView.findViewById(R.id.new_name);
            etNewName.setFilters(filterArray);
            etNewName.setText(oldName);
            // Puts the cursor after the old name, so typing extends the name instead of replacing
            // it.
            etNewName.setSelection(etNewName.getText().length());

            etNewName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Only the Done action is handled. Returning true consumes it; any other
                    // action returns false so the default editor handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (listener != null) {
                            listener.newNameEntered(etNewName.getText().toString());
                        }
                        // An editor action does not close an AlertDialog by itself, so the dialog
                        // is dismissed here after the name is reported.
                        dismiss();
                        return true;
                    }
                    return false;
                }
            });

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.dialog_title_renameStation);
            builder.setView(dialogView);
            // AlertDialog closes itself after a builder button click, so this path needs no
            // dismiss call.
            builder.setPositiveButton(R.string.button_text_rename, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.newNameEntered(etNewName.getText().toString());
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            Dialog dialog = builder.create();

            // getWindow is available once create has run. Asking for a visible soft input opens
            // the keyboard without the user tapping the field first.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            return dialog;
        }

        /**
         * With no listener set, both Done and Rename just close the dialog.
         */
        public void setOnNewNameEnteredListener(OnNewNameEnteredListener listener) {
            this.listener = listener;
        }

        /**
         * Receives the raw field text; trimming and checking for empty input are left to the
         * implementer.
         */
        public interface OnNewNameEnteredListener {
            void newNameEntered(String newName);
        }
}
