/*
 * Offers the names passed in under remaining_names_key, minus any already used as a title by a
 * stored function key, and reports the tapped row to a listener. The filter calls
 * FunctionKeysView.restoreFunctions each time the dialog is created, so it reflects what is stored
 * at that moment.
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

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.content.FunctionKeyItem;
import de.zentanor.android.mecaremote.views.widgets.FunctionKeysView;

import java.util.ArrayList;
import java.util.List;

public class AddFunctionDialogFragment extends DialogFragment {
    public static final String PREFERENCE_FUNCTIONS = "de.zentanor.android.mecaremote.views.widget.FunctionsView.PREFERENCE_FUNCTIONS";
    private String FUNCTION_NAME_KEY = "remaining_names_key";

    public interface OnFunctionSelectedListener {
        void onFunctionSelected(int index);
    }
    private OnFunctionSelectedListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        Bundle arguments = getArguments();
        // The dialog needs arguments holding a string array under FUNCTION_NAME_KEY, because the
        // filtering below reads its length.
        final String dialogItems[] = remainingFunctionNames(arguments.getStringArray(FUNCTION_NAME_KEY));

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_remove_favlist, null);

        ListView functionListView = dialogView.findViewById(R.id.existing_favlists);
        ArrayAdapter<String> functionNameAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, dialogItems);
        functionListView.setAdapter(functionNameAdapter);
        functionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (listener != null) {
                    // The index is a row in the filtered array, not in the array passed in: with
                    // names A, B and C and B already stored, the dialog shows A and C, and tapping
                    // C reports 1.
                    listener.onFunctionSelected(i);
                }
                // Dismisses even when no listener is set.
                dismiss();
            }
        });

        builder.setTitle(R.string.dialog_title_addNewFunction);
        builder.setView(dialogView);
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    public String[] remainingFunctionNames(String[] names) {
        List<FunctionKeyItem> functions = FunctionKeysView.restoreFunctions();
        List<String> remainingNames = new ArrayList<>();

        // Keeps the input order; each name is compared with equals against every stored title, so
        // matching is case-sensitive, and a name equal to any title is dropped.
        for (int index=0; index<names.length; ++index) {
            String name = names[index];
            boolean isRemaining = true;

            for (FunctionKeyItem function : functions) {
                if (name.equals(function.title)) {
                    isRemaining = false;
                }
            }

            if (isRemaining) {
                remainingNames.add(name);
            }
        }
        return remainingNames.toArray(new String[remainingNames.size()]);
    }

    /**
     * Sets a new OnFunctionSelectedListener
     * @param listener the listener
     */
    public void setOnFunctionSelectedListener(OnFunctionSelectedListener listener) {
        this.listener = listener;
    }
}
