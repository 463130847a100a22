/*
 * Robolectric tests of accounts, settings and backup. They drive MainActivity and
 * CleverPreferenceActivity as a user would and check the outcome through Parse users, the
 * installation and queries. Helpers open settings from the menu, tap its rows, read stream names
 * from a tab's list and run queries to completion. TestSupport.idle lets queued background and
 * main-thread work finish before each check. Tests share application and Parse state, so some
 * compare counts rather than absolute numbers.
 */
package com.pelnebex.android.app.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnebex.android.app.radio.beans.Stream;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	private static RadioApplication app() {
		return (RadioApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Selecting the menu item only starts an activity; the intent it started is taken from the
	 * shadow and used to build and fully set up the settings screen.
	 */
	private static CleverPreferenceActivity openSettings(MainActivity main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(CleverPreferenceActivity.class, intent).setup().get();
	}

	/** Taps the settings row at position, as the user does. */
	private static void tap(CleverPreferenceActivity settings, int position) {
		ListView list = settings.getListView();
		// performItemClick counts header views, so they are added to turn a preference index into
		// a list position.
		list.performItemClick(null, position + list.getHeaderViewsCount(), 0);
		TestSupport.idle();
	}

	private static String names(MainActivity main, int position, int container) {
		ListAdapter rows = TestSupport.list(main, position, container).getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++)
			names.add(((Stream) rows.getItem(i)).getName());
		return names.toString();
	}

	private static List<ParseObject> users(String key, Object value) {
		final List<ParseObject> found = new ArrayList<ParseObject>();
		// findInBackground only queues the query; idle runs it, so found is filled before the
		// method returns.
		new ParseQuery<ParseObject>("_User").whereEqualTo(key, value).findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				found.addAll(objects);
			}
		});
		TestSupport.idle();
		return found;
	}

	private static Object channels() {
		return ParseInstallation.getCurrentInstallation().get("channels");
	}

	// J1-J6: a later start with no kept current user (preferences restored onto a new install) logs the saved
	// user in again (no new sign-up); with "stop notifications" set the stored installation leaves the push channel
	@Test
	public void laterStartLogsSavedUserInAndHonoursStopNotifications() {
		// Lets the start-up sign-up finish, so that a current user exists.
		TestSupport.idle();
		String firstId = ParseUser.getCurrentUser().getObjectId();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_stop_notifications", true).commit();
		// Deleting the file that keeps the current user leaves the preferences without a stored
		// user; the assertion checks that the file existed.
		assertTrue(new File(app().getFilesDir(), "parse_current_user").delete());

		app().onCreate();
		TestSupport.idle();
		assertEquals(firstId, ParseUser.getCurrentUser().getObjectId());
		assertSame(ParseUser.getCurrentUser(), app().getCurrentUser());
		// Exactly one user carries the first id, so no second account was created.
		assertEquals(1, users("objectId", firstId).size());
		// The channel list is empty because the preference set before the restart asks for no
		// notifications.
		assertEquals(new ArrayList<Object>(), channels());
	}

	// J79, J80: settings from the menu; choosing French instead of English changes the summary and the stations shown
	@Test
	public void chosenLanguagesChangeSummaryAndStationList() {
		TestSupport.saveStream("Radio London", "station", "English", null);
		TestSupport.saveStream("Radio Paris", "station", "French", null);
		TestSupport.saveStream("Radio World", "station", "All", null);
		MainActivity main = TestSupport.startMain();
		// Only the "All" and English stations show at first.
		assertEquals("[Radio World, Radio London]", names(main, 0, R.id.station_list_container));
		CleverPreferenceActivity settings = openSettings(main);
		assertEquals("All,English", settings.findPreference("pref_languages").getSummary());

		// Row 0 is the languages preference; its multi-choice dialog becomes the latest
		// AlertDialog.
		tap(settings, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The clicks toggle the first two entries; the expected summary shows English replaced by
		// French.
		dialog.getListView().performItemClick(null, 0, 0);
		dialog.getListView().performItemClick(null, 1, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("All,French", settings.findPreference("pref_languages").getSummary());
		// A freshly started main screen reads the new languages.
		assertEquals("[Radio World, Radio Paris]", names(TestSupport.startMain(), 0, R.id.station_list_container));
	}

	// J81: checking "stop notifications" unsubscribes the push channel, unchecking subscribes again
	@Test
	public void stopNotificationsUnsubscribesAndSubscribes() {
		CleverPreferenceActivity settings = openSettings(TestSupport.startMain());
		// Row 1 is the stop-notifications checkbox, and each tap flips it.
		tap(settings, 1);
		assertEquals(new ArrayList<Object>(), channels());
		tap(settings, 1);
		assertEquals(Arrays.asList("English"), channels());
	}

	// J82: "stop on headset removal" is on by default; unchecked, unplugging the headset no longer stops playing
	// (main screens of earlier tests may still listen: compare counts)
	@Test
	public void headsetRemovalStopsOnlyWhileTheSettingIsOn() {
		MainActivity main = TestSupport.startMain();
		CleverPreferenceActivity settings = openSettings(main);
		assertTrue(((CheckBoxPreference) settings.findPreference("pref_stop_onheadset_remove")).isChecked());
		Stream stream = new Stream();
		stream.setName("Radio London");
		stream.setStreamType("station");
		// A local broadcast asks to play one station, so that a later noisy-audio broadcast has
		// playback to stop.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("ACTION").putExtra("ACTION", "PLAY")
				.putParcelableArrayListExtra("STREAM_LIST", new ArrayList<Stream>(Arrays.asList(stream))));
		TestSupport.idle();
		int stops = unplug();
		// Row 2 unchecks the setting; stop requests from earlier screens still count, so one fewer
		// is expected.
		tap(settings, 2);
		assertEquals(stops - 1, unplug());
	}

	private static int unplug() {
		app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		TestSupport.idle();
		int stops = 0;
		// Drains every service start queued since the last drain and counts as a stop each one
		// whose ACTION extra is 0.
		for (Intent stop; (stop = shadowOf(app()).getNextStartedService()) != null;)
			stops += stop.getIntExtra("ACTION", -1) == 0 ? 1 : 0;
		return stops;
	}

	// J83, J85: Facebook log-in links the user, thanks a new link, copies the profile; the menu then offers Manage uploads;
	// a second log-in of the linked user thanks no more
	@Test
	public void facebookLoginLinksThanksAndCopiesProfile() {
		MainActivity main = TestSupport.startMain();
		String id = ParseUser.getCurrentUser().getObjectId();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
		TestSupport.idle();
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Thank you", shadowOf(thanks).getTitle());
		// The profile copy stores fbId equal to the user's object id here, and the user name
		// becomes "fb_" plus that id.
		List<ParseObject> stored = users("fbId", id);
		assertEquals(1, stored.size());
		assertEquals(id, stored.get(0).getObjectId());
		assertEquals("fb_" + id, stored.get(0).getString("username"));
		assertTrue(ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()));
		RoboMenu menu = new RoboMenu(main);
		// A freshly started main screen builds the menu, which offers Manage uploads to the linked
		// user.
		TestSupport.startMain().onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_manageuploads).isVisible());

		thanks.dismiss();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
		TestSupport.idle();
		// getLatestAlertDialog still returns the dismissed thanks when no new dialog opens, so
		// "not showing" means no second thank-you.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	// J3, J85: the Facebook-linked user (renamed by the profile copy) is still the current user on a later start,
	// and the Favorites tab lists its favourites
	@Test
	public void facebookUserStaysCurrentOnLaterStart() {
		MainActivity main = TestSupport.startMain();
		String id = ParseUser.getCurrentUser().getObjectId();
		ParseObject favorite = new ParseObject("Favorites");
		favorite.put("parseUser", ParseUser.getCurrentUser());
		favorite.put("Stream", TestSupport.saveStream("Jazz", "station", "English", null));
		// The favourite is owned by the current user before the log-in renames it.
		favorite.saveInBackground();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
		TestSupport.idle();

		app().onCreate();
		TestSupport.idle();
		assertEquals(id, app().getCurrentUser().getObjectId());
		assertTrue(ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()));
		main = TestSupport.startMain();
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
		TestSupport.idle();
		assertEquals("[Jazz]", names(main, 3, R.id.favorite_list_container));
	}

	// J85: a user already holding the Facebook user name is logged in instead, nothing copied, only with this install's
	// own password (the old shared one opens it no more); a log-in as that user then copies the profile onto it
	@Test
	public void facebookLoginWithTakenUserNameLogsInAsThatUser() {
		MainActivity main = TestSupport.startMain();
		String id = ParseUser.getCurrentUser().getObjectId();
		ParseUser existing = new ParseUser();
		existing.setUsername("fb_" + id);
		existing.setPassword("PASSWORD");
		existing.saveInBackground();
		// Delivers a log-in result directly. The existing account's password differs from this
		// install's, so the current user stays the same.
		main.onActivityResult(64206, Activity.RESULT_OK, new Intent());
		TestSupport.idle();
		assertEquals(id, ParseUser.getCurrentUser().getObjectId());

		// Gives the existing account this install's stored password, so the next result logs in as
		// that account.
		existing.setPassword(PreferenceManager.getDefaultSharedPreferences(app()).getString("USER_PASSWORD", null));
		existing.saveInBackground();
		main.onActivityResult(64206, Activity.RESULT_OK, new Intent());
		TestSupport.idle();
		assertEquals(existing.getObjectId(), ParseUser.getCurrentUser().getObjectId());
		// Nothing was copied for the original id.
		assertEquals(0, users("fbId", id).size());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
		TestSupport.idle();
		// A menu log-in now copies the profile onto the existing account, keyed by that account's
		// own id.
		assertEquals(existing.getObjectId(), users("fbId", existing.getObjectId()).get(0).getObjectId());
	}

	// J84: the log-in result links the current user and copies the profile
	@Test
	public void facebookResultLinksAndCopiesProfile() {
		MainActivity main = TestSupport.startMain();
		String id = ParseUser.getCurrentUser().getObjectId();
		main.onActivityResult(64206, Activity.RESULT_OK, new Intent());
		TestSupport.idle();
		assertTrue(ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()));
		assertEquals("fb_" + id, users("fbId", id).get(0).getString("username"));
	}

	/** The app's agent, noting which preference files a backup reads (the file copying itself is native). */
	public static class NotingAgent extends RadioBackupHelper {
		/**
		 * Holds the names in call order, duplicates included.
		 */
		final List<String> read = new ArrayList<String>();

		@Override
		public File getSharedPreferencesPath(String name) {
			read.add(name);
			return super.getSharedPreferencesPath(name);
		}
	}

	// J89: the manifest's backup agent backs up the default preferences and SETTINGS
	@Test
	public void backupAgentBacksUpPreferenceFiles() throws Exception {
		assertEquals(RadioBackupHelper.class.getName(), app().getApplicationInfo().backupAgentName);
		NotingAgent agent = Robolectric.setupBackupAgent(NotingAgent.class);
		// A null old state means a first backup; the new state goes to a file in the app's files
		// folder.
		agent.onBackup(null, BackupDataOutputFactory.newInstance(), ParcelFileDescriptor.open(new File(app().getFilesDir(), "state"),
				ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
		// The default preferences file is named after the package, and the order of the two files
		// matters in this comparison.
		assertEquals(Arrays.asList(app().getPackageName() + "_preferences", "SETTINGS"), agent.read);
	}
}
