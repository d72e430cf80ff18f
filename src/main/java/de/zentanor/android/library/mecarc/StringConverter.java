/*
 * Converts between byte arrays and Strings in a character set picked by charCode, and undoes the
 * five predefined XML entities. getCharset maps the code to a Charset, and the two conversion
 * methods use it, one in each direction.
 */
package de.zentanor.android.library.mecarc;

import java.nio.charset.Charset;

/**
 * Turns the text bytes that the native library hands over into Strings and back. The charCode
 * picks the character set as the DVB text tables number them: 0 is UTF-8 (UPnP and EPG texts),
 * 1 to 11 are ISO 8859-5 to ISO 8859-15 (5 = ISO 8859-9, the one a station gets when none is
 * assigned).
 */
public class StringConverter {

	/**
	 * Codes 1 to 11 map to ISO-8859-(code+4), so 5 gives ISO-8859-9. Code 8 would give
	 * ISO-8859-12, which no standard defines, so it falls through to UTF-8 like every other code.
	 */
	private static Charset getCharset(int charCode) {
		if (charCode >= 1 && charCode <= 11 && charCode != 8) {
			return Charset.forName("ISO-8859-" + (charCode + 4));
		}
		return Charset.forName("UTF-8");
	}

	/**
	 * Reads up to the first zero byte, or the whole array when there is none: {0x41, 0x42, 0,
	 * 0x43} gives "AB".
	 */
	public static String getStringOfCharCode(byte[] b, int charCode) {
		if (b == null) {
			return "";
		}
		int length = 0;
		while (length < b.length && b[length] != 0) {
			length++;
		}
		return new String(b, 0, length, getCharset(charCode));
	}

	/** @return null where the text has a character that the character set lacks. */
	public static byte[] getBytesOfCharCode(String s, int charCode) {
		if (s == null || !getCharset(charCode).newEncoder().canEncode(s)) {
			return null;
		}
		// No terminating zero byte is added to the result.
		return s.getBytes(getCharset(charCode));
	}

	public static String unescapeXMLChars(String s) {
		if (s == null) {
			return null;
		}
		// &amp; is replaced last, so "&amp;lt;" becomes the literal "&lt;" and is not unescaped a
		// second time to "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
