/*
 * Keeps app-wide state: the renderer and player type in use, a saved copy of them, the local
 * streaming server and the media player notification. On creation it stores the application
 * context statically, observes the process lifecycle and registers a connectivity receiver. When
 * the error-log preference is on, it also rotates old log files and starts a logcat file under the
 * external cache. Going to the background clears the current renderer, and saveCurrentRenderer
 * followed by recoverCurrentRenderer restores an earlier pair afterwards.
 */
package de.zentanor.android.mecaremote;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.network.MediaServer.LocalFileStreamingServer;
import de.zentanor.android.mecaremote.network.receiver.WifiReceiver;
import de.zentanor.android.mecaremote.views.notifications.MediaPlayerNotification;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * This class is used to save the information of the renderer, which was connected last.
 * All the informations are here saved application-wide.
 */

public class MetzApplication extends Application implements LifecycleObserver {

    /**
     * Player type codes: TYPE_RENDERER means a UPnP renderer is current and TYPE_MEDIA_PLAYER the
     * local player; -1 marks none after deleteCurrentRenderer.
     */
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_MEDIA_PLAYER = 2;

    public MediaPlayerNotification mediaPlayerNotification;

    private final String APP_TAG = "MetzApplication";
    private final String APP_DIRECTORY="/MetzRemote";
    private final String LOG_DIRECTORY = "/log";

    private UpnpDevice currentRenderer;
    private int currentPlayerType;

    /**
     * Backup pair written by saveCurrentRenderer and copied back by recoverCurrentRenderer;
     * clearing the current pair leaves it intact.
     */
    private UpnpDevice savedCurrentRenderer;
    private int savedCurrentPlayerType;

    private LocalFileStreamingServer server;

    /**
     * Set once in onCreate, and null before the Application is created.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Driven by ProcessLifecycleOwner, so it fires when the whole app stops being visible, not a
     * single activity.
     */
    @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        deleteCurrentRenderer();
        Log.i(APP_TAG, "App in background");
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        Log.i(APP_TAG, "App in foreground");
    }

    public void deleteCurrentRenderer() {
        currentRenderer = null;
        // -1 matches neither type constant.
        currentPlayerType = -1;
    }

    public void deleteLocalServerInstance() {
        server = null;
    }

    public int getCurrentPlayerType() {
        return currentPlayerType;
    }

    public UpnpDevice getCurrentRenderer() {
        return currentRenderer;
    }

    public LocalFileStreamingServer getLocalServerInstance() {
        return this.server;
    }

    public MediaPlayerNotification getMediaPlayerNotification() {
        return mediaPlayerNotification;
    }

    public boolean isExternalStorageReadable () {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts as readable, while writable needs a full mount.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Network changes reach only receivers registered at run time, so WifiReceiver lives as long
        // as the app.
        ContextCompat.registerReceiver(this, new WifiReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        /**
         * Setup logger for app
         */
        if(Preferences.getLogAppErrors(getApplicationContext())){
            if(isExternalStorageWritable()){
                // Logs go to the MetzRemote/log folder inside the external cache, in files named
                // log plus the month, day, two-digit year, hour and minute, following the pattern
                // logMMM_dd_yy_HH_mm.txt.
                File dir = new File(getExternalCacheDir()+APP_DIRECTORY);
                File logDir = new File(getExternalCacheDir()+ APP_DIRECTORY + LOG_DIRECTORY);
                Date date = new Date(System.currentTimeMillis());
                DateFormat format = new SimpleDateFormat("MMM_dd_yy_HH_mm");
                String fileName = "log"+format.format(date)+".txt";
                File logFile = new File(logDir,fileName);
                // mkdir creates only one level, so the parent directory has to exist before the
                // log directory is made.
                if(!dir.exists()){
                    dir.mkdir();
                }
                if(!logDir.exists()){
                    logDir.mkdir();
                }
                if(logDir.exists()){
                    File[] files = logDir.listFiles();
                    if (files != null) {
                        // Wraps each file with its modification time so that Arrays.sort orders
                        // them oldest first.
                        FilesSorted[] sortedFiles = new FilesSorted[files.length];
                        for (int i = 0; i < files.length; i++) {
                            sortedFiles[i] = new FilesSorted(files[i]);
                        }
                        Arrays.sort(sortedFiles);
                        for (int i = 0; i < files.length; i++) {
                            files[i] = sortedFiles[i].f;
                        }
                        // With three or more existing logs, the oldest one is removed, once per
                        // start, before the new file is written.
                        if(files.length>=3){
                            files[0].delete();
                        }
                    }
                }
                try {
                    // Clears the log buffer first so that earlier buffered entries are not copied
                    // into the new file. It then streams logcat into the file, using the
                    // MetzApplication tag at error priority as the filter.
                    Runtime.getRuntime().exec("logcat -c");
                    Runtime.getRuntime().exec(new String[]{"logcat","-f",logFile.toString(),"MetzApplication:E"});
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if(isExternalStorageReadable()){
            }
        }
    }

    public void recoverCurrentRenderer() {
        this.currentRenderer = this.savedCurrentRenderer;
        this.currentPlayerType = this.savedCurrentPlayerType;
    }

    /**
     * savedRenderer may be null and is stored as given.
     */
    public void saveCurrentRenderer(int savedPlayerType, @Nullable UpnpDevice savedRenderer) {
        this.savedCurrentPlayerType = savedPlayerType;
        this.savedCurrentRenderer = savedRenderer;
    }

    public void setCurrentRenderer(int playerType, @Nullable UpnpDevice upnpDevice) {
        this.currentPlayerType = playerType;
        // Only TYPE_RENDERER takes the passed device. TYPE_MEDIA_PLAYER gets an empty UpnpDevice,
        // so the current renderer is non-null, and any other type changes only currentPlayerType.
        if(playerType == TYPE_RENDERER) {
            this.currentRenderer = upnpDevice;
        }
        else if(playerType == TYPE_MEDIA_PLAYER) {
            this.currentRenderer = new UpnpDevice();
        }
    }

    public void setLocalServerInstance(LocalFileStreamingServer server) {
        this.server = server;
    }

    public void setMediaPlayerNotification(final MediaPlayerNotification mediaPlayerNotification) {
        this.mediaPlayerNotification = mediaPlayerNotification;
    }

    /**
     * Orders files by lastModified, oldest first: times 100 and 200 compare as -1, so the older
     * file sorts first.
     */
    class FilesSorted implements Comparable {
        public File f;
        public long t;

        public FilesSorted(File file) {
            this.f = file;
            t = file.lastModified();
        }

        @Override
        public int compareTo(Object obj) {
            long u = ((FilesSorted)obj).t;
            return t < u ? -1 : t == u ? 0 : 1;
        }
    }
}
