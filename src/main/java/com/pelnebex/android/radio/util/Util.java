/*
 * Removes characters that are unsafe in a file name prefix.
 */
package com.pelnebex.android.radio.util;

/**
 * Small string helpers.
 */
public class Util {
	/**
	 * Makes a name safe as a file name prefix: whitespace, control characters, the characters
	 * file systems refuse (/ \ : * ? " < > |) and % (the result goes into a format pattern) are
	 * dropped; "_" is kept. null gives "".
	 */
	public static String trim(String s) {
		if (s == null) {
			return "";
		}
		// For example, "Jazz FM: 100%" becomes "JazzFM100".
		return s.replaceAll("[\\s\\p{Cntrl}/\\\\:*?\"<>|%]", "");
	}
}
