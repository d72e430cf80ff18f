/*
 * Shows a list with two fixed sort orders and passes the position of the tapped row to the
 * listener, then closes the dialog. It reuses the favourite list removal layout and its list view
 * id. Cancel closes the dialog without a callback.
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

import de.zentanor.android.mecaremote.R;

public class ReorderStationListDialogFragment extends DialogFragment {

    private OnReorderListIndexSelectedListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();

        // Row order sets the reported value: position 0 is "Order by definition" and position 1 is
        // "Order by mode of receipt".
        String[] entries = new String[]{"Order by definition", "Order by mode of receipt"};

        LayoutInflater inflater;
        View dialogView;

        inflater = LayoutInflater.from(context);
        // The same layout and list id as the favourite list removal dialog, so only the entries
        // and the title differ.
        dialogView = inflater.inflate(R.layout.dialog_remove_favlist, null);

        ListView sortOrderListView = dialogView.findViewById(R.id.existing_favlists);
        ListAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, entries);
        sortOrderListView.setAdapter(adapter);

        sortOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The position is passed on unchanged, so the listener only ever receives 0 or
                    // 1.
                    listener.onSortIndexSelected(position);
                }
                // Closes the dialog even when no listener is set.
                dismiss();
            }
        });

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_reorderStationList);
        builder.setView(dialogView);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public void setOnReorderIndexSelectedListener(OnReorderListIndexSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * sortIndex is the tapped row position, 0 or 1, in the order of the entries array.
     */
    public interface OnReorderListIndexSelectedListener {
        void onSortIndexSelected(int sortIndex);
    }
}
