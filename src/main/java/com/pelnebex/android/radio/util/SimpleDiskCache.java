/*
 * Keeps downloaded media on disk under hashed URL keys. A writer gets a CacheOutputStream from
 * openStream that fills a unique temp file. Closing that stream calls commit, which renames the
 * temp file over the entry, stamps it as fresh and trims the folder. getInputStream also refreshes
 * an entry's timestamp, so the last-modified time serves as the recency that trimToSize evicts by.
 * All access goes through the single instance returned by open().
 */
package com.pelnebex.android.radio.util;

import com.pelnebex.android.app.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Size-bounded disk cache of downloaded media, keyed by remote URL. Each entry is a plain file in
 * Constants.LRU_CACHE_DIR named by the SHA-1 of its key. An entry is written to a temp file and
 * appears only when its CacheOutputStream is closed. When the entries exceed
 * Constants.MAX_LRU_CACHE_SIZE the least recently used (last modified or read) are deleted.
 */
public class SimpleDiskCache {
	private static final String TEMP_SUFFIX = ".tmp";
	private static SimpleDiskCache sInstance;

	private final File mDir;
	private final long mMaxSize;

	private SimpleDiskCache(File dir, long maxSize) {
		mDir = dir;
		mMaxSize = maxSize;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// leftovers of downloads that never finished
				if (f.getName().endsWith(TEMP_SUFFIX)) {
					f.delete();
				}
			}
		}
	}

	/**
	 * The one shared cache.
	 */
	public static synchronized SimpleDiskCache open() throws IOException {
		if (sInstance == null) {
			File dir = new File(Constants.LRU_CACHE_DIR);
			// Testing isDirectory first means an existing folder is not an error; otherwise a
			// failing mkdirs leaves the cache unusable.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create cache folder " + dir);
			}
			sInstance = new SimpleDiskCache(dir, Constants.MAX_LRU_CACHE_SIZE);
		}
		return sInstance;
	}

	public synchronized boolean contains(String key) {
		return getFile(key).isFile();
	}

	/**
	 * Marks the entry as recently used. Throws FileNotFoundException when absent.
	 */
	public synchronized FileInputStream getInputStream(String key) throws IOException {
		File file = getFile(key);
		FileInputStream in = new FileInputStream(file);
		// The timestamp is touched only after the open succeeds. A missing entry therefore throws
		// FileNotFoundException with no side effect, and a read entry moves to the back of the
		// eviction order.
		file.setLastModified(System.currentTimeMillis());
		return in;
	}

	/**
	 * Returns a CacheOutputStream; the entry is stored when it is closed.
	 */
	public OutputStream openStream(String key) throws IOException {
		mDir.mkdirs();
		// The temp name starts with the key's hash and gets a unique suffix, so two writers of one
		// key never share a file; whichever stream closes last wins.
		File temp = File.createTempFile(hash(key), TEMP_SUFFIX, mDir);
		return new CacheOutputStream(this, new FileOutputStream(temp), temp, getFile(key));
	}

	/**
	 * Deletes every entry.
	 */
	public synchronized void resetCache() {
		// Temp files of writers still open are deleted too; their later close then fails the
		// rename and throws IOException.
		File[] files = mDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private synchronized void commit(File temp, File target) throws IOException {
		// Deleting first lets the rename replace an existing entry, since File.renameTo is
		// platform dependent about overwriting.
		target.delete();
		if (!temp.renameTo(target)) {
			// The failed temp file is removed so that it is not left counting toward the size.
			temp.delete();
			throw new IOException("Cannot store cache entry " + target);
		}
		target.setLastModified(System.currentTimeMillis());
		trimToSize();
	}

	private void trimToSize() {
		File[] files = mDir.listFiles();
		if (files == null) {
			return;
		}
		// Temp files of writes in progress count toward the total but are never deleted. Example:
		// limit 100, entries A 40 (oldest), B 50 and C 30 total 120; deleting A leaves 80 and the
		// loop stops.
		long size = 0;
		for (File f : files) {
			size += f.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		for (int i = 0; i < files.length && size > mMaxSize; i++) {
			if (!files[i].getName().endsWith(TEMP_SUFFIX)) {
				size -= files[i].length();
				files[i].delete();
			}
		}
	}

	private File getFile(String key) {
		return new File(mDir, hash(key));
	}

	private static String hash(String key) {
		try {
			// Produces the SHA-1 of the UTF-8 key as 40 lowercase hex characters. Both the
			// algorithm and the charset are required on every Java platform, so the catches only
			// wrap what cannot occur.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x formats a negative byte as its unsigned value, so each byte gives exactly
				// two characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes one cache entry; close() commits it.
	 */
	public static class CacheOutputStream extends FilterOutputStream {
		private final SimpleDiskCache mCache;
		private final File mTemp;
		private final File mTarget;
		private boolean mClosed;

		CacheOutputStream(SimpleDiskCache cache, OutputStream out, File temp, File target) {
			super(out);
			mCache = cache;
			mTemp = temp;
			mTarget = target;
		}

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			// FilterOutputStream would otherwise write the block one byte at a time; this override
			// forwards it whole.
			out.write(buffer, offset, length);
		}

		@Override
		public void close() throws IOException {
			// A second close neither closes the file nor commits again.
			if (mClosed) {
				return;
			}
			mClosed = true;
			// Flushes and closes the temp file before commit renames it; if this throws, commit is
			// skipped and the entry is not stored.
			super.close();
			mCache.commit(mTemp, mTarget);
		}
	}
}
