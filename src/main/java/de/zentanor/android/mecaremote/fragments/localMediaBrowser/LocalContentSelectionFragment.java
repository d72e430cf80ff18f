/*
 * Browses media on the device through MediaStore and hands a chosen file or folder on for playback
 * on a UPnP renderer. The list has a root level of three entries (images, audio, videos). Below
 * that is one entry per folder of the picked kind, and picking one either plays it directly or
 * opens LocalItemListFragment over this fragment. MediaStore queries run on one-off worker
 * threads, and their results are posted to the main looper in a fresh BucketAdapter. Loading waits
 * until storage permissions are granted, the toolbar title grows with each level, and a broadcast
 * can send the user back to device selection.
 */
package de.zentanor.android.mecaremote.fragments.localMediaBrowser;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import de.zentanor.android.library.mecarc.Upnp.DIDL.DIDLObject;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.fragments.UpnpDeviceSelectionFragment;
import de.zentanor.android.mecaremote.models.localMediaContent.Bucket;
import de.zentanor.android.mecaremote.models.localMediaContent.BucketItem;
import de.zentanor.android.mecaremote.network.MediaServer.LocalFileStreamingServer;
import de.zentanor.android.mecaremote.utils.ConnectionHelper;
import de.zentanor.android.mecaremote.utils.LocalUriInterpretation;
import de.zentanor.android.mecaremote.utils.PlaybackSelector;
import de.zentanor.android.mecaremote.views.adapters.BucketAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The three folder lists filled by getInitialBuckets, the selected bucket and the path-like title
 * are shared by the loading, navigation and state-saving methods below; the same single header row
 * stays at position 0 on both list levels.
 */
public class LocalContentSelectionFragment extends ListFragment {

    private static final String ROOT_PARENT_DIRECTORY = "";
    private static final String ROOT_DIRECTORY = "0";
    private MetzApplication metzApplication;
    /**
     * Null until initLocalServer gets it from the application or its worker thread finishes
     * starting one; sendFileToPlaybackSelector refuses to play while it is null.
     */
    public LocalFileStreamingServer mServer;
    ProgressBar progressBar;
    ListView lvBucketList;
    BucketAdapter bucketAdapter;
    private Bucket selectedBucket;
    /**
     * Only ever compared with ROOT_DIRECTORY by the root header click, together with
     * currentParentId, which keeps its declared ROOT_PARENT_DIRECTORY value here.
     */
    private String currentId = "-1";
    private String currentParentId = ROOT_PARENT_DIRECTORY;
    /**
     * Toolbar title kept as a path: initList resets it to the device title and each
     * createSubDirectories appends "/" plus the bucket name, so a title T becomes T/Camera after
     * opening Camera.
     */
    private String titleDirectory;
    private static final String STATE_CURRENT_TITLE = "current_title";
    private static final String STATE_CURRENT_ID = "current_id";
    private static final String STATE_CURRENT_PARENT_ID = "current_parent_id";
    private static final String STATE_BUCKET = "current_bucket";
    AlertDialog alertDialog;
    private ActivityResultLauncher<String[]> multiplePermissionLauncher;
    private ActivityResultContracts.RequestMultiplePermissions multiplePermissionsContract;
    /**
     * Asked for from TIRAMISU on, where isStoragePermissionGranted needs all three of these
     * granted.
     */
    String permissionsStr_TIRAMISU[] = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO };

    /**
     * Asked for from M up to S, the only runtime permission checked in that range.
     */
    String permissionsStr_M[] = {
            Manifest.permission.READ_EXTERNAL_STORAGE };

    ArrayList<String> permissionsList;
    int permissionsCount = 0;
    /**
     * Folder lists per media kind, set by getInitialBuckets and read by getSubdirectories, which
     * also writes child counts into the same Bucket objects.
     */
    List<Bucket> imageBuckets;
    List<Bucket> videoBuckets;
    List<Bucket> soundBuckets;
    ArrayList<BucketItem> images;
    ArrayList<BucketItem> videos;
    ArrayList<BucketItem> sounds;
    /**
     * Set once a header row has been added to the list, so onStart does not build the list, and
     * add a header, a second time.
     */
    boolean listCreated;
    private static final int REQUEST = 112;

    private LinkedList<String> directoryTree;


    /**
     * Leaves for device selection when a SERVERS_UNVAILABLE broadcast arrives; any other action,
     * and an intent with no action, is ignored. It is registered in onResume and unregistered in
     * onPause and onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("SERVERS_UNVAILABLE")) {
                gobackToDeviceSelection();
            }
        }
    };

    /**
     * Copies the names into an array for the launcher; the answer does not come back here but in
     * the permissionsLauncher callback.
     */
    private void askForPermissions( ArrayList<String> permissions) {
        int permissionSize = permissions.size();
        String[] reqPerm = new String[permissionSize];
        for ( int i =0; i<permissionSize;i++) {
            Log.i("LocalContentSelection:", "ask permission for " + permissions.get(i));
            reqPerm[i]=permissions.get(i);
        }
        permissionsLauncher.launch(reqPerm);
    }


    /**
     * Registered as a field initializer, so it exists before the fragment is created, as the
     * AndroidX activity result API requires. The callback clears the pending list and count, then
     * shows the settings dialog if any permission in the map was refused, and otherwise builds the
     * root list with its header. An empty result map contains no false and counts as all granted.
     */
    ActivityResultLauncher<String[]> permissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onActivityResult(Map<String, Boolean> result) {

            ArrayList<Boolean> list = new ArrayList<>(result.values());
            permissionsList = new ArrayList<>();
            permissionsCount = 0;
            if (list.contains(false)) {
                Log.i("LocalContentSelection", "Still some denied permissions, go to settings page");
                showPermissionDialog();
            } else {
                initList(true);
            }
        }
    });

    /**
     * Moves one level down: extends the title, shows the spinner and loads the folder list on a
     * worker thread; the spinner is hidden again when that list is posted back.
     */
    private void createSubDirectories(Bucket bucket) {
        titleDirectory = titleDirectory + "/" + bucket.getName();
        setToolbarTitle(titleDirectory);
        progressBar.setVisibility(View.VISIBLE);
        subDirectoriesCreator(bucket);
    }


    /**
     * Makes one bucket per distinct name in a single pass over all audio rows, using the folder
     * name from Q on and the album name before. Rows with a null name are skipped, and each bucket
     * keeps the content URI path of the first row seen with its name. For rows named Music, Music,
     * Podcasts in that order, two buckets result, Music holding the first row's path. A null
     * cursor gives an empty list.
     */
    public static List<Bucket> getAudioBuckets(Context context) {
        List<Bucket> audios = new ArrayList<>();
        List<String> audiosName = new ArrayList<>();
        Cursor cursor;
        Bucket album;
        String[] projection  ;
        String columnName;
        Uri externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            columnName = MediaStore.Audio.Media.BUCKET_DISPLAY_NAME;
        } else {
            columnName = MediaStore.Audio.Media.ALBUM;
        }

        projection  = new String[]{columnName, MediaStore.Audio.Media._ID};
        cursor = context.getContentResolver().query(externalUri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()){
                album = new Bucket();
                int columnIdIndex = cursor.getColumnIndex(projection [1]);
                int id = cursor.getInt(columnIdIndex);
                Uri  audioUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                int columnIndex = cursor.getColumnIndex(projection[0]);
                String audioName = cursor.getString(columnIndex);
                if (!audiosName.contains(audioName) && (audioName != null)) {
                    audiosName.add(audioName);
                    album.setName(audioName);
                    album.setUriPath(audioUri.getEncodedPath());
                    album.setType(Bucket.TYPE_MUSIC);
                    album.addItem();
                    audios.add(album);
                }
            }
            cursor.close();
        }
        return audios;
    }
    /**
     * Same grouping as getAudioBuckets over image rows, but always by folder display name; each
     * folder keeps the URI path of its first image row.
     */
    public static List<Bucket> getImageBuckets(Context context) {
        List<Bucket> imageBuckets = new ArrayList<>();
        List<String> buckets = new ArrayList<>();

        Bucket bucket ;
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID};
        Cursor cursor = context.getContentResolver().query(externalUri, projection, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()){
                bucket = new Bucket();
                int columnIdIndex = cursor.getColumnIndex(projection [1]);
                int id = cursor.getInt(columnIdIndex);
                Uri imageUri = Uri.withAppendedPath(externalUri, String.valueOf(id));
                int columnIndex = cursor.getColumnIndex(projection[0]);
                String bucketName = cursor.getString(columnIndex);
                if (!buckets.contains(bucketName) && (bucketName != null)) {
                    buckets.add(bucketName);
                    bucket.setName(bucketName);
                    bucket.setUriPath(imageUri.getEncodedPath());
                    bucket.setType(Bucket.TYPE_IMAGE);
                    bucket.addItem();
                    imageBuckets.add(bucket);
                }
            }
            cursor.close();
        }
        return imageBuckets;
    }

    /**
     * Builds the three root entries in a fixed order, images, audio, videos, so they sit at
     * positions 1, 2 and 3 under the header. Each entry is given its kind's folder count, so five
     * image folders give the images entry 5.
     */
    private List<Bucket> getInitialBuckets() {

        // Besides building the three root entries, this fills imageBuckets, soundBuckets and
        // videoBuckets, which getSubdirectories reads; getSubdirectories runs it first while those
        // fields are null, as after a restart. It runs on the worker thread of
        // initialBucketsCreator or subDirectoriesCreator.
        imageBuckets =  getImageBuckets(
                metzApplication);
        Bucket imageBucket = new Bucket(metzApplication.getString(R.string.bucket_title_images), Bucket.TYPE_IMAGE, imageBuckets.size(), null);
        soundBuckets =  getAudioBuckets(
               metzApplication);
        Bucket audioBucket = new Bucket(metzApplication.getString(R.string.bucket_title_audio), Bucket.TYPE_MUSIC, soundBuckets.size(), null);
        videoBuckets = getVideoBuckets(metzApplication);
        Bucket videosBucket = new Bucket(metzApplication.getString(R.string.bucket_title_videos), Bucket.TYPE_VIDEO, videoBuckets.size(), null);
        List<Bucket> bucketList = new ArrayList<>();
        bucketList.add(imageBucket);
        bucketList.add(audioBucket);
        bucketList.add(videosBucket);
        return bucketList;
    }

    /**
     * Returns the folders of the clicked entry's kind, setting each one's child count by querying
     * its items, so a kind with n folders costs n item queries. The buckets returned are the same
     * objects as in the field lists, so the counts stay on them. An entry of none of the three
     * kinds gives an empty list.
     */
    private List<Bucket> getSubdirectories(Bucket bucket) {
        List<Bucket> bucketList = new ArrayList<>();
        // Fills all three folder lists when this level is reached first, as when onCreateView
        // reopens a saved bucket.
        if (imageBuckets == null) {
            getInitialBuckets();
        }

        if (bucket.getType() == Bucket.TYPE_IMAGE) {
            if (imageBuckets == null) {
                return bucketList;
            } else {
                for (int i = 0; i < imageBuckets.size(); i++) {
                    Bucket imageBucket = imageBuckets.get(i);
                    // Overwritten on every pass, so after the loop it holds only the last folder's
                    // images.
                    images = getImagesByBucket(imageBucket.getName());
                    imageBucket.setChildCount(images.size());
                    bucketList.add(imageBucket);
                }
            }
        } else if (bucket.getType() == Bucket.TYPE_MUSIC) {
            if (soundBuckets == null) {
                return bucketList;
            } else {

                for (int i = 0; i < soundBuckets.size(); i++) {
                    Bucket soundBucket = soundBuckets.get(i);
                    sounds = getMusicByBucket(soundBucket.getName());
                    soundBucket.setChildCount(sounds.size());
                    bucketList.add(soundBucket);
                }
            }
        } else if (bucket.getType() == Bucket.TYPE_VIDEO) {
            if (videoBuckets == null) {
                return bucketList;
            } else {

                for (int i = 0; i < videoBuckets.size(); i++) {
                    Bucket videoBucket = videoBuckets.get(i);
                    videos = getVideosByBucket(videoBucket.getName());
                    videoBucket.setChildCount(videos.size());
                    bucketList.add(videoBucket);
                }
            }
        }
        return bucketList;
    }


    /**
     * Same grouping as getImageBuckets over video rows, by folder display name; each folder keeps
     * the URI path of its first video row.
     */
    public static List<Bucket> getVideoBuckets(Context context) {
        List<Bucket> videoBuckets = new ArrayList<>();
        List<String> buckets = new ArrayList<>();

        Bucket bucket ;
        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID};
        Cursor cursor = context.getContentResolver().query(externalUri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()){
                bucket = new Bucket();
                int columnIdIndex = cursor.getColumnIndex(projection [1]);
                int id = cursor.getInt(columnIdIndex);
                Uri videoUri = Uri.withAppendedPath(externalUri, String.valueOf(id));
                int columnIndex = cursor.getColumnIndex(projection[0]);
                String bucketName = cursor.getString(columnIndex);
                if (!buckets.contains(bucketName) && (bucketName != null)) {
                    buckets.add(bucketName);
                    bucket.setName(bucketName);
                    bucket.setUriPath(videoUri.getEncodedPath());
                    bucket.setType(Bucket.TYPE_VIDEO);
                    bucket.addItem();
                    videoBuckets.add(bucket);
                }
            }
            cursor.close();
        }
        return videoBuckets;
    }

    /**
     * Replaces whatever fragment sits in this fragment's container with device selection, then
     * detaches the adapter from the list.
     */
    private void gobackToDeviceSelection() {
        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        fragmentTransaction.replace(getId(), new UpnpDeviceSelectionFragment());
        fragmentTransaction.commit();
        lvBucketList.setAdapter(null);
    }

    private boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Resets to the root level: the device title, then the three root entries loaded on a worker
     * thread behind the spinner. Pass true only while the list has no header yet; the header click
     * passes false, so the one header row is kept and not doubled.
     */
    private void initList(boolean requestLayout){
        Log.i("LocalContentSel","Init Content list");
        titleDirectory = getString(R.string.device_title);
        setToolbarTitle(titleDirectory);
        // Keeps this instance, and with it the folder lists and selection, when the activity is
        // recreated.
        this.setRetainInstance(true);
        if (requestLayout) {
            listCreated = true;
            ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.listview_header_didl_browse, lvBucketList, false);
            lvBucketList.addHeaderView(header);
        }
        progressBar.setVisibility(View.VISIBLE);
        initialBucketsCreator();
    }

    /**
     * Reuses the application's server when it has one; otherwise it starts one on a new single
     * thread, so mServer stays null until that thread completes.
     */
    private void initLocalServer() {
        if (metzApplication == null) {
            metzApplication = (MetzApplication) getActivity().getApplicationContext();
        }
       mServer =  metzApplication.getLocalServerInstance();
       if (mServer != null) {
           Log.i("LocalContentSelection", "Already has server instance on port:"+mServer.getSrvPort());
       } else {
           ExecutorService executor = Executors.newSingleThreadExecutor();
           executor.execute(new Runnable() {
               @Override
               public void run() {
                   mServer = ConnectionHelper.initLocalServer(metzApplication, getActivity().getApplicationContext());
               }
           });
       }
    }

    /**
     * Shows the root entries. Its click listener replaces any earlier one, treating the header as
     * the way back and any other row as a kind whose folders open.
     */
    private void initialBucketsCreator() {
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // MediaStore queries run off the main thread, and every view change is posted back to the
        // main looper. Both use the application, which stays when the user leaves this screen.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<Bucket> buckets = getInitialBuckets();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        bucketAdapter = new BucketAdapter(metzApplication, buckets);
                        // Each load builds a new adapter rather than updating the old one, so the
                        // list shows exactly the posted buckets.
                        lvBucketList.setAdapter(null);
                        lvBucketList.setAdapter(bucketAdapter);
                        lvBucketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // position 0 is the header row
                                if (position == 0) {
                                    // With the values these fields keep in this code,
                                    // currentParentId equals ROOT_PARENT_DIRECTORY, so a header
                                    // click at the root returns to device selection.
                                    if ((currentId.equals(ROOT_DIRECTORY) || (currentParentId.equals(ROOT_PARENT_DIRECTORY)))) {
                                        gobackToDeviceSelection();
                                    }
                                    return;
                                }
                                // With a header added, the list's adapter counts the header row,
                                // so position 1 gives the first bucket.
                                selectedBucket = (Bucket) parent.getAdapter().getItem(position);
                                createSubDirectories(selectedBucket);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Called from both onCreateView and onStart, so after the user grants access on the settings
     * page and comes back, onStart sees the grant and builds the list.
     */
    private boolean isStoragePermissionGranted() {
        boolean permissionGranted = false;
        // From M up to S, read external storage, the one asked for, must be granted. From
        // TIRAMISU on, all three READ_MEDIA permissions must be granted. Below M there are no runtime
        // permissions, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (getContext().getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (getContext().getApplicationContext().checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED && getContext().getApplicationContext().checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED && getContext().getApplicationContext().checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
            ) {
                permissionGranted = true;
            }
        } else {
            permissionGranted = true;
        }
        Log.i("LocalContentSelFrag"," permission is "+permissionGranted );
        return permissionGranted;
    }

    /**
     * Finds the views and the application first, since initLocalServer and every later step use
     * them. Without permission it only asks and returns an empty list, which the permission
     * callback or a later onStart then builds. With permission and a saved bucket, it reopens that
     * bucket's level and adds the header itself because initList is skipped; otherwise it starts
     * at the root.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_didl_objects, container, false);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle("This Device");
        progressBar = view.findViewById(R.id.progress_bar_didl);
        lvBucketList = view.findViewById(R.id.didl_object_list);
        metzApplication = (MetzApplication) getActivity().getApplicationContext();
        initLocalServer();
        Log.i("LocalContentSelection"," onCreateView");
        if (!isStoragePermissionGranted()) {
            Log.i("LocalContentSelection"," onCreateView: Storage permission NOT granted");
            // Below M isStoragePermissionGranted returns true, so this branch is never reached
            // there, and the else branch runs only from TIRAMISU on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permissionsList = new ArrayList<>();
                permissionsList.addAll(Arrays.asList(permissionsStr_M));
                askForPermissions(permissionsList);
            } else {
                permissionsList = new ArrayList<>();
                permissionsList.addAll(Arrays.asList(permissionsStr_TIRAMISU));
                askForPermissions(permissionsList);
            }


        } else {
            Log.i("LocalContentSelection"," onCreateView: Storage permission granted");
            if (savedInstanceState != null) {
                titleDirectory = savedInstanceState.getString(STATE_CURRENT_TITLE);
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(titleDirectory);
                selectedBucket = (Bucket) savedInstanceState.getSerializable(STATE_BUCKET);
                if (selectedBucket != null) {
                    listCreated = true;
                    ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.listview_header_didl_browse, lvBucketList, false);
                    lvBucketList.addHeaderView(header);
                    createSubDirectories(selectedBucket);
                } else {
                    initList(true);
                }
            } else {
                initList(true);
            }
        }

        return view;
    }

    /**
     * Repeats the retain request made in initList, so it is also set while the list waits for
     * permission.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        this.setRetainInstance(true);
    }

    /**
     * Builds the list when permission exists but no header has been added yet, as after granting
     * through the settings page. Once listCreated is set, coming back to this screen does not
     * reload it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isStoragePermissionGranted() && !listCreated) {
            initList(true);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, as happens
     * here after onPause has already unregistered it; the catch only prints the trace.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiver != null) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers for both actions each time the screen resumes, matched by the unregister in
     * onPause; onReceive acts only on SERVERS_UNVAILABLE.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(receiver, new IntentFilter("SERVERS_UNVAILABLE"));
        getActivity().registerReceiver(receiver, new IntentFilter("RENDERER_UNVAILABLE"));
    }

    /**
     * Stores the selected bucket, the title and both ids; onCreateView reads back the bucket and
     * title when permission is already granted.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_BUCKET, selectedBucket);
        outState.putString(STATE_CURRENT_TITLE, titleDirectory);
        outState.putString(STATE_CURRENT_ID, currentId);
        outState.putString(STATE_CURRENT_PARENT_ID, currentParentId);
    }

    /**
     * Lists the images of one folder, newest first, binding the folder name as a selection
     * argument so it is never parsed as SQL. Each item is titled with the folder name and gets "0"
     * where audio and video items carry a duration. A null cursor gives an empty list.
     */
    public ArrayList<BucketItem> getImagesByBucket(String bucketName) {
        Uri externalImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.Media._ID ,MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
        String[] args = { bucketName};
        ArrayList<BucketItem> images = new ArrayList<>();

        Cursor cursor = metzApplication.getContentResolver().query(externalImageUri, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?", args, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null){
            while (cursor.moveToNext()){
                int columnIdIndex = cursor.getColumnIndex(projection[0]);
                int id  = cursor.getInt(columnIdIndex);
                Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                int columnIndex = cursor.getColumnIndex(projection[1]);
                String bucketTitle = cursor.getString(columnIndex);
                int type = Bucket.TYPE_IMAGE;
                BucketItem imageItem = new BucketItem(id, bucketTitle, type, imageUri, "0");
                images.add(imageItem);
            }
            cursor.close();
        }
        return images;
    }

    /**
     * Queries the audio files of the given bucket, newest first.
     */
    public ArrayList<BucketItem> getMusicByBucket(String bucketName) {
        Uri externalMusicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION };
        String[] args = { bucketName};
        ArrayList<BucketItem> sounds = new ArrayList<>();

        // Matched against the column that names the audio buckets (see getAudioBuckets).
        Cursor cursor =  metzApplication.getContentResolver().query(externalMusicUri, projection, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Audio.Media.BUCKET_DISPLAY_NAME : MediaStore.Audio.Media.ALBUM) + " =?", args, MediaStore.Audio.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int columnIdIndex = cursor.getColumnIndex(projection[0]);
                int id  = cursor.getInt(columnIdIndex);
                Uri soundUri = Uri.withAppendedPath(externalMusicUri, String.valueOf(id));
                int columnIndex = cursor.getColumnIndex(projection[1]);
                String soundName = cursor.getString(columnIndex);
                int durationIndex = cursor.getColumnIndex(projection[2]);
                String soundDuration = cursor.getString(durationIndex);
                // A row without a duration gets "0", so every audio item carries a non-null
                // duration string.
                if (soundDuration == null) {
                    soundDuration = "0";
                }
                BucketItem sound = new BucketItem(id, soundName, Bucket.TYPE_MUSIC, soundUri, soundDuration);
                sounds.add(sound);
            }
            cursor.close();
        }

        return sounds;
    }

    /**
     * Lists the videos of one folder, newest first. As with images, each item is titled with the
     * folder name, not the file name, and a missing duration becomes "0".
     */
    public ArrayList<BucketItem> getVideosByBucket(String bucketName) {
        Uri externalVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Video.Media._ID ,MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DURATION };
        String[] args = { bucketName};
        ArrayList<BucketItem> videos = new ArrayList<>();

        Cursor cursor =  metzApplication.getContentResolver().query(externalVideoUri, projection, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " =?", args, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor != null){
            while (cursor.moveToNext()){
                int columnIdIndex = cursor.getColumnIndex(projection[0]);
                int id  = cursor.getInt(columnIdIndex);
                Uri videoUri = Uri.withAppendedPath(externalVideoUri, String.valueOf(id));
                int columnIndex = cursor.getColumnIndex(projection[1]);
                String bucketTitle = cursor.getString(columnIndex);
                int durationIndex = cursor.getColumnIndex(projection[2]);
                String videoDuration = cursor.getString(durationIndex);
                if (videoDuration == null) {
                    videoDuration = "0";
                }
                BucketItem videoItem = new BucketItem(id,bucketTitle , Bucket.TYPE_VIDEO, videoUri, videoDuration);
                videos.add(videoItem);
            }
            cursor.close();
        }
        return videos;
    }

    /**
     * Plays a file through the local server, or only shows a toast while there is no server. It
     * describes the URI (name, size, MIME, protocol info, UPnP class) as a DIDL object pointing at
     * the server's file URL, then hands that, the current renderer and the URI string to a
     * PlaybackSelector.
     */
    private void sendFileToPlaybackSelector(Uri uri) {
        if (mServer == null) {
            Toast.makeText(getContext(), R.string.error_message_cannotPlayFile, Toast.LENGTH_SHORT).show();
            return;
        }
        UpnpDevice renderer = metzApplication.getCurrentRenderer();
        LocalUriInterpretation localUriInterpretation = new LocalUriInterpretation(uri, getActivity().getContentResolver());
        DIDLObject streamingObject = new DIDLObject(localUriInterpretation.getName(), localUriInterpretation.getSize(), localUriInterpretation.getMime(), localUriInterpretation.getResProtocollInfo(), localUriInterpretation.getUpnpClass(), mServer.getFileUrl());
        FragmentManager fmgr = getActivity().getSupportFragmentManager();
        new PlaybackSelector(renderer, streamingObject, getContext(), fmgr, true, true, localUriInterpretation.getUri().toString()).playStream();
    }

    private void setToolbarTitle(String title) {
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    /**
     * Offers the system settings page for this package so refused permissions can be granted
     * there. The dialog is built and shown only on the first call; while alertDialog is set, later
     * refusals show nothing.
     */
    private void showPermissionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_title_appPermissions)
                .setMessage(R.string.dialog_info_appPermissions)
                .setPositiveButton(R.string.dialog_button_appPermissions,
                        (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            dialog.dismiss();
                        });
        if (alertDialog == null) {
            alertDialog = builder.create();
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Opens the bucket's items in LocalItemListFragment in this container and hides this fragment
     * instead of replacing it, so its list and listener stay intact and Back returns to them.
     */
    private void startItemsFragment(Bucket bucket) {
        LocalItemListFragment localItemListFragment;
        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        localItemListFragment = LocalItemListFragment.newInstance(bucket, titleDirectory);
        fragmentTransaction.add(getId(), localItemListFragment , "LocalContentFragment");
        fragmentTransaction.hide(this);
        fragmentTransaction.addToBackStack("LocalContentFragment");
        fragmentTransaction.commit();
    }


    /**
     * Loads one kind's folders on a worker thread, then installs a new adapter and click listener
     * on the main thread. Here the header goes back to the root through initList(false), which
     * keeps the existing header.
     */
    private void subDirectoriesCreator(Bucket bucket) {
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<Bucket> buckets = getSubdirectories(bucket);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bucketAdapter = new BucketAdapter(metzApplication, buckets);
                        lvBucketList.setAdapter(null);
                        lvBucketList.setAdapter(bucketAdapter);
                        lvBucketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // position 0 is the header row
                                if (position == 0) {
                                    initList(false);
                                } else {
                                    selectedBucket = (Bucket) parent.getAdapter().getItem(position);
                                    // An entry whose getFileExtension() is non-null is played
                                    // directly. Otherwise its items open in a new fragment.
                                    if (selectedBucket.getFileExtension() != null) {
                                        sendFileToPlaybackSelector(selectedBucket.getUriFromPath());
                                    } else {
                                        startItemsFragment(selectedBucket);
                                    }
                                }
                            }
                        });
                        bucketAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.INVISIBLE);

                    }
                });
            }
        });
    }
}
