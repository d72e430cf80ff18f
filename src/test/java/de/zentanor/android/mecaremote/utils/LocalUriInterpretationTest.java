/*
 * Writes small files into a temporary folder and reads them back through LocalUriInterpretation,
 * which takes a file Uri and the content resolver and derives the name, size, UPnP class and
 * protocol info that describe a file to a UPnP renderer. The audio test then hands that
 * interpretation to a LocalFileStreamingServer on the loopback address. It fetches the file's URL
 * over HTTP and checks the status, an audio content type and a body equal to the file's bytes.
 */
package de.zentanor.android.mecaremote.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zentanor.android.mecaremote.network.MediaServer.LocalFileStreamingServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalUriInterpretationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LocalUriInterpretation interpret(String name, byte[] content) throws Exception {
		// The file name gives the displayed name and, through its extension, the type; the content
		// length gives the size.
		File file = folder.newFile(name);
		Files.write(file.toPath(), content);
		// The local media browser hands over file:// Uris (Bucket.getUriFromPath).
		return new LocalUriInterpretation(Uri.fromFile(file), RuntimeEnvironment.getApplication().getContentResolver());
	}

	@Test
	public void imageFileIsDescribedForUpnp() throws Exception {
		// Four bytes are written, which is where the size of 4 asserted below comes from.
		LocalUriInterpretation image = interpret("blue.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});

		assertEquals("blue.png", image.getName());
		assertEquals(4, image.getSize());
		assertEquals("object.item.imageItem", image.getUpnpClass());
		assertEquals("http-get:*:image/png:*", image.getResProtocollInfo());
	}

	@Test
	public void audioFileIsServedByTheLocalStreamingServer() throws Exception {
		byte[] tone = "RIFF....WAVEfmt some audio".getBytes("US-ASCII");
		LocalUriInterpretation audio = interpret("tone.wav", tone);
		assertEquals("object.item.audioItem", audio.getUpnpClass());

		Context context = RuntimeEnvironment.getApplication();
		LocalFileStreamingServer server = new LocalFileStreamingServer(context);
		// init takes the address the server is reached on; start then serves the given file, after
		// which getFileUrl names it.
		server.init("127.0.0.1");
		server.start(audio);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(server.getFileUrl()).openConnection();
			assertEquals(200, connection.getResponseCode());
			assertTrue(connection.getContentType().startsWith("audio/"));
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[1024];
				// Reads until the end of the stream, since one read may return only part of the
				// body.
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
			}
			assertArrayEquals(tone, body.toByteArray());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running for the
			// following tests.
			server.stop();
		}
	}
}
