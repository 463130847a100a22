/*
 * Robolectric tests open StationDetailActivity with a STREAM and its STREAM_LIST and click its
 * buttons. They check the views it shows, the intents it starts for RadioService, and the rows it
 * writes to the Comments, Favorites and Rating classes. The @Before method starts the main screen
 * first and clears the services it started, so service() sees only intents caused by the test.
 * Where playback status matters, deliver passes intents to one RadioService controller created on
 * first use, so the screen can show the service's answers.
 */
package com.pelnebex.android.app.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs J51-J62: the station detail screen, opened from a row as station/StationListFragment opens it. */
@RunWith(RobolectricTestRunner.class)
public class StationDetailTest {

	private Application app;

	@Before
	public void startApp() {
		TestSupport.startMain();
		app = RuntimeEnvironment.getApplication();
		// Without this, the main screen's own service starts would be the first ones service()
		// reads.
		shadowOf(app).clearStartedServices();
	}

	/**
	 * Saves each name as a stream of the given type and converts the saved row back into a Stream,
	 * keeping the names' order as the list order.
	 */
	private static ArrayList<Stream> saved(String type, String... names) {
		ArrayList<Stream> list = new ArrayList<Stream>();
		for (String name : names)
			list.add(new ParseHelper().getStreamFromParseObject(TestSupport.saveStream(name, type, "English", null)));
		return list;
	}

	private static ArrayList<Stream> one(Stream stream) {
		ArrayList<Stream> list = new ArrayList<Stream>();
		list.add(stream);
		return list;
	}

	/**
	 * The whole list goes along with the shown stream, because next and previous walk that list.
	 */
	private StationDetailActivity open(ArrayList<Stream> list, int index) {
		Intent intent = new Intent(app, StationDetailActivity.class);
		intent.putExtra("STREAM", (Parcelable) list.get(index));
		intent.putParcelableArrayListExtra("STREAM_LIST", list);
		StationDetailActivity activity = Robolectric.buildActivity(StationDetailActivity.class, intent).setup().get();
		TestSupport.idle();
		return activity;
	}

	/** The next intent sent to RadioService: its action and the stream it carries. */
	private Intent service(int action, Stream stream) {
		// getNextStartedService pops one intent, so repeated calls check intents in start order. A
		// null stream skips the stream check.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(RadioService.class.getName(), intent.getComponent().getClassName());
		assertEquals(action, intent.getIntExtra("ACTION", -1));
		if (stream != null)
			assertEquals(stream.getObjectId(), ((Stream) intent.getParcelableArrayListExtra("STREAM_LIST").get(0)).getObjectId());
		return intent;
	}

	/**
	 * The callback fills the list while the looper is idled, so it reads what the backend holds
	 * once those queries have finished.
	 */
	private static List<ParseObject> rows(String className) {
		final List<ParseObject> found = new ArrayList<ParseObject>();
		new ParseQuery<ParseObject>(className).findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				found.addAll(objects);
			}
		});
		TestSupport.idle();
		return found;
	}

	private static String text(StationDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Compares icons by the drawable resource id they were created from, so results match
	 * R.drawable values.
	 */
	private static int icon(StationDetailActivity a, int id) {
		return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int background(StationDetailActivity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static boolean shown(StationDetailActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void click(StationDetailActivity a, int id) {
		a.findViewById(id).performClick();
		TestSupport.idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		TestSupport.idle();
	}

	/** The comment rows of the pull-to-refresh list, without its loading header and footer. */
	private static List<String> comments(StationDetailActivity a) {
		// Null items are skipped, and adapter positions still count them, so the first comment's
		// view is at position 1 as j52 reads it.
		ListAdapter adapter = ((PullToRefreshListView) a.findViewById(R.id.lvStnComments)).getRefreshableView().getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItem(i) != null)
				texts.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.stnComments1)).getText().toString());
		return texts;
	}

	/**
	 * Links the comment to its user and to a pointer built from the stream's object id, without
	 * waiting for the save.
	 */
	private static ParseObject comment(String text, ParseObject user, Stream stream) {
		ParseObject comment = new ParseObject("Comments");
		comment.put("comment", text);
		comment.put("parseUser", user);
		comment.put("Stream", ParseObject.createWithoutData("Stream", stream.getObjectId()));
		comment.saveInBackground();
		return comment;
	}

	@Test
	public void j51ShowsTheFieldsAndTheButtonsOfAStation() {
		ParseObject row = TestSupport.saveStream("Jazz FM", "station", "English", null);
		// The extra fields are put on the saved row and saved again before the Stream is built
		// from it.
		row.put("description", "Smooth jazz");
		row.put("bandwidth", "128 kbps");
		row.put("favorite", 3);
		row.put("rating", 4);
		row.saveInBackground();
		ArrayList<Stream> list = one(new ParseHelper().getStreamFromParseObject(row));
		StationDetailActivity a = open(list, 0);

		assertEquals("Jazz FM", text(a, R.id.stream_name));
		assertEquals("Smooth jazz", text(a, R.id.stream_description));
		// The author line is "Author : " followed by the saved stream's author.
		assertEquals("Author : tester", text(a, R.id.stream_author));
		assertEquals("favorited : 3", text(a, R.id.station_favorited));
		assertEquals("rating average : 4", text(a, R.id.station_average_rating));
		assertEquals("128 kbps", text(a, R.id.station_bandwidth));
		assertTrue(a.findViewById(R.id.stationImage).getBackground() != null);
		// A station shows record, play and favourite but not the file controls: save, ringtone and
		// seek bar.
		assertTrue(shown(a, R.id.btnStnRecord) && shown(a, R.id.btnStnPlay) && shown(a, R.id.btnStnFavorite));
		assertTrue(!shown(a, R.id.btnStnSave) && !shown(a, R.id.btnStnDtlRingtone) && !shown(a, R.id.seekbarlocalFileDtl));
	}

	@Test
	public void buttonsFollowTheStreamType() {
		// a favourite private channel file without author: file controls, placeholder picture, heart set
		ParseObject row = TestSupport.saveStream("Talk", "private_channel_file", "English", "chan1");
		// Clearing author empties the author text, and the picture falls back to
		// ic_contact_picture.
		row.put("author", null);
		row.saveInBackground();
		// A Favorites row for the current user makes the heart show as set when the screen opens.
		ParseObject favorite = new ParseObject("Favorites");
		favorite.put("parseUser", ParseUser.getCurrentUser());
		favorite.put("Stream", row);
		favorite.saveInBackground();
		ArrayList<Stream> list = one(new ParseHelper().getStreamFromParseObject(row));
		StationDetailActivity a = open(list, 0);
		assertEquals(R.drawable.favorite_true, icon(a, R.id.btnStnFavorite));
		assertTrue(shown(a, R.id.btnStnSave) && shown(a, R.id.btnStnDtlRingtone) && shown(a, R.id.seekbarlocalFileDtl));
		assertTrue(!shown(a, R.id.btnStnRecord));
		assertEquals(R.drawable.ic_contact_picture, background(a, R.id.stationImage));
		assertEquals("", text(a, R.id.stream_author));

		// a recording on the device: no comments, rating or favourite
		Stream file = new Stream();
		// The displayed name drops the timestamp and the .crm extension, so Evening_… shows as
		// Evening.
		file.setName("Evening_2014-01-01_10-00-00.crm");
		file.setStreamType("local_file");
		file.setCachedFileUrl("/sdcard/Evening_2014-01-01_10-00-00.crm");
		list.set(0, file);
		a = open(list, 0);
		assertEquals("Evening", text(a, R.id.stream_name));
		assertTrue(shown(a, R.id.btnStnDtlRingtone) && shown(a, R.id.seekbarlocalFileDtl) && shown(a, R.id.radio_spectro));
		assertTrue(!shown(a, R.id.btnStnFavorite) && !shown(a, R.id.lvStnComments) && !shown(a, R.id.btnStnComments) && !shown(a, R.id.btnStnRecord));
	}

	@Test
	public void j52ShowsTheNewest50CommentsAndAPullReloads() {
		Stream stream = saved("station", "Rock FM").get(0);
		ParseObject ann = new ParseObject("_User");
		ann.put("username", "ann");
		ann.put("first_name", "Ann");
		ann.saveInBackground();
		// With 51 comments only the newest 50 show, newest first: c50 is first, c1 is last and c0
		// is left out.
		for (int i = 0; i < 51; i++)
			comment("c" + i, ann, stream);
		StationDetailActivity a = open(one(stream), 0);

		List<String> shown = comments(a);
		assertEquals(50, shown.size());
		assertEquals("c50", shown.get(0));
		assertEquals("c1", shown.get(49));
		ListAdapter adapter = ((PullToRefreshListView) a.findViewById(R.id.lvStnComments)).getRefreshableView().getAdapter();
		View first = adapter.getView(1, null, null);
		assertEquals("Ann", ((TextView) first.findViewById(R.id.stnCommentor)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.stnCommentTimestamp)).getText().length() > 0);

		// A comment saved after opening appears only after a pull, which reloads the list with it
		// at the top.
		comment("newest", ann, stream);
		pull((PullToRefreshListView) a.findViewById(R.id.lvStnComments));
		assertEquals("newest", comments(a).get(0));
	}

	/**
	 * Drags from y 10 down to 1000 in 30-pixel steps over about 1.1 s of event time, then
	 * releases, so the list's refresh runs.
	 */
	private static void pull(PullToRefreshListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 1000; y += 30)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
		TestSupport.idle();
	}

	@Test
	public void j53PostsACommentAndRefusesAnEmptyOne() {
		Stream stream = saved("station", "Rock FM").get(0);
		StationDetailActivity a = open(one(stream), 0);

		// The dialog names the current user. Pressing OK with no text shows a toast and saves
		// nothing.
		click(a, R.id.btnStnComments);
		assertEquals("Posting comments as " + ParseUser.getCurrentUser().getUsername(), shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Please enter a valid comment.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows("Comments").size());

		click(a, R.id.btnStnComments);
		((EditText) shadowOf(dialog()).getView()).setText("Great station");
		press(AlertDialog.BUTTON_POSITIVE);
		ParseObject saved = rows("Comments").get(0);
		assertEquals("Great station", saved.getString("comment"));
		assertEquals(stream.getObjectId(), saved.getParseObject("Stream").getObjectId());
		assertEquals(ParseUser.getCurrentUser().getObjectId(), saved.getParseUser("parseUser").getObjectId());
		assertEquals("Great station", comments(a).get(0));
	}

	private ServiceController<RadioService> radio;

	/** Delivers an intent to the one RadioService as the system would. */
	private void deliver(Intent intent) {
		// The service is created on the first intent only; later intents reach the same instance
		// through withIntent, all with start id 1.
		if (radio == null)
			radio = Robolectric.buildService(RadioService.class, intent).create();
		radio.withIntent(intent).startCommand(0, 1);
		TestSupport.idle();
	}

	@Test
	public void j54j62PlayAndStopShowTheServiceStatus() {
		Stream stream = saved("station", "Rock FM").get(0);
		// A 1000 ms preparation delay holds the status at Buffering until a second of looper time
		// has passed.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream.getUrl()), new ShadowMediaPlayer.MediaInfo(60000, 1000));
		StationDetailActivity a = open(one(stream), 0);

		click(a, R.id.btnStnPlay);
		// Play starts ACTION 1 for the shown stream; delivering it lets the service report back to
		// the screen.
		deliver(service(1, stream));
		assertEquals("Buffering... Please wait...", text(a, R.id.tvStnDetailStatus));
		assertEquals(R.drawable.navigation_refresh_grey, icon(a, R.id.btnStnPlay));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Now playing...", text(a, R.id.tvStnDetailStatus));
		assertEquals(R.drawable.av_stop, icon(a, R.id.btnStnPlay));

		click(a, R.id.btnStnPlay);
		// Stop starts ACTION 0; afterwards the status text is hidden and the play icon returns.
		deliver(service(0, stream));
		assertTrue(!shown(a, R.id.tvStnDetailStatus));
		assertEquals(R.drawable.av_play, icon(a, R.id.btnStnPlay));
	}

	@Test
	public void aStationWhoseUrlThePlayerRefusesShowsTheError() {
		Stream stream = saved("station", "Offline").get(0);
		// The shadow player throws IllegalArgumentException for this URL, and the screen turns
		// that into an error text and icon.
		ShadowMediaPlayer.addException(DataSource.toDataSource(stream.getUrl()), new IllegalArgumentException("bad url"));
		StationDetailActivity a = open(one(stream), 0);
		click(a, R.id.btnStnPlay);
		deliver(service(1, stream));
		assertEquals("Error!!. Station may be offline. Please check your network too..", text(a, R.id.tvStnDetailStatus));
		assertEquals(R.drawable.alerts_and_states_error, icon(a, R.id.btnStnPlay));
	}

	@Test
	public void j55RecordsTheShownStreamNotTheCurrentOne() {
		ArrayList<Stream> list = saved("station", "A", "B");
		((RadioApplication) app).doAction(1, list.get(0));
		service(1, list.get(0));
		StationDetailActivity a = open(list, 1);

		// Record starts ACTION 3 for B, the shown stream, not the current one; a second click
		// starts ACTION 0 for B as well.
		click(a, R.id.btnStnRecord);
		service(3, list.get(1));
		assertEquals(R.drawable.av_stop, icon(a, R.id.btnStnRecord));
		click(a, R.id.btnStnRecord);
		service(0, list.get(1));
	}

	@Test
	public void j56SavesAChannelFile() {
		ArrayList<Stream> files = saved("public_channel_file", "Show");
		click(open(files, 0), R.id.btnStnSave);
		// Save starts ACTION 10 for the file.
		service(10, files.get(0));
	}

	@Test
	public void j57MakesARingtoneAfterAsking() {
		ArrayList<Stream> files = saved("public_channel_file", "Show");
		click(open(files, 0), R.id.btnStnDtlRingtone);
		assertEquals("Set as Ringtone", shadowOf(dialog()).getTitle().toString());
		// Confirming starts ACTION 11 and shows ringtone_msg as a toast.
		press(AlertDialog.BUTTON_POSITIVE);
		service(11, files.get(0));
		assertEquals(app.getString(R.string.ringtone_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j58NextAsksForARatingThenPlaysTheNeighbour() {
		ArrayList<Stream> list = saved("station", "A", "B", "C");
		StationDetailActivity a = open(list, 1);

		// Next from B asks for a rating first. The positive answer saves rating 1 for B, then
		// ACTION 1 plays C and the screen shows C.
		click(a, R.id.btnStnDtlNext);
		assertEquals("Please rate this station, before going to the next station.", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, rows("Rating").get(0).getInt("rating"));
		assertEquals(list.get(1).getObjectId(), rows("Rating").get(0).getParseObject("Stream").getObjectId());
		service(1, list.get(2));
		assertEquals("C", text(a, R.id.stream_name));

		click(a, R.id.btnStnDtlNext);
		// At C the negative answer saves -1. C is last, so the screen shows End of list reached
		// and starts no service.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(-1, rows("Rating").get(1).getInt("rating"));
		assertEquals("End of list reached.", shadowOf(dialog()).getTitle().toString());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void previousOfARatedChannelFilePlaysItThroughTheCacheUntilTheStart() {
		ArrayList<Stream> files = saved("public_channel_file", "F1", "F2");
		StationDetailActivity a = open(files, 1);
		// Voting first means Previous asks nothing and at once starts ACTION 12 for F1.
		click(a, R.id.btnStnRateUp);

		click(a, R.id.btnStnDtlPrev);
		service(12, files.get(0));
		assertEquals("F1", text(a, R.id.stream_name));
		// At F1 nothing has been rated, so the rating question comes back; after it, the start of
		// the list is reported.
		click(a, R.id.btnStnDtlPrev);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("End of list reached.", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void j59FavouriteTogglesABackendRow() {
		Stream stream = saved("station", "A").get(0);
		StationDetailActivity a = open(one(stream), 0);
		assertEquals(R.drawable.favorite_false, icon(a, R.id.btnStnFavorite));
		// The toggle adds a Favorites row for the current user. Reopening reads it back, and
		// toggling again deletes it.
		click(a, R.id.btnStnFavorite);
		assertEquals(R.drawable.favorite_true, icon(a, R.id.btnStnFavorite));
		ParseObject favorite = rows("Favorites").get(0);
		assertEquals(stream.getObjectId(), favorite.getParseObject("Stream").getObjectId());
		assertEquals(ParseUser.getCurrentUser().getObjectId(), favorite.getParseUser("parseUser").getObjectId());

		a = open(one(stream), 0);
		assertEquals(R.drawable.favorite_true, icon(a, R.id.btnStnFavorite));
		click(a, R.id.btnStnFavorite);
		assertEquals(R.drawable.favorite_false, icon(a, R.id.btnStnFavorite));
		assertEquals(0, rows("Favorites").size());
	}

	@Test
	public void j60AVoteAddsTheUsersRatingAndASecondVoteChangesIt() {
		Stream stream = saved("station", "A").get(0);
		// A rating with no parseUser exists before the screen opens; it leaves both buttons
		// unpressed.
		ParseObject other = new ParseObject("Rating");
		other.put("rating", 1);
		other.put("Stream", ParseObject.createWithoutData("Stream", stream.getObjectId()));
		other.saveInBackground();
		StationDetailActivity a = open(one(stream), 0);
		assertEquals(R.drawable.segment_radio_white_left, background(a, R.id.btnStnRateUp));

		// Up then Down changes the user's own vote rather than adding another: the other rating
		// keeps 1 and the user's row ends at -1, so there are two rows, not three.
		click(a, R.id.btnStnRateUp);
		assertEquals(R.drawable.segment_radio_grey_left_press, background(a, R.id.btnStnRateUp));
		click(a, R.id.btnStnRateDown);
		assertEquals(R.drawable.segment_radio_grey_right_press, background(a, R.id.btnStnRateDown));
		List<ParseObject> ratings = rows("Rating");
		assertEquals(2, ratings.size());
		assertEquals(1, ratings.get(0).getInt("rating"));
		assertEquals(-1, ratings.get(1).getInt("rating"));
		assertEquals(ParseUser.getCurrentUser().getObjectId(), ratings.get(1).getParseUser("parseUser").getObjectId());

		// Reopening reads the stored -1 back as Down pressed and Up plain.
		a = open(one(stream), 0);
		assertEquals(R.drawable.segment_radio_grey_right_press, background(a, R.id.btnStnRateDown));
		assertEquals(R.drawable.segment_radio_white_left, background(a, R.id.btnStnRateUp));
	}

	@Test
	public void j61ADragSeeksAndTheServicesProgressIsNotSentBack() {
		StationDetailActivity a = open(saved("public_channel_file", "Show"), 0);
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbarlocalFileDtl);
		// A user drag (fromUser true) to 40 starts ACTION 8 with TIMER_VALUE 40. setProgress from
		// code reports fromUser false, and no service is started.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
		assertEquals(40, service(8, null).getIntExtra("TIMER_VALUE", -1));
		bar.setProgress(70);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
