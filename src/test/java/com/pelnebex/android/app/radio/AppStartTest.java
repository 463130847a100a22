/*
 * Starts the main screen under Robolectric and checks what a first run sets up: the four tab
 * titles taken from the pager's adapter, an anonymous user name saved in the default preferences
 * and signed up with Parse, the shared image loader, and the channels stored on the current
 * installation.
 */
package com.pelnebex.android.app.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startShowsFourTabsAndSignsUpAnonymousUser() {
		MainActivity activity = TestSupport.startMain();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		String titles = "";
		// Every title gets a trailing comma, so four tabs give a string ending in a comma, as the
		// expected value shows.
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			titles += pager.getAdapter().getPageTitle(i) + ",";
		assertEquals("Stations,Channels,Recordings,Favorites,", titles);

		String saved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("USER_NAME", null);
		assertTrue(saved.startsWith("_ANONY_"));
		assertEquals(saved, ParseUser.getCurrentUser().getUsername());
		assertTrue(ParseUser.getCurrentUser().getObjectId() != null);
		final List<ParseUser> shared = new ArrayList<ParseUser>();
		// A login with this literal password is expected to fail; the callback records the user it
		// is given, which must be null.
		ParseUser.logInInBackground(saved, "PASSWORD", new LogInCallback() {
			public void done(ParseUser user, ParseException e) {
				shared.add(user);
			}
		});
		// Runs the queued background work so the callback has fired before the list is checked.
		TestSupport.idle();
		assertEquals(Arrays.asList((ParseUser) null), shared);
		assertTrue(RadioApplication.mImageLoader != null);
		assertEquals(Arrays.asList("English"), ParseInstallation.getCurrentInstallation().get("channels"));
	}
}
