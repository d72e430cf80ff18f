/*
 * Shows the media servers held in the shared ServerList as a list that the user can open for
 * browsing. It keeps that list, an empty-state view and a progress bar in step with named
 * broadcasts about Wi-Fi, discovery and the local streaming server. onCreateView builds the
 * adapter from ServerList once; later broadcasts only refresh that adapter or drop it. onResume
 * registers one receiver for eight actions and starts the local server while ServerList is empty,
 * and the receiver stays registered until onDestroy. A file picked in the system document picker
 * comes back through onActivityResult, is wrapped as a DIDL item served by the local streaming
 * server, and is played on the current renderer.
 */
package de.zentanor.android.mecaremote.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Upnp.DIDL.DIDLObject;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.fragments.localMediaBrowser.LocalContentSelectionFragment;
import de.zentanor.android.mecaremote.models.ServerList;
import de.zentanor.android.mecaremote.network.MediaServer.LocalFileStreamingServer;
import de.zentanor.android.mecaremote.utils.ConnectionHelper;
import de.zentanor.android.mecaremote.utils.LocalUriInterpretation;
import de.zentanor.android.mecaremote.utils.PlaybackSelector;
import de.zentanor.android.mecaremote.utils.StringHelper;
import de.zentanor.android.mecaremote.utils.ViewHelper;
import de.zentanor.android.mecaremote.views.adapters.UpnpDevicesAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment represents list of detected upnp devices to be played on.
 */

public class UpnpDeviceSelectionFragment extends Fragment {

    public static final String TAG = UpnpDeviceSelectionFragment.class.getName();
    /**
     * Milliseconds a discovery search keeps the progress bar visible before startUpnpDiscovery
     * hides it, whatever the search found.
     */
    private static final int SEARCH_TIMEOUT_TIME = 15000;

    /**
     * Passed to startActivityForResult for the document picker; onActivityResult plays a file only
     * when the result carries this code and RESULT_OK.
     */
    public static final int REQUEST_CODE = 1024;
    private View view;
    boolean foundUpnpServer = false;
    /**
     * While true, WIFI_DISCONNECTED and noServersFound keep the list instead of clearing it;
     * initDeviceList and LOCAL_SERVER_STARTED set it, and SERVERS_UNVAILABLE without network
     * resets it.
     */
    boolean foundLocalServer = false;

    private UpnpDevicesAdapter devicesAdapter;
    private ListView lvDeviceList;
    private ServerList serverList;
    private MetzApplication metzApplication;
    /**
     * Either taken from the application or assigned later on a background thread by
     * startLocalServer; onActivityResult uses its file URL as the played item's resource.
     */
    private LocalFileStreamingServer mServer;
    private LinearLayout emptyView;
    private TextView tvEmptyTextView;
    private ProgressBar progressBar;

    /**
     * Detects wifi connection changes to enable content browsing or show empy list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            // LOCAL_SERVER_STARTED has no break and falls through, so it also runs the
            // SERVERS_FOUND step and sets foundUpnpServer.
            switch (action) {
                // startLocalServer returns early when the application already holds a server, so
                // repeated Wi-Fi connects only start new searches.
                case "WIFI_CONNECTED":
                    startLocalServer();
                    startUpnpDiscovery();
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case "LOCAL_SERVER_STARTED":
                    foundLocalServer = true;
                case "SERVERS_FOUND":
                    Log.i(TAG, "Server found!");
                    foundUpnpServer = true;
                    progressBar.setVisibility(View.INVISIBLE);
                    if (devicesAdapter != null) {
                        devicesAdapter.notifyDataSetChanged();
                    } break;
                // The list is emptied and the no-server dialog shown only when the network is also
                // gone; with the network up this just resets foundUpnpServer.
                case "SERVERS_UNVAILABLE":
                    foundUpnpServer = false;
                    if (!StringHelper.isNetworkAvailable(getContext())) {
                        foundLocalServer = false;
                        clearList();
                        noServersFound();
                    } break;
                case "SERVER_REMOVED":
                    Log.i(TAG, "Server removed!");
                    if (devicesAdapter != null) {
                        devicesAdapter.notifyDataSetChanged();
                    }
                    break;
                case "RENDERER_FOUND":
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(context, R.string.snackbar_message_foundNewRenderer, Toast.LENGTH_SHORT).show();
                    break;
                case "WIFI_DISCONNECTED":
                    // Show empty list!
                    Log.i(TAG, "Wifi disconnected");
                    // The list is cleared only when no local server has been recorded; otherwise
                    // it stays as it is.
                    if (!foundLocalServer) {
                        clearList();
                    }
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result, including cancelled pickers and other request codes, restoring
        // the renderer saved in startLocalFileManager before the picker opened.
        metzApplication.recoverCurrentRenderer();
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            LocalUriInterpretation uriInterpretation = new LocalUriInterpretation(data.getData(),
                    getActivity().getContentResolver());

            // Any UPnP class other than these three only shows the cannot-play snackbar and
            // nothing is played.
            if (!uriInterpretation.getUpnpClass().equals("object.item.audioItem")
                    && !uriInterpretation.getUpnpClass().equals("object.item.imageItem")
                    && !uriInterpretation.getUpnpClass().equals("object.item.videoItem")) {
                Snackbar.make(view, R.string.error_message_cannotPlayFormat, Snackbar.LENGTH_LONG).show();
            } else {
                UpnpDevice currentPlayer = metzApplication.getCurrentRenderer();
                // The item's resource is mServer's file URL, so startLocalServer must already have
                // produced a server; the picked content URI goes to PlaybackSelector separately as
                // its last argument.
                DIDLObject item = new DIDLObject(uriInterpretation.getName(),
                        uriInterpretation.getSize(),
                        uriInterpretation.getMime(),
                        uriInterpretation.getResProtocollInfo(),
                        uriInterpretation.getUpnpClass(),
                        mServer.getFileUrl()
                );
                FragmentManager fm = getActivity().getSupportFragmentManager();
                PlaybackSelector selector = new PlaybackSelector(currentPlayer, item, getContext(), fm,
                        true, true, uriInterpretation.getUri().toString());
                selector.playStream();
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.upnp_devices, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.fragment_upnp_devices, container, false);

        emptyView = view.findViewById(R.id.empty_view);
        tvEmptyTextView = emptyView.findViewById(R.id.empty_info_upnp);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.action_title_media);
        lvDeviceList = view.findViewById(R.id.upnp_device_list);
        progressBar = view.findViewById(R.id.progress_bar_upnp);
        progressBar.setVisibility(View.VISIBLE);
        // Set here before any broadcast arrives, since onActivityResult and startLocalFileManager
        // use it without a null check.
        metzApplication = (MetzApplication) getActivity().getApplicationContext();
        serverList = ServerList.getInstance(getContext());

        // initDeviceList hides the empty view; when there is no network, setEmptyView then shows
        // it again with the no-Wi-Fi message.
        initDeviceList();
        setHasOptionsMenu(true);
        if (!StringHelper.isNetworkAvailable(getContext())) {
            setEmptyView();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered; that case is caught and only printed.
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ve) {
                ve.printStackTrace();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled, returning true; without network it shows a toast
        // instead of searching.
        if (item.getItemId() == R.id.actualize_list) {
            if (StringHelper.isNetworkAvailable(getContext())) {
                startUpnpDiscovery();
            } else {
                Toast.makeText(getContext(), R.string.toast_noNetwork, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every action is registered separately with the same receiver, and onReceive tells them
        // apart by the action string.
        getActivity().registerReceiver(receiver, new IntentFilter("SERVERS_FOUND"));
        getActivity().registerReceiver(receiver, new IntentFilter("SERVER_REMOVED"));
        getActivity().registerReceiver(receiver, new IntentFilter("RENDERER_FOUND"));
        getActivity().registerReceiver(receiver, new IntentFilter("SERVERS_UNVAILABLE"));

        getActivity().registerReceiver(receiver, new IntentFilter("LOCAL_SERVER_STARTED"));
        getActivity().registerReceiver(receiver, new IntentFilter("LOCAL_SERVER_STOPPED"));


        getActivity().registerReceiver(receiver, new IntentFilter("WIFI_CONNECTED"));
        getActivity().registerReceiver(receiver, new IntentFilter("WIFI_DISCONNECTED"));

        // startLocalServer also returns early by itself when the application already has a server
        // instance.
        if (ServerList.isEmpty()) {
            startLocalServer();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_load_upnp_devices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The load button starts a search and shows emptyView alongside the progress bar;
                // without network it only shows a toast.
                if (StringHelper.isNetworkAvailable(getContext())) {
                    startUpnpDiscovery();
                    progressBar.setVisibility(View.VISIBLE);
                    ViewHelper.setViewVisible(emptyView, true);
                } else {
                    Toast.makeText(getContext(), R.string.toast_noNetwork, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Notifies the adapter a last time and drops the reference, so later receiver refreshes are
     * skipped until initDeviceList creates a new adapter; the ListView only gets the empty view
     * attached.
     */
    private void clearList() {
        if (devicesAdapter != null) {
            devicesAdapter.notifyDataSetChanged();
            devicesAdapter = null;
        }
        foundUpnpServer = false;
        lvDeviceList.setEmptyView(emptyView);
    }

    /**
     * An entry counts as this phone when its decoded name equals StringHelper.getDeviceName()
     * exactly, so any entry with the same name matches too.
     */
    private boolean deviceIsMobileDevice(UpnpDevice item) {
        return item.getDecodedName().equals(StringHelper.getDeviceName());
    }

    /**
     * Builds the adapter over ServerList.getMediaServer() only when that list is non-empty; an
     * empty list leaves devicesAdapter and the ListView untouched. foundLocalServer is set true
     * and the empty view and progress bar are hidden in every case.
     */
    private void initDeviceList() {
        foundLocalServer = true;
        ViewHelper.setViewVisible(emptyView, false);
        progressBar.setVisibility(View.INVISIBLE);
        ViewHelper.setViewVisible(emptyView, false);
        if (!ServerList.getMediaServer().isEmpty()) {
            devicesAdapter = new UpnpDevicesAdapter(getContext(), ServerList.getMediaServer());
            lvDeviceList.setAdapter(null);
            lvDeviceList.setAdapter(devicesAdapter);
            lvDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    UpnpDevice selItem = devicesAdapter.getItem(position);
                    // The entry matching this phone opens local content browsing; every other
                    // entry opens UPnP browsing for that device.
                    if (deviceIsMobileDevice(selItem)) {
                        startBrowsingInLocalDevice(lvDeviceList);
                    } else {
                        startBrowsingInUpnpDevice(selItem, lvDeviceList);
                    }
                }

            });
        }
    }

    /**
     * Always shows the no-server dialog, but clears the list only when no local server has been
     * recorded.
     */
    private void noServersFound() {
        foundUpnpServer = false;
        showNoServerFoundDialog(getContext());
        if (!foundLocalServer) {
            clearList();
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the progress bar and shows the empty view with the no-Wi-Fi message, if that text view
     * was found.
     */
    private void setEmptyView() {
        progressBar.setVisibility(View.INVISIBLE);
        ViewHelper.setViewVisible(emptyView, true);
        if (tvEmptyTextView != null) {
            tvEmptyTextView.setText(R.string.info_message_noWifi);
        }
    }

    private void showNoServerFoundDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_mediaServer);
        builder.setMessage(R.string.error_message_noServerFound);
        builder.setNegativeButton(android.R.string.ok, null);
        builder.create().show();
    }

    private void startBrowsingInLocalDevice(ListView lvDeviceList) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new LocalContentSelectionFragment();
        // Replaces this fragment in its own container and adds the swap to the back stack, so Back
        // returns to this list; the list's adapter is detached afterwards.
        ft.replace(this.getId(), fragment);
        ft.addToBackStack(null);
        ft.commit();
        lvDeviceList.setAdapter(null);
    }

    private void startBrowsingInUpnpDevice(UpnpDevice item, ListView lvDeviceList) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Same replace-and-back-stack step as local browsing, with a content fragment built for
        // the chosen device.
        Fragment fragment = UpnpContentSelectionFragment.newInstance(item);
        ft.replace(this.getId(), fragment);
        ft.addToBackStack(null);
        ft.commit();
        lvDeviceList.setAdapter(null);
    }

    private void startLocalFileManager() {
        final String[] supportedTypes = {"image/*", "audio/*", "video/*"};
        Intent fileTreeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        fileTreeIntent.setType("*/*");
        fileTreeIntent.putExtra(Intent.EXTRA_MIME_TYPES, supportedTypes);
        metzApplication.saveCurrentRenderer(metzApplication.getCurrentPlayerType(), metzApplication.getCurrentRenderer());
        startActivityForResult(fileTreeIntent, REQUEST_CODE);
    }

    /**
     * Reuses the application's server when it has one; otherwise it creates one on a new
     * single-thread executor, so mServer is set later on that thread and may still be null right
     * after this returns.
     */
    private void startLocalServer() {

        if (metzApplication == null) {
            metzApplication = (MetzApplication) getActivity().getApplicationContext();
        }
        mServer = metzApplication.getLocalServerInstance();
        if (mServer != null) {
            Log.i(TAG, "Already has server instance on port:" + mServer.getSrvPort());
            return;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                mServer = ConnectionHelper.initLocalServer(metzApplication, getContext());
            }
        });
    }


    private void startUpnpDiscovery() {
        // The bar is hidden 15 s after each call, or earlier by SERVERS_FOUND or RENDERER_FOUND.
        // Each call posts its own timer, so two calls 5 s apart hide the bar at 15 s and again at
        // 20 s.
        MecaRemoteControl.search();
        progressBar.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }, SEARCH_TIMEOUT_TIME);
    }

}
