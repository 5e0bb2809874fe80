package org.jenerateit.util;

public final class StringTools {

	private StringTools() {
	}

	/**
	 * @return <code>true</code> if the string holds non-blank text
	 */
	public static boolean isText(String s) {
		// null and whitespace-only give false. trim drops only characters up to U+0020, so other
		// Unicode spaces count as text.
		return s != null && s.trim().length() > 0;
	}
}
