/*
 * Lets the user choose where a media item, a DIDLObject from the arguments, is played: on a
 * discovered UPnP renderer, or on this device through MediaPlayerActivity when a leading row for
 * it is requested. The dialog opens with the renderers RendererList already knows, starts a search
 * and refreshes the rows when RENDERER_FOUND or RENDERER_REMOVED broadcasts arrive. A row click
 * only records the position, and the button handlers installed in onResume act on it. Without the
 * save option a single Stream button plays once. With the save option, "Just once" plays once and
 * "Always" also stores the choice in MetzApplication.
 */
package de.zentanor.android.mecaremote.fragments.dialogfragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Upnp.DIDL.DIDLObject;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.activites.MediaPlayerActivity;
import de.zentanor.android.mecaremote.models.RendererList;
import de.zentanor.android.mecaremote.models.ServerList;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.network.receiver.WifiReceiver;
import de.zentanor.android.mecaremote.utils.RendererExecuter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RendererSelectionDialogFragment extends DialogFragment {

    /**
     * When true, getRendererDevicesNames inserts a row for this device at position 0, and every
     * renderer row then sits one position after its index in discoveredRenderer.
     */
    public final static String  KEY_LIST_MOB_DEVICE = "key_list_mobile_device";
    /**
     * Chooses between the single Stream button and the pair "Just once" and "Always", which also
     * saves the choice.
     */
    public final static String  KEY_SHOW_SAVE_RENDERER_OPTION = "key_show_save_renderer_option";
    public final static String  KEY_AV_URL = "key_av_url";
    public final static String  KEY_AV_TYPE = "key_av_type";
    /**
     * The local file URI is handed on both to MediaPlayerActivity and to RendererExecuter.
     */
    public static final String  KEY_LOCAL_FILE_URI = "key_local_file_uri";
    public final static String  KEY_DIDL_OBJECT = "key_didl_object";

    public final static String TAG = "de.zentanor.android.mecaremote.fragments.dialogfragments.RendererSelectionDialogFragment";

    private AlertDialog dialog;
    private OnRendererListIndexSelectedListener listener;

    /**
     * Backing list of the ArrayAdapter. actualizeList refills this same object, because the
     * adapter keeps a reference to it.
     */
    List<String> rendererDevices;
    /**
     * The default true is overwritten in onCreateDialog, and getBoolean yields false when the key
     * is absent.
     */
    boolean listMobDeviceInSelection = true;
    boolean showSaveRendererOption;
    Context context;
    AlertDialog.Builder builder;
    ArrayAdapter<String> rendererAdapter;
    ListView lvRendererDevices;

    Handler handler;
    ProgressBar progressBar;

    /**
     * Renderer devices in row order, not counting the optional leading row. The buttons index into
     * this list, so it has to match the names shown.
     */
    List<UpnpDevice> discoveredRenderer;
    DIDLObject object;

    /**
     * -1 means no row has been clicked yet; every button checks for it and shows a toast instead
     * of acting.
     */
    int selectedListElement = -1;

    private MetzApplication metzApplication;

    String avMediaUri;
    String upnpClassType;
    String localUriString;

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // An intent without an action is ignored.
            if (action == null) return;

            switch (action) {
                case "RENDERER_FOUND":
                case "RENDERER_REMOVED":
                    actualizeList();
                    break;
                case "RENDERER_UNVAILABLE":
                    // Hides the spinner and empties the list the buttons read from. The shown rows
                    // are not rebuilt here.
                    discoveredRenderer = Collections.emptyList();
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getContext();

        discoveredRenderer = RendererList.getRenderer();

        // RendererList can return null before any discovery, and an empty list keeps later size
        // and get calls working.
        if (discoveredRenderer == null) {
            discoveredRenderer = Collections.emptyList();
        }

        // getArguments() is used without a null check, so the caller has to supply an arguments
        // bundle. These flags must also be read before getRendererDevicesNames runs, because it
        // consults listMobDeviceInSelection.
        listMobDeviceInSelection = getArguments().getBoolean(KEY_LIST_MOB_DEVICE);
        showSaveRendererOption = getArguments().getBoolean(KEY_SHOW_SAVE_RENDERER_OPTION);
        avMediaUri = getArguments().getString(KEY_AV_URL);
        upnpClassType = getArguments().getString(KEY_AV_TYPE);
        localUriString = getArguments().getString(KEY_LOCAL_FILE_URI);
        // Requires the application object to be a MetzApplication.
        metzApplication = (MetzApplication) getActivity().getApplicationContext();
        object = (DIDLObject) getArguments().getSerializable(KEY_DIDL_OBJECT);

        rendererDevices = getRendererDevicesNames(discoveredRenderer);

        builder = new AlertDialog.Builder(context);
        handler = new Handler();

        View dialogView;
        LayoutInflater inflater;

        inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.dialog_upnp_select_renderer, null);

        progressBar =  dialogView.findViewById(R.id.progress_bar_renderer);
        // The spinner stays visible until a renderer is known, a refresh arrives or the search
        // reports that renderers are unavailable.
        progressBar.setVisibility(View.VISIBLE);

        if (discoveredRenderer != null && (!discoveredRenderer.isEmpty()) ){
            progressBar.setVisibility(View.GONE);
        }

        // Starts discovery. Results reach this dialog only through the broadcasts registered in
        // onResume.
        search();

        lvRendererDevices = dialogView.findViewById(R.id.rendererDevices);
        rendererAdapter =
                new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rendererDevices);
        lvRendererDevices.setAdapter(rendererAdapter);
        lvRendererDevices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A click only stores the position; nothing plays until a button is pressed.
        lvRendererDevices.setOnItemClickListener((parent, view, position, id) -> {

            selectedListElement = position;
            lvRendererDevices.setSelection(position);
        });

        builder.setTitle(R.string.dialog_title_selectRenderer);
        builder.setView(dialogView);

        // the button actions are set in onResume so the dialog is not closed automatically
        if (!showSaveRendererOption) {
            // The empty listener still makes the builder create the neutral button that onResume
            // later looks up and rewires.
            builder.setNeutralButton(R.string.button_text_stream, (dialog, which) -> {
            });
            dialog = builder.create();
            return dialog;
        }

        // "Just once" streams without storing the renderer; "Always" below also saves it in
        // MetzApplication.
        builder.setNegativeButton(R.string.button_text_justOnce, (dialog, which) -> {
        });

        builder.setPositiveButton(R.string.button_text_always, (dialog, which) -> {
        });

        dialog = builder.create();

        return dialog;
    }

    /**
     * Refills the same list object the adapter holds so that notifyDataSetChanged shows the new
     * names. Assigning a new list would leave the adapter on the old one. The picks read the
     * renderers of the list as it is now, also when it did not exist yet on open.
     */
    private void actualizeList() {
        discoveredRenderer = RendererList.getRenderer();

        if (rendererDevices != null) {
            rendererDevices.clear();
        } else {
            rendererDevices = new ArrayList<>();
        }
         rendererDevices.addAll(getRendererDevicesNames(RendererList.getRenderer()));
        if (rendererAdapter != null) {
            rendererAdapter.notifyDataSetChanged();
        }

        // The spinner is hidden after any refresh, even when no renderer is left.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver removes every filter registered for this receiver, which covers both
        // registrations made in onResume.
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers the same receiver twice, once for each action.
        context.registerReceiver(receiver, new IntentFilter("RENDERER_FOUND"));
        context.registerReceiver(receiver, new IntentFilter("RENDERER_REMOVED"));

        // getButton only returns buttons once the dialog has been shown, which DialogFragment does
        // in onStart, before onResume.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {

            if(!showSaveRendererOption) {

                Button neutralButton = d.getButton(AlertDialog.BUTTON_NEUTRAL);
                // Replacing the View click listener bypasses AlertDialog's automatic dismiss, so
                // the dialog stays open until d.dismiss() is called explicitly.
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(selectedListElement < 0) {
                            Toast.makeText(getContext(), R.string.error_message_noSelectedDevice, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Without the leading row, list positions equal discoveredRenderer
                        // indices. With it, row 0 plays on this device and positions run one ahead.
                        if (listMobDeviceInSelection && selectedListElement == 0) {
                            openMediaPlayer(object);
                        } else {
                            // For example, with the leading row, position 3 maps to
                            // discoveredRenderer index 2; without it, position 3 maps to index 3.
                            sendLocalFilestreamToRenderer(object, discoveredRenderer.get(listMobDeviceInSelection ? selectedListElement - 1 : selectedListElement));
                        }
                        d.dismiss();
                    }
                });

                // Leaves before the save-option wiring, since those buttons were not created in
                // this mode.
                return;

            } else {

                Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(selectedListElement < 0) {
                            Toast.makeText(getContext(), R.string.error_message_noSelectedDevice, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(!listMobDeviceInSelection){
                            sendLocalFilestreamToRenderer(object, discoveredRenderer.get(selectedListElement));
                            d.dismiss();

                        } else {

                            if (selectedListElement == 0) {
                                openMediaPlayer(object);
                                d.dismiss();
                                return;
                            }

                            // A position p maps to index p - 1, which is valid while size >= p;
                            // with two renderers, positions 1 and 2 pass and reach indices 0 and
                            // 1. When the check fails, nothing happens and the dialog stays open.
                            if (discoveredRenderer.size() >= selectedListElement) {
                                sendLocalFilestreamToRenderer(object, discoveredRenderer.get(selectedListElement - 1));
                                d.dismiss();
                            }
                        }
                    }
                });

                Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (selectedListElement < 0) {
                            Toast.makeText(getContext(), R.string.error_message_noSelectedDevice, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!listMobDeviceInSelection) {
                            // "Always" passes TYPE_RENDERER with the chosen device before streaming.
                            // Choosing this device passes TYPE_MEDIA_PLAYER with null.
                            metzApplication.setCurrentRenderer(MetzApplication.TYPE_RENDERER, discoveredRenderer.get(selectedListElement));
                            sendLocalFilestreamToRenderer(object, discoveredRenderer.get(selectedListElement));
                            d.dismiss();
                        } else {
                            if (selectedListElement == 0) {
                                openMediaPlayer(object);
                                // The player is stored as TYPE_MEDIA_PLAYER with no device, unlike
                                // the renderer branches, which store the chosen UpnpDevice.
                                metzApplication.setCurrentRenderer(MetzApplication.TYPE_MEDIA_PLAYER, null);
                                d.dismiss();

                                return;
                            }

                            // Same bound as for "Just once": position p reads discoveredRenderer
                            // index p - 1, and the dialog stays open when the check fails.
                            if (discoveredRenderer.size() >= selectedListElement) {
                                metzApplication.setCurrentRenderer(MetzApplication.TYPE_RENDERER, discoveredRenderer.get(selectedListElement-1));
                                sendLocalFilestreamToRenderer(object, discoveredRenderer.get(selectedListElement-1));

                                d.dismiss();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns null for null input. Otherwise it returns each device's decoded name in list order,
     * and when listMobDeviceInSelection is set it adds the localized selection message at index 0.
     * For example, two devices with the flag set give three rows.
     */
    private List<String> getRendererDevicesNames(List<UpnpDevice> devices) {
        List<String> deviceNames = new ArrayList<>();

        if (devices == null) return null;

        for (int i = 0; i < devices.size(); i++) {
            deviceNames.add(devices.get(i).getDecodedName());
        }

        if (listMobDeviceInSelection) {
            deviceNames.add(0, getResources().getString(R.string.dialog_message_selectRenderer));
        }

        return deviceNames;
    }

    /**
     * Starts MediaPlayerActivity with the item under "didl_object" and, when present, the local
     * file URI under "local_file_uri".
     */
    private void openMediaPlayer(DIDLObject didlObject) {

        Intent mediaPlayerIntent = new Intent(getContext(), MediaPlayerActivity.class);

        mediaPlayerIntent.putExtra("didl_object", didlObject);

        if (localUriString != null) {
            Log.i("RendererSelecDialog: ","Set localUriInterpretation");
            mediaPlayerIntent.putExtra("local_file_uri", localUriString);
        }

        startActivity(mediaPlayerIntent);
    }

    private void search() {

        // When MecaRemoteControl is not running, it is initialised with the TV, server and
        // renderer singletons and then cleared, together with the TV list, before searching.
        if (!MecaRemoteControl.isRunning()) {
            MecaRemoteControl.init(TvList.getInstance(context), ServerList.getInstance(context), RendererList.getInstance(context));
            MecaRemoteControl.clear();
            TvList.clear();
        }

        // The search only starts when WiFi is available. Otherwise the spinner stays until a
        // broadcast hides it.
        if (WifiReceiver.isWifiAvailable(context)) MecaRemoteControl.search();
    }

    private void sendLocalFilestreamToRenderer(DIDLObject didlObject, UpnpDevice rendererDevice) {
        // Each call builds a new RendererExecuter for the chosen device and item and starts
        // streaming at once.
        new RendererExecuter(rendererDevice, didlObject, getContext(), localUriString).stream();
    }

    /**
     * Stores the callback for a chosen renderer list index.
     */
    public void setOnRendererListSelectionListener(OnRendererListIndexSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnRendererListIndexSelectedListener {
        void onRendererListIndexEntered(int listIndexRenderer);
    }
}
