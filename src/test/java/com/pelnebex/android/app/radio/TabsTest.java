/*
 * Robolectric tests that start the main activity, turn its ViewPager to one of four list pages
 * (stations, channels, recordings and favorites) and check the rows, pull-to-refresh reloads, row
 * taps, popup-menu actions and the sort order. Streams and favorites are saved as ParseObjects
 * through TestSupport before a page loads, while recordings are real files written to the record
 * folder on external storage. The helpers share the fields main, tab and list, so open must run
 * before row, names, tap, pull, choose, strip or at. Started services and activities are popped
 * one at a time from Robolectric shadows, so each helper call consumes the next queued intent.
 */
package com.pelnebex.android.app.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.radio.podcast.PodcastCreatorDialogFragment;
import com.pelnebex.android.app.radio.podcast.UploaderDialogFragment;
import com.pelnebex.android.app.radio.station.StationListFragment;
import com.pelnebex.android.app.util.Constants;
import com.pelnebex.android.app.util.TimeUtils;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.Executor;

/** The four tabs (J8-J29) and the sort order (J88), driven from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/**
	 * Indexed by page number, so the order must follow the pager's pages 0 to 3; open passes
	 * CONTAINERS[page] to find that page's list fragment.
	 */
	private static final int[] CONTAINERS = { R.id.station_list_container, R.id.channel_list_container,
			R.id.cached_list_container, R.id.favorite_list_container };
	/**
	 * Started lazily by open unless a test starts it first so that it can save data afterwards.
	 */
	private MainActivity main;
	/**
	 * Both tab and list are replaced on every open, so a test that needs an earlier page's
	 * fragment must copy it out first.
	 */
	private PullToRefreshListFragment tab;
	private ListView list;
	private File dir;

	@Before
	public void setUp() {
		// The recordings tab lists nothing while storage is unmounted (see
		// recordingsScanAndRenameRule), so every test starts with storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the recordings scan runs at once instead of on a pool thread
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		// Created here so that record can write into it before any page opens.
		dir = new File(Environment.getExternalStorageDirectory(), Constants.RECORD_DIR);
		dir.mkdirs();
	}

	private void open(int page) {
		// Reusing an existing activity lets tests save favorites after startMain and then open a
		// page without starting a second activity.
		if (main == null)
			main = TestSupport.startMain();
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(page);
		// Idling lets the page switch and its load finish before the fragment and its rows are
		// read.
		TestSupport.idle();
		tab = (PullToRefreshListFragment) TestSupport.list(main, page, CONTAINERS[page]);
		list = tab.getListView();
	}

	private View row(int i) {
		// Offsetting by the header count makes row(0) the first data row.
		return list.getChildAt(list.getHeaderViewsCount() + i);
	}

	private String names() {
		String names = "";
		// The count includes one header and one footer, so two are subtracted: 50 streams give a
		// count of 52. Each name is followed by a comma, so two rows read "World,Jazz," and no
		// rows read "".
		for (int i = 0; i < list.getCount() - 2; i++)
			names += ((TextView) row(i).findViewById(R.id.streamName)).getText() + ",";
		return names;
	}

	private void tap(int i) {
		// The position passed is the adapter position, headers included, which is what the list's
		// item-click listener receives.
		list.performItemClick(row(i), list.getHeaderViewsCount() + i, 0);
		TestSupport.idle();
	}

	private void pull() {
		View view = tab.getPullToRefreshListView();
		// All events share one timestamp and x of 10. The small moves to 40 and 45 start the drag,
		// the jump to 900 stretches it far down, and the up event releases it.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 5 }, { MotionEvent.ACTION_MOVE, 40 },
				{ MotionEvent.ACTION_MOVE, 45 }, { MotionEvent.ACTION_MOVE, 900 }, { MotionEvent.ACTION_UP, 900 } })
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
		TestSupport.idle();
	}

	private void choose(int i, int itemId) {
		// The row's toggle opens a PopupMenu. Picking an item by id on the latest popup stands in
		// for a user's choice.
		row(i).findViewById(R.id.conversationToggle).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		popup.getMenu().performIdentifierAction(itemId, 0);
		TestSupport.idle();
	}

	private Intent service() {
		// The queue is popped, and null comes back once it is empty, which is how tests assert
		// that nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	private static String streamOf(Intent service) {
		// ACTION 1 with a first stream named Jazz yields "1 Jazz". A missing ACTION gives -1, and
		// STREAM_LIST must hold an ArrayList or the cast fails.
		return service.getIntExtra("ACTION", -1) + " " + ((ArrayList<Stream>) service.getSerializableExtra("STREAM_LIST")).get(0).getName();
	}

	private Intent detail() {
		// The intent is popped here as well, so two calls in a row check two separate launches.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(StationDetailActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String listOf(Intent detail) {
		String names = "";
		// The detail intent carries its list as parcelables, while streamOf reads the service's
		// list as a Serializable.
		for (Stream s : detail.<Stream>getParcelableArrayListExtra("STREAM_LIST"))
			names += s.getName() + ",";
		return names;
	}

	private File record(String name, int bytes) throws Exception {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// The file is all zeros, and only its size matters: 2048 bytes show as "2.0 KB" in the
		// row.
		out.write(new byte[bytes]);
		out.close();
		return file;
	}

	private ParseObject channelFile(String name, ParseObject channel) {
		// The file type is built from the channel's, so a public_channel gets
		// "public_channel_file", and the channel's object id links the file to its parent.
		ParseObject file = TestSupport.saveStream(name, channel.getString("type") + "_file", "English", channel.getObjectId());
		// Removing the author and saving again keeps the row from asking for an author picture.
		file.put("author", null); // no author: no picture is fetched
		file.saveInBackground();
		return file;
	}

	private String strip(int i) {
		// Each channel row holds a strip of file cells, and their labels are joined in display
		// order, such as "Monday,Wednesday,".
		ViewGroup strip = (ViewGroup) row(i).findViewById(R.id.listview);
		String names = "";
		for (int c = 0; c < strip.getChildCount(); c++)
			names += ((TextView) strip.getChildAt(c).findViewById(R.id.channel_file_tv)).getText() + ",";
		return names;
	}

	private int at(String name) {
		// Returns -1 when no row has the name. The recordings order is never asserted, so tests
		// find those rows by name.
		for (int i = 0; i < list.getCount() - 2; i++)
			if (name.equals(((TextView) row(i).findViewById(R.id.streamName)).getText().toString()))
				return i;
		return -1;
	}

	private void favorite(ParseObject stream, ParseObject user) {
		// Each Favorites object links one user to one stream, and the favorites tab only lists
		// rows for the current user.
		ParseObject favorite = new ParseObject("Favorites");
		favorite.put("parseUser", user);
		favorite.put("Stream", stream);
		favorite.saveInBackground();
	}

	private void startWithFavorites(String... names) {
		main = TestSupport.startMain();
		for (String name : names)
			favorite(TestSupport.saveStream(name, "station", "English", null), ParseUser.getCurrentUser());
		open(3);
	}

	private void sortBy(int choice) {
		// The options item opens a choice dialog clicked by index: index 3 stores "Oldest", while
		// 1 and 2 order by the rating and favorite counts.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sortby));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		TestSupport.idle();
	}

	// J8
	@Test
	public void stationsListShowsStationsOfPreferredLanguagesNewestFirst() {
		// The extra fields are put after the first save and then saved again, so the row must show
		// the updated values.
		ParseObject jazz = TestSupport.saveStream("Jazz", "station", "English", null);
		jazz.put("description", "Smooth");
		jazz.put("bandwidth", "128k");
		jazz.put("rating", 4);
		jazz.put("favorite", 7);
		jazz.saveInBackground();
		TestSupport.saveStream("Talk", "public_channel", "English", null);
		TestSupport.saveStream("Polka", "station", "German", null);
		TestSupport.saveStream("World", "station", "All", null);
		open(0);
		// Talk is a channel and Polka is German, so neither is listed. World was saved after Jazz,
		// so newest first puts it ahead.
		assertEquals("World,Jazz,", names());
		View jazzRow = row(1);
		assertEquals("Smooth", ((TextView) jazzRow.findViewById(R.id.streamDescription)).getText());
		assertEquals("128k", ((TextView) jazzRow.findViewById(R.id.bandwidthLbl)).getText());
		assertEquals("4", ((TextView) jazzRow.findViewById(R.id.stnListratingLbl)).getText());
		assertEquals("7", ((TextView) jazzRow.findViewById(R.id.stnListfavoriteLbl)).getText());
	}

	// J9
	@Test
	public void pullReloadsStations() {
		TestSupport.saveStream("Jazz", "station", "English", null);
		open(0);
		TestSupport.saveStream("Blues", "station", "English", null);
		// Blues is saved after the first load, so only the pull brings it in, ahead of the older
		// Jazz.
		pull();
		assertEquals("Blues,Jazz,", names());
	}

	// J10
	@Test
	public void tapOnStationOpensDetailAndPlays() {
		TestSupport.saveStream("Jazz", "station", "English", null);
		TestSupport.saveStream("Blues", "station", "English", null);
		open(0);
		// Blues is newer, so row 1 is Jazz. The detail intent gets the whole list, and the service
		// gets ACTION 1 with Jazz.
		tap(1);
		Intent detail = detail();
		assertEquals("Jazz", ((Stream) detail.getParcelableExtra("STREAM")).getName());
		assertEquals("Blues,Jazz,", listOf(detail));
		assertEquals("1 Jazz", streamOf(service()));
	}

	// J11
	@Test
	public void stationMenuPlaysOrRecords() {
		TestSupport.saveStream("Jazz", "station", "English", null);
		open(0);
		// Play shows a toast, starts the service and opens the detail screen, in that queue order.
		choose(0, R.id.menu_station_play);
		assertEquals("Playing Jazz", ShadowToast.getTextOfLatestToast());
		assertEquals("1 Jazz", streamOf(service()));
		assertEquals("Jazz,", listOf(detail()));
		// The toast is cleared so that the null check below only reflects the upload item.
		ShadowToast.reset();
		choose(0, R.id.menu_station_upload);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("3 Jazz", streamOf(service()));
		assertEquals("Jazz", ((Stream) detail().getParcelableExtra("STREAM")).getName());
	}

	// J12, J14
	@Test
	public void channelsListShowsFilesUnderTheirChannels() {
		ParseObject news = TestSupport.saveStream("News", "public_channel", "English", null);
		channelFile("Monday", news);
		ParseObject diary = TestSupport.saveStream("Diary", "private_channel", "All", null);
		channelFile("Tuesday", diary);
		channelFile("Wednesday", news);
		TestSupport.saveStream("Jazz", "station", "English", null);
		open(1);
		// The Jazz station is left out. The private channel with language "All" is kept, which
		// leaves two channel rows.
		assertEquals(2, list.getCount() - 2);
		assertEquals("News", ((TextView) row(0).findViewById(R.id.chnlStreamName)).getText());
		assertEquals("Monday,Wednesday,", strip(0));
		assertEquals("Tuesday,", strip(1));
		// The private channel hides both its record and upload buttons, while the public one shows
		// them.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.chnlBtnRecord).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.chnlBtnRecord).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.chnlBtnUpload).getVisibility());
		// Tapping the channel row itself starts neither an activity nor a service, unlike a
		// station row.
		tap(0);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(service());
	}

	// J13
	@Test
	public void pullReloadsChannels() {
		ParseObject news = TestSupport.saveStream("News", "public_channel", "English", null);
		open(1);
		// The file is saved after the first load, so it only reaches News's strip after the pull.
		channelFile("Monday", news);
		pull();
		assertEquals("Monday,", strip(0));
	}

	// J15
	@Test
	public void recordButtonOpensPodcastDialogForTheChannel() {
		TestSupport.saveStream("News", "public_channel", "English", null);
		open(1);
		row(0).findViewById(R.id.chnlBtnRecord).performClick();
		TestSupport.idle();
		// The dialog is found by its fragment tag, and its STREAM argument must be the channel
		// whose button was pressed.
		DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("Podcast Record");
		assertTrue(dialog instanceof PodcastCreatorDialogFragment && dialog.getDialog().isShowing());
		assertEquals("News", ((Stream) dialog.getArguments().getParcelable("STREAM")).getName());
	}

	// J16
	@Test
	public void uploadButtonPointsToRecordingsTab() {
		TestSupport.saveStream("News", "public_channel", "English", null);
		open(1);
		row(0).findViewById(R.id.chnlBtnUpload).performClick();
		assertEquals("Go to recordings tab", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	// J17
	@Test
	public void tapOnChannelFileOpensDetailAndDownloadsToPlay() {
		ParseObject news = TestSupport.saveStream("News", "public_channel", "English", null);
		channelFile("Monday", news);
		channelFile("Wednesday", news);
		open(1);
		View strip = row(0).findViewById(R.id.listview);
		// a tap on the second cell of the strip, in the list's coordinates
		int x = ((ViewGroup) strip).getChildAt(1).getLeft() + 5, y = row(0).getTop() + strip.getTop() + 5;
		long t = SystemClock.uptimeMillis();
		// Down, then up 50 ms later at the same point, makes a tap that the strip cell takes
		// rather than the row.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestSupport.idle();
		Intent detail = detail();
		assertEquals("Wednesday", ((Stream) detail.getParcelableExtra("STREAM")).getName());
		assertEquals("Monday,Wednesday,", listOf(detail));
		// A channel file goes to the service with ACTION 12, not the ACTION 1 used for stations.
		assertEquals("12 Wednesday", streamOf(service()));
	}

	// J18
	@Test
	public void recordingsListShowsFilesOfTheFolder() throws Exception {
		File jazz = record("Jazz_2014-01-02_10-11-12.crm", 2048);
		// The row description is this modification time formatted by TimeUtils.formatCreateDate,
		// not the time stamp in the file name.
		jazz.setLastModified(1388657472000L);
		record("Talk_2014-02-03_01-02-03.crm", 10);
		open(2);
		assertEquals(2, list.getCount() - 2);
		View row = row(at("Jazz"));
		assertEquals(TimeUtils.formatCreateDate(new Date(1388657472000L)), ((TextView) row.findViewById(R.id.streamDescription)).getText());
		// 2048 bytes divided by 1024 gives "2.0 KB".
		assertEquals("2.0 KB", ((TextView) row.findViewById(R.id.bandwidthLbl)).getText());
		assertTrue(at("Talk") >= 0);
	}

	// J19
	@Test
	public void pullRescansRecordings() throws Exception {
		record("Jazz_2014-01-02_10-11-12.crm", 10);
		open(2);
		record("Talk_2014-02-03_01-02-03.crm", 10);
		pull();
		assertEquals(2, list.getCount() - 2);
	}

	// J20
	@Test
	public void tapOnRecordingOpensDetailAndPlaysTheFile() throws Exception {
		File jazz = record("Jazz_2014-01-02_10-11-12.crm", 10);
		open(2);
		tap(0);
		// The file's absolute path becomes the application's current stream URL, the detail
		// stream's cached file URL and the service stream's URL.
		assertEquals(jazz.getAbsolutePath(), ((RadioApplication) main.getApplication()).getCurrentStream().getUrl());
		Intent detail = detail();
		assertEquals(jazz.getAbsolutePath(), ((Stream) detail.getParcelableExtra("STREAM")).getCachedFileUrl());
		assertEquals("Jazz,", listOf(detail));
		Intent play = service();
		assertEquals("1 Jazz", streamOf(play));
		assertEquals(jazz.getAbsolutePath(), ((ArrayList<Stream>) play.getSerializableExtra("STREAM_LIST")).get(0).getUrl());
	}

	// J21
	@Test
	public void recordingMenuPlays() throws Exception {
		record("Jazz_2014-01-02_10-11-12.crm", 10);
		open(2);
		choose(0, R.id.menu_cached_play);
		assertEquals("1 Jazz", streamOf(service()));
	}

	// J22
	@Test
	public void recordingMenuRenamesKeepingTheTimeStamp() throws Exception {
		File jazz = record("Jazz_2014-01-02_10-11-12.crm", 10);
		open(2);
		// Renaming replaces only the part before the time stamp, so "Jazz_…" becomes "Talk_…" with
		// the same suffix, and the old file is gone.
		choose(0, R.id.menu_cached_rename);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Talk");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertFalse(jazz.exists());
		assertTrue(new File(dir, "Talk_2014-01-02_10-11-12.crm").exists());
		assertEquals("Talk,", names());
	}

	// J23
	@Test
	public void recordingMenuDeletes() throws Exception {
		File jazz = record("Jazz_2014-01-02_10-11-12.crm", 10);
		open(2);
		choose(0, R.id.menu_cached_delete);
		assertFalse(jazz.exists());
		// Deleting removes both the file and its row, leaving the list empty.
		assertEquals(0, list.getCount() - 2);
	}

	// J24
	@Test
	public void recordingMenuUploadAsksForLoginFirst() throws Exception {
		record("Jazz_2014-01-02_10-11-12.crm", 10);
		open(2);
		choose(0, R.id.menu_cached_upload);
		// Without a login, the first upload pick shows this alert instead of the upload dialog.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login Alert", shadowOf(alert).getTitle());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Confirming the alert does not open the upload dialog. Only the second pick below opens
		// it.
		assertNull(main.getFragmentManager().findFragmentByTag("Podcast Upload"));
		choose(0, R.id.menu_cached_upload);
		DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("Podcast Upload");
		assertTrue(dialog instanceof UploaderDialogFragment);
		assertEquals("Jazz", ((Stream) dialog.getArguments().getParcelable("STREAM")).getName());
	}

	// J25
	@Test
	public void recordingMenuMakesRingtone() throws Exception {
		// TestSupport.Media keeps the row inserted into the media store, which is read back below.
		TestSupport.Media.register();
		record("Jazz_2014-01-02_10-11-12.crm", 10);
		open(2);
		choose(0, R.id.menu_cached_ringtone);
		// The ringtone copy is named after the display name with .mp3, inside RINGTONE_DIR.
		File ringtone = new File(Environment.getExternalStorageDirectory(), Constants.RINGTONE_DIR + "/Jazz.mp3");
		assertTrue(ringtone.exists());
		assertEquals(ringtone.getAbsolutePath(), TestSupport.Media.row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(TestSupport.Media.row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals(main.getString(R.string.ringtone_set), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	// J26
	@Test
	public void favoritesListShowsTheUsersFavoriteStreams() {
		main = TestSupport.startMain();
		ParseObject jazz = TestSupport.saveStream("Jazz", "station", "English", null);
		jazz.put("description", "Smooth");
		jazz.put("bandwidth", "128k");
		jazz.saveInBackground();
		favorite(jazz, ParseUser.getCurrentUser());
		// Talk has no type but is still listed. Polka's favorite belongs to another user, so it is
		// left out.
		favorite(TestSupport.saveStream("Talk", null, "English", null), ParseUser.getCurrentUser());
		favorite(TestSupport.saveStream("Polka", "station", "English", null), ParseObject.createWithoutData("_User", "someoneElse"));
		open(3);
		assertEquals("Jazz,Talk,", names());
		assertEquals("Smooth", ((TextView) row(0).findViewById(R.id.streamDescription)).getText());
		assertEquals("128k", ((TextView) row(0).findViewById(R.id.bandwidthLbl)).getText());
	}

	// J27
	@Test
	public void pullReloadsFavorites() {
		startWithFavorites("Jazz");
		// Saved after the first load, so only the pull below adds Talk.
		favorite(TestSupport.saveStream("Talk", "station", "English", null), ParseUser.getCurrentUser());
		pull();
		assertEquals("Jazz,Talk,", names());
	}

	// J28
	@Test
	public void tapOnFavoriteOpensDetailAndPlays() {
		startWithFavorites("Jazz", "Talk");
		// Favorites appear in the order they were saved, so row 1 is Talk.
		tap(1);
		Intent detail = detail();
		assertEquals("Talk", ((Stream) detail.getParcelableExtra("STREAM")).getName());
		assertEquals("Jazz,Talk,", listOf(detail));
		assertEquals("1 Talk", streamOf(service()));
	}

	// J29
	@Test
	public void favoriteMenuPlaysRecordsOrRemoves() {
		startWithFavorites("Jazz", "Talk");
		choose(0, R.id.menu_station_fav_play);
		assertEquals("1 Jazz", streamOf(service()));
		assertEquals("Jazz,Talk,", listOf(detail()));
		choose(0, R.id.menu_station_fav_download);
		assertEquals("3 Jazz", streamOf(service()));
		// This pops the detail opened by the download pick, so the next detail() reads the one
		// from remove.
		detail();
		// Remove starts no service, yet a detail intent for Jazz is queued, and Jazz leaves the
		// list.
		choose(0, R.id.menu_station_fav_remove);
		assertNull(service());
		assertEquals("Jazz", ((Stream) detail().getParcelableExtra("STREAM")).getName());
		assertEquals("Talk,", names());
	}

	// J88
	@Test
	public void sortByOldestOrdersTheNextLoad() {
		TestSupport.saveStream("Jazz", "station", "English", null);
		TestSupport.saveStream("Talk", "station", "English", null);
		open(0);
		// With no sort saved, the newest stream comes first.
		assertEquals("Talk,Jazz,", names());
		// Picking Oldest only stores the setting and shows a toast. The rows stay as they are
		// until the pull reloads them.
		sortBy(3);
		assertEquals("Oldest", main.getSharedPreferences("SETTINGS", 0).getString("SHARED_PREF_SORT_BY", null));
		assertEquals("Pull the list to refresh with the new sort order", ShadowToast.getTextOfLatestToast());
		pull();
		assertEquals("Jazz,Talk,", names());
	}

	// J88: the sort keys
	@Test
	public void ratingAndFavoritedSortByTheirCounts() {
		String[] names = { "Jazz", "Talk", "Folk" };
		// Pairs of rating and favorite count. Rating descending gives Talk 5, Jazz 3, Folk 1, and
		// favorite descending gives Folk 9, Jazz 1, Talk 0.
		int[][] counts = { { 3, 1 }, { 5, 0 }, { 1, 9 } };
		for (int i = 0; i < 3; i++) {
			ParseObject stream = TestSupport.saveStream(names[i], "station", "English", null);
			stream.put("rating", counts[i][0]);
			stream.put("favorite", counts[i][1]);
			stream.saveInBackground();
		}
		open(0);
		sortBy(1);
		pull();
		assertEquals("Talk,Jazz,Folk,", names());
		sortBy(2);
		pull();
		assertEquals("Folk,Jazz,Talk,", names());
	}

	// J8, J12: one sub-query per preferred language plus "All"
	@Test
	public void onlyPreferredLanguagesAndAllAreListed() {
		// Only German is preferred, so English streams drop out, while German ones and those
		// marked "All" stay on both pages.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putStringSet("pref_languages", new HashSet<String>(Arrays.asList("German"))).commit();
		TestSupport.saveStream("Jazz", "station", "English", null);
		TestSupport.saveStream("Polka", "station", "German", null);
		TestSupport.saveStream("World", "station", "All", null);
		TestSupport.saveStream("Chat", "public_channel", "German", null);
		TestSupport.saveStream("News", "public_channel", "English", null);
		TestSupport.saveStream("Diary", "private_channel", "All", null);
		open(0);
		assertEquals("World,Polka,", names());
		open(1);
		assertEquals("Chat", ((TextView) row(0).findViewById(R.id.chnlStreamName)).getText());
		assertEquals("Diary", ((TextView) row(1).findViewById(R.id.chnlStreamName)).getText());
		assertEquals(2, list.getCount() - 2);
	}

	// J8
	@Test
	public void atMostFiftyStationsAreListed() {
		for (int i = 0; i < 51; i++)
			TestSupport.saveStream("S" + i, "station", "English", null);
		open(0);
		// 51 streams are saved, 50 are kept, and header and footer add two. Position 1 is the
		// newest, S50, so the oldest, S0, is dropped.
		assertEquals(52, list.getCount());
		assertEquals("S50", ((Stream) list.getItemAtPosition(1)).getName());
	}

	// J12: files go to the channel of their parentStreamId; others are dropped
	@Test
	public void channelFilesAreGroupedByParent() {
		ParseObject news = TestSupport.saveStream("News", "public_channel", "English", null);
		ParseObject diary = TestSupport.saveStream("Diary", "private_channel", "English", null);
		channelFile("Monday", diary);
		// Gone is German and so is not listed, and its file "Lost" has no listed parent, so it is
		// dropped.
		channelFile("Lost", TestSupport.saveStream("Gone", "public_channel", "German", null));
		channelFile("Tuesday", news);
		open(1);
		assertEquals(2, list.getCount() - 2);
		assertEquals("Tuesday,", strip(0));
		assertEquals("Monday,", strip(1));
		// a public channel drawn into the recycled private row gets its buttons back
		View recycled = list.getAdapter().getView(1, row(1), list);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.chnlBtnRecord).getVisibility());
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.chnlBtnUpload).getVisibility());
	}

	// J18, J22: every file is listed; a name without "_20" is shown whole and not renamed
	@Test
	public void recordingsScanAndRenameRule() throws Exception {
		File plain = record("Plain.crm", 10);
		open(2);
		// The name lacks "_20", so it is shown whole with its extension.
		assertEquals("Plain.crm,", names());
		choose(0, R.id.menu_cached_rename);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Talk");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// With no time stamp to keep, renaming leaves the file and its row unchanged.
		assertTrue(plain.exists());
		assertEquals("Plain.crm,", names());
		// After unmounting, the next rescan finds no recordings.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		pull();
		assertEquals(0, list.getCount() - 2);
	}

	// J8, J18: a tab's list stops with its page and comes back with it
	@Test
	public void listsStopWithTheirPages() throws Exception {
		record("Jazz_2014-01-02_10-11-12.crm", 10);
		open(3);
		// The fragments are kept because open replaces tab, and on page 0 neither may stay
		// resumed.
		PullToRefreshListFragment favorites = tab;
		open(2);
		PullToRefreshListFragment recordings = tab;
		open(0);
		assertFalse(recordings.isResumed());
		assertFalse(favorites.isResumed());
		open(2);
		// Returning to page 2 lists the recording again.
		assertEquals("Jazz,", names());
	}

	// J8: the listed stations come back from a parcelled saved state, without a new query
	@Test
	public void stationsComeBackFromAParcelledState() {
		TestSupport.saveStream("Jazz", "station", "English", null);
		open(0);
		Parcel parcel = Parcel.obtain();
		// The saved state goes through a real parcel and is read back into a new fragment.
		tab.getFragmentManager().saveFragmentInstanceState(tab).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		StationListFragment again = new StationListFragment();
		again.setInitialSavedState(Fragment.SavedState.CREATOR.createFromParcel(parcel));
		// Blues is saved before the new fragment attaches, so a fresh query would list two
		// streams, while the restored state lists only Jazz.
		TestSupport.saveStream("Blues", "station", "English", null);
		main.getSupportFragmentManager().beginTransaction().add(again, "again").commit();
		TestSupport.idle();
		assertEquals(1, again.getStreams().size());
		assertEquals("Jazz", again.getStreams().get(0).getName());
	}

	// J8, J12, J18, J26: showData draws the rows the adapter already holds
	@Test
	public void showDataKeepsEveryTabsRows() throws Exception {
		ParseObject jazz = TestSupport.saveStream("Jazz", "station", "English", null);
		TestSupport.saveStream("News", "public_channel", "English", null);
		record("Talk_2014-02-03_01-02-03.crm", 10);
		main = TestSupport.startMain();
		favorite(jazz, ParseUser.getCurrentUser());
		for (int page = 0; page < 4; page++) {
			open(page);
			// showData is not part of ListAdapter, so it is called by reflection on the adapter
			// inside the header wrapper, and each page must still hold its single row.
			ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			rows.getClass().getMethod("showData").invoke(rows);
			assertEquals(1, rows.getCount());
		}
	}
}
