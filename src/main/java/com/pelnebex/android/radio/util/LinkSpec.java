package com.pelnebex.android.radio.util;

/**
 * A data class for navigating spannables, it specifies a start cursor, an end cursor,
 * and a link URI.
 */
class LinkSpec {
	/**
	 * Fields are package-private and are read and written directly by classes in this package.
	 */
	String url;
	int    start;
	int    end;
}
