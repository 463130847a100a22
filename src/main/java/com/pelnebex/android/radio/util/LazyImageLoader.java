/*
 * Downloads images for ImageViews on a two-thread pool and keeps decoded bitmaps in an LRU memory
 * cache. displayImage records the latest URL for the view. It then either shows a cached bitmap at
 * once or clears the view and queues a download. The downloaded bitmap is cached and handed back
 * to the main thread, which sets it only if the view still maps to that URL.
 */
package com.pelnebex.android.radio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.pelnebex.android.app.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews on a background thread, keeping the decoded bitmaps in
 * a small memory cache. A view shows only the image of the URL it was last given.
 */
public class LazyImageLoader {
	private static final String tag = "LazyImageLoader";

	/**
	 * Entries are sized by bitmap byte count, so the limit is 4 MiB of pixel data, not an entry
	 * count.
	 */
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/**
	 * Weak keys let views that are gone be collected without explicit removal; the latest put for
	 * a view is what the main-thread check compares against.
	 */
	private final Map<ImageView, String> mViewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public void displayImage(final String url, final ImageView view) {
		mViewUrls.put(view, url);
		Bitmap cached = mCache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		// Clears any older image, so a reused view never shows its previous bitmap while its own
		// image loads.
		view.setImageDrawable(null);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				// A failed or undecodable download leaves the view empty and caches nothing, so
				// the next call tries again.
				if (bitmap == null) {
					return;
				}
				mCache.put(url, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A view given another URL while this download ran fails the check and
						// keeps its newer image.
						if (url.equals(mViewUrls.get(view))) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(Constants.HTTP_TIMEOUT);
			conn.setReadTimeout(Constants.HTTP_TIMEOUT);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(tag, "Cannot load " + url + ": " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
