/*
 * Checks that StringConverter turns text into bytes of a given char code and back, and that XML
 * entities are unescaped.
 */
package de.zentanor.android.library.mecarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringConverterTest {

	@Test
	public void stationNameOutsideAsciiRoundTrips() {
		Station station = new Station();
		// A new Station's own charCode holds "Çağ", so getName reads back what was stored.
		station.name = StringConverter.getBytesOfCharCode("Das Erste Çağ", station.charCode);
		assertEquals("Das Erste Çağ", station.getName());
		assertEquals("Grüße €", StringConverter.getStringOfCharCode(
				StringConverter.getBytesOfCharCode("Grüße €", 0), 0));
		// That same char code cannot encode "€", and getBytesOfCharCode then gives null, while
		// char code 0 carried it above.
		assertNull(StringConverter.getBytesOfCharCode("€", station.charCode));
	}

	@Test
	public void xmlEntitiesAreUnescaped() {
		assertEquals("Tom & Jerry <1>", StringConverter.unescapeXMLChars("Tom &amp; Jerry &lt;1&gt;"));
	}
}
