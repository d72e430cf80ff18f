/*
 * Lists the favorite lists that match a TV or radio source and, before dismissing, reports the
 * chosen list's own index, not its row, to a listener. Names and indexes come from StationTable
 * for the favorite type derived from the source type passed in the arguments.
 */
package de.zentanor.android.mecaremote.fragments.dialogfragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.zentanor.android.library.mecarc.StationList;
import de.zentanor.android.library.mecarc.StationTable;
import de.zentanor.android.mecaremote.R;

public class AddToFavoritesDialogFragment extends DialogFragment {
    public interface OnFavListIndexSelectedListener {
        void onFavListIndexSelected(int favIndex);
    }
    /**
     * Argument key for the source list type that is compared with StationList.TV below.
     */
    public static final String EXTRA_SOURCE_LIST_TYPE = "extra_source_list_type";

    private OnFavListIndexSelectedListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        Bundle arguments = getArguments();
        // TV is the default only when no arguments are set; a bundle lacking
        // EXTRA_SOURCE_LIST_TYPE gives 0 from getInt instead.
        int sourceListType = StationList.TV;
        if (arguments != null) {
            sourceListType = arguments.getInt(EXTRA_SOURCE_LIST_TYPE);
        }
        // source list type 1 maps to favorite list type 3, any other to 4
        int listType;
        if (sourceListType == StationList.TV) {
            listType = StationList.FAV_TV;
        } else {
            listType = StationList.FAV_RADIO;
        }

        final String dialogItems[] = StationTable.getStationListNamesByType(listType);
        // Row i of the shown names maps to favListIndexes[i], so both lookups must return arrays
        // of equal length in the same order.
        final int  favListIndexes[] = StationTable.getStationListIndexesByType(listType);

        LayoutInflater inflater = LayoutInflater.from(context);
        View addFavView = inflater.inflate(R.layout.dialog_add_to_favlist, null);

        ListView addFavList = addFavView.findViewById(R.id.existing_favlists);
        ArrayAdapter<String> favListNameAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, dialogItems);
        addFavList.setAdapter(favListNameAdapter);
        addFavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (listener != null) {
                    // Reports the stored index of the tapped list; with no listener, the tap only
                    // dismisses.
                    listener.onFavListIndexSelected(favListIndexes[i]);
                }
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_addToFavoriteList);
        builder.setView(addFavView);
        // Cancel has no listener, so it closes the dialog without any callback.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    /**
     * Sets a new OnFavListIndexSelectedListener
     * @param listener the listener
     */
    public void setOnFavListIndexSelectedListener(OnFavListIndexSelectedListener listener) {
        this.listener = listener;
    }
}
