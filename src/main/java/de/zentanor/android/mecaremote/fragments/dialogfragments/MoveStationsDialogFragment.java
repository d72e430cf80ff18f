/*
 * Asks for a new 1-based position for moving stations and passes it, converted to 0-based, to
 * OnDestinationEnteredListener. The same parse-and-report step runs from the done action of the
 * number field and from the positive button.
 */
package de.zentanor.android.mecaremote.fragments.dialogfragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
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

public class MoveStationsDialogFragment extends DialogFragment {

    private OnDestinationEnteredListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context c = getContext();
        LayoutInflater inflater = LayoutInflater.from(c);

        View v = inflater.inflate(R.layout.dialog_move_stations, null);

        final EditText etNewPosition = v.findViewById(R.id.new_position);
        // The number input type limits the keyboard to digits, and setSelection puts the cursor
        // after any text already in the field, which is position 0 when it is empty.
        etNewPosition.setInputType(InputType.TYPE_CLASS_NUMBER);
        etNewPosition.setSelection(etNewPosition.getText().length());

        etNewPosition.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        // Empty text, or a number too large for an int, throws
                        // NumberFormatException; false is then returned and the dialog stays open.
                        Integer intValue = Integer.valueOf(etNewPosition.getText().toString());
                        // The entered value is 1-based: typing 5 reports 4, and typing 0 reports
                        // -1, since no range check happens here.
                        int destination = intValue-1;

                        if(listener != null) {
                            listener.onDestinationEntered(destination);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return handled;
                    }
                    dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle(R.string.dialog_title_moveStations);

        b.setView(v);
        b.setPositiveButton(R.string.button_text_move, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Here a parse failure is only printed, and the dialog still closes with nothing
                // reported.
                try {
                    Integer intValue = Integer.valueOf(etNewPosition.getText().toString());
                    int destination = intValue-1;

                    if(listener != null) {
                        listener.onDestinationEntered(destination);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        b.setNegativeButton(android.R.string.cancel, null);

        Dialog d = b.create();
        // Opens the soft keyboard together with the dialog so the number can be typed at once.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return d;
    }

    public void setOnDestinationEnteredListener(OnDestinationEnteredListener listener) {
        this.listener = listener;
    }

    public interface OnDestinationEnteredListener {
        void onDestinationEntered(int destination);
    }
}
