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

	/**
	 * Two links are the same when their addresses are, whatever their titles.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Function && java.util.Objects.equals(value, ((Function) o).value);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(value);
	}
}
