// Replacement of the Parse SDK's ParseAnalytics for this app: nothing is tracked.
package com.parse;

import android.content.Intent;

public class ParseAnalytics {

	public static void trackAppOpened(Intent intent) {
	}
}
