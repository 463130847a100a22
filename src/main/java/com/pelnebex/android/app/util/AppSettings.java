/*
 * Holds one process-wide instance whose row display settings keep the defaults below, since
 * nothing in this class changes them.
 */
package com.pelnebex.android.app.util;

/**
 * Display settings of the stream rows, one shared instance.
 */
public class AppSettings {
	public enum StatusSize { ExtraSmall, Small, Medium, Large, ExtraLarge }

	/**
	 * Created when the class loads, so get() never returns null and needs no locking.
	 */
	private static final AppSettings sInstance = new AppSettings();

	private StatusSize mStatusSize = StatusSize.Medium;
	private boolean mDownloadFeedImages = true;
	private int mBorderColor = 0xff33b5e5;

	public static AppSettings get() {
		return sInstance;
	}

	public StatusSize getCurrentStatusSize() {
		return mStatusSize;
	}

	public boolean downloadFeedImages() {
		return mDownloadFeedImages;
	}

	/**
	 * ARGB colour of the row's left border.
	 */
	public int getCurrentBorderColor() {
		return mBorderColor;
	}
}
