/*
 * Launches MainActivity step by step through a Robolectric ActivityController, waits until
 * discovery lists two TVs, then draws the window's decor view into a bitmap saved as PNG and
 * prints the action bar title and each TV with its UDN. A fragment lifecycle callback, registered
 * before the start, prints each screen as it resumes, so the output shows the screens passed
 * through. Native graphics mode is what lets the drawing produce real pixels.
 */
package de.zentanor.android.mecaremote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.mecaremote.activites.MainActivity;
import de.zentanor.android.mecaremote.models.TvList;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): Robolectric, the host, launches the app as a user does, from its launcher
 * activity MainActivity, with the stand-in stubs/mecarc; the main looper runs until discovery has
 * found the TVs; then a picture of the window is saved to target/app-start.png, and the title
 * and the TVs found are printed. Not a test: `mvn test` leaves it out, `mvn test -Dtest=AppStart`
 * runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		MecaRemoteControl.stop();
		TestSupport.setWifi(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		// Registered after create() but before start(), so the resume of the first screen is
		// printed too; false leaves child fragments out.
		activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
				new FragmentManager.FragmentLifecycleCallbacks() {
					@Override
					public void onFragmentResumed(FragmentManager fm, Fragment f) {
						System.out.println("Screen: " + f.getClass().getSimpleName());
					}
				}, false);
		// visible() attaches and lays out the window, so the decor view has the size the bitmap
		// needs; createBitmap throws for a width or height of 0.
		controller.start().postCreate(null).resume().visible();
		TestSupport.waitFor(() -> TvList.getTvs().size() == 2);

		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// Resolved against the working directory; the stream cannot be opened if the target
		// directory does not exist.
		File png = new File("target/app-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		for (TvList.Tv tv : TvList.getTvs()) {
			// The TV whose UDN equals TvList.getPrimaryUdn is the one marked primary.
			System.out.println("TV found: " + tv.getFriendlyName() + " (" + tv.getUdn() + ")"
					+ (tv.getUdn().equals(TvList.getPrimaryUdn()) ? ", primary" : ""));
		}
		System.out.println("Window saved to " + png.getAbsolutePath());
	}
}
