/*
 * Builds a dialog with a one-line text field whose text RemoteControlService.sendText sends to the
 * TV, either from the positive button or from the keyboard's Send action. The soft keyboard opens
 * together with the dialog.
 */
package de.zentanor.android.mecaremote.fragments.dialogfragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.network.service.RemoteControlService;

/**
 * Asks for a text and sends it to the primary TV, on the Send button or on the keyboard's Send
 * action.
 */
public class TextInputDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured once so that both listeners below pass the same context to sendText.
        final Context c = getContext();

        final EditText etText = new EditText(c);
        // A single line is needed so the keyboard offers the Send action instead of a line break.
        etText.setSingleLine(true);
        // Makes the keyboard show a Send key, which the editor listener below handles.
        etText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        etText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An editor action does not close an AlertDialog, so it is dismissed here.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    RemoteControlService.sendText(c, etText.getText().toString());
                    dismiss();
                    return true;
                }
                // Other editor actions are left to the default handling, and the dialog stays
                // open.
                return false;
            }
        });

        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle(R.string.action_title_sendText);
        b.setView(etText);
        b.setPositiveButton(R.string.menu_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The positive button closes the dialog by itself after this. The text is sent
                // even when it is empty.
                RemoteControlService.sendText(c, etText.getText().toString());
            }
        });
        // Cancel only closes the dialog, and nothing is sent.
        b.setNegativeButton(android.R.string.cancel, null);

        Dialog d = b.create();
        // Asks for the soft keyboard to be shown when the dialog's window gets focus, so typing
        // can start at once.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return d;
    }
}
