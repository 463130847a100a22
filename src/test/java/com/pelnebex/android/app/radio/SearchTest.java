/*
 * Robolectric tests type a query into the main screen's SearchView and take the ACTION_SEARCH
 * intent it starts. They build SearchResultsActivity from that intent and then check the result
 * rows and what a tap sends to RadioService. The shadow SearchManager declared here is installed
 * for the whole class through @Config, and the searchable info it returns is what allows the
 * SearchView to start the search at all.
 */
package com.pelnebex.android.app.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.radio.search.SearchListAdapter;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs J63, J64 and J95: search from the main screen's SearchView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.DeviceSearchManager.class)
public class SearchTest {

	/** The device's part: searchable info read from the activity's manifest meta-data (Robolectric's SearchManager gives none). */
	@Implements(SearchManager.class)
	public static class DeviceSearchManager {
		/**
		 * Calls SearchableInfo's hidden static getActivityMetaData through reflection, passing the
		 * activity's meta-data, so the result comes from the manifest's searchable entry. A
		 * missing method or missing meta-data surfaces as an exception in the test.
		 */
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
			Context context = RuntimeEnvironment.getApplication();
			ActivityInfo info = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
			Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class);
			read.setAccessible(true);
			return (SearchableInfo) read.invoke(null, context, info, 0);
		}
	}

	/** Types the query into the action bar's SearchView and opens the screen the system starts for it. */
	private static SearchResultsActivity search(String query) {
		MainActivity main = TestSupport.startMain();
		// One second of looper time lets the menu holding the SearchView be built before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SearchView view = (SearchView) main.findViewById(R.id.menu_search);
		assertEquals(main.getString(R.string.search_hint), view.getQueryHint().toString());
		// Submitting (true) makes the SearchView start the search activity, which the shadow
		// records instead of launching.
		view.setQuery(query, true);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, intent.getAction());
		assertEquals(query, intent.getStringExtra(SearchManager.QUERY));
		// The activity is built from the captured intent, as the system would start it.
		SearchResultsActivity activity = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
		TestSupport.idle();
		return activity;
	}

	/** A row's texts: name | description | where to find it. */
	private static String row(SearchResultsActivity activity, int position) {
		ListView list = activity.getListView();
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.srchStreamName)).getText() + " | "
				+ ((TextView) row.findViewById(R.id.srchStreamDescription)).getText() + " | "
				+ ((TextView) row.findViewById(R.id.srchFindInTabLbl)).getText();
	}

	@Test
	public void j63FindsStoredStreamsWhateverTheCase() {
		// Two of the three names contain rock in some mix of case and Jazz does not; the station
		// lists before the channel file.
		TestSupport.saveStream("Rock FM", "station", "English", null);
		TestSupport.saveStream("Jazz", "station", "English", null);
		TestSupport.saveStream("Classic ROCK hour", "public_channel_file", "English", "chan1");
		SearchResultsActivity activity = search("rOcK");

		assertEquals(2, activity.getListView().getCount());
		// The empty middle part shows that the description view has no text; a station points to
		// the stations tab.
		assertEquals("Rock FM |  | Look for this file in the stations tab", row(activity, 0));
		// Only the start is checked, because the text after "under the" is not asserted.
		assertTrue(row(activity, 1).startsWith("Classic ROCK hour |  | Look for this file under the "));
		View avatar = activity.getListView().getAdapter().getView(0, null, activity.getListView()).findViewById(R.id.station_avatar);
		assertTrue(avatar.getBackground() != null);

		// A query with no match leaves the list empty.
		assertEquals(0, search("polka").getListView().getCount());
	}

	@Test
	public void j64SelectingAResultHighlightsItAndTappingPlaysItAndClosesTheScreen() {
		String id = TestSupport.saveStream("Rock FM", "station", "English", null).getObjectId();
		SearchResultsActivity activity = search("rock");
		ListView list = activity.getListView();
		// Clears the services started while the main screen loaded, so the next one is the tap's.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		// A D-pad down key selects the first row, whose background must then be holo_orange_dark.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		TestSupport.idle();
		assertEquals(activity.getResources().getColor(R.color.holo_orange_dark), ((ColorDrawable) list.getSelectedView().getBackground()).getColor());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The tap starts ACTION 1 with the stream as the first STREAM_LIST entry and no USERNAME,
		// and it finishes the screen.
		assertEquals(1, intent.getIntExtra("ACTION", -1));
		assertEquals(id, ((Stream) intent.getParcelableArrayListExtra("STREAM_LIST").get(0)).getObjectId());
		assertNull(intent.getStringExtra("USERNAME"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aResultWithoutTypeDescriptionOrImageShowsAndPlays() {
		// A stream saved with no type still shows with the stations-tab hint.
		TestSupport.saveStream("Rock FM", null, "English", null);
		SearchResultsActivity activity = search("rock");
		assertEquals("Rock FM |  | Look for this file in the stations tab", row(activity, 0));
		ListView list = activity.getListView();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		final List<String> statuses = new ArrayList<String>();
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getStringExtra("ACTION"));
			}
		}, new IntentFilter("ACTION"));
		// Gives the shadow player media info for this URL (60 s long, no preparation delay), so it
		// can prepare the stream.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/Rock FM"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The service is created from the intent the tap started and given that intent once; the
		// PLAY broadcast must follow.
		ServiceController<RadioService> radio = Robolectric.buildService(RadioService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		TestSupport.idle();
		assertTrue(statuses.contains("PLAY"));
		radio.withIntent(new Intent().putExtra("ACTION", 0)).startCommand(0, 2);
	}

	@Test
	public void j63ShowDataKeepsTheResults() {
		TestSupport.saveStream("Rock FM", "station", "English", null);
		SearchResultsActivity activity = search("rock");
		((SearchListAdapter) activity.getListAdapter()).showData();
		assertEquals(1, activity.getListAdapter().getCount());
	}
}
