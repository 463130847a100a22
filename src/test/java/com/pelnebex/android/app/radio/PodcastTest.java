/*
 * Robolectric tests drive the podcast flows end to end. A channel's record button or the record
 * menu opens the podcast dialog, the recordings tab's row menu opens the upload dialog, and each
 * finished upload becomes a public_channel_file row in the backend. RadioService never runs by
 * itself here: started-service intents queue up in the shadow application until deliver hands them
 * to the single controller in the service field, so a test calls deliver after each click that
 * must reach the service. Uploads go to a LocalStorageServer whose base URL useStorage stores as
 * GCS_URL. fetch reads the stored bytes back so they can be compared with what write put into the
 * recordings folder.
 */
package com.pelnebex.android.app.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.google.storage.LocalStorageServer;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.radio.channels.ChannelFilesListAdapter;
import com.pelnebex.android.app.radio.podcast.PodcastCreatorDialogFragment;
import com.pelnebex.android.app.util.Constants;
import com.pelnebex.android.radio.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Podcast record/upload dialogs, uploads through RadioService (actions 4, 9) and ManageUploadActivity. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built once per test instance, so every intent that deliver passes on reaches the same
	 * service object, and its state carries over between startCommand calls.
	 */
	ServiceController<RadioService> service = Robolectric.buildService(RadioService.class).create();

	/** J15, J65 (not linked), J67, J68, J73; S15: the menu's dialog offers all channels after a channel's dialog. */
	@Test
	public void recordMenuOffersLogonThenPodcastDialogOfPublicChannels() {
		// Three public channels and one private one are saved. The asserts below show that the
		// channel row's dialog lists only Talk and the menu's dialog lists Talk and Jazz, so
		// Kultur and Mine never appear.
		TestSupport.saveStream("Talk", "public_channel", "English", null);
		TestSupport.saveStream("Jazz", "public_channel", "All", null);
		TestSupport.saveStream("Kultur", "public_channel", "German", null);
		TestSupport.saveStream("Mine", "private_channel", "English", null);
		MainActivity main = TestSupport.startMain();

		// channelRow renders the first data row of page 1, Talk here; its record button opens a
		// dialog limited to that channel.
		channelRow(main).findViewById(R.id.chnlBtnRecord).performClick();
		step();
		Dialog channelDialog = ShadowDialog.getLatestDialog();
		assertEquals("Talk,", spinnerNames(channelDialog));
		// Drains the started-service queue so that the next actions() call sees only what Cancel
		// starts.
		actions();
		click(channelDialog, R.id.btnPodcastCancel1);
		assertFalse(channelDialog.isShowing());
		// Cancel in the podcast dialog starts the service with ACTION 0.
		assertEquals(0, actions().get(0).getIntExtra("ACTION", -1));

		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_record));
		step();
		Dialog logon = ShadowDialog.getLatestDialog();
		click(logon, R.id.btnAnonymousLogon);
		assertFalse(logon.isShowing());
		// The anonymous choice is kept in the SETTINGS preferences under USER_ANON_PODCAST.
		assertTrue(main.getSharedPreferences("SETTINGS", 0).getBoolean("USER_ANON_PODCAST", false));
		assertEquals("Talk,Jazz,", spinnerNames(ShadowDialog.getLatestDialog()));
	}

	/** J15, J68-J72, J44, J41, J96: record from a channel, upload, and the file shows under its channel. */
	@Test
	public void channelPodcastIsRecordedUploadedAndShownUnderItsChannel() throws Exception {
		useStorage();
		ParseObject talk = TestSupport.saveStream("Talk", "public_channel", "English", null);
		MainActivity main = TestSupport.startMain();
		// Registered before recording starts, so the RECORDING_COMPLETE broadcast cannot be
		// missed.
		List<String> events = serviceEvents();
		channelRow(main).findViewById(R.id.chnlBtnRecord).performClick();
		step();
		Dialog dialog = ShadowDialog.getLatestDialog();

		ShadowChoreographer.setPaused(true); // the ring's frames follow the clock
		click(dialog, R.id.btnPodcastStart);
		// After thirty seconds of looper time the count-up reads 00:30 and the count-down 01:30,
		// so both counters share a two-minute span (30 + 90 = 120 s).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("00:30", text(dialog, R.id.tvPodcastCountUp));
		assertEquals("01:30", text(dialog, R.id.tvPodcastCountDown));
		float ring = ((HoloCircularProgressBar) dialog.findViewById(R.id.holoCircularProgressBar1)).getProgress();
		assertTrue(ring > 0 && ring < 1);
		// The Start click queued a service intent; delivering it lets RadioService record, and it
		// later broadcasts RECORDING_COMPLETE.
		deliver();
		waitUntil(() -> events.contains("RECORDING_COMPLETE"));
		File[] recorded = recordDir().listFiles();
		assertEquals(1, recorded.length);
		// The recording's name is the trimmed, lower-cased username, an underscore, then a
		// timestamp starting with 20.
		assertTrue(recorded[0].getName().startsWith(Util.trim(ParseUser.getCurrentUser().getUsername().toLowerCase()) + "_20"));
		// Overwrites the file with bytes unique to its name, so the uploaded copy can be compared
		// byte for byte.
		byte[] voice = write(recorded[0]); // what the mic recorded

		click(dialog, R.id.btnPodcastStop);
		ShadowChoreographer.setPaused(false);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvPodcastPostRecordingMsg).getVisibility());
		// Broadcast hides the record section (llRecord) and moves on to the naming and upload
		// step.
		click(dialog, R.id.btnPodcastBroadcast);
		assertEquals(View.GONE, dialog.findViewById(R.id.llRecord).getVisibility());
		((TextView) dialog.findViewById(R.id.edPodcastName)).setText("Morning show");
		click(dialog, R.id.btnPodcastUpload);
		// llThanks shows as soon as Upload is clicked, before the service has handled the upload
		// intent.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.llThanks).getVisibility());
		deliver();
		// The row appears only after deliver hands the upload intent to the service, so the
		// backend is polled.
		waitUntil(() -> files().size() == 1);

		ParseObject row = files().get(0);
		assertEquals("Morning show", row.getString("name"));
		// An anonymous podcast is stored with _ANONY_ as its author instead of the username.
		assertEquals("_ANONY_", row.getString("author"));
		assertEquals(talk.getObjectId(), row.getString("parentStreamId"));
		assertEquals("English", row.getString("language"));
		// The stored URL serves exactly the bytes that were written into the recording.
		assertArrayEquals(voice, fetch(row.getString("url")));
		assertNull(main.getCurrentStream());
		// A fresh main screen renders the channel row again, and its file strip now has the upload
		// at index 0.
		AdapterView<?> strip = (AdapterView<?>) channelRow(TestSupport.startMain()).findViewById(R.id.listview);
		assertEquals("Morning show", ((ChannelFilesListAdapter) strip.getAdapter()).getStreamAtIndex(0).getName());
	}

	/** J24 (not linked, then linked), J74, J75 (rename keeps the date suffix; same name keeps the file), J41; S5. */
	@Test
	public void recordingUploadAsksForFacebookThenUploadsEachOwnFile() throws Exception {
		useStorage();
		ParseObject talk = TestSupport.saveStream("Talk", "public_channel", "English", null);
		// Names follow the prefix_timestamp.crm pattern that uploadMenu matches with name + "_20".
		File morning = new File(recordDir(), "morning_2024-01-02_10-00-00.crm");
		File night = new File(recordDir(), "night_2024-01-03_22-00-00.crm");
		// mkdirs must run before write, which needs the folder to exist.
		recordDir().mkdirs();
		byte[] morningBytes = write(morning), nightBytes = write(night);
		MainActivity main = TestSupport.startMain();

		// With no linked login, the first attempt only shows the Login Alert. Accepting it leaves
		// a current user, and the second attempt opens the upload dialog.
		uploadMenu(main, "morning");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login Alert", shadowOf(alert).getTitle());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		step();
		String user = ParseUser.getCurrentUser().getUsername();

		uploadMenu(main, "morning");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The name field starts with the file's prefix, without the timestamp or extension.
		assertEquals("morning", text(dialog, R.id.edPodcastName));
		assertEquals("Talk,", spinnerNames(dialog));
		((TextView) dialog.findViewById(R.id.edPodcastName)).setText("evening news");
		click(dialog, R.id.btnPodcastUpload);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.llThanks).getVisibility());
		// Uploading under a new name renames the file on storage: the space is dropped and the
		// suffix kept, so morning becomes eveningnews with the same timestamp.
		assertFalse(morning.exists());
		assertTrue(new File(recordDir(), "eveningnews_2024-01-02_10-00-00.crm").exists());
		deliver();
		waitUntil(() -> files().size() == 1);

		// night is uploaded under its own name; the final assert shows that this leaves its file
		// in place.
		uploadMenu(main, "night");
		click(ShadowDialog.getLatestDialog(), R.id.btnPodcastUpload);
		deliver();
		waitUntil(() -> files().size() == 2);
		for (ParseObject row : files()) {
			assertEquals(user, row.getString("author"));
			assertEquals(talk.getObjectId(), row.getString("parentStreamId"));
			// Rows are matched to files by name, because the query's order is not relied on.
			byte[] expected = row.getString("name").equals("eveningnews") ? morningBytes : nightBytes;
			assertArrayEquals(row.getString("name"), expected, fetch(row.getString("url")));
		}
		assertTrue(night.exists());
	}

	/** J41, J75: after a cancelled podcast recording, a recording's upload sends the recording's own bytes. */
	@Test
	public void recordingUploadAfterCancelledPodcastSendsTheRecording() throws Exception {
		useStorage();
		TestSupport.saveStream("Talk", "public_channel", "English", null);
		recordDir().mkdirs();
		byte[] morningBytes = write(new File(recordDir(), "morning_2024-01-02_10-00-00.crm"));
		MainActivity main = TestSupport.startMain();
		List<String> events = serviceEvents();
		// Record menu plus anonymous logon gives a podcast dialog with no linked user.
		Dialog podcast = anonymousPodcastDialog(main);
		click(podcast, R.id.btnPodcastStart);
		// The cancelled recording's intents are delivered too, so the service has already handled
		// a podcast recording before the upload.
		deliver();
		waitUntil(() -> events.contains("RECORDING_COMPLETE"));
		click(podcast, R.id.btnPodcastCancel1);
		deliver();

		// Logging in through the menu first lets the upload dialog open without the Login Alert.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
		step();
		uploadMenu(main, "morning");
		click(ShadowDialog.getLatestDialog(), R.id.btnPodcastUpload);
		deliver();
		waitUntil(() -> files().size() == 1);
		// The stored bytes are the morning file's, not anything left over from the cancelled
		// podcast.
		assertArrayEquals(morningBytes, fetch(files().get(0).getString("url")));
	}

	/** J66, J65 (linked), J77, J78: my uploads are listed with their date; a confirmed tap deletes the row. */
	@Test
	public void facebookChoiceLinksAndManageUploadsListsAndDeletesOwnFiles() {
		MainActivity main = TestSupport.startMain();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_record));
		step();
		Dialog logon = ShadowDialog.getLatestDialog();
		// Facebook logon stores USER_ANON_PODCAST as false, and the next record menu click goes
		// straight to the podcast dialog.
		click(logon, R.id.btnFacebookLogon);
		assertFalse(logon.isShowing());
		assertFalse(main.getSharedPreferences("SETTINGS", 0).getBoolean("USER_ANON_PODCAST", true));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_record));
		step();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnPodcastStart) != null);

		String user = ParseUser.getCurrentUser().getUsername();
		// One upload by the current user and one by another author; only the first may be listed.
		saveUpload("My show", user);
		saveUpload("Their show", "someone");
		// A new main screen is started so that its options menu is built after the login.
		main = TestSupport.startMain();
		// The PopupMenu only supplies a real Menu object for onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(main, main.findViewById(R.id.viewpager)).getMenu();
		main.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_manageuploads).isVisible());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_manageuploads));
		// Robolectric records the started activity without launching it, so it is built from the
		// recorded intent.
		ManageUploadActivity manage = Robolectric.buildActivity(ManageUploadActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		step();
		ListView list = manage.getListView();
		assertEquals(1, list.getAdapter().getCount());
		TwoLineListItem row = (TwoLineListItem) list.getAdapter().getView(0, null, list);
		assertEquals("My show", row.getText1().getText().toString());
		// The second line carries the upload's date and must not be empty.
		assertTrue(row.getText2().getText().length() > 0);

		// Tapping the row asks for confirmation; the positive button removes the row from both the
		// list and the backend.
		list.performItemClick(row, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		step();
		assertEquals(0, manage.getListView().getAdapter().getCount());
		// Only the other author's upload remains.
		assertEquals(1, files().size());
	}

	/** J72 rules: a channel is needed and the name needs 3 characters; S16: after the full 2 minutes Broadcast opens the select step. */
	@Test
	public void podcastNeedsChannelAndThreeCharacterNameAndStopsAfterTwoMinutes() {
		MainActivity main = TestSupport.startMain();
		Dialog dialog = anonymousPodcastDialog(main);
		click(dialog, R.id.btnPodcastStart);
		// 121 seconds is one second past the limit: the count-up stops at 02:00 and Stop is
		// hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals("02:00", text(dialog, R.id.tvPodcastCountUp));
		assertEquals(View.GONE, dialog.findViewById(R.id.btnPodcastStop).getVisibility());
		click(dialog, R.id.btnPodcastBroadcast);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.llSelect).getVisibility());
		// With no channel saved yet, Upload is refused with an alert asking for a category.
		click(dialog, R.id.btnPodcastUpload);
		assertEquals("Please select a category to continue", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(dialog, R.id.btnPodcastCancel2);

		// Once a channel exists, a new dialog can offer it.
		TestSupport.saveStream("Talk", "public_channel", "English", null);
		dialog = anonymousPodcastDialog(main);
		((TextView) dialog.findViewById(R.id.edPodcastName)).setText("ab");
		// A two-character name is refused with an alert that asks for more than 2 characters, and
		// the next step shows that abc passes.
		click(dialog, R.id.btnPodcastUpload);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("longer than 2"));
		((TextView) dialog.findViewById(R.id.edPodcastName)).setText("abc");
		click(dialog, R.id.btnPodcastUpload);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.llThanks).getVisibility());
	}

	/** J75 rules: a channel is needed and the name needs 2 characters; J76: Cancel closes the dialog. */
	@Test
	public void recordingUploadNeedsChannelAndTwoCharacterName() throws Exception {
		recordDir().mkdirs();
		write(new File(recordDir(), "morning_2024-01-02_10-00-00.crm"));
		MainActivity main = TestSupport.startMain();
		// Logging in first avoids the Login Alert.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
		step();
		uploadMenu(main, "morning");
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog, R.id.btnPodcastUpload);
		// This dialog reports the missing channel with a toast, where the podcast dialog uses an
		// alert.
		assertEquals("Please select a category", ShadowToast.getTextOfLatestToast());
		click(dialog, R.id.btnPodcastCancel2);
		assertFalse(dialog.isShowing());

		TestSupport.saveStream("Talk", "public_channel", "English", null);
		uploadMenu(main, "morning");
		dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edPodcastName)).setText("a");
		click(dialog, R.id.btnPodcastUpload);
		// A single character is refused with a toast, and the thanks panel stays hidden.
		assertEquals("Please enter a name for your recording", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, dialog.findViewById(R.id.llThanks).getVisibility());
	}

	/** J68: the dialog from the no-argument factory opens and offers all channels. */
	@Test
	public void podcastDialogFromFactoryOffersAllChannels() {
		TestSupport.saveStream("Talk", "public_channel", "English", null);
		MainActivity main = TestSupport.startMain();
		// newInstance() takes no channel, so the spinner lists every public channel; with one
		// saved, that is just Talk.
		PodcastCreatorDialogFragment.newInstance().show(main.getFragmentManager(), "Podcast Record");
		step();
		assertEquals("Talk,", spinnerNames(ShadowDialog.getLatestDialog()));
	}

	/**
	 * The logon dialog closes after the anonymous choice, so the latest dialog is then the podcast
	 * dialog.
	 */
	private Dialog anonymousPodcastDialog(MainActivity main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_record));
		step();
		click(ShadowDialog.getLatestDialog(), R.id.btnAnonymousLogon);
		return ShadowDialog.getLatestDialog();
	}

	/** Recordings tab: the row's menu, item 40 (Upload). */
	private static void uploadMenu(MainActivity main, String name) {
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
		// Page 2 is read only after switching to it, so that its fragment has been created.
		ListView list = tabList(main, 2);
		// Waits until the adapter holds at least one row besides headers and footers.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		// Clicks the toggle of every data row whose cached file name starts with name + "_20", so
		// morning matches morning_20… but not mornings_20…; if several rows match, the popup of
		// the last click is used.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			if (((Stream) list.getAdapter().getItem(i)).getCachedFileName().startsWith(name + "_20"))
				list.getAdapter().getView(i, null, list).findViewById(R.id.conversationToggle).performClick();
		// The item is picked by its order value rather than its title, and its listener is called
		// directly.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++)
			if (popup.getMenu().getItem(i).getOrder() == 40)
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
		step();
	}

	/**
	 * Saves a public_channel_file row for the given author without any file or URL, the way a
	 * finished upload is listed.
	 */
	private static void saveUpload(String name, String author) {
		Stream stream = new Stream();
		stream.setName(name);
		stream.setAuthor(author);
		stream.setStreamType("public_channel_file");
		stream.setLanguage("English");
		new ParseHelper().makeParseObjectFromStreamAndSave(stream);
	}

	private void useStorage() throws IOException {
		// The base URL returned by the server replaces GCS_URL in the default preferences, so
		// uploads in this test go to that server.
		String base = new LocalStorageServer().start(0);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("GCS_URL", base).commit();
	}

	/**
	 * Records the ACTION extra of every local broadcast with the ACTION intent action, in arrival
	 * order; the receiver stays registered for the rest of the test.
	 */
	private List<String> serviceEvents() {
		final List<String> events = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getStringExtra("ACTION"));
			}
		}, new IntentFilter("ACTION"));
		return events;
	}

	/**
	 * Finds a page's fragment by the tag FragmentPagerAdapter gives it, android:switcher:<pager
	 * id>:<page>, after a looper step so the page exists.
	 */
	private static ListView tabList(MainActivity main, int page) {
		step();
		return (ListView) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page).getView().findViewById(android.R.id.list);
	}

	private static View channelRow(MainActivity main) {
		ListView list = tabList(main, 1);
		// Renders the first row after the headers, the first channel.
		return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
	}

	/**
	 * Appends each stream name followed by a comma, so Talk and Jazz give "Talk,Jazz,".
	 */
	private static String spinnerNames(Dialog dialog) {
		Spinner spinner = (Spinner) dialog.findViewById(R.id.parentCategorySpinner);
		String names = "";
		for (int i = 0; i < spinner.getCount(); i++)
			names += ((Stream) spinner.getItemAtPosition(i)).getName() + ",";
		return names;
	}

	private static File recordDir() {
		// Marks external storage as mounted on every call, so the folder can be used before any
		// file is written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
		return new File(Environment.getExternalStorageDirectory(), Constants.RECORD_DIR);
	}

	private static byte[] write(File file) throws IOException {
		// The content depends on the file name, so two files never share bytes and a mixed-up
		// upload fails the comparison.
		byte[] bytes = ("sound of " + file.getName()).getBytes("UTF-8");
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	/**
	 * Reads the whole response body and closes the stream even when reading fails.
	 */
	private static byte[] fetch(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The backend's public_channel_file rows. */
	private static List<ParseObject> files() {
		// findInBackground fills rows only while step runs the looper. The list may still be short
		// if the query has not finished, so callers that expect a count poll it through waitUntil.
		final List<ParseObject> rows = new ArrayList<ParseObject>();
		new ParseQuery<ParseObject>("Stream").whereEqualTo("type", "public_channel_file")
				.findInBackground(new FindCallback<ParseObject>() {
					public void done(List<ParseObject> objects, ParseException e) {
						rows.addAll(objects);
					}
				});
		step();
		return rows;
	}

	/**
	 * Pops every queued started-service intent, so each call returns only those started since the
	 * previous call.
	 */
	private List<Intent> actions() {
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			intents.add(i);
		return intents;
	}

	/** Hands the started-service intents to one running RadioService, as the system does. */
	private void deliver() {
		// withIntent reuses the one controller, so the service is created once and only
		// onStartCommand runs again for each intent.
		for (Intent i : actions())
			service.withIntent(i).startCommand(0, 1);
	}

	/**
	 * Polls up to 1000 times, each round sleeping 10 ms and stepping the looper by 50 ms (about 10
	 * s of real time and 50 s of looper time). The final assertTrue fails the test if the
	 * condition never held.
	 */
	private static void waitUntil(BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			step();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void click(Dialog dialog, int id) {
		// Steps the looper after each click so that new dialogs and posted work exist before the
		// next check.
		dialog.findViewById(id).performClick();
		step();
	}

	/** Runs the main looper a little further in time (frames and layout come after a clock step). */
	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}
