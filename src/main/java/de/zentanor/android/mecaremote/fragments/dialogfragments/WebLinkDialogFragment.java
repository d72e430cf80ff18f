package de.zentanor.android.mecaremote.fragments.dialogfragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

import de.zentanor.android.mecaremote.R;

public class WebLinkDialogFragment extends DialogFragment {

    /**
     * Argument keys. Any arguments bundle at all switches to edit mode, even when these keys are
     * missing, in which case both fields start empty.
     */
    public static final String EXTRA_WEB_LINK_TITLE = "extra_web_link_title";
    public static final String EXTRA_WEB_LINK_ADDRESS = "extra_web_link_address";

    private OnWebLinkEnteredListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();

        Bundle arguments = getArguments();

        String oldTitle;
        String oldAddress;
        int titleResource;
        int buttonResource;
        // The presence of the bundle alone decides between the edit and add title and button
        // texts.
        if (arguments != null) {
            oldTitle = arguments.getString(EXTRA_WEB_LINK_TITLE);
            oldAddress = arguments.getString(EXTRA_WEB_LINK_ADDRESS);
            titleResource = R.string.dialog_title_editWebLink;
            buttonResource = R.string.action_title_editWebLink;
        } else {
            oldTitle = null;
            oldAddress = null;
            titleResource = R.string.dialog_title_addWebLink;
            buttonResource = R.string.action_title_addWebLink;
        }

        LayoutInflater inflater;
        View dialogView;

        inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.dialog_weblink_input, null);

        final EditText etWebLinkTitle = dialogView.findViewById(R.id.web_link_title);
        etWebLinkTitle.setText(oldTitle);

        final EditText etWebLinkAddress = dialogView.findViewById(R.id.web_link_address);
        etWebLinkAddress.setText(oldAddress);

        // Only the address field reacts to Done, so Done on the title field does not submit the
        // link.
        etWebLinkAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String title = etWebLinkTitle.getText().toString();
                    String address = etWebLinkAddress.getText().toString();
                    createWebLink(title, address);
                    // Editor actions do not close an AlertDialog, so the dialog is dismissed here;
                    // the positive button closes it on its own.
                    dismiss();
                    return true;
                }
                // Returning false for other actions leaves them to the default editor handling.
                return false;
            }
        });

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(titleResource);
        builder.setView(dialogView);
        builder.setPositiveButton(buttonResource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = etWebLinkTitle.getText().toString();
                String address = etWebLinkAddress.getText().toString();
                createWebLink(title, address);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        Dialog dialog = builder.create();

        // getWindow is available after create. A visible soft input opens the keyboard as soon as
        // the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        return dialog;
    }

    private void createWebLink(String title, String address) {
        // Nothing is reported, and the dialog still closes on both the Done and the button path.
        if (address.length() == 0) {
            return;
        }

        if (title.length() == 0) {
            title = address;
        }

        if (!address.contains("http://") && !address.contains("https://")) {
            address = "http://" + address;
        }

        // With no listener set, the link is computed and then dropped.
        if (listener != null) {
            listener.onWebLinkEntered(title, address);
        }
    }

    public void setOnWebLinkEnteredListener(OnWebLinkEnteredListener listener) {
        this.listener = listener;
    }

    /**
     * Receives a non-empty address that contains a scheme, and a title that is never empty.
     */
    public interface OnWebLinkEnteredListener {
        void onWebLinkEntered(String newTitle, String newAddress);
    }
}
