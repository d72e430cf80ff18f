/*
 * Shows a dialog that lists the names of all FAV_TV station lists followed by all FAV_RADIO
 * station lists. A tap on a row reports a station list index, derived from the row position, to
 * the registered listener and then closes the dialog. The Cancel button closes the dialog without
 * any callback.
 */
package de.zentanor.android.mecaremote.fragments.dialogfragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.zentanor.android.library.mecarc.StationList;
import de.zentanor.android.library.mecarc.StationTable;
import de.zentanor.android.mecaremote.R;

public class RemoveFavListDialogFragment extends DialogFragment {

    /**
     * Set through setOnFavListIndexSelectedListener; while it is null, a tap on a row only closes
     * the dialog.
     */
    private OnFavListIndexSelectedListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();

        String[] favListNames = StationTable.getStationListNamesByType(StationList.FAV_TV);
        String[] favRadioListNames = StationTable.getStationListNamesByType(StationList.FAV_RADIO);

        // Rows hold all type 3 names first, then all type 4 names. For example, 2 TV and 1 radio
        // list give three rows, with the radio list at position 2.
        String[] entries = new String[favListNames.length + favRadioListNames.length];
        System.arraycopy(favListNames, 0, entries, 0, favListNames.length);
        System.arraycopy(favRadioListNames, 0, entries, favListNames.length, favRadioListNames.length);

        LayoutInflater inflater;
        View dialogView;

        inflater = LayoutInflater.from(context);
        // A null parent is passed because AlertDialog.Builder.setView supplies the container for
        // this view.
        dialogView = inflater.inflate(R.layout.dialog_remove_favlist, null);

        ListView existingFavListView = dialogView.findViewById(R.id.existing_favlists);
        // The adapter takes the row order of entries as it is, so list positions line up with the
        // concatenated array.
        ListAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, entries);
        existingFavListView.setAdapter(adapter);

        existingFavListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // station list indices of the favourite lists start at 2
                    listener.onFavListIndexEntered(position + 2);
                }
                // Runs whether or not a listener is set, so every tap closes the dialog.
                dismiss();
            }
        });

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_removeFavoriteList);
        builder.setView(dialogView);
        // A null click listener means Cancel simply closes the AlertDialog and nothing is
        // reported.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public void setOnFavListIndexSelectedListener(OnFavListIndexSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the station list index of the tapped row, which is its position plus 2; for
     * example, row 0 gives 2 and row 2 gives 4.
     */
    public interface OnFavListIndexSelectedListener {
        void onFavListIndexEntered(int station_list_index);
    }
}
