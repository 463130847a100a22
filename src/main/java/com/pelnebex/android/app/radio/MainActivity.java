/*
 * Drives the radio's main screen: it hosts the pager of lists, wires the player buttons, and
 * mirrors the player's state by listening for in-process broadcasts that carry "ACTION",
 * "PROGRESS" and "STREAM_LIST" extras. Every play, stop, record, seek and timer command goes
 * through doAction to RadioApplication, which also holds the current stream that both this screen
 * and the broadcasts read and replace. Favorites are kept as Parse "Favorites" rows linking the
 * current ParseUser to a "Stream" object. Facebook login runs in two steps: it starts in
 * doFacebookLogin, finishes in onActivityResult, and ends by copying the Graph profile onto the
 * Parse user.
 */
package com.pelnebex.android.app.radio;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.radio.podcast.PodcastCreatorDialogFragment;
import com.pelnebex.android.app.util.Constants;
import com.pelnebex.android.app.util.FileUtil;
import com.pelnebex.android.radio.util.SimpleDiskCache;
import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.google.ads.AdView;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * List selections from CleverListFragment arrive through onItemSelected, which starts playing the
 * chosen stream.
 */
public class MainActivity extends MainUtilActivity implements
		CleverListFragment.Callbacks {

	private static String tag = "MainActivity";
	/**
	 * Static, so it is shared by all instances; both getIsConnected and getIsMobile overwrite it
	 * on every call.
	 */
	private static boolean isConnected = false;
	/**
	 * Only changed while a network is active, so with no network getIsMobile returns whatever the
	 * last connected check left here.
	 */
	public static boolean isMobile = false;

	private SearchView mSearchView;
	private AdView adView;

	/**
	 * The broadcast receiver reassigns these buttons: mpPlayBtn points at the stream or the file
	 * play button depending on the stream type, and btnStnPlay/btnStnRecord are null unless the
	 * detail fragment shows the current stream.
	 */
	ImageButton mpPlayBtn, btnStnPlay, btnMpPlayFile;
	ImageButton mpPlayNext, mpPlayPrevious;
	ImageButton mpRecordBtn, btnStnRecord, mpFavorite, mpTimerBtn;

	ViewPager mViewPager;
	
	private ParseHelper parseHelper;

	public Stream currentStream;
	
	/**
	 * Registered with LocalBroadcastManager for "ACTION" intents; it turns player events into
	 * button icons, status text and the current stream's action state, which the click handlers
	 * read to decide between play and stop.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String serviceAction = intent.getStringExtra("ACTION");
			// Stays 0 when no PROGRESS extra is sent; otherwise the string is parsed as a float,
			// so "42.5" becomes 42.5.
			float progress = 0;
			if (intent.getStringExtra("PROGRESS") != null)
				progress = Float.parseFloat(intent.getStringExtra("PROGRESS"));
			ArrayList<Stream> streamBundle = intent
					.getParcelableArrayListExtra("STREAM_LIST");
			// A fresh Stream is the placeholder when no list arrives; its stream type is then
			// null, so only the STOP handling below applies.
			Stream receiveStream = new Stream();
			if (streamBundle != null && streamBundle.size() > 0) {
				receiveStream = streamBundle.get(0);
				// The first stream in the list replaces the application's current stream before
				// any UI is updated, so the getCurrentStream calls below see it.
				setCurrentStream(receiveStream);
			}

			// With no current stream at all, the event is ignored.
			if (getCurrentStream() != null) {
				View filePlayerLayout = findViewById(R.id.filePlayerLayout);
				TextView tvMediaPlayerStationName = (TextView) findViewById(R.id.drawerStationName);
				View streamPlayerLayout = findViewById(R.id.streamPlayerLayout);
				// Untyped streams, including the placeholder, react only to STOP; every other
				// action needs a stream type to pick the station or the file layout.
				if (receiveStream.getStreamType() == null) {
					if (serviceAction.equalsIgnoreCase("STOP")) {
						mpPlayBtn.setImageResource(R.drawable.av_play);
						mpPlayBtn
								.setBackgroundDrawable(getApplicationContext()
										.getResources()
										.getDrawable(R.drawable.segment_radio_left));
						if (btnStnPlay != null)
							btnStnPlay.setImageResource(R.drawable.av_play);
						if (getCurrentStream() != null)
							getCurrentStream().setActionState(Constants.MEDIA_STOP);
						// Context.unregisterReceiver throws when the receiver is not registered,
						// for example on a STOP that was never preceded by PLAY, so the error is
						// only logged.
						try {
							unregisterReceiver(wiredHeadPhoneRemoveReceiver);
						} catch (Exception e) {
							Log.e(tag,
									"Ignoring wired head phone errors");
						}
						tvMediaPlayerStationName.setText(getCurrentStream()
								.getName());
					}
				} else {
					String snippet = "";
					// Type "station" is matched case-insensitively; any other non-null type falls
					// through to the local-file layout below.
					if (receiveStream != null
							&& receiveStream.getStreamType().equalsIgnoreCase(
									"station")) {
						filePlayerLayout.setVisibility(View.GONE);
						streamPlayerLayout.setVisibility(View.VISIBLE);

						// Looked up again because the file branch points mpPlayBtn at the file
						// player's button.
						mpPlayBtn = (ImageButton) findViewById(R.id.btnMpPlay);
						// The detail screen's buttons are only updated when that screen shows the
						// same stream that is playing; otherwise they are set to null so the null
						// checks below skip them.
						if (findViewById(R.id.btnStnPlay) != null
								&& isStationDisplayed()) {
							btnStnPlay = (ImageButton) findViewById(R.id.btnStnPlay);
						} else {
							btnStnPlay = null;
						}

						if (findViewById(R.id.btnStnRecord) != null
								&& isStationDisplayed()) {
							btnStnRecord = (ImageButton) findViewById(R.id.btnStnRecord);
						} else {
							btnStnRecord = null;
						}

						if (serviceAction.equalsIgnoreCase("STOP")) {
							mpPlayBtn.setImageResource(R.drawable.av_play);
							mpPlayBtn
									.setBackgroundDrawable(getApplicationContext()
											.getResources()
											.getDrawable(
													R.drawable.segment_radio_left));
							if (btnStnPlay != null)
								btnStnPlay.setImageResource(R.drawable.av_play);
							if (getCurrentStream() != null)
								getCurrentStream().setActionState(Constants.MEDIA_STOP);
							try {
								unregisterReceiver(wiredHeadPhoneRemoveReceiver);
							} catch (Exception e) {
								Log.e(
										tag,
										"Ignoring wired head phone errors");
							}
							tvMediaPlayerStationName.setText(getCurrentStream()
									.getName());
						} else if (serviceAction.equalsIgnoreCase("PREPARING")) {
							mpPlayBtn
									.setImageResource(R.drawable.navigation_refresh_grey);
							mpPlayBtn
									.setBackgroundResource(R.drawable.segment_radio_grey_left_focus);
							if (btnStnPlay != null)
								btnStnPlay
										.setImageResource(R.drawable.navigation_refresh_grey);
							tvMediaPlayerStationName.setText(getText(R.string.now_buffering) + " " + getCurrentStream().getName());
							if (getCurrentStream() != null)
								getCurrentStream().setActionState(Constants.MEDIA_PLAY_SINGLE);

						} else if (serviceAction.equalsIgnoreCase("ERROR")) {
							mpPlayBtn
									.setImageResource(R.drawable.alerts_and_states_error);
							mpPlayBtn
									.setBackgroundResource(R.drawable.segment_radio_grey_left_focus);
							if (btnStnPlay != null)
								btnStnPlay
										.setImageResource(R.drawable.alerts_and_states_error);
							if (getCurrentStream() != null)
								getCurrentStream().setActionState(Constants.MEDIA_STOP);
							try {
								unregisterReceiver(wiredHeadPhoneRemoveReceiver);
							} catch (Exception e) {
								Log.e(
										tag,
										"Ignoring wired head phone errors");
							}
						} else if (serviceAction.equalsIgnoreCase("PLAY")) {
							mpPlayBtn.setImageResource(R.drawable.av_stop);
							mpPlayBtn
									.setBackgroundResource(R.drawable.segment_radio_grey_left_press);
							if (btnStnPlay != null)
								btnStnPlay.setImageResource(R.drawable.av_stop);
							if (getCurrentStream() != null)
								getCurrentStream().setActionState(Constants.MEDIA_PLAY_SINGLE);
							tvMediaPlayerStationName.setText(getText(R.string.now_playing) + " " + getCurrentStream().getName());
							registerReceiver(wiredHeadPhoneRemoveReceiver,
									new IntentFilter(
											AudioManager.ACTION_AUDIO_BECOMING_NOISY));
						} else if (serviceAction.equalsIgnoreCase("DOWNLOADING")) {
							if (getCurrentStream() != null)
								getCurrentStream().setActionState(Constants.MEDIA_DOWNLOAD_STREAM);
							// this means recording
							mpRecordBtn.setImageResource(R.drawable.av_stop);
							mpRecordBtn
									.setBackgroundResource(R.drawable.segment_radio_grey_middle_press);
							if (btnStnRecord != null)
								btnStnRecord.setImageResource(R.drawable.av_stop);
						} else if (serviceAction
								.equalsIgnoreCase("DOWNLOADING_COMPLETE")) {
							if (getCurrentStream() != null)
								getCurrentStream().setActionState(Constants.MEDIA_STOP);
							// Both completion cases reset the record button and set MEDIA_STOP so
							// recording can be restarted with one click.
							snippet = "Check the recording section(tab).";
							mpRecordBtn
									.setImageResource(android.R.drawable.ic_notification_overlay);
							mpRecordBtn
									.setBackgroundResource(R.drawable.segment_radio_middle);
							if (btnStnRecord != null)
								btnStnRecord
										.setImageResource(android.R.drawable.ic_notification_overlay);
							tvMediaPlayerStationName.setText(getCurrentStream()
									.getName() + " : Recording stopped. " + snippet);
						} else if (serviceAction
								.equalsIgnoreCase("DOWNLOADING_COMPLETE_BY_MAX")) {
							// The limit text is built from Constants.MAX_RECORD_FILE_SIZE through
							// FileUtil.humanReadableByteCount, so changing that constant changes
							// the message too.
							snippet = " You can only download "
									+ FileUtil.humanReadableByteCount(Constants.MAX_RECORD_FILE_SIZE)
									+ " in one session.";
							tvMediaPlayerStationName.setText(getCurrentStream()
									.getName()
									+ " : Recording stopped." + snippet);
							if (getCurrentStream() != null)
								getCurrentStream().setActionState(Constants.MEDIA_STOP);
							mpRecordBtn
									.setImageResource(android.R.drawable.ic_notification_overlay);
							mpRecordBtn
									.setBackgroundResource(R.drawable.segment_radio_middle);
							if (btnStnRecord != null)
								btnStnRecord
										.setImageResource(android.R.drawable.ic_notification_overlay);
						}

						else if (serviceAction
								.equalsIgnoreCase("DOWNLOADING_PROGRESS")) {
							// The status line only changes when a PROGRESS extra is present;
							// without it progress is 0 and the old text stays.
							if (intent.hasExtra("PROGRESS")) {
								snippet = " : "
										+ FileUtil
												.getDisplayBytes(progress)
										+ " downloaded.";
								tvMediaPlayerStationName
										.setText(getCurrentStream().getName()
												+ snippet);
							}
							if (getCurrentStream() != null)
								getCurrentStream().setActionState(Constants.MEDIA_DOWNLOAD_STREAM);
							// this means recording
							mpRecordBtn.setImageResource(R.drawable.av_stop);
							mpRecordBtn
									.setBackgroundResource(R.drawable.segment_radio_grey_middle);
						}
					} else {
						filePlayerLayout.setVisibility(View.VISIBLE);
						streamPlayerLayout.setVisibility(View.GONE);

						SeekBar sbLocal = (SeekBar) findViewById(R.id.localSeekBar);
						// From here mpPlayBtn refers to the file play button until a station
						// broadcast looks up btnMpPlay again.
						mpPlayBtn = (ImageButton) findViewById(R.id.btnMpPlayFile);
						if (serviceAction.equalsIgnoreCase("PLAY")) {
							if (intent.getStringExtra("PROGRESS") != null) {
								// The broadcast progress is also the seek bar position; that
								// setProgress call does not count as a user change, so the seek
								// listener does not send it back as a seek.
								sbLocal.setProgress((int) progress);
							}
							// Progress above 97 counts as finished: at 98 the play icon returns,
							// the state becomes MEDIA_STOP and the headphone listener is removed,
							// though no STOP broadcast was received.
							if (progress > 97) {
								mpPlayBtn.setImageResource(R.drawable.av_play);
								if (btnStnPlay != null)
									btnStnPlay
											.setImageResource(R.drawable.av_play);
								if (getCurrentStream() != null)
									getCurrentStream().setActionState(Constants.MEDIA_STOP);
								try {
									unregisterReceiver(wiredHeadPhoneRemoveReceiver);
								} catch (Exception e) {
									Log.e(
											tag,
											"Ignoring wired head phone errors");
								}
							} else {
								mpPlayBtn.setImageResource(R.drawable.av_stop);
								mpPlayBtn
										.setBackgroundDrawable(getApplicationContext()
												.getResources()
												.getDrawable(
														R.drawable.segment_radio_grey_left_press));
								if (btnStnPlay != null)
									btnStnPlay.setImageResource(R.drawable.av_stop);
								if (getCurrentStream() != null)
									getCurrentStream().setActionState(Constants.MEDIA_PLAY_SINGLE);
								tvMediaPlayerStationName
										.setText(getText(R.string.now_playing) 
												+ " "
												+ getCurrentStream().getName());
								registerReceiver(
										wiredHeadPhoneRemoveReceiver,
										new IntentFilter(
												AudioManager.ACTION_AUDIO_BECOMING_NOISY));
							}
						}
						// A separate if rather than else-if, since this STOP check runs after the
						// PLAY block; it also rewinds the seek bar to 0.
						if (serviceAction.equalsIgnoreCase("STOP")) {
							mpPlayBtn.setImageResource(R.drawable.av_play);
							mpPlayBtn
									.setBackgroundDrawable(getApplicationContext()
											.getResources()
											.getDrawable(
													R.drawable.segment_radio_left));
							if (sbLocal != null)
								sbLocal.setProgress(0);
							if (btnStnPlay != null)
								btnStnPlay.setImageResource(R.drawable.av_play);
							if (getCurrentStream() != null)
								getCurrentStream().setActionState(Constants.MEDIA_STOP);
							try {
								unregisterReceiver(wiredHeadPhoneRemoveReceiver);
							} catch (Exception e) {
								Log.e(
										tag,
										"Ignoring wired head phone errors");
							}
							tvMediaPlayerStationName.setText(getCurrentStream()
									.getName());
						}
					}
				}

			}
		}
	};

	/**
	 * Receives the system ACTION_AUDIO_BECOMING_NOISY broadcast sent when audio output is about to
	 * leave the headset, and stops playback when the preference allows it.
	 */
	private BroadcastReceiver wiredHeadPhoneRemoveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent
					.getAction())) {
				if (getStopOnRemovalOfWiredHeadPhonePreference()) {
					// A null stream makes doAction skip the favorite lookup and only send
					// MEDIA_STOP.
					doAction(Constants.MEDIA_STOP, null);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Crash reporting and open tracking start before the layout is set; the receiver and
		// button wiring must come after setContentView because they use findViewById.
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		ParseAnalytics.trackAppOpened(getIntent());
		setContentView(R.layout.activity_main);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        TitleAdapter titleAdapter = new TitleAdapter(getSupportFragmentManager());
        mViewPager.setOffscreenPageLimit(1);//create 1 fragment to left and 1 to the right
        mViewPager.setAdapter(titleAdapter);
        mViewPager.setCurrentItem(0);
		
		registerBroadcastReceiver();
		wireMediaPlayerEvents();
	}

	
	/**
	 * Queries the active network on each call; no active network means false, and a connection
	 * that is still connecting already counts as connected.
	 */
	public boolean getIsConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNW = cm.getActiveNetworkInfo();
		isConnected = activeNW != null && activeNW.isConnectedOrConnecting();
		return isConnected;
	}
	/**
	 * True only when the active network is TYPE_MOBILE, so on Wi-Fi it returns false; with no
	 * network the stored isMobile value is returned unchanged.
	 */
	public boolean getIsMobile(){
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNW = cm.getActiveNetworkInfo();
		isConnected = activeNW != null && activeNW.isConnectedOrConnecting();
		if(isConnected)
		{
			isMobile = (activeNW.getType() == (ConnectivityManager.TYPE_MOBILE));
		}
		
		return isMobile;
	}
	
	
	/**
	 * Attaches click listeners to both player layouts; play and record act as toggles that read
	 * the current stream's action state, which the broadcast receiver keeps up to date.
	 */
	private void wireMediaPlayerEvents() {

		mpPlayBtn = (ImageButton) findViewById(R.id.btnMpPlay);
		mpPlayBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Play starts only from MEDIA_STOP; playing, buffering or recording states, or no
				// current stream, all send MEDIA_STOP instead.
				if (getCurrentStream() != null
						&& getCurrentStream().getActionState() == Constants.MEDIA_STOP) {
					doAction(Constants.MEDIA_PLAY_SINGLE, getCurrentStream());
				} else {
					doAction(Constants.MEDIA_STOP, null);
				}
			}
		});

		btnMpPlayFile = (ImageButton) findViewById(R.id.btnMpPlayFile);
		btnMpPlayFile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (getCurrentStream() != null
						&& getCurrentStream().getActionState() == Constants.MEDIA_STOP) {
					doAction(Constants.MEDIA_PLAY_SINGLE, getCurrentStream());
				} else {
					doAction(Constants.MEDIA_STOP, null);
				}
			}
		});

		mpTimerBtn = (ImageButton) findViewById(R.id.btnMpTimer);
		mpTimerBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TimerSetDialogFragment.newInstance().show(getFragmentManager(),
						tag);
			}

		});
		ImageButton mpTimerBtnFile = (ImageButton) findViewById(R.id.btnMpTimerFile);
		mpTimerBtnFile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TimerSetDialogFragment.newInstance().show(getFragmentManager(),
						tag);
			}
		});

		// The favorite flag and icon flip at once, before the server request finishes;
		// checkIfStationFavorite resets them from the server on the next stream action.
		mpFavorite = (ImageButton) findViewById(R.id.btnMpFavorite);
		mpFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getCurrentStream() == null)
					return;
				if (!isStationFavorite) {
					postAsFavorite(getCurrentStream(), true);// add to favorites
					isStationFavorite = true;
					mpFavorite.setImageResource(R.drawable.favorite_true);
				} else {
					postAsFavorite(getCurrentStream(), false);// remove from
																// favorites
					isStationFavorite = false;
					mpFavorite.setImageResource(R.drawable.favorite_false);
				}
			}
		});

		ImageButton btnMpRingtoneFile = (ImageButton) findViewById(R.id.btnMpRingtoneFile);
		// The ringtone button is hidden on devices that isTablet reports as having no phone radio.
		if (MainActivity.isTablet(this)) {
			btnMpRingtoneFile.setVisibility(View.GONE);
		} else {
			btnMpRingtoneFile.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Context _ctx = MainActivity.this;
					// A ringtone can only be made from a stream with a cached local file;
					// otherwise the click does nothing.
					if (getCurrentStream() == null || getCurrentStream().getCachedFileUrl() == null)
						return;
					FileUtil.makeRingtone(_ctx, getCurrentStream());
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(_ctx.getString(R.string.ringtone_set))
							.setMessage(_ctx.getString(R.string.ringtone_msg))
							.show();

				}
			});
		}

		mpRecordBtn = (ImageButton) findViewById(R.id.btnMpRecord);
		mpRecordBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (getCurrentStream() != null
						&& getCurrentStream().getActionState() == Constants.MEDIA_STOP) {
					doAction(Constants.MEDIA_DOWNLOAD_STREAM, getCurrentStream());
				} else {
					// The int overload is used here, so stopping a recording does not run the
					// favorite lookup.
					doAction(Constants.MEDIA_STOP, 0);
				}
			}
		});

		// Only drags by the user send MEDIA_SEEK_TO with the raw progress value; position updates
		// from the broadcast receiver have fromUser false.
		final SeekBar sbLocal = (SeekBar) findViewById(R.id.localSeekBar);
		if (sbLocal != null) {
			sbLocal.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						doAction(Constants.MEDIA_SEEK_TO, progress);
					}
				}
			});
		}
	}

	/**
	 * Resets the favorite icon to off, then asks Parse for the first Favorites row of the current
	 * user whose Stream pointer matches this stream's objectId. The icon turns on only when that
	 * lookup returns without error; no match arrives as an exception, so the icon stays off. A
	 * null stream changes nothing.
	 */
	private void checkIfStationFavorite(Stream stream) {
		final ImageButton favoriteBtn = (ImageButton) findViewById(R.id.btnMpFavorite);
		ParseQuery<ParseObject> streamQuery = new ParseQuery<ParseObject>(
				"Stream");

		if (stream != null) {
			favoriteBtn.setImageResource(R.drawable.favorite_false);
			isStationFavorite = false;
			streamQuery.whereEqualTo("objectId", stream.getObjectId());
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
					"Favorites");
			// NETWORK_ELSE_CACHE tries the server first and falls back to the cached answer when
			// offline.
			query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
			query.whereEqualTo("parseUser", getCurrentUser());
			query.whereMatchesQuery("Stream", streamQuery);
			query.getFirstInBackground(new GetCallback() {

				@Override
				public void done(ParseObject object, ParseException e) {
					if (e == null) {
						favoriteBtn.setImageResource(R.drawable.favorite_true);
						isStationFavorite = true;
					}
				}
			});
		}

	}

	/**
	 * A value of 0 is ignored; 3 becomes 15 minutes, which is sent as MEDIA_TIMER and shown in the
	 * toast.
	 */
	protected void setPlayTimer(int value) {
		if (value != 0) {
			value = 5 * value; // the timer value is given in steps of five minutes
			Log.d(tag, "setting play timer to "+value);
			doAction(Constants.MEDIA_TIMER, value);
			Toast.makeText(this,
					"Play/Record will stop after " + value + " minutes.",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A timer value of 0 is what cancels the timer.
	 */
	protected void cancelPlayTimer() {
		Log.d(tag, "Cancelling play timer");
		doAction(Constants.MEDIA_TIMER, 0);
	}

	@Override
	public void onItemSelected(Stream stream) {
		Log.d(tag, "Item has been selected :" + stream.getName());
		doAction(Constants.MEDIA_PLAY_SINGLE, stream);
	}
	
	
	// do the action for the current stream
	public void doAction(int action, Stream stream) {
		getAppContext().doAction(action,stream);
		
		checkIfStationFavorite(stream);
		
	}
	
	// do the action for the current stream
	public void doAction(int action, int timerValue) {
		getAppContext().doAction(action,timerValue);
	}

	/**
	 * Local broadcasts stay inside the app; the receiver is removed again in onDestroy.
	 */
	private void registerBroadcastReceiver() {

		LocalBroadcastManager.getInstance(this).registerReceiver(
				(broadcastReceiver), new IntentFilter("ACTION"));
	}

	private boolean getStopOnRemovalOfWiredHeadPhonePreference() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);
		// The default is true, so until the user changes the setting, unplugging headphones stops
		// playback.
		return sp.getBoolean("pref_stop_onheadset_remove", true);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// The manage-uploads item is hidden by default and shown only to a user already linked to
		// Facebook.
		menu.findItem(R.id.menu_manageuploads).setVisible(false);
		if(getCurrentUser()!=null&&ParseFacebookUtils.isLinked(getCurrentUser()))
			menu.findItem(R.id.menu_manageuploads).setVisible(true);
			
		setupSearchView(menu);
		return true;
	}

	private void setupSearchView(Menu menu) {

		// Get the SearchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Search queries from this view go to SearchResultsActivity through its searchable
		// configuration.
		mSearchView = (SearchView) menu.findItem(R.id.menu_search)
				.getActionView();
		ComponentName cn = new ComponentName(this, SearchResultsActivity.class);
		mSearchView
				.setSearchableInfo(searchManager.getSearchableInfo(cn));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		final int itemId = item.getItemId();
		// Recording a podcast needs a Facebook link: unlinked users get the logon dialog instead
		// of the recorder.
		if (itemId==R.id.menu_record) {
			checkIfUserHasLoggedInViaFacebook();
		} else
		if (itemId==R.id.menu_login) {
			doFacebookLogin();
		} else
		if (itemId==R.id.menu_refresh) {
			// Only the cached Parse query results are cleared; the lists reload on their next
			// query.
			ParseQuery.clearAllCachedResults();
		} else
		if (itemId==R.id.menu_reset_local_cache) {
			try {
				// SimpleDiskCache.open may return null, in which case nothing is reset; I/O errors
				// are printed and ignored.
				SimpleDiskCache diskCache = SimpleDiskCache.open();
				if (diskCache != null)
					diskCache.resetCache();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
			if (itemId==R.id.menu_manageuploads) {
				Intent uploadIntent = new Intent(this,ManageUploadActivity.class);
				startActivity(uploadIntent);
			}	else
		if (itemId==R.id.menu_settings) {
			Intent intent = new Intent(this, CleverPreferenceActivity.class);
			startActivity(intent);
		} else
		if (itemId==R.id.menu_sortby) {
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
			builderSingle.setIcon(R.drawable.cleverlogo_small);
			builderSingle.setTitle("Sort by:");
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					MainActivity.this,
					android.R.layout.select_dialog_singlechoice);

			arrayAdapter.add("Latest");
			arrayAdapter.add("Rating");
			arrayAdapter.add("Favorited");
			arrayAdapter.add("Oldest");

			builderSingle.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});

			builderSingle.setAdapter(arrayAdapter,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The label text itself, for example "Rating", is stored under
							// SHARED_PREF_SORT_BY in the "SETTINGS" preferences, so readers must
							// compare against these exact strings.
							String sortBySelection = arrayAdapter.getItem(which);
							SharedPreferences streamPref = getSharedPreferences(
									"SETTINGS", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = streamPref.edit();
							editor.putString("SHARED_PREF_SORT_BY",
									sortBySelection);
							// commit writes synchronously, so the new order is stored before the
							// toast asks the user to refresh.
							editor.commit();
							Toast toast = Toast
									.makeText(MainActivity.this,
											"Pull the list to refresh with the new sort order",
											Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, -40);
							toast.show();

						}
					});
			builderSingle.show();
		} 
		else {

			handled = super.onOptionsItemSelected(item);

			}
		
		return handled;
	}

	private void doPodcastRecord() {

		FragmentManager fm = getFragmentManager();
		PodcastCreatorDialogFragment podcastDialog = new PodcastCreatorDialogFragment();
		Bundle bundle = new Bundle();

		// The dialog gets an empty argument bundle.
		podcastDialog.setArguments(bundle);
		podcastDialog.show(fm, "Podcast Record");
	}

	/**
	 * A device whose phone type is PHONE_TYPE_NONE counts as a tablet, so a tablet with a phone
	 * radio is treated as a phone.
	 */
	public static boolean isTablet(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Returns true and opens the podcast recorder only when the current user is already linked to
	 * Facebook; otherwise it shows the logon dialog and returns false.
	 */
	private boolean checkIfUserHasLoggedInViaFacebook() {
		boolean linked = false;
		if (!ParseFacebookUtils.isLinked(getCurrentUser())) {
			Log.d(tag, "User is not linked to facebook yet");
			LogonDialogFragment.newInstance().show(getFragmentManager(), tag);
		} else {
			Log.d(tag, "User was already linked to facebook");
			doPodcastRecord();
			linked = true;
		}
		return linked;
	}

	public void doFacebookLogin() {
		// The result of this login comes back through onActivityResult, which finishes
		// authentication; new users get a thank-you dialog and a profile fetch, while returning
		// users are only logged.
		ParseFacebookUtils.logIn(MainActivity.this, new LogInCallback() {
			@Override
			public void done(ParseUser callbackUser, ParseException err) {
				if (callbackUser == null) {
					Log.d("Main Activity", "Uh oh. The user is null.");
					Log.d("Main Activity", "Before OnActivityResult returns");

				} else if (callbackUser.isNew()) {
					new AlertDialog.Builder(
							MainActivity.this)
							.setTitle("Thank you")
							.setMessage(
									"Thank you for logging in through facebook.")
							.setNeutralButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();

										}
									}).show();
					Log.d("CleverRadio",
							"CallbackUser "
									+ callbackUser.getUsername()
									+ " signed up and logged in through Facebook!");
					getFacebookDetailsInBackground();
				} else {
					Log.d("CleverRadio", "CallbackUser User"
							+ callbackUser.getUsername()
							+ " logged in through Facebook!");
					Log.d("CleverRadio", "CallbackUser "
							+ callbackUser.getUsername()
							+ " logged in through Facebook!");
				}

			}
		});

	}

	protected void doAnonymousPodcastRecord() {
		doPodcastRecord();
	}


	protected void getFacebookDetailsInBackground() {
		Log.d(tag, "Facebook is already linked to current user : "
				+ ParseFacebookUtils.isLinked(getCurrentUser()));
		// Profile details are fetched only for a linked user without a stored fbId; once fbId is
		// saved the Graph request is skipped.
		if (ParseFacebookUtils.isLinked(getCurrentUser())) {
			String currentFbID = getCurrentUser().getString("fbId");
			if (currentFbID == null || currentFbID.isEmpty()) {
				Request.executeMeRequestAsync(
						ParseFacebookUtils.getSession(),
						new Request.GraphUserCallback() {

							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								if (user != null)
									getExistingParseUserWithSameUserName(
											user.getUsername(), user);

							}
						});
			}
		}
	}

	
	private boolean isStationDisplayed() {
		// True only when the detail fragment tagged "DETAIL_FRAGMENT" exists and shows a stream
		// with the same objectId as the current one, compared case-insensitively.
		CleverDetailFragment fragment = (CleverDetailFragment) getSupportFragmentManager()
				.findFragmentByTag("DETAIL_FRAGMENT");
		if (fragment != null
				&& fragment.stream.getObjectId().equalsIgnoreCase(
						getCurrentStream().getObjectId()))
			return true;
		else
			return false;
	}

	/**
	 * Shared by the favorite button and the checkIfStationFavorite callback; it follows the last
	 * stream checked, not each stream on its own.
	 */
	boolean isStationFavorite = false;

	/**
	 * Loads the Parse Stream object by id, cache first, and only then adds or removes the
	 * favorite; if the lookup fails, the request is dropped without any message.
	 */
	protected void postAsFavorite(Stream stream, final boolean addAsFavorite) {
		final ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
				"Stream");
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		query.getInBackground(stream.getObjectId(), new GetCallback() {

			@Override
			public void done(ParseObject parseStream, ParseException e) {
				if (e == null) {
					postFavorites(parseStream, addAsFavorite);
				}

			}

		});
	}

	private void postFavorites(ParseObject streamParseObject,
			boolean addAsFavorite) {

		final ParseObject favoriteObj = new ParseObject(
				"Favorites");

		// Adding always saves a new Favorites row without checking for an existing one; removal
		// below deletes every row for this user and stream.
		if (addAsFavorite) {
			favoriteObj.put("parseUser", getCurrentUser());
			favoriteObj.put("Stream", streamParseObject);
			favoriteObj.saveInBackground();
		} else {
			// if there are favorites referencing the given object from previous
			// updates, delete them
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
					"Favorites");
			query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
			query.whereEqualTo("Stream", streamParseObject);
			query.whereEqualTo("parseUser", getCurrentUser());
			query.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> favoriteParseObjects,
						ParseException error) {
					if (favoriteParseObjects == null)
						return;
					for (ParseObject favObject : favoriteParseObjects) {
						// deleteEventually queues the delete, so it is retried later when the
						// device is offline.
						favObject.deleteEventually();
					}
				}

			});
		}
	}

	/**
	 * The helper is created on first access, so callers never get null.
	 */
	public ParseHelper getParseHelper() {
		initParseHelper();
		return parseHelper;
	}

	public void setParseHelper(ParseHelper parseHelper) {
		this.parseHelper = parseHelper;
	}
	
	private void initParseHelper() {
		if (parseHelper == null) {
			setParseHelper(new ParseHelper());
		}
	}


	/**
	 * The current stream is kept in RadioApplication, which outlives this activity, so broadcasts
	 * and new activity instances see the same stream.
	 */
	public Stream getCurrentStream() {
		return this.getAppContext().getCurrentStream();
	}

	public void setCurrentStream(Stream currentStream) {
		this.getAppContext().setCurrentStream(currentStream);
	}
	
	private RadioApplication getAppContext(){
		return (RadioApplication) this.getApplicationContext();
	}

	@Override
	protected void onDestroy() {
		// The local receiver is always removed; the noisy receiver may not be registered, so its
		// unregister error is caught.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					broadcastReceiver);
		}
		try {
			unregisterReceiver(wiredHeadPhoneRemoveReceiver);
		} catch (Exception e) {
			Log.e(tag, "Ignoring wired head phone errors");
		}

		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// finishAuthentication must run first to complete the login started in doFacebookLogin;
		// the link callback then fetches Facebook details whether or not the link failed.
		ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
		ParseFacebookUtils.link(ParseUser.getCurrentUser(), this,
				new SaveCallback() {
					@Override
					public void done(ParseException ex) {
						Log.d("CleverRadio",
								"Woohoo, user logged in with Facebook!");
						getFacebookDetailsInBackground();
					}
				});
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Looks up a Parse user whose username equals the Facebook username. If one exists, it logs in
	 * as that user with the password kept by RadioApplication; if Parse reports OBJECT_NOT_FOUND,
	 * it copies the Graph profile fields onto the current user and saves them in the background.
	 */
	private void getExistingParseUserWithSameUserName(
			final String faceBookUserName, final GraphUser graphUser) {
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.whereEqualTo("username", faceBookUserName);
		query.getFirstInBackground(new GetCallback<ParseUser>() {

			@Override
			public void done(ParseUser existingUser, ParseException e) {
				if (e == null && existingUser != null) {
					Log.d(tag,
							"A parseUser already exists with the same username .");
					ParseUser.logInInBackground(existingUser.getUsername(),
							getAppContext().getSavedPasswordInSharedPreference(), new LogInCallback() {

								@Override
								public void done(ParseUser user,
										ParseException e) {
									if (e == null) {
										Log.d(tag,
												"User successfully logged in with existing username");
									}

								}

							});
				} else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
					Log.d(tag,
							"NEW FACEBOOK USER : A parseUser doesnot exists with the same username .");
					ParseUser cUser = getCurrentUser();
					Log.d(tag, "Before  being linked to facebook current user id is : "
							+ cUser.getObjectId());
					Log.d(tag, "Before  being linked to facebook current user name is : "
							+ cUser.getUsername());
					cUser.put("fbId", graphUser.getId());
					// The Facebook username replaces the Parse username, so a later lookup by that
					// username finds this user.
					cUser.put("username", graphUser.getUsername());
					cUser.put("link", graphUser.getLink());
					cUser.put("first_name",
							graphUser.getFirstName());
					cUser.put("last_name",
							graphUser.getLastName());
					// The "name" of each language entry is collected; addAllUnique adds only names
					// not already in fbLanguages, and nothing changes when the list is absent or
					// empty.
					JSONArray graphLanguages = (JSONArray) graphUser
							.getProperty("languages");
					List<String> languages = new ArrayList<String>();
					if (graphLanguages != null && graphLanguages.length() > 0) {
						for (int i = 0; i < graphLanguages.length(); i++) {
							languages.add(graphLanguages.optJSONObject(i)
									.optString("name"));
						}
						cUser.addAllUnique("fbLanguages", languages);
					}
					Log.d(tag,
							"Facebook is now being linked to current user : "
									+ cUser.getObjectId());
					cUser.saveInBackground(new SaveCallback() {

						@Override
						public void done(ParseException e) {
							if (e == null) {
								Log.d(tag,
										"Saving current user with facebook details");
							} else {
								Log.d(tag,
										"Error when saving user with facebook details : "
												+ e.getMessage());

							}

						}
					});
				} else {
					Log.d(tag, "Exception : " + e.getMessage());
				}

			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Reads the user straight from ParseUser, while setCurrentUser stores the user in
	 * RadioApplication.
	 */
	private ParseUser getCurrentUser() {
		return ParseUser.getCurrentUser();
	}

	private void setCurrentUser(ParseUser user) {
		this.getAppContext().setCurrentUser(user);
	}

}
