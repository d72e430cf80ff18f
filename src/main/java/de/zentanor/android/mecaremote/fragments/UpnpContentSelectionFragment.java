/*
 * Lets the user browse the folder tree of one UPnP media server and start playback of a chosen
 * item. newInstance stores the server's description URL and display name as arguments, and
 * onCreateView reads them and starts a background Browse of root container "0". Browse fetches the
 * DIDL objects off the main thread. For the root, it then builds the list with a header row and
 * click handler through initDIDLList; for any other folder, actualizeListView swaps only the
 * adapter. Header clicks pop directoryTree to go up; container clicks push onto it and browse
 * deeper; failures and a server-unavailable broadcast replace the fragment with device selection.
 */
package de.zentanor.android.mecaremote.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import de.zentanor.android.library.mecarc.StringConverter;
import de.zentanor.android.library.mecarc.Upnp.DIDL.DIDLObject;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.network.MediaServer.LocalFileStreamingServer;
import de.zentanor.android.mecaremote.utils.PlaybackSelector;
import de.zentanor.android.mecaremote.views.adapters.UpnpDidlContentAdapter;

import java.util.LinkedList;
import java.util.List;

/*
 * Dieses Fragment dient zur Auswahl von Items/Directorys welche auf einem Mediaserver angeboten werden
 */
public class UpnpContentSelectionFragment extends ListFragment
{
    /**
     * Argument keys written by newInstance and read back by readBundle.
     */
    private static final String KEY_DESCRIPTION_URL = "description_url";
    private static final String KEY_TITLE_SERVER = "server_title";
    /**
     * Saved-state keys, so the current folder and title survive recreation.
     */
    private static final String STATE_CURRENT_ID = "current_id";
    private static final String STATE_CURRENT_TITLE = "current_title";
    private static final String STATE_CURRENT_PARENT_ID = "current_parent_id";


    ListView lvContentList;
    ProgressBar progressBar;
    /**
     * Stack of parent IDs, one pushed per container entered and popped per header click; a fresh
     * start seeds it with "-1".
     */
    private LinkedList<String> directoryTree;
    /**
     * Root container contents. Browse fills this only for ID "0", and initDIDLList builds the list
     * from it.
     */
    private List<DIDLObject> didlObjects;
    /**
     * Display path: the server name followed by "/Folder" for each level entered.
     */
    private String titleDirectory;
    private String currentId = "-1";   // ID=0 Basisverzeichnis, ID=-1 nicht initialisiert
    private String currentParentId = "-1";  // -1=nicht initialisiert
    private String descriptionUrlUpnpDevice;
    private UpnpDidlContentAdapter contentAdapter;
    public LocalFileStreamingServer mServer;
    /**
     * Contents of the last non-root folder, written by Browse in the background and shown in
     * onPostExecute.
     */
    List<DIDLObject> newObjects;
    UpnpDevice playbackDevice;


    private MetzApplication metzApplication;

    public UpnpContentSelectionFragment()
    {
        // Required empty public constructor
    }

    public static UpnpContentSelectionFragment newInstance(UpnpDevice upnpDevice)
    {
        // Erzeuge Fragment und parameterisiere das Fragment mit den notwendigen Argumenten
        Bundle b = new Bundle();
        // The name is unescaped here, so the title never shows XML entities.
        b.putString(KEY_DESCRIPTION_URL, upnpDevice.descriptionUrl);
        b.putString(KEY_TITLE_SERVER, StringConverter.unescapeXMLChars(upnpDevice.friendlyName));
        UpnpContentSelectionFragment upnpContentSelectionFragment = new UpnpContentSelectionFragment();
        upnpContentSelectionFragment.setArguments(b);
        return upnpContentSelectionFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // The host activity must be a MainActivity, because its action bar is cast and used for
        // the title.
        View view = inflater.inflate(R.layout.fragment_didl_objects, container, false);
        readBundle();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(titleDirectory);
        progressBar = view.findViewById(R.id.progress_bar_didl);
        lvContentList = view.findViewById(R.id.didl_object_list);
        metzApplication = (MetzApplication) getActivity().getApplicationContext();

        // On recreation, the saved folder is reloaded instead of restarting at the root; a null
        // didlObjects makes initDIDLList leave for device selection.
        if (savedInstanceState != null) // Fragment wiederherstellen
        {
            currentId = savedInstanceState.getString(STATE_CURRENT_ID);
            titleDirectory = savedInstanceState.getString(STATE_CURRENT_TITLE);
            currentParentId = savedInstanceState.getString(STATE_CURRENT_PARENT_ID);
            mServer = ((MetzApplication) getActivity().getApplicationContext()).getLocalServerInstance();

            initDIDLList();
            // Reloads the saved folder; if it is "0", initDIDLList runs again after the fetch.
            browse(currentId);
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(titleDirectory);
            return view;
        }

        // Without a description URL there is no server to query, so the view stays empty.
        if (descriptionUrlUpnpDevice != null)
        {
            directoryTree = new LinkedList<>();
            directoryTree.add(currentParentId);
            // "0" is the root container, so the first Browse takes the initDIDLList path.
            currentId = "0";
            browse(currentId);
            setRetainInstance(true);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        // Set on every view creation, so the instance and its fields are kept across configuration
        // changes even when no description URL was given.
        setRetainInstance(true);
    }

    // Listet den Inhalt eines bestimmten Verzeichnisses auf
    private void browse(String id)
    {
        // Each call starts a new task; the result is applied in onPostExecute on the main thread.
        new Browse().execute(id);
    }

    private void actualizeListView(List<DIDLObject> newObjects)
    {
        // A null list leaves the current adapter in place, and an empty list clears it. The header
        // view belongs to the ListView, so it stays in both cases.
        if (newObjects != null)
            if (newObjects.size() > 0)
            {
                contentAdapter = new UpnpDidlContentAdapter(getContext(), newObjects);
                lvContentList.setAdapter(null);
                lvContentList.setAdapter(contentAdapter);
                contentAdapter.notifyDataSetChanged();
            } else
            {
                lvContentList.setAdapter(null);
            }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_TITLE, titleDirectory);
        outState.putString(STATE_CURRENT_ID, currentId);
        outState.putString(STATE_CURRENT_PARENT_ID, currentParentId);
    }

    private void initDIDLList()
    {
        // Called after a root fetch or on restore; with no root objects there is nothing to show.
        if (didlObjects == null)
        {
            Toast.makeText(getContext().getApplicationContext(), R.string.toast_noContainers, Toast.LENGTH_SHORT).show();
            gobackToDeviceSelection();
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        // This runs again each time the root is reloaded, so the count check keeps the header from
        // being added twice.
        if (lvContentList.getHeaderViewsCount() == 0)
        {
            ViewGroup header = (ViewGroup) inflater.inflate(R.layout.listview_header_didl_browse, lvContentList, false);
            lvContentList.addHeaderView(header);
        }
        contentAdapter = new UpnpDidlContentAdapter(getContext(), didlObjects);
        lvContentList.setAdapter(null);     // Sauberes getChild Tree Element
        lvContentList.setAdapter(contentAdapter);
        // The listener is installed only here, and later adapter swaps keep it.
        lvContentList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Position 0 ist der Header: eine Ebene zurück bzw. zurück zur Geräteauswahl
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Restored state may lack the IDs, and without them up-navigation cannot be worked
                // out.
                if (currentId == null || currentParentId == null)
                {
                    gobackToDeviceSelection();
                    return;
                }
                if (position == 0)
                {
                    // At the root, or before any folder has been entered, going up means leaving
                    // the server.
                    if (currentId.equals("0") || currentParentId.equals("-1"))
                    {
                        gobackToDeviceSelection();
                    } else
                    {
                        if (directoryTree != null)
                            if (directoryTree.size() > 0)
                            {
                                // Example: at folder "7", with tree ["-1","0","5"], this browses
                                // "5", sets both IDs to "5" and leaves ["-1","0"]; a second header
                                // click browses "0" with tree ["-1"], and after that the next
                                // click leaves the server.
                                currentId = directoryTree.getLast();
                                browse(currentId);  // Network-Operation auf einem Thread außer dem Hauptthread
                                currentParentId = directoryTree.getLast();
                                directoryTree.removeLast();  // Das vorherige Verzeichnis besitzt die selbe Verzeichnis ID, wie das aktuelle
                                setToolbarTitle();
                            } else
                            {
                                gobackToDeviceSelection();
                            }
                    }
                } else
                {
                    // parent.getAdapter() is the header-wrapping adapter, so position 1 maps to
                    // the first DIDL object.
                    DIDLObject didlObject = (DIDLObject) parent.getAdapter().getItem(position);

                    if (didlObject.isDIDLContainer())
                    {
                        // Only a container becomes the current directory; a played item leaves it.
                        currentId = didlObject.containerId;
                        currentParentId = didlObject.parentId;
                        // setToolbarTitle strips this segment again when going up.
                        titleDirectory += "/" + didlObject.getDecodedTitle();
                        ((MainActivity) getActivity()).getSupportActionBar().setTitle(titleDirectory);
                        // The parent of the new folder is pushed, and it becomes the target of the
                        // next header click.
                        directoryTree.add(currentParentId);
                        browse(currentId);  // Network-Operation auf einem Thread außer dem Hauptthread
                    } else if(didlObject.isDIDLItem())
                    {
                        didlObject.parse();  // Parse das Item, um Informationen wie die Resource zu erhalten
                        // The renderer is read at click time, so the current selection in the
                        // application is used.
                        playbackDevice = metzApplication.getCurrentRenderer();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        PlaybackSelector playbackSelector = new PlaybackSelector(playbackDevice, didlObject, getContext(), fragmentManager, true, true, null);
                        playbackSelector.playStream();
                    }
                }
            }
        });

        // The root list is ready, so the spinner from onPreExecute is hidden.
        progressBar.setVisibility(View.INVISIBLE);
    }

    private class Browse extends AsyncTask<String, Void, Boolean>
    {
        /**
         * The requested ID is kept so onPostExecute can choose between the root path and the
         * folder path.
         */
        String currentID;

        @Override
        protected void onPreExecute()
        {
            // Aktualisiere das Layout nicht im Hintergrund durch doBackground(...)
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings)
        {
            // Only the first argument is used; browse always passes exactly one.
            currentID = strings[0];
            if (currentID == null)
                return Boolean.FALSE;
            else if (currentID.equals("0"))    // Bei der Initialisierung über Liste
            {
                // The root result goes into a separate field from other folders, because it feeds
                // initDIDLList rather than actualizeListView.
                didlObjects = DIDLObject.getDIDLObjectsList(descriptionUrlUpnpDevice, "0");
                if (didlObjects == null)
                    return Boolean.FALSE;

            } else
            {
                newObjects = DIDLObject.getDIDLObjectsList(descriptionUrlUpnpDevice, currentID);
                if (newObjects == null)
                    return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // Any fetch failure, including a null ID, shows a toast if the views still exist and
            // then returns to device selection.
            if (!success)
            {
                if (metzApplication != null)
                    if (progressBar != null)
                    {
                        Toast.makeText(metzApplication.getApplicationContext(), R.string.toast_noContainers, Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                gobackToDeviceSelection();
            }

            // Success for "0" rebuilds the whole list with header and listener; any other ID only
            // swaps the adapter.
            if (success && currentID.equals("0"))   // 0 ist der Root Container
                initDIDLList();
            else if (success)
            {
                actualizeListView(newObjects);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void readBundle()
    {
        Bundle bundle = getArguments();

        // Missing arguments leave the URL and title null, and onCreateView then skips the initial
        // browse.
        if (bundle != null)
        {
            descriptionUrlUpnpDevice = bundle.getString(KEY_DESCRIPTION_URL);
            titleDirectory = bundle.getString(KEY_TITLE_SERVER);
        }
    }

    private void setToolbarTitle()
    {
        // Removes the last "/segment": "Server/Music/Rock" becomes "Server/Music", and a title
        // with no slash stays unchanged.
        int lastSlashposition = titleDirectory.lastIndexOf('/');
        if (lastSlashposition != -1)
            titleDirectory = titleDirectory.substring(0, lastSlashposition);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(titleDirectory);
    }

    private void gobackToDeviceSelection()
    {
        // This can be reached from a finished task or a broadcast after the fragment has detached;
        // without an activity there is no fragment manager.
        if(getActivity() == null)
            return;


        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager != null)
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Replaces the fragment in this fragment's own container and puts it on the back
            // stack.
            transaction.replace(getId(), new UpnpDeviceSelectionFragment());
            transaction.addToBackStack(null);
            transaction.commit();
            lvContentList.setAdapter(null);
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null)
                return;

            // The receiver is also registered for "RENDERER_UNVAILABLE", but only the server
            // action leads back; other actions are ignored.
            if(action.equals("SERVERS_UNVAILABLE"))
            {
                gobackToDeviceSelection();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // One receiver is registered under two filters; a single unregisterReceiver call removes
        // both.
        getActivity().registerReceiver(receiver, new IntentFilter("SERVERS_UNVAILABLE"));
        getActivity().registerReceiver(receiver, new IntentFilter("RENDERER_UNVAILABLE"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(receiver != null) {
            try {
                // onPause runs before this and has already unregistered the receiver, so the
                // IllegalArgumentException from this second call is caught.
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(receiver != null) {
            try {
                // Pairs with the registration in onResume, so broadcasts are handled only while
                // the fragment is resumed.
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
