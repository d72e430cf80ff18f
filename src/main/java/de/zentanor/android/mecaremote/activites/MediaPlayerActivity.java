/*
 * Shows or plays one media item that comes from one of three sources: a stream shared from another
 * app (EXTRA_STREAM), a local file uri with a DIDL object, or a DIDL object from the in-app
 * browser. onCreate picks the path, and every path that finds a uri reaches setupPlayer.
 * setupPlayer either loads a picture into an image view with Glide or builds one ExoPlayer over a
 * progressive media source. Local and shared items can also be handed to a UPnP renderer through
 * PlaybackSelector, using a LocalFileStreamingServer kept by the application. A broadcast receiver
 * registered in onResume shows or hides the share menu item as renderers appear or vanish, and the
 * playback position is saved for recreation.
 */
package de.zentanor.android.mecaremote.activites;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.StringConverter;
import de.zentanor.android.library.mecarc.Upnp.DIDL.DIDLObject;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.RendererList;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.network.MediaServer.LocalFileStreamingServer;
import de.zentanor.android.mecaremote.utils.ConnectionHelper;
import de.zentanor.android.mecaremote.utils.LocalUriInterpretation;
import de.zentanor.android.mecaremote.utils.PlaybackSelector;
import de.zentanor.android.mecaremote.utils.StringHelper;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Called either:
 * -if user pressed on media item, or
 * -if playing a local file, or
 * -if receiving media object via implicit intent
 */

public class MediaPlayerActivity extends AppCompatActivity {

    /**
     * Log tag used by most of the log calls here; setupPlayer logs under the same literal string.
     */
    private final String TAG = "MediaPlayerActivity";

    // in & outgoing bundle keys
    public static final String BUNDLE_KEY_DIDL_OBJECT = "didl_object";
    /**
     * Extra holding a local content uri string; when present, onCreate also expects a DIDL object
     * under BUNDLE_KEY_DIDL_OBJECT and rewrites that object's uri to the local server's file url.
     */
    public static final String BUNDLE_KEY_LOCAL_FILE = "local_file_uri";
    /**
     * Read from the saved state bundle in playDIDLObject to restore the auto play flag.
     */
    private static final String KEY_AUTO_PLAY = "key_auto_play";

    // saved instance state keys
    private static final String STATE_AUTO_PLAY = "state_auto_play";
    /**
     * The window and position keys are written in onSaveInstanceState after updateStartPosition
     * has refreshed the fields.
     */
    private static final String STATE_WINDOW = "state_window";
    private static final String STATE_LAST_PLAYED_POSITION = "state_last_played_position";

    /**
     * Set to this activity in onCreate; used for dialogs, Glide, the player builder and
     * PlaybackSelector, including from listeners and background callbacks.
     */
    private Context context;
    /**
     * Stays null unless the intent carried BUNDLE_KEY_LOCAL_FILE; it is passed unchanged to
     * PlaybackSelector when sharing to a TV.
     */
    private String localUriString;

    // used to store all received details about media item
    private String avMediaUriString;
    private String upnpClass;
    private String mediaTitle;

    /**
     * Null until setupPlayer builds it, and it stays null for picture data; once set, later
     * setupPlayer calls return at once.
     */
    private SimpleExoPlayer player;
    private PlayerView simpleExoPlayerView;

    /**
     * Filled from the player by updateStartPosition; a non-zero lastPlayedPosition makes
     * setupPlayer seek to startWindow and that position after it starts playing.
     */
    private boolean startAutoPlay;
    private long lastPlayedPosition;
    private int startWindow;

    /**
     * Request code for the storage permission request, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION = 0;
    /**
     * True when the item's MIME type is image data; setupPlayer then uses Glide instead of
     * ExoPlayer.
     */
    private boolean isPictureData = false;
    private View translucentOverlay;
    private TextView tvRendererInfo;

    /**
     * Streaming server shared through MetzApplication, or the one created in the background by
     * initLocalServer.
     */
    private LocalFileStreamingServer mServer;
    private LocalUriInterpretation localUriInterpretation;

    /**
     * Renderer list from RendererList; null means no list exists yet, and a non-empty list makes
     * the share menu item visible.
     */
    private List<UpnpDevice> discoveredRenderer;

    private MetzApplication metzApplication;
    /**
     * Renderer current when onCreate ran; the share menu path passes it to PlaybackSelector, while
     * the local server path reads the application's renderer again.
     */
    private UpnpDevice playbackDevice;

    /**
     * Created in setupPlayer; the player listener reads its mapped track info to detect
     * unsupported audio or video.
     */
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;

    /**
     * Item offered to a renderer from the share menu; while it is null the share item is hidden on
     * selection.
     */
    private DIDLObject selectedObject;
    /**
     * Cleared for items shared from other apps and passed to every PlaybackSelector created here.
     */
    private boolean showSaveRenderingOption = true;
    private MenuItem menuShareBtn;

    private ImageView imageView;

    ProgressBar progressBar;

    boolean discoveryRunning;

    private FragmentManager fm;

    /**
     * Current fullscreen state, flipped by the fullscreen icon handler each time it toggles the
     * layout.
     */
    boolean fullscreen = false;

    /**
     * Only on API 23 and above, and only if the storage read permission is missing, the permission
     * is requested; onCreate continues right away without waiting for the answer.
     */
    private void askForPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager
                    .PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION);
            }

        }
    }

    /**
     * Handles a uri shared from another app: the content resolver supplies MIME, name and UPnP
     * class, renderer selection is started through the local server, and the local player is built
     * but paused.
     */
    private void handleIntentFromOutsideApp(String uriString) {
        localUriInterpretation = new LocalUriInterpretation(Uri.parse(uriString), getContentResolver());
        avMediaUriString = uriString;
        upnpClass = localUriInterpretation.getUpnpClass();
        discoveredRenderer = RendererList.getRenderer();

        // Image check drives setupPlayer toward Glide; the save rendering option is disabled for
        // shared items.
        isPictureData = StringHelper.isImageData(localUriInterpretation.getMime());
        showSaveRenderingOption = false;

        if (discoveredRenderer == null) {
            // Loads the mecarc native library before discovery starts; this happens only when no
            // renderer list exists yet.
            System.loadLibrary("mecarc");
            startUpnpDiscovery();
        }

        initLocalServer(localUriInterpretation);
        initToolBar(localUriInterpretation.getName());
        // setupPlayer calls play(), so the pause that follows stops local playback while the
        // renderer selection is shown.
        setupPlayer(uriString);
        pausePlayer();
        // Spinner is hidden here because the paused player will not report isPlaying and so the
        // listener would not hide it.
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Reuses the application's streaming server if one exists and starts renderer selection at
     * once; otherwise the server is created on a background thread and selection is posted back to
     * the main looper.
     */
    private void initLocalServer(LocalUriInterpretation uriInterpretation) {

        Log.i(TAG, ": Start local server");

        // Fetched lazily in case this runs before onCreate has stored the application.
        if (metzApplication == null)
            metzApplication = (MetzApplication) getApplicationContext();

        mServer = metzApplication.getLocalServerInstance();

        if (mServer != null) {
            Log.i(TAG, "Already has server instance on port:" + mServer.getSrvPort());
            startRendererSelectionForLocalObject(uriInterpretation, mServer);
            return;
        }

        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Server creation runs off the main thread; the result is written to mServer
                // before the null check, so the server is kept even when no interpretation was
                // given.
                mServer = ConnectionHelper.initLocalServer(metzApplication, context);
                if (uriInterpretation == null){
                    return;
                }

                // PlaybackSelector works with the fragment manager, so selection must run on the
                // main thread, hence the handler bound to the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startRendererSelectionForLocalObject(uriInterpretation, mServer);
                    }
                });
            }
        });
    }

    /**
     * Installs the toolbar as action bar with up navigation and the given title; pressing
     * navigation releases the player and finishes the activity.
     */
    private void initToolBar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar_media_player);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(title);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (player != null)
                    player.release();
                finish();
            }
        });
    }

    private void keepScreenOn(boolean setScreenOn) {
        // The flag is added only when asked for and the wake lock preference is on; a false
        // argument always clears it.
        if (setScreenOn && Preferences.getWakeLock(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Listener callbacks that matter: isPlaying or playWhenReady turning true hides the spinner,
     * each state change checks track support, and player errors show a dialog offering another
     * player.
     */
    private void listenToErrors(@NonNull SimpleExoPlayer player) {
        player.addListener(new Player.EventListener() {
            public void onExperimentalOffloadSchedulingEnabledChanged(boolean b) {

            }

            @Override
            public void onIsLoadingChanged(boolean b) {

            }

            @Override
            public void onIsPlayingChanged(boolean b) {
                // Spinner shown in onCreate is hidden as soon as playback actually starts.
                if (b) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onLoadingChanged(boolean b) {

            }

            @Override
            public void onMediaItemTransition(@Nullable MediaItem mediaItem, int i) {

            }

            @Override
            public void onPlayWhenReadyChanged(boolean b, int i) {
                if (b) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // At the end of the media the spinner is hidden too, then the support check below
                // runs on every state change.
                if (playbackState == Player.STATE_ENDED) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                // The video tracks are not supported in this device.
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    // RENDERER_SUPPORT_UNSUPPORTED_TRACKS means tracks of that type exist but no
                    // renderer can play them; each type gets its own dialog.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showErrorDialog(context, R.string.error_title_exoplayer, R.string.error_message_videoFormatUnsupported);
                    }
                    // The audio tracks are not supported in this device.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showErrorDialog(context, R.string.error_title_exoplayer, R.string.error_message_audioFormatUnsupported);
                    }
                }
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int i) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if (!isPictureData) {
                    // Errors stop the screen from being held on; the error type picks the message,
                    // and types not listed in the switch show no dialog and leave the spinner as
                    // it is.
                    keepScreenOn(false);
                    switch (error.type) {
                        case ExoPlaybackException.TYPE_SOURCE:
                            // HttpDataSourceException under a source error gets the timeout
                            // message; any other source error gets the general source message.
                            if (error.getSourceException() instanceof HttpDataSource.HttpDataSourceException) {
                                showErrorDialog(context, R.string.error_title_exoplayer, R.string.error_message_exoplayer_typeSource_timeout);
                            } else
                                showErrorDialog(context, R.string.error_title_exoplayer, R.string.error_message_exoplayer_typeSource);
                            progressBar.setVisibility(View.INVISIBLE);

                            break;
                        case ExoPlaybackException.TYPE_RENDERER:
                            Log.e(TAG, "TYPE_RENDERER: " + error.getRendererException().getMessage());
                            showErrorDialog(context, R.string.error_title_exoplayer, R.string.error_message_exoplayer_typeRenderer);
                            progressBar.setVisibility(View.INVISIBLE);
                            break;
                        case ExoPlaybackException.TYPE_UNEXPECTED:
                            Log.e(TAG, "TYPE_UNEXPECTED: " + error.getUnexpectedException().getMessage());
                            showErrorDialog(context, R.string.error_title_exoplayer, R.string.error_message_exoplayer_typeUnexpected);
                            progressBar.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            }

            @Override
            public void onPositionDiscontinuity(int i) {

            }

            @Override
            public void onRepeatModeChanged(int i) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean b) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, int i) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }
        });
    }

    private void listenToPlayerInfos(@NonNull SimpleExoPlayer player) {
        // EventLogger logs player events to logcat, using the track selector to describe track
        // selections.
        player.addAnalyticsListener(new EventLogger(trackSelector));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);

        context = this;
        simpleExoPlayerView = findViewById(R.id.simple_exoplayer_view);
        tvRendererInfo = findViewById(R.id.tv_stream_renderer);
        progressBar = findViewById(R.id.progress_bar_media_player);
        // Spinner stays visible until playback starts, an error is shown, or a path hides it.
        progressBar.setVisibility(View.VISIBLE);

        fm = getSupportFragmentManager();

        translucentOverlay = findViewById(R.id.view_translucent);

        Bundle bundle = getIntent().getExtras();

        metzApplication = (MetzApplication) getApplicationContext();
        playbackDevice = metzApplication.getCurrentRenderer();

        askForPermission();

        // EXTRA_STREAM wins over the local file and DIDL keys; if it is set, onCreate hands off
        // and returns.
        Uri intentUri = (Uri) bundle.get(Intent.EXTRA_STREAM);
        localUriString = bundle.getString(BUNDLE_KEY_LOCAL_FILE);
        DIDLObject obj = (DIDLObject) bundle.getSerializable(BUNDLE_KEY_DIDL_OBJECT);

        if (intentUri != null) {
            handleIntentFromOutsideApp(intentUri.toString());
            return;
        } else {
            discoveredRenderer = RendererList.getRenderer();
            // expect discovery to be running if discoveredRenderer list is not null but empty
            if (discoveredRenderer != null && discoveredRenderer.isEmpty()) {
                discoveryRunning = true;
            }
            // when a local file stream exists
            if (localUriString != null) {
                // When no server instance exists yet, the object's uri is set to an empty string.
                mServer = metzApplication.getLocalServerInstance();
                String fileUrl = mServer != null ? mServer.getFileUrl() : "";

                localUriInterpretation = new LocalUriInterpretation(Uri.parse(localUriString), getContentResolver());
                avMediaUriString = localUriString;
                upnpClass = localUriInterpretation.getUpnpClass();
                isPictureData = StringHelper.isImageData(localUriInterpretation.getMime());

                selectedObject = obj;
                // Renderer gets the server's file url, while local playback below uses the content
                // uri directly.
                selectedObject.uri = fileUrl;
                initToolBar(selectedObject.getTitle());
                setupPlayer(localUriString);
            } else if (obj != null) {
                // selectedObject is the parsed copy used for sharing and the image check, but
                // playDIDLObject reads title, uri and class from the object as received.
                selectedObject = obj.parse();
                isPictureData = StringHelper.isImageData(selectedObject.getMimeType());
                playDIDLObject(obj, savedInstanceState);
                // Runs after playDIDLObject because mediaTitle is only set there.
                initToolBar(mediaTitle);
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_message_sourceNotFound, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share item is shown when the list is non-empty and hidden when it is null; a non-null
        // empty list leaves the menu resource's default visibility.
        getMenuInflater().inflate(R.menu.media_player, menu);
        menuShareBtn = menu.findItem(R.id.share_on_tv);
        if (discoveredRenderer != null) {
            if (!discoveredRenderer.isEmpty())
                menuShareBtn.setVisible(true);
        } else {
            menuShareBtn.setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Called onDestroy!");
        // Releases the player and unregisters the receiver; unregisterReceiver throws
        // IllegalArgumentException when the receiver was not registered, which is caught and
        // printed.
        if (player != null) {
            player.release();
        }

        if (receiver != null){
            try {
                unregisterReceiver(receiver);
            } catch(IllegalArgumentException e){
                e.printStackTrace();
            }
        }

        // Clears the keep-screen-on flag whether or not the preference was set.
        keepScreenOn(false);

    }

    /**
     * This is called to share on a media renderer / tv
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.share_on_tv:

                // Asks RendererList for its instance with this context before reading the renderer
                // list again.
                RendererList.getInstance(context);
                discoveredRenderer = RendererList.getRenderer();
                // With no renderer list or no selected object, the share item is hidden instead of
                // opening the selector.
                if (discoveredRenderer == null || selectedObject == null) {
                    item.setVisible(false);
                } else {
                    item.setVisible(true);
                    Log.i(TAG + ": ", "Send to playback selector: " + localUriString);
                    // Offers the item to the renderer chosen when the activity was created and
                    // pauses local playback so it does not play in both places.
                    PlaybackSelector selector = new PlaybackSelector(playbackDevice, selectedObject, context, fm, false, showSaveRenderingOption,localUriString);
                    selector.playStream();
                    pausePlayer();
                }
                return true;


            default:
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused when the activity leaves the foreground; onResume does not start it
        // again.
        pausePlayer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // One receiver is registered under five separate filters; onReceive acts only on
        // RENDERER_FOUND and RENDERER_UNVAILABLE, and the action strings must match the senders'
        // spelling exactly.
        registerReceiver(receiver, new IntentFilter("SERVERS_UNVAILABLE"));
        registerReceiver(receiver, new IntentFilter("RENDERER_UNVAILABLE"));
        registerReceiver(receiver, new IntentFilter("RENDERER_FOUND"));
        registerReceiver(receiver, new IntentFilter("ENDED_STREAM"));
        registerReceiver(receiver, new IntentFilter("STARTED_STREAM"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pulls the current flag, window and position from the player first, so the bundle holds
        // live values rather than old ones.
        updateStartPosition();
        outState.putBoolean(STATE_AUTO_PLAY, startAutoPlay);
        outState.putInt(STATE_WINDOW, startWindow);
        outState.putLong(STATE_LAST_PLAYED_POSITION, lastPlayedPosition);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Opens an app chooser for the current uri with a wildcard MIME type derived from the UPnP
     * class.
     */
    public void openOtherMediaPlayer() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = "video/*";

        if (upnpClass.matches("object.item.videoItem.*")) {
            type = "video/*";
        } else if (upnpClass.matches("object.item.audioItem.*")) {
            type = "audio/*";
        } else if (upnpClass.matches("object.item.imageItem.*")) {
            type = "image/*";
        }

        intent.setDataAndType(Uri.parse(avMediaUriString), type);

        startActivity(Intent.createChooser(intent, "Complete action using"));
    }

    private void pausePlayer() {
        // Clears keep-screen-on first so a paused player no longer holds the screen.
        keepScreenOn(false);
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * method called if received object from internal media browser
     *
     * @param obj              DIDLObject received in the intent extras
     * @param savedInstanceState
     */
    private void playDIDLObject(DIDLObject obj, Bundle savedInstanceState) {
        // Title has XML escapes undone before it is shown in the toolbar.
        mediaTitle = StringConverter.unescapeXMLChars(obj.getTitle());
        avMediaUriString = obj.getUriString();
        upnpClass = obj.getUpnpClass();

        // Without a uri no player is built and only a toast is shown; the saved position is
        // restored only when the activity is being recreated.
        if (avMediaUriString != null) {
            if (savedInstanceState != null) {
                startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
                lastPlayedPosition = savedInstanceState.getLong(STATE_LAST_PLAYED_POSITION);
            } else {
                // Zero means setupPlayer will not seek, so a fresh start begins at the start of
                // the media.
                lastPlayedPosition =  0;
            }
            setupPlayer(avMediaUriString);
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_message_sourceNotFound, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the overlay and renderer hint, checking both views for null first.
     */
    private void removePlayerOnStreamMode() {

        if (translucentOverlay != null && tvRendererInfo != null) {
            translucentOverlay.setVisibility(View.INVISIBLE);
            tvRendererInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dims the player with the overlay and formats the renderer name into the hint_exoplayer
     * string, then shows the hint.
     */
    private void setPlayerOnStreamMode(String rendererName) {

        translucentOverlay.setVisibility(View.VISIBLE);
        String modifiedHint = String.format(getString(R.string.hint_exoplayer), rendererName);
        tvRendererInfo.setText(modifiedHint);
        tvRendererInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Entering fullscreen hides the system bars in sticky immersive mode, hides the action bar and
     * forces landscape; leaving shows the bars and action bar and forces portrait.
     */
    private void setViewFullscreenOption(@NonNull PlayerView exoPlayerView){
        ImageView fullscreenIcon = exoPlayerView.findViewById(R.id.exo_fullscreen_icon);
        fullscreenIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fullscreen) {
                    fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.exo_controls_fullscreen_enter));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // The cast needs the player view's parent to be a FrameLayout; both branches
                    // set the size to match the parent.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) exoPlayerView.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    exoPlayerView.setLayoutParams(params);
                    fullscreen = false;
                } else {
                    fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.exo_controls_fullscreen_exit));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) exoPlayerView.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    exoPlayerView.setLayoutParams(params);
                    fullscreen = true;
                }
            }
        });
    }

    /**
     * Shows the given source in the image view if it is picture data, otherwise plays it with ExoPlayer.
     *
     * @param sourceString contains mediaSourceUri encoded as a string
     */
    private void setupPlayer(String sourceString) {

        // Only the first call builds anything; later calls, for example from a second path in
        // onCreate, keep the existing player.
        if (player != null) {
            return;
        }

        Log.i("MediaPlayerActivity", "Play uri :" + sourceString);
        // Taken before the player is built so that a restored position triggers the seek after
        // play().
        boolean haveStartPosition = lastPlayedPosition != 0;
        keepScreenOn(true);

        // Pictures never create an ExoPlayer: Glide loads the source center-cropped into the image
        // view and the method returns with player still null.
        if (isPictureData) {
            imageView = findViewById(R.id.image_view);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(sourceString)
                    .apply(new RequestOptions().centerCrop())
                    .into(imageView);

            return;
        }

        // Extension renderers are preferred over the platform decoders when both can handle a
        // format.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context.getApplicationContext())
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);


        trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(this).build();
        trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(trackSelectorParameters);

        // Data source factory identifies itself with a user agent built from the app context and
        // "MetzApplication".
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this.getApplicationContext(), Util.getUserAgent(this.getApplicationContext(), "MetzApplication"));
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // setTsExtractorFlags sets the flags as a whole value, so each call passes one flag to the
        // extractor factory.
        extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);

        // Progressive source means the uri is read as a single file, not as an adaptive stream
        // manifest.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(sourceString)));


        // Player is built with the track selector created above, the one the error listener and
        // EventLogger read.
        player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).build();
        Log.i("MediaPlayerActivity", "ExoPlayer play uri: " + sourceString);
        player.setMediaSource(mediaSource);

        simpleExoPlayerView.setPlayer(player);
        setViewFullscreenOption(simpleExoPlayerView);

        simpleExoPlayerView.requestFocus();

        // Playback starts before the seek; with a saved position the player seeks to startWindow,
        // which stays 0 unless updateStartPosition has run.
        player.prepare();
        player.play();
        if (haveStartPosition) {
            player.seekTo(startWindow,lastPlayedPosition);
        }

        // Listeners are attached only after prepare() and play() have been called.
        listenToErrors(player);
        listenToPlayerInfos(player);
    }

    private void startRendererSelectionForLocalObject(LocalUriInterpretation interpretation, LocalFileStreamingServer server) {

        // Builds a DIDL object whose uri is the server's file url, so the renderer fetches the
        // file from this device's server.
        String fileUrl = server.getFileUrl();

        Log.i(TAG, ": localInterpretation " + interpretation.getSize());
        DIDLObject objectForServer = new DIDLObject(interpretation.getName(), interpretation.getSize(), interpretation.getMime(), interpretation.getResProtocollInfo(), interpretation.getUpnpClass(), fileUrl);
        // Uses the application's current renderer at this moment, not the playbackDevice captured
        // in onCreate.
        UpnpDevice device = metzApplication.getCurrentRenderer();
        PlaybackSelector selector = new PlaybackSelector(device, objectForServer, context, fm, false, showSaveRenderingOption, interpretation.getUri().toString());
        selector.playStream();
        // Local playback is paused once the item has been offered to the renderer.
        pausePlayer();
    }

    private void startUpnpDiscovery() {
         // Starts a UPnP search through the native remote control library; results arrive later
         // through the broadcasts handled by receiver.
         MecaRemoteControl.search();
    }

    /**
     * RENDERER_FOUND shows the share item and reloads the renderer list; RENDERER_UNVAILABLE hides
     * the item; the other registered actions are ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts without an action are ignored, which also keeps the string switch below
            // from being given null.
            if (action == null) return;

            switch (action) {
                case "RENDERER_FOUND":
                    if (menuShareBtn != null) menuShareBtn.setVisible(true);
                    discoveredRenderer = RendererList.getRenderer();
                    break;
                case "RENDERER_UNVAILABLE":
                    if (menuShareBtn != null && menuShareBtn.isVisible())
                        menuShareBtn.setVisible(false);
                    break;
            }
        }
    };

    private void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
            startWindow = player.getCurrentWindowIndex();
            // Negative content positions are clamped to 0, which onSaveInstanceState then writes
            // out.
            lastPlayedPosition = Math.max(0, player.getContentPosition());
        }
    }

    /**
     * Error dialog: cancel only dismisses it, and the positive button calls openOtherMediaPlayer
     * to offer an external app for the same uri.
     */
    public void showErrorDialog(Context context, int title, int message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_message_otherMediaPlayer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openOtherMediaPlayer();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
