/*
 * Tests rely on the stubbed backends delivering their callbacks through the main looper, so a test
 * must call idle after any step whose answer is posted there; startMain already does this once
 * after setup. Media is registered under the "media" authority and keeps only the last inserted
 * values in a static field that all tests share.
 */
package com.pelnebex.android.app.radio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;

import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;
import com.parse.ParseObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/** Shared steps of the tests: run the main looper, start the main screen, save streams as the app does. */
public class TestSupport {

	public static void idle() {
		// Runs the tasks waiting on the main looper, which is where Parse.post and the Request
		// stub deliver their callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static MainActivity startMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idles once so that callbacks posted while the activity was created, started and resumed
		// have run before the test looks at the screen.
		idle();
		return activity;
	}

	/** The list fragment that the main screen's page at position holds in its container. */
	public static ListFragment list(MainActivity main, int position, int container) {
		// The tag has the form FragmentPagerAdapter gives its pages by default,
		// "android:switcher:" + pager id + ":" + position, so position 0 finds the first page; a
		// page not yet created gives null here and the call on it throws NullPointerException.
		return (ListFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":"
				+ position).getChildFragmentManager().findFragmentById(container);
	}

	/** Saves a Stream row through the app's own ParseHelper; parent may be null. */
	public static ParseObject saveStream(String name, String type, String language, String parent) {
		Stream stream = new Stream();
		stream.setName(name);
		stream.setStreamType(type);
		stream.setLanguage(language);
		stream.setParentChannel(parent);
		stream.setAuthor("tester");
		stream.setUrl("http://127.0.0.1/" + name);
		return new ParseHelper().makeParseObjectFromStreamAndSave(stream);
	}

	/** The device's media store (Robolectric has none): keeps the row inserted. */
	public static class Media extends ContentProvider {
		/**
		 * Static so a test can read what the code under test inserted; it holds only the last
		 * insert and nothing here clears it, so it carries over between tests.
		 */
		static ContentValues row;

		public static void register() {
			// ShadowContentResolver then routes every URI with the authority "media", such as
			// MediaStore's content URIs, to this instance.
			ShadowContentResolver.registerProviderInternal("media", new Media());
		}

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			row = values;
			return Uri.withAppendedPath(uri, "1");
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
