/*
 * Calls PlaybackSelector.playStream for one local audio file and checks which of its two outcomes
 * follows. setUp writes the file, registers a LocalFileStreamingServer on the loopback address as
 * the application's local server, and builds a DIDLObject from its LocalUriInterpretation with the
 * server's file URL as the resource. With no renderer saved, playStream shows
 * RendererSelectionDialogFragment with both addresses and starts no service. Once a discovered
 * renderer is saved with setCurrentRenderer, playStream skips the dialog and starts
 * StreamingService for that renderer. The test then runs that service and polls the renderer's
 * transport state until it plays.
 */
package de.zentanor.android.mecaremote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.Upnp.DIDL.DIDLObject;
import de.zentanor.android.library.mecarc.Upnp.Renderer;
import de.zentanor.android.library.mecarc.Upnp.UpnpCommand;
import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.fragments.dialogfragments.RendererSelectionDialogFragment;
import de.zentanor.android.mecaremote.models.RendererList;
import de.zentanor.android.mecaremote.models.ServerList;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.network.MediaServer.LocalFileStreamingServer;
import de.zentanor.android.mecaremote.network.service.StreamingService;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaybackSelectorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MetzApplication app;
	private AppCompatActivity activity;
	private FragmentManager fragmentManager;
	/**
	 * Registered with the application in setUp, so the selector and the streaming service reach it
	 * through MetzApplication and not through this test.
	 */
	private LocalFileStreamingServer server;
	private String localUri;
	private DIDLObject item;

	@Before
	public void setUp() throws Exception {
		app = (MetzApplication) RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		fragmentManager = activity.getSupportFragmentManager();

		// A local file, described as LocalItemListFragment does: its URL on the local server.
		File file = folder.newFile("tone.wav");
		Files.write(file.toPath(), "RIFF....WAVEfmt some audio".getBytes("US-ASCII"));
		localUri = Uri.fromFile(file).toString();
		server = new LocalFileStreamingServer(app);
		server.init("127.0.0.1");
		app.setLocalServerInstance(server);
		LocalUriInterpretation u = new LocalUriInterpretation(Uri.parse(localUri), app.getContentResolver());
		// The item's resource is the server's file URL, so a renderer fetches the file over HTTP
		// from the local server.
		item = new DIDLObject(u.getName(), u.getSize(), u.getMime(), u.getResProtocollInfo(), u.getUpnpClass(), server.getFileUrl());
	}

	@Test
	public void withoutSavedChoiceTheRendererDialogAsks() {
		new PlaybackSelector(app.getCurrentRenderer(), item, activity, fragmentManager, true, true, localUri).playStream();
		shadowOf(Looper.getMainLooper()).idle();

		RendererSelectionDialogFragment dialog = (RendererSelectionDialogFragment) fragmentManager.findFragmentByTag(RendererSelectionDialogFragment.TAG);
		assertNotNull(dialog);
		assertTrue(dialog.getArguments().getBoolean(RendererSelectionDialogFragment.KEY_LIST_MOB_DEVICE));
		// The dialog gets both addresses, the local Uri and the item's HTTP URL, so it can pass on
		// whichever one the chosen target needs.
		assertEquals(localUri, dialog.getArguments().getString(RendererSelectionDialogFragment.KEY_LOCAL_FILE_URI));
		assertEquals(item.getUriString(), dialog.getArguments().getString(RendererSelectionDialogFragment.KEY_AV_URL));
		// No service starts while the choice is still open.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void savedRendererGetsTheLocalFileStreamed() throws Exception {
		// init starts discovery into the three lists; renderers arrive from a background thread,
		// so the loop polls up to 100 times at 50 ms and idles the main looper so that posted
		// updates land.
		MecaRemoteControl.init(TvList.getInstance(app), ServerList.getInstance(app), RendererList.getInstance(app));
		for (int i = 0; i < 100 && RendererList.getRenderer().isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		UpnpDevice renderer = RendererList.getRenderer().get(0);
		app.setCurrentRenderer(MetzApplication.TYPE_RENDERER, renderer);

		new PlaybackSelector(app.getCurrentRenderer(), item, activity, fragmentManager, true, true, localUri).playStream();
		shadowOf(Looper.getMainLooper()).idle();
		// A saved renderer bypasses the selection dialog entirely.
		assertNull(fragmentManager.findFragmentByTag(RendererSelectionDialogFragment.TAG));

		// Robolectric records the started service; the host runs it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(StreamingService.class.getName(), started.getComponent().getClassName());
		assertEquals(renderer.udn, ((UpnpDevice) started.getSerializableExtra(StreamingService.EXTRA_RENDERER)).udn);
		// startCommand with flags 0 and start id 1 runs the service's start handling on the
		// started intent.
		Robolectric.buildService(StreamingService.class, started).create().startCommand(0, 1);

		// The stand-in renderer plays once it has read the file from the local server.
		int state = 0;
		// Polls for up to about five seconds; getTransportInfo asks the device at its description
		// URL for its current transport state.
		for (int i = 0; i < 100 && state != Renderer.STATE_PLAYING; i++) {
			Thread.sleep(50);
			state = UpnpCommand.getTransportInfo(renderer.descriptionUrl);
		}
		assertEquals(Renderer.STATE_PLAYING, state);
		server.stop();
	}
}
