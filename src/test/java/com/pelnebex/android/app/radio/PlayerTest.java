/*
 * Drives the player bar and RadioService under Robolectric against a local HTTP server that serves
 * slow, fast, held or small audio bodies. Each test starts the main screen and triggers an action
 * through a button, a menu or doAction. deliver() then hands the queued service intent to one
 * reused ServiceController. A local receiver collects the service's broadcasts into sent as short
 * strings. The shadow media player's create listener keeps the latest MediaPlayer in player. Tests
 * that record or download run work on other threads, so they poll with waitFor, which also idles
 * the main looper so posted broadcasts arrive.
 */
package com.pelnebex.android.app.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.util.FileUtil;
import com.pelnebex.android.radio.util.SimpleDiskCache;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player bar, RadioService's actions, notification, stops, cache menu and FileUtil helpers (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	/**
	 * Set in tearDown so the endless handlers leave their write loop; volatile because server
	 * threads read it.
	 */
	private volatile boolean closed;
	/**
	 * Counts requests on every path except /held, so a test can prove a URL was fetched only once.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * A test releases it to let /held send its body, so a stop can be requested while the app's
	 * read is blocked.
	 */
	private final CountDownLatch stopSent = new CountDownLatch(1);
	/** Service broadcasts as "ACTION stream-name PROGRESS". */
	private final List<String> sent = new ArrayList<String>();
	/**
	 * Listens for local "ACTION" broadcasts. The stream name comes from the first STREAM_LIST
	 * entry, and a part is dropped when its extra is missing, so a bare stop is recorded just as
	 * "STOP".
	 */
	private final BroadcastReceiver listener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<Stream> list = intent.getParcelableArrayListExtra("STREAM_LIST");
			sent.add(intent.getStringExtra("ACTION") + (list == null ? "" : " " + list.get(0).getName())
					+ (intent.hasExtra("PROGRESS") ? " " + intent.getStringExtra("PROGRESS") : ""));
		}
	};
	/**
	 * Built from the first delivered intent and reused afterwards, so every command reaches one
	 * service instance; destroyed in tearDown.
	 */
	private ServiceController<RadioService> service;
	/**
	 * Rises by one for each delivered intent and is passed as the start id.
	 */
	private int startId;
	/**
	 * The most recently created MediaPlayer; a test may null it to wait for a newly created one.
	 */
	private MediaPlayer player;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// The singleton is cleared before the listener registers, so receivers left by earlier
		// tests' screens get nothing.
		newLocalBroadcasts();
		// "/live" is an endless slow stream, "/fast" an endless fast one, "/held" sends its body (many buffers)
		// only once stopSent is counted down, any other path a small file
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Daemon threads keep a handler stuck in await or write from holding the JVM open after
		// the tests.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/held")) {
				// A length of 0 sends a body of unknown length; the handler blocks until stopSent
				// is released, then writes eight 16384-byte buffers at once.
				exchange.sendResponseHeaders(200, 0);
				try (OutputStream out = exchange.getResponseBody()) {
					stopSent.await();
					out.write(new byte[8 * 16384]);
				} catch (Exception e) {
					// the app closed the connection
				}
				return;
			}
			boolean endless = path.equals("/live") || path.equals("/fast");
			// Endless paths repeat 16384 zero bytes until closed. Other paths send "audio:" plus
			// the path, for example "audio:/ep1", so a saved file's content shows which URL was
			// fetched.
			byte[] body = endless ? new byte[16384] : ("audio:" + path).getBytes();
			hits.incrementAndGet();
			exchange.sendResponseHeaders(200, endless ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				do {
					out.write(body);
					// /live sleeps 10 ms per buffer so a recording grows slowly, while /fast
					// writes as fast as the app reads.
					if (path.equals("/live"))
						Thread.sleep(10);
				} while (endless && !closed);
			} catch (Exception e) {
				// the app closed the connection
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Every MediaPlayer the app creates is captured, so tests can inspect its state or drive
		// it through its shadow.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
		// Recordings are written under external storage, which must report itself mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		TestSupport.Media.register();
		// Only intents with the "ACTION" action reach the listener.
		LocalBroadcastManager.getInstance(app).registerReceiver(listener, new IntentFilter("ACTION"));
	}

	@After
	public void tearDown() throws Exception {
		// closed ends the endless write loops; stop(0) then shuts the server without waiting for
		// open exchanges.
		closed = true;
		if (service != null)
			service.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
		server.stop(0);
		// Cleared again so the next test starts with no receivers registered.
		newLocalBroadcasts();
	}

	/** A fresh LocalBroadcastManager, as in a new process: main screens of earlier tests stay registered in the old one. */
	private static void newLocalBroadcasts() throws Exception {
		// Nulls the private static mInstance through reflection, so the next getInstance call
		// builds a new manager.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the next intent the app sent to RadioService in the one service instance, as the system would. */
	private Intent deliver() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Fails when the app started no service since the last call.
		assertNotNull(intent);
		// The first intent builds and creates the service; later ones only swap the intent on the
		// same controller.
		service = service == null ? Robolectric.buildService(RadioService.class, intent).create() : service.withIntent(intent);
		service.startCommand(0, ++startId);
		// Idling runs the service's posted work and its broadcasts on the main looper before the
		// caller asserts.
		TestSupport.idle();
		return intent;
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls up to 1500 times at 20 ms, about 30 seconds, idling the main looper each round;
		// the last call asserts with the given message.
		for (int i = 0; i < 1500 && !condition.call(); i++) {
			Thread.sleep(20);
			TestSupport.idle();
		}
		assertTrue(what, condition.call());
	}

	private static void later(int ms) {
		// Advances the main looper's clock by ms, which runs delayed work such as a prepare delay
		// or progress updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void media(String source, int durationMs, int prepareMs) {
		// A prepare delay above zero keeps the shadow player preparing until the clock passes it,
		// which lets a test see the buffering state.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(durationMs, prepareMs));
	}

	private Stream stream(String name, String type, String path) {
		Stream stream = new Stream();
		stream.setName(name);
		stream.setStreamType(type);
		// The URL points at the local server, so the path "live" gives base + "live".
		stream.setUrl(base + path);
		// Registers 600000 ms of media with no prepare delay; tests that need buffering register
		// the URL again with a delay.
		media(stream.getUrl(), 600000, 0);
		return stream;
	}

	private static File recordings() {
		// The folder the app records into, under the shadow external storage.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.pelnebex.android.radio");
	}

	/** A file in the recordings folder, as the recordings tab lists it. */
	private static Stream recording(String name, int durationMs) throws IOException {
		recordings().mkdirs();
		// The file name is written as its content, so a copy of the file can be recognised by
		// reading it back.
		Files.write(new File(recordings(), name).toPath(), name.getBytes());
		// Looks the file up through getRecordedFileList, so the Stream carries the URL and name
		// the app builds itself; returns null when no entry ends with the name.
		for (Stream stream : FileUtil.getRecordedFileList())
			if (stream.getUrl().endsWith(name)) {
				media(stream.getUrl(), durationMs, 0);
				return stream;
			}
		return null;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private Stream playStation(String name) {
		activity = TestSupport.startMain();
		Stream station = stream(name, "station", "live");
		activity.onItemSelected(station);
		// Selecting a station must queue action 1, which these tests use to play.
		assertEquals(1, deliver().getIntExtra("ACTION", -1));
		return station;
	}

	private String barText() {
		return ((TextView) activity.findViewById(R.id.drawerStationName)).getText().toString();
	}

	private int icon(int id) {
		// Returns the resource id the button's current drawable was created from; tests use it to
		// tell the play, stop, error and heart states apart.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		TestSupport.idle();
	}

	@Test
	public void stationPlayButtonPlaysAndStops() { // J30, J37, J39
		activity = TestSupport.startMain();
		Stream station = stream("Jazz", "station", "live");
		// Registers the URL again with a 1000 ms prepare delay, so the bar shows buffering until
		// later(1000).
		media(station.getUrl(), 600000, 1000);
		activity.onItemSelected(station);
		deliver();
		assertEquals("Buffering Jazz", barText());
		assertEquals(R.drawable.navigation_refresh_grey, icon(R.id.btnMpPlay));
		later(1000);
		assertEquals("Now playing Jazz", barText());
		assertEquals(R.drawable.av_stop, icon(R.id.btnMpPlay));

		click(R.id.btnMpPlay);
		// A click while playing sends action 0, after which the bar shows only the station name.
		assertEquals(0, deliver().getIntExtra("ACTION", -1));
		assertEquals("Jazz", barText());
		assertEquals(R.drawable.av_play, icon(R.id.btnMpPlay));
		click(R.id.btnMpPlay);
		assertEquals(1, deliver().getIntExtra("ACTION", -1));
		later(1000);
		assertEquals("Now playing Jazz", barText());
		// A server-died error from the player switches the play button to the error icon.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		TestSupport.idle();
		assertEquals(R.drawable.alerts_and_states_error, icon(R.id.btnMpPlay));
	}

	@Test
	public void filePlayerPlaysSeeksAndStops() throws IOException { // J31, J32, J37, J43
		activity = TestSupport.startMain();
		activity.doAction(1, recording("Talk_2024-01-01_10-00-00.crm", 200000));
		deliver();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.filePlayerLayout).getVisibility());
		assertEquals("Now playing Talk", barText());
		assertEquals(R.drawable.av_stop, icon(R.id.btnMpPlayFile));

		later(100);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.localSeekBar);
		// x is the midpoint of the track between the paddings, so the touch seeks to 50 percent.
		float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
		seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
		Intent seek = deliver();
		assertEquals(8, seek.getIntExtra("ACTION", -1));
		// The seek arrives as a percentage in TIMER_VALUE; 50 of a 200000 ms file puts the player
		// at 100000 ms.
		assertEquals(50, seek.getIntExtra("TIMER_VALUE", -1));
		assertEquals(100000, player.getCurrentPosition());

		click(R.id.btnMpPlayFile);
		assertEquals(0, deliver().getIntExtra("ACTION", -1));
		assertEquals("Talk", barText());
		assertEquals(R.drawable.av_play, icon(R.id.btnMpPlayFile));
	}

	@Test
	public void recordButtonRecordsCurrentStation() throws Exception { // J33, J40
		playStation("Jazz FM");
		click(R.id.btnMpPlay);
		// The play click is delivered before the record click, so the two intents reach the
		// service in that order.
		deliver();
		click(R.id.btnMpRecord);
		assertEquals(3, deliver().getIntExtra("ACTION", -1));
		// The bar ends with "downloaded." once the service reports recording progress from its
		// worker thread.
		waitFor("progress shown", () -> barText().endsWith("downloaded."));
		assertEquals(R.drawable.av_stop, icon(R.id.btnMpRecord));

		click(R.id.btnMpRecord);
		assertEquals(0, deliver().getIntExtra("ACTION", -1));
		// sent when the loop ends, then after the file is closed
		waitFor("recording stopped", () -> Collections.frequency(sent, "DOWNLOADING_COMPLETE Jazz FM") == 2);
		assertEquals(android.R.drawable.ic_notification_overlay, icon(R.id.btnMpRecord));
		File[] files = recordings().listFiles();
		assertEquals(1, files.length);
		// The name is the station name without its space, then the start time, then .crm.
		assertTrue(files[0].getName(), files[0].getName().matches("JazzFM_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.crm"));
		assertTrue(files[0].length() > 0);
	}

	@Test
	public void stopWhileReadWaitsEndsTheRecording() throws Exception { // J33, J38: the cap check keeps a stop request
		activity = TestSupport.startMain();
		Stream held = stream("Held", "station", "held");
		((RadioApplication) app).doAction(3, held);
		deliver();
		// The recording file exists once the service opens it, while /held is still sending
		// nothing.
		waitFor("file opened", () -> recordings().listFiles() != null && recordings().listFiles().length == 1);
		((RadioApplication) app).doAction(0, held);
		deliver();
		// The stop was delivered while the read was blocked; releasing /held now lets the loop see
		// the stop.
		stopSent.countDown();
		waitFor("loop left on the stop", () -> Collections.frequency(sent, "DOWNLOADING_COMPLETE Held") == 2);
		long size = recordings().listFiles()[0].length();
		// At most one 16384-byte buffer written shows the loop ended on the stop instead of saving
		// all eight.
		assertTrue("" + size, size <= 16384);
	}

	@Test
	public void secondRecordingEndsTheFirstWaitingInRead() throws Exception { // J33, J40
		activity = TestSupport.startMain();
		((RadioApplication) app).doAction(3, stream("Held", "station", "held"));
		deliver();
		waitFor("file opened", () -> recordings().listFiles() != null && recordings().listFiles().length == 1);
		File held = recordings().listFiles()[0];
		((RadioApplication) app).doAction(3, stream("Live", "station", "live"));
		deliver();
		waitFor("second file", () -> recordings().listFiles().length == 2);
		stopSent.countDown();
		waitFor("first loop left on the stop", () -> sent.contains("DOWNLOADING_COMPLETE Held"));
		waitFor("first file closed", () -> held.length() > 0);
		// The first recording must end when the second starts, not run through the whole held
		// body.
		assertTrue("" + held.length(), held.length() <= 16384);
	}

	@Test
	public void recordingEndsAtFiftyMebibytes() throws Exception { // J40: the size cap
		activity = TestSupport.startMain();
		((RadioApplication) app).doAction(3, stream("Fast", "station", "fast"));
		deliver();
		// The capped broadcast comes first, then the plain completion once the file is closed.
		waitFor("cap reached", () -> sent.contains("DOWNLOADING_COMPLETE_BY_MAX Fast"));
		waitFor("file closed", () -> sent.contains("DOWNLOADING_COMPLETE Fast"));
		long size = recordings().listFiles()[0].length();
		// The file must pass 52428800 bytes, which is 50 MiB, and may overshoot by at most 30
		// buffers of 16384 bytes.
		assertTrue("" + size, size > 52428800L && size <= 52428800L + 30 * 16384);
		assertEquals(android.R.drawable.ic_notification_overlay, icon(R.id.btnMpRecord));
	}

	@Test
	public void sleepTimerSetsAndCancels() throws Exception { // J34, J42, S1, S4
		activity = TestSupport.startMain();
		Stream station = stream("Jazz", "station", "live");
		media(station.getUrl(), 600000, 1000);
		activity.onItemSelected(station);
		deliver();
		// Counts threads named "Timer-N" before the timer is set, so the new one can be detected.
		long timers = timerThreads();

		click(R.id.btnMpTimer);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.timer_edit)).setValue(6);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("Play/Record will stop after 30 minutes.", ShadowToast.getTextOfLatestToast());
		Intent set = deliver();
		assertEquals(5, set.getIntExtra("ACTION", -1));
		assertEquals(30, set.getIntExtra("TIMER_VALUE", -1));
		// Setting the timer starts exactly one new Timer thread.
		assertEquals(timers + 1, timerThreads());
		// the stream being prepared is kept although the timer intent carried none
		later(1000);
		assertEquals("Now playing Jazz", barText());

		// The file bar's timer button opens the same dialog; its negative button sends TIMER_VALUE
		// 0 and playback keeps going.
		click(R.id.btnMpTimerFile);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertEquals(0, deliver().getIntExtra("TIMER_VALUE", -1));
		assertEquals(State.STARTED, shadowOf(player).getState());
		// The cancelled timer's thread may take a moment to end, so this polls.
		waitFor("timer cancelled", () -> timerThreads() == timers);
	}

	private static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().matches("Timer-\\d+")).count();
	}

	private static List<ParseObject> favorites() {
		final List<ParseObject> found = new ArrayList<ParseObject>();
		// Queries every Favorites row; idling runs the background find so the list is filled
		// before it is returned.
		new ParseQuery<ParseObject>("Favorites").findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				found.addAll(objects);
			}
		});
		TestSupport.idle();
		return found;
	}

	@Test
	public void heartAddsAndRemovesFavorite() { // J35, S11-S13
		activity = TestSupport.startMain();
		// With no current stream, a heart click saves nothing.
		click(R.id.btnMpFavorite);
		assertTrue(favorites().isEmpty());
		// Saves a station row and converts it to a Stream, so the favorite can be linked to the
		// row's object id.
		ParseObject row = TestSupport.saveStream("Jazz", "station", "English", null);
		Stream station = new ParseHelper().getStreamFromParseObject(row);
		media(station.getUrl(), 600000, 0);
		activity.onItemSelected(station);
		deliver();
		assertEquals(R.drawable.favorite_false, icon(R.id.btnMpFavorite));

		click(R.id.btnMpFavorite);
		List<ParseObject> favorites = favorites();
		assertEquals(1, favorites.size());
		assertEquals(row.getObjectId(), favorites.get(0).getParseObject("Stream").getObjectId());
		assertEquals(ParseUser.getCurrentUser().getObjectId(), favorites.get(0).getParseUser("parseUser").getObjectId());
		click(R.id.btnMpPlay);
		deliver();
		// After the stop, the heart still reads favorite_true from the saved row.
		assertEquals(R.drawable.favorite_true, icon(R.id.btnMpFavorite));

		// Selecting the same station again keeps the heart filled; the next click deletes the row
		// and empties the heart.
		activity.onItemSelected(station);
		TestSupport.idle();
		assertEquals(R.drawable.favorite_true, icon(R.id.btnMpFavorite));
		click(R.id.btnMpFavorite);
		assertTrue(favorites().isEmpty());
		assertEquals(R.drawable.favorite_false, icon(R.id.btnMpFavorite));
	}

	@Test
	public void ringtoneButtonMakesCurrentFileTheRingtone() throws IOException { // J36, J92, S7
		activity = TestSupport.startMain();
		activity.doAction(1, stream("Episode", "public_channel_file", "episode"));
		deliver();
		click(R.id.btnMpRingtoneFile);
		// For a channel file played from the server, the ringtone button opens no dialog.
		assertNull(ShadowAlertDialog.getLatestDialog());

		activity.doAction(1, recording("Morning_2024-01-01_10-00-00.crm", 60000));
		deliver();
		click(R.id.btnMpRingtoneFile);
		// The recording is copied to ringtones/ under the name before the first underscore, with
		// .mp3 added.
		File tone = new File(Environment.getExternalStorageDirectory(), "ringtones/Morning.mp3");
		assertEquals("Morning_2024-01-01_10-00-00.crm", read(tone));
		assertEquals("Ringtone", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		// The first content insert must register that copy as a ringtone; the ringtone setting
		// then points at the inserted row, whose id is 1.
		ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(tone.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals(MediaStore.Audio.Media.getContentUriForPath(tone.getAbsolutePath()) + "/1",
				Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
	}

	@Test
	public void notificationStopActionStopsEverything() throws Exception { // J38, J48
		playStation("Jazz");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Radio", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Now playing : Jazz", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.cleverlogo_small, notification.icon);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Stop", notification.actions[0].title.toString());

		// Clears earlier broadcasts so the check sees only those caused by the Stop action.
		sent.clear();
		// Fires the notification's Stop PendingIntent, which queues a stop intent for the service.
		notification.actions[0].actionIntent.send();
		assertEquals(0, deliver().getIntExtra("ACTION", -1));
		assertEquals(State.END, shadowOf(player).getState());
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
		assertTrue(sent.toString(), sent.contains("DOWNLOADING_COMPLETE") && sent.contains("STOP"));
		assertEquals(R.drawable.av_play, icon(R.id.btnMpPlay));
	}

	@Test
	public void progressFollowsOnlyTheNewestFile() throws Exception { // J39, J37, S3
		activity = TestSupport.startMain();
		activity.doAction(1, recording("Early_2024-01-01_10-00-00.crm", 200000));
		deliver();
		activity.doAction(1, recording("Late_2024-01-01_11-00-00.crm", 200000));
		deliver();
		sent.clear();
		// Advancing 100000 ms plays half of the 200000 ms second file, so its progress reaches
		// 50.0.
		later(100000);
		waitFor("progress", () -> sent.stream().anyMatch(b -> b.startsWith("PLAY Late 50.0")));
		// No broadcast may name the earlier file once the later one has replaced it.
		for (String broadcast : sent)
			assertFalse(broadcast, broadcast.contains("Early"));
		assertEquals(50, ((SeekBar) activity.findViewById(R.id.localSeekBar)).getProgress());
		assertEquals("Late", activity.getCurrentStream().getName());
	}

	@Test
	public void saveDownloadsChannelFileIntoRecordings() throws Exception { // J45
		activity = TestSupport.startMain();
		((RadioApplication) app).doAction(10, stream("Episode 1", "public_channel_file", "ep1"));
		deliver();
		waitFor("downloaded", () -> sent.contains("DOWNLOADING_COMPLETE Episode 1"));
		File file = recordings().listFiles()[0];
		assertTrue(file.getName(), file.getName().matches("Episode1_\\d{4}-.*\\.crm"));
		// The content matches the server's small-file body for /ep1, so the file was fetched from
		// that URL.
		assertEquals("audio:/ep1", read(file));
		// The current stream keeps the saved path as its cached file URL.
		assertEquals(file.getAbsolutePath(), activity.getCurrentStream().getCachedFileUrl());
	}

	@Test
	public void channelFileIsCachedThenPlayedFromCache() throws Exception { // J46, J39
		// the device plays a file descriptor; here it is known by the file's content
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				return "fd:" + new String(new FileInputStream(fd).readAllBytes());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		// Media info is keyed by the cached file's content, so playing from the cache finds a
		// duration.
		media("fd:audio:/ep2", 60000, 0);
		activity = TestSupport.startMain();
		Stream file = stream("Episode 2", "public_channel_file", "ep2");
		// Playing the URL directly throws, so the test passes only when playback goes through the
		// cached file.
		ShadowMediaPlayer.addException(DataSource.toDataSource(file.getUrl()), new IllegalArgumentException());
		for (int i = 1; i <= 2; i++) {
			activity.doAction(12, file);
			deliver();
			waitFor("playing", () -> player != null && shadowOf(player).getState() == State.STARTED);
			assertEquals(DataSource.toDataSource("fd:audio:/ep2"), shadowOf(player).getDataSource());
			assertTrue(SimpleDiskCache.open().contains(file.getUrl()));
			// hits stays 1 across both rounds, because the second play is served from the disk
			// cache without a new request.
			assertEquals(1, hits.get());
			// Cleared so the next round waits for a newly created player.
			player = null;
		}
	}

	@Test
	public void channelFileBecomesRingtone() throws Exception { // J47, J92
		activity = TestSupport.startMain();
		((RadioApplication) app).doAction(11, stream("Jingle", "public_channel_file", "jingle"));
		deliver();
		File tone = new File(Environment.getExternalStorageDirectory(), "ringtones/Jingle.mp3");
		// The ringtone is made on another thread, and its content must be the server body for
		// /jingle.
		waitFor("ringtone made", () -> tone.exists() && read(tone).equals("audio:/jingle"));
		TestSupport.idle(); // the broadcast, sent before the ringtone was made, reaches the main looper
		assertTrue(sent.contains("DOWNLOADING_COMPLETE Jingle"));
	}

	@Test
	public void failedDownloadIsNoRingtoneNorSavedFile() throws Exception { // J47, J45
		activity = TestSupport.startMain();
		Stream gone = stream("Gone", "public_channel_file", "gone");
		// The URL is pointed at port 1, so both downloads fail to connect.
		gone.setUrl("http://127.0.0.1:1/gone");
		((RadioApplication) app).doAction(11, gone);
		deliver();
		((RadioApplication) app).doAction(10, gone);
		deliver();
		// Each of the two actions must report one ERROR.
		waitFor("failed", () -> Collections.frequency(sent, "ERROR Gone") == 2);
		assertFalse(sent.contains("DOWNLOADING_COMPLETE Gone"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "ringtones/Gone.mp3").exists());
	}

	@Test
	public void phoneCallStopsPlaying() { // J49
		playStation("Jazz");
		// A ringing call must end the player and reset the play button.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);
		TestSupport.idle();
		assertEquals(State.END, shadowOf(player).getState());
		assertEquals(R.drawable.av_play, icon(R.id.btnMpPlay));
	}

	@Test
	public void headsetUnplugStopsUnlessTurnedOff() { // J50, J82
		playStation("Jazz");
		// With the preference at its default, the noisy broadcast makes the app queue a stop
		// intent.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		TestSupport.idle();
		assertEquals(0, deliver().getIntExtra("ACTION", -1));
		assertEquals(State.END, shadowOf(player).getState());

		// commit writes at once, so the next noisy broadcast sees the preference turned off.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_stop_onheadset_remove", false).commit();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null)
			; // the receiver registered at each PLAY sent more stops
		click(R.id.btnMpPlay);
		deliver();
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		TestSupport.idle();
		// With the preference off, the noisy broadcast queues no service intent and playback
		// continues.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(State.STARTED, shadowOf(player).getState());
	}

	@Test
	public void cacheEntryAppearsOnCloseAndMenuResetEmptiesIt() throws IOException { // J86, J87, SimpleDiskCache
		activity = TestSupport.startMain();
		SimpleDiskCache cache = SimpleDiskCache.open();
		OutputStream out = cache.openStream(base + "ep3");
		out.write("audio".getBytes());
		// An entry isn't visible until its stream is closed.
		assertFalse(cache.contains(base + "ep3"));
		out.close();
		assertTrue(cache.contains(base + "ep3"));
		assertEquals("audio", new String(cache.getInputStream(base + "ep3").readAllBytes()));

		// The refresh item must be handled too; the reset item then empties the cache.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh)));
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reset_local_cache)));
		assertFalse(cache.contains(base + "ep3"));
	}

	@Test
	public void byteSizesAndRecordFileNames() { // J90, J91
		// Sizes below 1024 stay in bytes; a long gives no decimal while a float does, as 512 B
		// against 512.0 B shows.
		assertEquals("512 B", FileUtil.getDisplayBytes(512L));
		assertEquals("1.5 KB", FileUtil.getDisplayBytes(1536L));
		assertEquals("1.0 MB", FileUtil.getDisplayBytes(1048576L));
		assertEquals("512.0 B", FileUtil.getDisplayBytes(512f));

		// Spaces, % and / are dropped from the name, so "Rock 100%/FM" becomes Rock100FM.
		File record = FileUtil.getNewStreamRecordFile("Rock 100%/FM");
		assertTrue(record.getName(), record.getName().matches("Rock100FM_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.crm"));
		assertEquals(recordings(), record.getParentFile());
		// The record file is created on disk, not only named.
		assertTrue(record.exists());
		File podcast = FileUtil.getNewPodcastRecordFile("%d talk/x");
		assertTrue(podcast.getName(), podcast.getName().matches("dtalkx_\\d{4}-.*\\.crm"));
		// Temporary cache files are placed in the LRU cache directory.
		assertEquals(FileUtil.getLruCacheDir(), FileUtil.getNewTempLruCacheFile("tmp").getParentFile());
	}

	@Test
	public void fileIsEncodedToBase64AndBack() throws IOException { // FileUtil
		File file = new File(app.getFilesDir(), "voice");
		Files.write(file.toPath(), "hello".getBytes());
		// Encoding and decoding replace the file's content in place.
		FileUtil.encodeFileToBase64(file);
		assertEquals("aGVsbG8=", read(file));
		FileUtil.decodeBase64File(file);
		assertEquals("hello", read(file));
	}
}
