/*
 * Shows a list of saved named MAC addresses and sends a Wake-on-LAN packet when one is tapped. A
 * floating button adds entries, and a long-press opens an action mode to edit or delete them. The
 * entries live in a WolAdapter that is filled from private shared preferences when the view is
 * built and written back in full on every pause, so changes exist only in memory until then. A
 * long-press records a position that the action mode callbacks read. Each dialog callback finishes
 * the mode, and finishing clears that position and the row highlight.
 */
package de.zentanor.android.mecaremote.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.dialogfragments.MacAddressDialogFragment;
import de.zentanor.android.mecaremote.models.content.MacAddress;
import de.zentanor.android.mecaremote.network.service.RemoteControlService;
import de.zentanor.android.mecaremote.views.adapters.WolAdapter;

import java.util.ArrayList;
import java.util.List;

public class WakeOnLanFragment extends Fragment {
    /**
     * Preference keys: the count is stored under NUMBER_OF_ADDRESSES, and entry n under MAC_NAME
     * and MAC_VALUE with n appended, for example macName0 and macValue0.
     */
    private static final String NUMBER_OF_ADDRESSES = "numberOfAddresses";
    private static final String MAC_NAME = "macName";
    private static final String MAC_VALUE = "macValue";
    private static final String PREFERENCE_MAC_ADDRESSES = "de.zentanor.android.mecaremote.activity.WakeOnLanActivity.PREFERENCE_MAC_ADDRESSES";
    private ActionModeListener actionModeListener;
    private WolAdapter adapter;
    private ActionMode actionMode;
    /**
     * Row index of the entry the action mode acts on, or -1 when none is selected; it is set on
     * long-press and reset when the mode is destroyed.
     */
    private int longClickedPosition;

    private SharedPreferences getPreferences() {
        return getActivity().getSharedPreferences(PREFERENCE_MAC_ADDRESSES, Context.MODE_PRIVATE);
    }

    private void initFloatingActionButton(View root) {
        FloatingActionButton addMacButton = root.findViewById(R.id.add_mac);
        addMacButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddMacAddressDialog();
            }
        });
    }

    private void initMacList(View root) {
        // The host must be an AppCompatActivity, because the long-press handler starts the action
        // mode through startSupportActionMode; any other activity makes this cast throw.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        List<MacAddress> macAddresses = restoreMacAddresses();
        adapter = new WolAdapter(getContext(), macAddresses );
        ListView list = root.findViewById(R.id.mac_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A plain tap sends the packet straight away, whether or not an action mode is
                // open.
                sendWakeOnLan(adapter.getItem(i));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter position drives the highlight, and longClickedPosition is the target
                // of edit/delete. Both must be set before the action mode starts, and after an open
                // mode is finished, whose end clears them.
                if (actionMode != null) {
                    actionMode.finish();
                }
                adapter.selectedPosition = i;
                longClickedPosition = i;
                actionMode = activity.startSupportActionMode(actionModeListener);
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        // The ListView shows this view in place of the rows while the adapter has no entries.
        list.setEmptyView(root.findViewById(R.id.empty_view));
    }

    private List<MacAddress> restoreMacAddresses() {
        List<MacAddress> macAddresses = new ArrayList<>();
        SharedPreferences prefs = getPreferences();
        // Only indices below the stored count are read, so keys left over from a longer list are
        // ignored; with no count stored, the list starts empty.
        int numberOfAddresses = prefs.getInt(NUMBER_OF_ADDRESSES, 0);
        for (int index = 0; index < numberOfAddresses; index++) {
            // A missing key yields the text invalid, which has no dashes and so fails the six-part
            // check when sent.
            String macName = prefs.getString(MAC_NAME + index, "invalid");
            String macValue = prefs.getString(MAC_VALUE + index, "invalid");
            MacAddress mac = new MacAddress(macName, macValue);
            macAddresses.add(mac);
        }
        return macAddresses;
    }

    /**
     * Expects six hexadecimal pairs joined by dashes, e.g. 00-1A-2B-3C-4D-5E; each part is parsed
     * in base 16 (1A gives 26) and cast to a byte, which keeps the low eight bits, so FF becomes
     * -1.
     */
    private void sendWakeOnLan(MacAddress mac) {
        byte macAddress[] = new byte[6];
        String macParts[] = mac.value.split("-");

        // Colon-separated or short values split into a different number of parts, so they end here
        // with the error dialog and nothing is sent.
        if (macParts.length != 6) {
            showWakeOnLanError();
            return;
        }

        for (int i=0; i<macParts.length; i++) {
            try {
                macAddress[i] = (byte) Integer.valueOf(macParts[i], 16).intValue();
            } catch (NumberFormatException e) {
                showWakeOnLanError();
                return;
            }
        }

        // The toast that follows is shown whenever this call returns normally; nothing checks a
        // reply.
        RemoteControlService.sendWakeOnLan(getContext(), macAddress);

        Toast.makeText(getContext(), R.string.toast_wolSent, Toast.LENGTH_LONG).show();
    }

    private void showAddMacAddressDialog() {
        MacAddressDialogFragment addMacDialog = new MacAddressDialogFragment();
        addMacDialog.setListener(new MacAddressDialogFragment.OnMacAddressEnteredListener() {
            @Override
            public void onMacAddressEntered(String macName, String macAddress) {
                // An open action mode is finished after adding, which clears the stored position
                // and the highlight.
                adapter.add(new MacAddress(macName, macAddress));
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        });
        addMacDialog.show(getChildFragmentManager(), "MacAddressDialog");
    }

    private void showDeleteMacAddressDialog(final MacAddress macAddress) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_title_removeMacAddress);
        builder.setPositiveButton(R.string.button_text_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Removes by object rather than by row index; finishing the mode afterwards resets
                // longClickedPosition to -1, so the removed row's index is not used again.
                adapter.remove(macAddress);
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling also ends the action mode, so the highlight goes away whichever
                // button is pressed.
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Prefills the dialog through arguments: the name, the value split at dashes into its parts,
     * and the edit title.
     */
    private void showEditMacAddressDialog(final MacAddress macAddress) {
        Bundle bundle = new Bundle();
        bundle.putString("mac_name", macAddress.name);
        bundle.putStringArray("mac_address", macAddress.value.split("-"));
        bundle.putString("mac_dialog_title", getResources().getString(R.string.dialog_title_editMacAddress));

        MacAddressDialogFragment addMacDialog = new MacAddressDialogFragment();
        addMacDialog.setArguments(bundle);
        addMacDialog.setListener(new MacAddressDialogFragment.OnMacAddressEnteredListener() {
            @Override
            public void onMacAddressEntered(String macName, String macValue) {
                // The entry is changed in place, so the adapter already holds the updated object
                // and only needs a redraw.
                macAddress.name = macName;
                macAddress.value = macValue;
                adapter.notifyDataSetChanged();
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        });
        addMacDialog.show(getChildFragmentManager(), "MacAddressDialog");
    }

    private void showWakeOnLanError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.ic_action_error);
        builder.setTitle(R.string.error_title_wol);
        builder.setMessage(R.string.error_message_wol);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Writes all MAC addresses to the shared preferences.
     */
    private void storeMacAddresses() {
        int numberOfAddresses = adapter.getCount();
        SharedPreferences.Editor prefs = getPreferences().edit();
        prefs.putInt(NUMBER_OF_ADDRESSES, numberOfAddresses);
        for (int index=0; index<numberOfAddresses; index++) {
            MacAddress mac = adapter.getItem(index);
            prefs.putString(MAC_NAME + index, mac.name);
            prefs.putString(MAC_VALUE + index, mac.value);
        }
        // commit writes synchronously before onPause returns; keys for indices at or above the new
        // count stay stored but are never read back.
        prefs.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // -1 is the no-selection value that getMacAddressFromList turns into null.
        longClickedPosition = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wake_on_lan, container, false);
        actionModeListener = new ActionModeListener();

        initMacList(rootView);
        initFloatingActionButton(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This is the only place the list is written, so edits are kept once the screen has been
        // paused.
        storeMacAddresses();
    }

    /**
     * Drives the contextual bar opened by a long-press: it builds the edit and delete items,
     * routes taps on them to the dialogs, and on destroy clears the selection state it shares with
     * the fragment.
     */
    class ActionModeListener implements ActionMode.Callback {
        /**
         * Kept from onCreateActionMode so that clicks can be matched by identity against the
         * inflated items.
         */
        private MenuItem itemEditMac;
        private MenuItem itemDeleteMac;

        private MacAddress getMacAddressFromList(int i) {
            MacAddress mac;

            if (i == -1) {
                mac = null;
            } else {
                mac = adapter.getItem(i);
            }

            return mac;
        }
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            MacAddress macAddress = getMacAddressFromList(longClickedPosition);

            // With no selected row, the mode closes itself and reports the click as unhandled.
            if (macAddress == null) {
                actionMode.finish();
                return false;
            }

            if (menuItem == itemEditMac) {
                // The mode stays open while the dialog is shown; the dialog callbacks finish it.
                showEditMacAddressDialog(macAddress);
            } else if (menuItem == itemDeleteMac) {
                showDeleteMacAddressDialog(macAddress);
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater menuInflater = actionMode.getMenuInflater();
            menuInflater.inflate(R.menu.wol_action, menu);
            actionMode.setTitle(R.string.dialog_title_editActionMode);
            itemEditMac = menu.findItem(R.id.edit_mac);
            itemDeleteMac = menu.findItem(R.id.delete_mac);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Runs whenever the mode ends, including through finish() from the dialogs or the
            // long-press handler, so every path clears the row highlight.
            longClickedPosition = -1;
            adapter.selectedPosition = -1;
            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed, since the items are
            // fixed after creation.
            return false;
        }
    }
}
