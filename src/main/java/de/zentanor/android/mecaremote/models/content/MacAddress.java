/*
 * Pairs a display name with an address value string.
 */
package de.zentanor.android.mecaremote.models.content;

public class MacAddress {
	public String name;
	public String value;

	public MacAddress(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
