/*
 * Presents a dialog for entering a name and a MAC address split over six fields, optionally
 * prefilled from fragment arguments, and reports the result through OnMacAddressEnteredListener.
 * onCreateDialog binds the fields, chains focus from each byte field to the next, and makes both
 * the OK button and the done action of the last field call setMacAddressResult. The listener must
 * be set with setListener before the user confirms, or the result is dropped.
 */
package de.zentanor.android.mecaremote.fragments.dialogfragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class MacAddressDialogFragment extends DialogFragment {

    /**
     * Argument keys: MAC_NAME holds a string, MAC_ADDRESS a string array used only when it has
     * exactly six entries, and MAC_DIALOG_TITLE a string that replaces the default title.
     */
    public static final String MAC_NAME = "mac_name";
    public static final String MAC_ADDRESS = "mac_address";
    public static final String MAC_DIALOG_TITLE = "mac_dialog_title";

    private EditText etMacName;
    private EditText etMacByte0;
    private EditText etMacByte1;
    private EditText etMacByte2;
    private EditText etMacByte3;
    private EditText etMacByte4;
    private EditText etMacByte5;

    private OnMacAddressEnteredListener listener;

    /**
     * Joins the six fields with hyphens without checking their content. For example
     * "00","1A","2B","3C","4D","5E" gives "00-1A-2B-3C-4D-5E", and six empty fields give "-----".
     */
    private void setMacAddressResult() {
        String name = etMacName.getText().toString();
        String mac = etMacByte0.getText().toString() + "-" + etMacByte1.getText().toString() + "-" +
                etMacByte2.getText().toString() + "-" + etMacByte3.getText().toString() + "-" +
                etMacByte4.getText().toString() + "-" + etMacByte5.getText().toString();
        if(listener != null) {
            listener.onMacAddressEntered(name, mac);
        }
    }

    /**
     * Moves focus to next once the field holds exactly two characters. The watcher also fires when
     * setText prefills a field, so two-character prefills move focus along the chain.
     */
    private void setNextFocus(EditText et, final EditText next) {
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 2) {
                    next.requestFocus();
                }
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context c = getContext();
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        LayoutInflater inflater = LayoutInflater.from(c);
        View v = inflater.inflate(R.layout.dialog_mac_input, null);

        // The resource string is only the default title; an argument under MAC_DIALOG_TITLE
        // replaces it.
        String macDialogTitle = getResources().getString(R.string.dialog_title_addMacAddress);

        etMacName = v.findViewById(R.id.mac_name);
        etMacByte0 = v.findViewById(R.id.mac_byte0);
        etMacByte1 = v.findViewById(R.id.mac_byte1);
        etMacByte2 = v.findViewById(R.id.mac_byte2);
        etMacByte3 = v.findViewById(R.id.mac_byte3);
        etMacByte4 = v.findViewById(R.id.mac_byte4);
        etMacByte5 = v.findViewById(R.id.mac_byte5);

        // Each byte field hands focus to the next one. The last field has no watcher and ends
        // input with the done action instead.
        setNextFocus(etMacByte0, etMacByte1);
        setNextFocus(etMacByte1, etMacByte2);
        setNextFocus(etMacByte2, etMacByte3);
        setNextFocus(etMacByte3, etMacByte4);
        setNextFocus(etMacByte4, etMacByte5);

        /* set the last MAC address edittext as onEditorActionListener to listen
        for <ENTER>. If <ENTER> is pressed the MAC address is returned and the dialog is closed.*/
        etMacByte5.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    setMacAddressResult();
                    // dismiss is needed here because the done action, unlike the OK button, does
                    // not close the AlertDialog by itself.
                    dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        /* set predefined values in the edittexts like MAC name and MAC address */

        Bundle args = getArguments();
        if(args != null) {
            if(args.containsKey(MAC_NAME))
                etMacName.setText(args.getString(MAC_NAME));
            if(args.containsKey(MAC_ADDRESS)) {
                String[] macAddress = args.getStringArray(MAC_ADDRESS);
                // A null array or any length other than six leaves all six byte fields empty.
                if(macAddress != null && macAddress.length == 6) {
                    etMacByte0.setText(macAddress[0]);
                    etMacByte1.setText(macAddress[1]);
                    etMacByte2.setText(macAddress[2]);
                    etMacByte3.setText(macAddress[3]);
                    etMacByte4.setText(macAddress[4]);
                    etMacByte5.setText(macAddress[5]);
                }
            }
            if(args.containsKey(MAC_DIALOG_TITLE)) {
                macDialogTitle = args.getString(MAC_DIALOG_TITLE);
            }
        }

        b.setTitle(macDialogTitle);
        b.setView(v);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setMacAddressResult();
            }
        });
        b.setNegativeButton(android.R.string.cancel, null);

        Dialog d = b.create();

        /* show the soft input when the dialog opens */
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return d;
    }

    public void setListener(OnMacAddressEnteredListener listener) {
        this.listener = listener;
    }

    public interface OnMacAddressEnteredListener {
        void onMacAddressEntered(String macName, String macAddress);
    }
}
