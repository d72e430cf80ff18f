/*
 * Decides where a DIDL object plays, from the player type that MetzApplication has saved. It
 * either streams straight to the saved renderer through RendererExecuter, opens
 * MediaPlayerActivity on this device, or else shows RendererSelectionDialogFragment, which gets
 * everything it needs in its arguments. All inputs are fixed in the constructor, and playStream
 * does the work.
 */
package de.zentanor.android.mecaremote.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import de.zentanor.android.library.mecarc.Upnp.DIDL.DIDLObject;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.activites.MediaPlayerActivity;
import de.zentanor.android.mecaremote.fragments.dialogfragments.RendererSelectionDialogFragment;

/**
 * Plays a DIDL object where the user chose "Always" in RendererSelectionDialogFragment, or asks
 * with that dialog when no choice is saved.
 */
public class PlaybackSelector {
    private final static String TAG = "PlaybackSelector";

    private final UpnpDevice currentRenderer;
    private final DIDLObject didlObject;
    private final Context context;
    private final FragmentManager fragmentManager;
    /**
     * Whether this device is offered as a player. It gates the media player branch and becomes
     * KEY_LIST_MOB_DEVICE in the dialog.
     */
    private final boolean listMobileDevice;
    /**
     * Only passed through to the dialog as KEY_SHOW_SAVE_RENDERER_OPTION.
     */
    private final boolean showSaveRendererOption;
    private final String localContentUri;

    /**
     * localContentUri is the content Uri of a local file, or null for an item of a media server.
     */
    public PlaybackSelector(UpnpDevice currentRenderer, DIDLObject didlObject, Context context, FragmentManager fragmentManager,
                            boolean listMobileDevice, boolean showSaveRendererOption, String localContentUri) {
        this.currentRenderer = currentRenderer;
        this.didlObject = didlObject;
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.listMobileDevice = listMobileDevice;
        this.showSaveRendererOption = showSaveRendererOption;
        this.localContentUri = localContentUri;
    }

    /**
     * The saved player type decides. This device counts only where it is offered
     * (listMobileDevice), so the media player itself always asks for a renderer.
     */
    public void playStream() {
        int playerType = ((MetzApplication) context.getApplicationContext()).getCurrentPlayerType();

        // A saved renderer type with no current renderer falls through to the dialog.
        if (playerType == MetzApplication.TYPE_RENDERER && currentRenderer != null) {
            Log.i(TAG, "Stream to saved renderer " + currentRenderer.getDecodedName());
            new RendererExecuter(currentRenderer, didlObject, context, localContentUri).stream();
        } else if (playerType == MetzApplication.TYPE_MEDIA_PLAYER && listMobileDevice) {
            Intent mediaPlayerIntent = new Intent(context, MediaPlayerActivity.class);
            // The DIDL object travels as a Serializable extra, and the local Uri is added only
            // when there is one.
            mediaPlayerIntent.putExtra(MediaPlayerActivity.BUNDLE_KEY_DIDL_OBJECT, didlObject);
            if (localContentUri != null) {
                mediaPlayerIntent.putExtra(MediaPlayerActivity.BUNDLE_KEY_LOCAL_FILE, localContentUri);
            }
            context.startActivity(mediaPlayerIntent);
        } else {
            // The dialog gets the stream URL and the UPnP class separately as well as the whole
            // object, plus the local Uri, which may be null.
            Bundle args = new Bundle();
            args.putBoolean(RendererSelectionDialogFragment.KEY_LIST_MOB_DEVICE, listMobileDevice);
            args.putBoolean(RendererSelectionDialogFragment.KEY_SHOW_SAVE_RENDERER_OPTION, showSaveRendererOption);
            args.putString(RendererSelectionDialogFragment.KEY_AV_URL, didlObject.getUriString());
            args.putString(RendererSelectionDialogFragment.KEY_AV_TYPE, didlObject.getUpnpClass());
            args.putString(RendererSelectionDialogFragment.KEY_LOCAL_FILE_URI, localContentUri);
            args.putSerializable(RendererSelectionDialogFragment.KEY_DIDL_OBJECT, didlObject);

            RendererSelectionDialogFragment dialog = new RendererSelectionDialogFragment();
            dialog.setArguments(args);
            // The tag lets the shown dialog be found again through the FragmentManager.
            dialog.show(fragmentManager, RendererSelectionDialogFragment.TAG);
        }
    }
}
