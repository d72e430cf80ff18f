/*
 * Lists the images, music or videos of one local media bucket from MediaStore and hands a tapped
 * item to playback on the current renderer. onCreateView reads the bucket and title from the
 * fragment arguments and gets the shared application. It then makes sure a local streaming server
 * exists, adds a header row and starts a background query whose results are bound to the list on
 * the main thread. The header sits at list position 0, so tapping it pops back to the bucket list
 * and trims the toolbar title. Any other row becomes a DIDL object pointing at the streaming
 * server's file URL and goes to PlaybackSelector, which cannot run until the server reference has
 * been set.
 */
package de.zentanor.android.mecaremote.fragments.localMediaBrowser;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.zentanor.android.library.mecarc.Upnp.DIDL.DIDLObject;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.models.localMediaContent.Bucket;
import de.zentanor.android.mecaremote.models.localMediaContent.BucketItem;
import de.zentanor.android.mecaremote.network.MediaServer.LocalFileStreamingServer;
import de.zentanor.android.mecaremote.utils.ConnectionHelper;
import de.zentanor.android.mecaremote.utils.LocalUriInterpretation;
import de.zentanor.android.mecaremote.utils.PlaybackSelector;
import de.zentanor.android.mecaremote.views.adapters.BucketItemAdapter;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LocalItemListFragment extends Fragment {
    /**
     * Argument keys shared by newInstance, which writes them, and readBundle, which reads them
     * back.
     */
    private static final String SELECTED_BUCKET = "selected_bucket";
    private static final String DIRECTORY_TITLE = "directory_title";
    /**
     * Slash-separated path shown as the toolbar title; readBundle appends the bucket name and
     * goBackToBucketSelection cuts the last segment off again.
     */
    private String directoryTitle;
    private BucketItemAdapter bucketItemAdapter;
    private ListView lvBucketItems;
    private Bucket bucket;
    /**
     * Stays null until the application hands out a server, and may be assigned later from the
     * background thread started in initLocalServer.
     */
    private LocalFileStreamingServer mServer;
    private MetzApplication metzApplication;
    private ProgressBar progressBar;

    /**
     * The MediaStore query runs on a new single-thread executor. Adapter and listener setup is
     * posted back to the main looper because views may only be touched there. Both use the
     * application, which stays when the user leaves this screen.
     */
    private void bucketItemsCreator(final Bucket selectedBucket, final ListView lvBucketItems) {
        final Executor executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<BucketItem> items = new ArrayList<>();
                // A bucket whose type matches none of the three branches leaves the list empty, so
                // only the header row is shown.
                if (selectedBucket.getType() == Bucket.TYPE_IMAGE)
                    items = getImagesByBucket(selectedBucket.getName());
                else if (selectedBucket.getType() == Bucket.TYPE_MUSIC)
                    items = getMusicByBucket(selectedBucket.getName());
                else if (selectedBucket.getType() == Bucket.TYPE_VIDEO)
                    items = getVideosByBucket(selectedBucket.getName());
                // items is reassigned above, so it is not effectively final; the anonymous
                // Runnable needs this final copy to capture it.
                final ArrayList<BucketItem> finalItems = items;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        bucketItemAdapter = new BucketItemAdapter(metzApplication, finalItems);
                        lvBucketItems.setAdapter(null);
                        lvBucketItems.setAdapter(bucketItemAdapter);
                        lvBucketItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // ListView counts header views in positions, so 0 is the header
                                // added in getBucketItemsForBucket and data rows start at 1.
                                if (position == 0) {
                                    goBackToBucketSelection();
                                }
                                else {
                                    // parent.getAdapter() returns the header-wrapping adapter, so
                                    // the position maps past the header, e.g. position 3 gives the
                                    // third media item.
                                    BucketItem bucketItem = (BucketItem) parent.getAdapter().getItem(position);
                                    sendFileToPlaybackSelector(bucketItem.getContentUri());
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void getBucketItemsForBucket(Bucket bucket) {
        progressBar.setVisibility(View.VISIBLE);
        LayoutInflater inflater = getLayoutInflater();
        // Passing the list as parent with attachToRoot false gives the header the list's layout
        // params without adding it to the list as a child.
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.listview_header_didl_browse, lvBucketItems, false);
        // The header is added here, before the background task sets the adapter, which keeps it
        // ahead of setAdapter.
        lvBucketItems.addHeaderView(header);
        bucketItemsCreator(bucket, lvBucketItems);
    }

    private ArrayList<BucketItem> getImagesByBucket(String bucketName) {
        ArrayList<BucketItem> bucketItems = new ArrayList<>();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] mediaColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};
        // The bucket name is bound through the "?" placeholder, so quotes in a folder name cannot
        // break the query.
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?";
        String[] selectionArgs = {bucketName};
        // Newest items come first.
        String orderBy = MediaStore.Images.Media.DATE_ADDED + " DESC";
        Cursor cursor = metzApplication.getContentResolver().query(uri, mediaColumns, selection, selectionArgs, orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(mediaColumns[0]));
                // The item URI is the collection URI plus the row id, e.g. id 42 gives the images
                // URI followed by "/42".
                Uri contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                String displayName = cursor.getString(cursor.getColumnIndex(mediaColumns[1]));
                // Images have no duration column in the projection, so "0" is passed as the
                // duration.
                bucketItems.add(new BucketItem(id, displayName, Bucket.TYPE_IMAGE, contentUri, "0"));
            }
            // A null cursor skips the loop, and the method returns an empty list.
            cursor.close();
        }
        return bucketItems;
    }

    private void goBackToBucketSelection() {
        getActivity().getSupportFragmentManager().popBackStack();
        // When going back, return to the browse window of the parent
        int index = directoryTitle.lastIndexOf("/");
        if (index > 0) {
            directoryTitle = directoryTitle.substring(0, index);
        }
        // setting toolbar title
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(directoryTitle);
        lvBucketItems.setAdapter(null);
    }

    private void initLocalServer() {
        // Fills the application reference only if a caller has not set it yet.
        if (metzApplication == null)
            metzApplication = (MetzApplication) getActivity().getApplicationContext();

        // The application keeps one server instance, which is reused when present.
        mServer = metzApplication.getLocalServerInstance();
        if (mServer != null) {
            Log.i("LocalItemList", "Already has server instance on port:" + mServer.getSrvPort());
        } else {
            // The server is created off the main thread, and mServer is set only when that task
            // finishes, so an early tap may still find it null.
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    mServer = ConnectionHelper.initLocalServer(metzApplication, getContext());
                }
            });
        }
    }

    /**
     * The bucket (as a Serializable) and the parent title go into the arguments Bundle, which the
     * framework keeps when it re-creates the fragment.
     */
    public static LocalItemListFragment newInstance(Bucket selectedBucket, String directoryTitle) {
        Bundle args = new Bundle();
        args.putSerializable(SELECTED_BUCKET, selectedBucket);
        args.putString(DIRECTORY_TITLE, directoryTitle);
        LocalItemListFragment fragment = new LocalItemListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void readBundle() {
        Bundle args = getArguments();
        if (args != null) {
            bucket = (Bucket) args.getSerializable(SELECTED_BUCKET);
            directoryTitle = args.getString(DIRECTORY_TITLE);
            // The bucket name is appended to the parent path, e.g. "Local" with bucket "Camera"
            // gives "Local/Camera".
            directoryTitle = directoryTitle + "/" + bucket.getName();
            // setting toolbar title
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(directoryTitle);
        }
    }

    private void sendFileToPlaybackSelector(Uri contentUri) {
        // Without a streaming server there is no URL to hand to the renderer, so the user gets a
        // toast and nothing is played.
        if (mServer == null) {
            Toast.makeText(getContext(), R.string.error_message_cannotPlayFile, Toast.LENGTH_SHORT).show();
            return;
        }
        UpnpDevice device = metzApplication.getCurrentRenderer();
        LocalUriInterpretation u = new LocalUriInterpretation(contentUri, getActivity().getContentResolver());
        // Name, size, MIME type, protocol info and UPnP class come from the content URI, while the
        // resource URL is the local server's file URL.
        DIDLObject item = new DIDLObject(u.getName(), u.getSize(), u.getMime(), u.getResProtocollInfo(), u.getUpnpClass(), mServer.getFileUrl());
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Log.i("LocalItemListFragment:", " got FragmentManager");
        // The content URI string is passed alongside the DIDL object, so the selector receives
        // both the server URL and the local source.
        PlaybackSelector playbackSelector = new PlaybackSelector(device, item, getContext(), fragmentManager, true, true, u.getUri().toString());
        playbackSelector.playStream();
    }

    public ArrayList<BucketItem> getMusicByBucket(String bucketName) {
        ArrayList<BucketItem> bucketItems = new ArrayList<>();

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] mediaColumns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION};
        // Music is matched on the column that names the audio buckets: the folder from Q on, the
        // album below.
        String selection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Audio.Media.BUCKET_DISPLAY_NAME : MediaStore.Audio.Media.ALBUM) + " =?";
        String[] selectionArgs = {bucketName};
        String orderBy = MediaStore.Audio.Media.DATE_ADDED + " DESC";
        Cursor cursor = metzApplication.getContentResolver().query(uri, mediaColumns, selection, selectionArgs, orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(mediaColumns[0]));
                Uri contentUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                String displayName = cursor.getString(cursor.getColumnIndex(mediaColumns[1]));
                // Duration is read as a string, and a null value becomes "0" so every item carries
                // a numeric string.
                String duration = cursor.getString(cursor.getColumnIndex(mediaColumns[2]));
                if (duration == null)
                    duration = "0";
                bucketItems.add(new BucketItem(id, displayName, Bucket.TYPE_MUSIC, contentUri, duration));
            }
            cursor.close();
        }
        return bucketItems;
    }

    public ArrayList<BucketItem> getVideosByBucket(String bucketName) {
        ArrayList<BucketItem> bucketItems = new ArrayList<>();

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] mediaColumns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION};
        // Videos are matched on the folder name, with the same query and row mapping as images
        // plus the duration column.
        String selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " =?";
        String[] selectionArgs = {bucketName};
        String orderBy = MediaStore.Video.Media.DATE_ADDED + " DESC";
        Cursor cursor = metzApplication.getContentResolver().query(uri, mediaColumns, selection, selectionArgs, orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(mediaColumns[0]));
                Uri contentUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                String displayName = cursor.getString(cursor.getColumnIndex(mediaColumns[1]));
                String duration = cursor.getString(cursor.getColumnIndex(mediaColumns[2]));
                if (duration == null)
                    duration = "0";

                bucketItems.add(new BucketItem(id, displayName, Bucket.TYPE_VIDEO, contentUri, duration));
            }
            cursor.close();
        }
        return bucketItems;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_didl_objects, container, false);

        // readBundle must run first because it sets bucket and directoryTitle and puts the path
        // into the toolbar.
        readBundle();
        metzApplication = (MetzApplication) getActivity().getApplicationContext();
        // The server is requested here, before the list is filled, so it has time to start while
        // the query runs.
        initLocalServer();

        if (bucket == null)
            goBackToBucketSelection();

        // Both views must be found before getBucketItemsForBucket, which shows the progress bar
        // and adds the header to the list.
        progressBar = view.findViewById(R.id.progress_bar_didl);
        lvBucketItems = view.findViewById(R.id.didl_object_list);

        metzApplication = (MetzApplication) getActivity().getApplicationContext();

        getBucketItemsForBucket(bucket);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // No extra state is saved; the bucket and title come back from the arguments Bundle.
        super.onSaveInstanceState(outState);
    }
}
