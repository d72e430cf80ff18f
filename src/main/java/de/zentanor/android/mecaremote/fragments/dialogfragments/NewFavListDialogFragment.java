/*
 * Collects a name and a type for a new favorite list and hands both to
 * OnNewFavListValuesEnteredListener when the create button is pressed. A single-choice list with
 * two rows writes the chosen type into the listType field, which the button then reads.
 */
package de.zentanor.android.mecaremote.fragments.dialogfragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.zentanor.android.library.mecarc.StationList;
import de.zentanor.android.mecaremote.R;

public class NewFavListDialogFragment extends DialogFragment {

    // list type codes: 3 = TV, 4 = radio
    private int listType = StationList.FAV_TV;
    private OnNewFavListValuesEnteredListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The labels are fixed strings rather than resources, and their order must match the
        // position check in the click listener.
        final String[] types = {"TV", "Radio"};

        Context c = getContext();
        LayoutInflater inflater = LayoutInflater.from(c);

        View v = inflater.inflate(R.layout.dialog_new_favlist, null);

        final EditText etFavListName = v.findViewById(R.id.favlist_name);

        final ListView listView = v.findViewById(R.id.favlist_types);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(c, android.R.layout.simple_list_item_single_choice, types));
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 maps to FAV_TV and every other position to FAV_RADIO.
                if(position == 0)
                    listType = StationList.FAV_TV;
                else
                    listType = StationList.FAV_RADIO;
            }
        });

        // Checking row 0 matches the FAV_TV default of listType, so pressing create without any
        // click still reports TV.
        listView.setItemChecked(0, true);

        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle(R.string.dialog_title_newFavoriteList);

        b.setView(v);
        b.setPositiveButton(R.string.button_text_create, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The name is passed as typed, even when it is empty.
                String listName = etFavListName.getText().toString();

                if(listener != null) {
                    listener.onNewFavListValuesEntered(listName, listType);
                }
            }
        });
        b.setNegativeButton(android.R.string.cancel, null);

        Dialog d = b.create();
        // Shows the soft keyboard as soon as the dialog opens.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return d;
    }

    public void setOnNewFavListValuesEnteredListener(OnNewFavListValuesEnteredListener listener) {
        this.listener = listener;
    }

    public interface OnNewFavListValuesEnteredListener {
        void onNewFavListValuesEntered(String listName, int listType);
    }
}
