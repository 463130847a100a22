// Stand-in for the Crashlytics SDK (crash reporting is not rebuilt here): start does nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	public static void start(Context context) {
	}
}
