/*
 * Checks that EpgGenre.fromThemeCode, given a theme code, finds its genre text in the app's
 * resources through a Robolectric application context, and that one code has no text at all.
 */
package de.zentanor.android.library.mecarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpgGenreTest {

	@Test
	public void themeCodesGiveTheirGenreTextFromTheResources() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals("Detective / thriller", EpgGenre.fromThemeCode(0x11).getString(c));
		assertEquals("Football / soccer", EpgGenre.fromThemeCode(0x43).getString(c));
		assertEquals("Sports", EpgGenre.fromThemeCode(0x40).getString(c));
		// For 0x19 getString gives null, not an empty or default text.
		assertNull(EpgGenre.fromThemeCode(0x19).getString(c));
	}
}
