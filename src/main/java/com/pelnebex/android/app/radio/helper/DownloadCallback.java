/*
 * Callback that receives whether a finished transfer completed.
 */
package com.pelnebex.android.app.radio.helper;

/**
 * Told by the service's worker threads whether a download, record or upload completed.
 */
public interface DownloadCallback {
	void done(boolean completed);
}
