/*
 * Uploads one media file with a single blocking HTTP PUT and, once the server answers with a 2xx
 * status, stores the file's public URL on the Stream. The constructor reads the base URL once from
 * the default shared preferences and removes one trailing slash before the bucket path is
 * appended.
 */
package com.pelnebex.android.app.radio.helper;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.io.Files;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.util.Constants;
import com.pelnebex.android.app.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Uploads media files to the storage service. The base URL is the default shared preference
 * "GCS_URL", Constants.GCS_URL when unset.
 */
public class GoogleHelper {
	private static final String tag = "GoogleHelper";
	private static final String ROOT_FOLDER = "podcasts";

	/**
	 * Only one trailing slash is removed, so a value ending in two slashes keeps one.
	 */
	private String baseUrl;

	public GoogleHelper(Context ctx) {
		baseUrl = PreferenceManager.getDefaultSharedPreferences(ctx).getString("GCS_URL", Constants.GCS_URL);
		if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
	}

	/**
	 * PUTs the file to "<base>/<country>.pelnebex.com/podcasts/<name>" and blocks until the
	 * answer; on success the stream's url becomes the file's public URL.
	 */
	public void upload(File mediaFile, Stream stream) throws IOException {
		// A locale without a country (an empty code) falls back to "US", so the bucket path always
		// has a country part.
		String country = Locale.getDefault().getCountry();
		if (country == null || country.length() == 0) {
			country = "US";
		}
		String path = new FileUtil().getUploadBucketName(mediaFile.getAbsolutePath(), ROOT_FOLDER, country);
		// Uri.encode escapes every reserved character except "/", so folder separators survive
		// while spaces and similar characters in the file name become percent escapes.
		String publicUrl = baseUrl + Uri.encode(path, "/");
		Log.d(tag, "Uploading " + mediaFile + " to " + publicUrl);

		HttpURLConnection conn = (HttpURLConnection) new URL(publicUrl).openConnection();
		try {
			conn.setConnectTimeout(Constants.HTTP_TIMEOUT);
			conn.setReadTimeout(Constants.HTTP_TIMEOUT);
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			// Fixed-length streaming sends the body without buffering the whole file in memory,
			// which is why it needs the exact byte count up front.
			conn.setFixedLengthStreamingMode((int) mediaFile.length());
			conn.setRequestProperty("Content-Type", "audio/mpeg");
			OutputStream out = conn.getOutputStream();
			try {
				Files.copy(mediaFile, out);
			} finally {
				out.close();
			}
			// Reading the response code waits for the server's answer. Any status outside 200..299
			// becomes an IOException, and the stream's URL is left unchanged.
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("Upload failed with HTTP " + code + " for " + publicUrl);
			}
		} finally {
			conn.disconnect();
		}
		// Reached only after a successful upload, since every failure above throws.
		stream.setUrl(publicUrl);
	}
}
