// Stand-in for AdMob's legacy AdView (ads are not rebuilt here): the app only destroys it.
package com.google.ads;

public class AdView {
	/**
	 * Does nothing here; AdMob's AdView frees its ad resources.
	 */
	public void destroy() {
	}
}
