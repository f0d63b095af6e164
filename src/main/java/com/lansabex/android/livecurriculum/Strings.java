/*
 * Holds a static helper that escapes text for XML.
 */
package com.lansabex.android.livecurriculum;

public class Strings {

	/**
	 * Makes a value safe as XML element content. A null value gives "", an empty element.
	 */
	public static String xmlifyContent(String s) {
		if (s == null) {
			return "";
		}
		// The & is replaced first, so the ampersands of the entities added after it are not
		// escaped twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
}
