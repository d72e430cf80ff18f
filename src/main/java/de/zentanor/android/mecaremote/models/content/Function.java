package de.zentanor.android.mecaremote.models.content;

/**
 * Plain title and value pair; both fields are public and can be reassigned by callers.
 */
public class Function {

	public String title;
	public String value;

	public Function(String title, String value) {
		this.title = title;
		this.value = value;
	}
}
