/*
 * Shows the detail screen for one stream taken from the launching intent. From it the user can
 * play, record, save, rate, favorite, comment on and step through the streams of the list passed
 * in, and the screen reflects playback state reported back by the application. Button clicks go
 * through the doAction overloads to the application object, which does the media work. Status and
 * progress come back as local broadcasts under the ACTION filter, and the receiver turns them into
 * icons, status text and seek bar progress. Ratings, favorites and comments are read and written
 * through Parse in the background. Choosing next or previous replaces the stream field, and
 * initializeUIControls then rebuilds the screen for it.
 */
package com.pelnebex.android.app.radio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.pelnebex.android.app.radio.beans.Rating;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.radio.helper.WaveHelper;
import com.pelnebex.android.app.util.Constants;
import com.pelnebex.android.app.util.FileUtil;
import com.pelnebex.android.radio.view.WaveForm;
import com.pelnebex.android.radio.view.WaveformView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Inherits rootView, stream, comment loading, rating lookup and the current stream state from its
 * superclass, and overrides initializeUIControls, populateCommentListView and setupStreamRating
 * for this screen.
 */
public class StationDetailActivity extends CleverDetailActivity {

	private static final String identifier = "DETAIL_FRAGMENT";

	ImageButton btnStnNext;
	/**
	 * The broadcast receiver fills in these button fields. It sets btnStnPlay and btnStnRecord to
	 * null when this screen is not showing the stream the application is serving, so later status
	 * updates leave those icons alone.
	 */
	ImageButton btnStnPlay;
	ImageButton btnStnRecord;
	/**
	 * The receiver looks up the status line on each broadcast, so it stays null until the first
	 * broadcast arrives.
	 */
	TextView tvStatusMsg;

	private boolean mCanSeekAccurately;
	private float mDensity;
	private int mMarkerLeftInset;
	private int mMarkerRightInset;
	private int mMarkerTopOffset;
	private int mMarkerBottomOffset;
	/**
	 * updateWaveFormDisplay looks this view up again on every call, and formatTime uses it to
	 * convert pixels to seconds.
	 */
	WaveformView mWaveformView;
	/**
	 * displaySpectogram stops this live waveform view and replaces it in its parent with a
	 * FileWaveForm at the same index.
	 */
	private WaveForm mWaveForm;

	private int mWidth;
	private int mMaxPos;
	private int mStartPos;
	private int mEndPos;
	private boolean mStartVisible;
	private boolean mEndVisible;
	/**
	 * Pixel scroll state for the waveform. mOffset moves toward mOffsetGoal on each display
	 * update, and both are kept between 0 and mMaxPos minus half of mWidth.
	 */
	private int mOffset;
	private int mOffsetGoal;
	/**
	 * Moves mOffset by a thirtieth of its value on each display update, and its magnitude drops by
	 * 80 each time until it reaches zero.
	 */
	private int mFlingVelocity;
	private int mPlayEndMsec;
	private int mPlayStartMsec;
	private Handler mHandler;
	private boolean mIsPlaying;
	private int mPlayStartOffset;
	private boolean mTouchDragging;
	private float mTouchStart;
	private int mTouchInitialOffset;
	private int mTouchInitialStartPos;
	private int mTouchInitialEndPos;
	private long mWaveformTouchStartMsec;
	private int mLastDisplayedStartPos;
	private int mLastDisplayedEndPos;

	private static String tag = "StationDetailActivity";
	private boolean stationFavorite = false;
	/**
	 * onCreate replaces this with the list from the intent, so it is null when the intent carries
	 * none. Next and previous navigation then find nothing to move to.
	 */
	ArrayList<Stream> streamList = new ArrayList<Stream>();

	/**
	 * rootView is found before populateStreamDetail runs, because initializeUIControls reads views
	 * through it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.station_detail);

		// retrieve the root view component
		rootView = findViewById(R.id.statDtlRl1);

		// retrieve the intent passed to this activity
		Intent intent = getIntent();
		// get the stream itself, and set a reference to it
		this.stream = intent.getParcelableExtra("STREAM");
		this.streamList = intent.getParcelableArrayListExtra("STREAM_LIST");
		// With no STREAM extra nothing is populated and no click listeners are attached, but the
		// receiver below is still registered.
		populateStreamDetail();

		// register for broadcasting event
		registerBroadcastReceiver();
	}

	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	private void populateStreamDetail() {

		// Clears any favorite flag before the screen is built; checkIfStationFavorite may set it
		// back once its background query returns.
		stationFavorite = false;
		if (this.stream != null) {
			initializeUIControls();
			wireEvents();
		}
	}

	/**
	 * Called from populateStreamDetail, and again by playNextStream and playPrevStream after the
	 * stream field changes. Each run redoes the header colour, labels, images and visibilities for
	 * the new stream and adds a new refresh listener.
	 */
	@Override
	protected void initializeUIControls() {
		View headerLayout = rootView.findViewById(R.id.stnHeaderLl1);
		View tvStnDetailStatus = findViewById(R.id.tvStnDetailStatus);
		TextView tvStationBandwidth = (TextView) findViewById(R.id.station_bandwidth);

		// One random colour is shared by the header and the status strip so the two match.
		int randomColor = getRandomBackgroundColor();

		headerLayout.setBackgroundColor(randomColor);
		tvStnDetailStatus.setBackgroundColor(randomColor);
		tvStationBandwidth.setText(stream.getBandwidth());

		// Comments are loaded and pull-to-refresh is wired only for streams whose type is not
		// local_file.
		if (stream.getStreamType().equalsIgnoreCase("local_file") == false) {
			getCommentsAndPopulateCommentListView();
			PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getRootView()
					.findViewById(R.id.lvStnComments);
			pullToRefreshView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// A pull reloads the comments, and populateCommentListView ends the
							// refresh indicator once rows arrive.
							getCommentsAndPopulateCommentListView();
						}
					});
		}

		TextView tvStreamName = (TextView) findViewById(R.id.stream_name);
		tvStreamName.setText(stream.getName());

		TextView tvStreamDescs = (TextView) findViewById(R.id.stream_description);
		tvStreamDescs.setText(stream.getDescription());

		TextView tvStreamAuthor = (TextView) findViewById(R.id.stream_author);
		// The literal text null counts as a missing author, so the label is cleared rather than
		// showing it.
		if (stream.getAuthor() != null && stream.getAuthor().equalsIgnoreCase("null") == false) {
			tvStreamAuthor.setText("Author : " + stream.getAuthor());
		} else {
			tvStreamAuthor.setText("");
		}

		TextView tvStreamFavorite = (TextView) findViewById(R.id.station_favorited);
		tvStreamFavorite.setText("favorited : " + stream.getNumberOfFavorites());

		TextView tvStreamRating = (TextView) findViewById(R.id.station_average_rating);
		tvStreamRating.setText("rating average : " + stream.getAverageRating());

		NetworkImageView stationImage = (NetworkImageView) findViewById(R.id.stationImage);

		// Channel files load the author's remote picture through the application's shared image
		// loader. Any other stream gets a random drawable as its background.
		if (stream.isChannelFile()) {
			// Authors with the "_ANONY_" prefix, or none, get a placeholder picture instead of a
			// remote image.
			if (stream.getAuthor() == null || stream.getAuthor().startsWith("_ANONY_")) {
				stationImage.setBackgroundResource(R.drawable.ic_contact_picture);
			} else {
				stationImage.setImageUrl("http://graph.facebook.com/" + stream.getAuthor() + "/picture?type=small", RadioApplication.mImageLoader);
			}
		} else {
			stationImage.setBackgroundDrawable(getRandomImage());
		}

		// Three layouts, with isChannelFile tested first so it wins over a local_file type.
		// Channel files can be saved, set as ringtone and seeked, but not recorded. local_file
		// streams hide every rating, favorite, comment and record control and show a static
		// spectrogram image. All others can be recorded but not saved, seeked or set as ringtone.
		if (stream.isChannelFile()) {
			checkIfStationFavorite();
			findViewById(R.id.btnStnSave).setVisibility(View.VISIBLE);
			findViewById(R.id.btnStnRecord).setVisibility(View.GONE);
			findViewById(R.id.btnStnDtlRingtone).setVisibility(View.VISIBLE);
			findViewById(R.id.seekbarlocalFileDtl).setVisibility(View.VISIBLE);
			findViewById(R.id.btnStnDtlNext).setVisibility(View.VISIBLE);
		} else if (stream.getStreamType().equalsIgnoreCase("local_file")) {
			((ImageButton) getRootView().findViewById(R.id.btnStnFavorite)).setVisibility(View.GONE);
			findViewById(R.id.btnStnDtlRingtone).setVisibility(View.VISIBLE);
			findViewById(R.id.btnStnSave).setVisibility(View.GONE);
			findViewById(R.id.btnStnRecord).setVisibility(View.GONE);
			findViewById(R.id.btnStnRecord).setVisibility(View.GONE);
			findViewById(R.id.btnStnRateUp).setVisibility(View.GONE);
			findViewById(R.id.btnStnRateDown).setVisibility(View.GONE);
			findViewById(R.id.stnRatingLL).setVisibility(View.INVISIBLE);
			findViewById(R.id.lvStnComments).setVisibility(View.GONE);
			findViewById(R.id.btnStnComments).setVisibility(View.GONE);
			findViewById(R.id.station_favorited).setVisibility(View.GONE);
			findViewById(R.id.station_average_rating).setVisibility(View.GONE);
			findViewById(R.id.seekbarlocalFileDtl).setVisibility(View.VISIBLE);
			findViewById(R.id.btnStnDtlNext).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.radio_spectro)).setImageResource(R.drawable.radio_spectogram);
			findViewById(R.id.radio_spectro).setVisibility(View.VISIBLE);
		} else {
			// Local files have no favorite lookup.
			checkIfStationFavorite();
			findViewById(R.id.btnStnSave).setVisibility(View.GONE);
			findViewById(R.id.btnStnRecord).setVisibility(View.VISIBLE);
			findViewById(R.id.btnStnDtlRingtone).setVisibility(View.GONE);
			findViewById(R.id.seekbarlocalFileDtl).setVisibility(View.GONE);
			findViewById(R.id.btnStnDtlNext).setVisibility(View.VISIBLE);
		}
		// Both thumbs buttons go back to white before getUserRating looks up the rating for this
		// stream, so no highlight from a previous stream remains.
		resetRatingButtons();
		getUserRating();
	}

	/**
	 * Centres the view on the start marker. For example, mStartPos 500 with mWidth 400 gives a
	 * goal of 300.
	 */
	private void setOffsetGoalStart() {
		setOffsetGoal(mStartPos - mWidth / 2);
	}

	/**
	 * Sets the goal only; the scroll moves on the next updateWaveFormDisplay.
	 */
	private void setOffsetGoalStartNoUpdate() {
		setOffsetGoalNoUpdate(mStartPos - mWidth / 2);
	}

	private void setOffsetGoalEnd() {
		setOffsetGoal(mEndPos - mWidth / 2);
	}

	private void setOffsetGoalEndNoUpdate() {
		setOffsetGoalNoUpdate(mEndPos - mWidth / 2);
	}

	/**
	 * Sets the clamped goal and then takes one display step at once.
	 */
	private void setOffsetGoal(int offset) {
		setOffsetGoalNoUpdate(offset);
		updateWaveFormDisplay();
	}

	/**
	 * Ignored during a touch drag, so the finger keeps control. The centre of the view may not
	 * pass mMaxPos and the left edge may not go below 0; for example, mMaxPos 1000, mWidth 400 and
	 * offset 900 give 800. The zero clamp runs last, so it wins when mMaxPos is under half the
	 * width.
	 */
	private void setOffsetGoalNoUpdate(int offset) {
		if (mTouchDragging) {
			return;
		}

		mOffsetGoal = offset;
		if (mOffsetGoal + mWidth / 2 > mMaxPos)
			mOffsetGoal = mMaxPos - mWidth / 2;
		if (mOffsetGoal < 0)
			mOffsetGoal = 0;
	}

	/**
	 * Returns an empty string until the waveform view exists and reports itself initialized, so
	 * callers can display the result without checking.
	 */
	private String formatTime(int pixels) {
		if (mWaveformView != null && mWaveformView.isInitialized()) {
			return formatDecimal(mWaveformView.pixelsToSeconds(pixels));
		} else {
			return "";
		}
	}

	/**
	 * Rounds to hundredths and always prints two digits. For example, 3.456 gives whole 3 and
	 * fraction (int)(45.6 + 0.5) = 46, so 3.46; 2.04 gives fraction 4, which the .0 padding turns
	 * into 2.04.
	 */
	private String formatDecimal(double x) {
		int xWhole = (int) x;
		int xFrac = (int) (100 * (x - xWhole) + 0.5);

		// A fraction that rounds to 100 carries into the whole part. For example, 1.996 becomes
		// whole 2 with fraction 0 and prints as 2.00.
		if (xFrac >= 100) {
			xWhole++; // Round up
			xFrac -= 100; // Now we need the remainder after the round up
			if (xFrac < 10) {
				xFrac *= 10; // we need a fraction that is 2 digits long
			}
		}

		if (xFrac < 10)
			return xWhole + ".0" + xFrac;
		else
			return xWhole + "." + xFrac;
	}

	/**
	 * Takes one animation step and redraws. It marks playback active and converts a fixed 10000
	 * milliseconds to pixels as the playback marker. It aims the goal to centre that marker, then
	 * moves mOffset by a decaying fling or part of the way toward the goal.
	 */
	private synchronized void updateWaveFormDisplay() {

		int control = 10000;

		mIsPlaying = true;
		// paint the actual images from here...
		mWaveformView = (WaveformView) findViewById(R.id.radio_spectro);

		if (mIsPlaying) {
			int now = control;
			int frames = mWaveformView.millisecsToPixels(now);
			mWaveformView.setPlayback(frames);
			// This puts the playback pixel in the middle of the view; setOffsetGoalNoUpdate
			// ignores it while dragging.
			setOffsetGoalNoUpdate(frames - mWidth / 2);
		}

		if (!mTouchDragging) {
			int offsetDelta;

			// Each call moves velocity/30 pixels and cuts the speed by 80. For example, a speed of
			// 400 moves 13, then 320 moves 10, 240 moves 8, 160 moves 5, and 80 moves 2 and stops.
			if (mFlingVelocity != 0) {
				offsetDelta = mFlingVelocity / 30;
				if (mFlingVelocity > 80) {
					mFlingVelocity -= 80;
				} else if (mFlingVelocity < -80) {
					mFlingVelocity += 80;
				} else {
					mFlingVelocity = 0;
				}

				mOffset += offsetDelta;

				// Reaching either edge stops the fling at once. The goal is then set equal to the
				// offset, so no easing pulls the view back afterward.
				if (mOffset + mWidth / 2 > mMaxPos) {
					mOffset = mMaxPos - mWidth / 2;
					mFlingVelocity = 0;
				}
				if (mOffset < 0) {
					mOffset = 0;
					mFlingVelocity = 0;
				}
				mOffsetGoal = mOffset;
			} else {
				// Moves a tenth of the remaining distance while more than 10 pixels remain, then
				// one pixel per call. For example, from 0 toward 250 the steps are 25, 22, 20 and
				// so on, ending with single pixels.
				offsetDelta = mOffsetGoal - mOffset;

				if (offsetDelta > 10)
					offsetDelta = offsetDelta / 10;
				else if (offsetDelta > 0)
					offsetDelta = 1;
				else if (offsetDelta < -10)
					offsetDelta = offsetDelta / 10;
				else if (offsetDelta < 0)
					offsetDelta = -1;
				else
					offsetDelta = 0;

				mOffset += offsetDelta;
			}
		}

		// Passes the markers and the scroll offset to the view and asks for a redraw.
		mWaveformView.setParameters(mStartPos, mEndPos, mOffset);
		mWaveformView.invalidate();
	}

	/**
	 * Counts a device as a tablet solely because its telephony manager reports PHONE_TYPE_NONE.
	 */
	public static boolean isTablet(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps each row's comment, commentor and timestamp keys, by position in from and to, onto the
	 * three text views of a comment list item.
	 */
	@Override
	protected void populateCommentListView(List<HashMap<String, String>> mylist) {
		int[] to = { R.id.stnComments1, R.id.stnCommentor,
				R.id.stnCommentTimestamp };
		String[] from = { "comment", "commentor", "timestamp" };

		// With a null list the old adapter and any running refresh indicator stay as they are.
		if (mylist != null && from != null && to != null
				&& R.layout.comments_listitem != 0) {
			SimpleAdapter adapter = new SimpleAdapter(this, mylist,
					R.layout.comments_listitem, from, to);
			PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getRootView()
					.findViewById(R.id.lvStnComments);
			pullToRefreshView.setAdapter(adapter);
			// Ends the pull-to-refresh indicator started by onRefresh.
			pullToRefreshView.onRefreshComplete();
		}
	}

	/**
	 * The entered text is not read here; the comments are simply reloaded.
	 */
	public void onFinishEditDialog(String inputText) {
		getCommentsAndPopulateCommentListView();
	}

	/**
	 * The white drawables are the unselected look for both halves of the thumbs control.
	 */
	protected void resetRatingButtons() {
		ImageButton upBtn = (ImageButton) findViewById(R.id.btnStnRateUp);
		upBtn.setBackgroundResource(R.drawable.segment_radio_white_left);
		ImageButton downBtn = (ImageButton) findViewById(R.id.btnStnRateDown);
		downBtn.setBackgroundResource(R.drawable.segment_radio_white_right);
	}

	/**
	 * Highlights one side, and only when the user has rated before: a positive rating presses
	 * thumbs up, and zero or below presses thumbs down. The other button is not touched, so it
	 * shows whatever resetRatingButtons set.
	 */
	@Override
	protected void setupStreamRating(Rating rating) {

		if (rating.isHasUserRatedBefore() == true) {
			if (rating.getUserRating() > 0) {
				// user has rated thumbs up before
				ImageButton upBtn = (ImageButton) findViewById(R.id.btnStnRateUp);
				upBtn.setBackgroundResource(R.drawable.segment_radio_grey_left_press);
			} else {
				// user has rated thumbs down before
				ImageButton downBtn = (ImageButton) findViewById(R.id.btnStnRateDown);
				downBtn.setBackgroundResource(R.drawable.segment_radio_grey_right_press);
			}
		}
	}

	/**
	 * Shows the not-favorite icon first, then asks Parse in the background for a Favorites row
	 * that links the current user to this stream. The icon and stationFavorite turn true only when
	 * that lookup finishes without an error.
	 */
	private void checkIfStationFavorite() {
		stationFavorite = false;
		final ImageButton favoriteBtn = (ImageButton) getRootView().findViewById(R.id.btnStnFavorite);
		favoriteBtn.setImageResource(R.drawable.favorite_false);

		ParseQuery query = new ParseQuery("Favorites");
		// NETWORK_ELSE_CACHE asks the network first and falls back to cached results if the
		// request fails.
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		// Check if the current user has favorited this stream
		query.whereEqualTo("parseUser", ParseUser.getCurrentUser());
		// A pointer built from the object id alone is enough to match the Stream column.
		query.whereEqualTo("Stream", ParseObject.createWithoutData("Stream", stream.getObjectId()));
		query.getFirstInBackground(new GetCallback() {

			@Override
			public void done(ParseObject object, ParseException e) {
				if (e == null) {
					favoriteBtn.setImageResource(R.drawable.favorite_true);
					stationFavorite = true;
				}
			}
		});
	}

	/**
	 * Attaches every listener once per onCreate. The listeners read the stream field at click
	 * time, so they act on whichever stream next or previous has loaded since.
	 */
	private void wireEvents() {

		SeekBar sbLocal = (SeekBar) findViewById(R.id.seekbarlocalFileDtl);
		if (sbLocal != null) {
			sbLocal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags send a seek. Progress set by the receiver arrives with
					// fromUser false, so it does not send a seek back to the player.
					if (fromUser) {
						doAction(Constants.MEDIA_SEEK_TO, progress);
					}
				}
			});
		}

		findViewById(R.id.btnStnComments).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						AlertDialog.Builder alert = new AlertDialog.Builder(
								StationDetailActivity.this);

						alert.setTitle("Enter your comments here");

						// The dialog names the poster and falls back to anonymous when there is no
						// current user or that user has no username.
						String userName = "anonymous";
						if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getUsername() != null) {
							userName = ParseUser.getCurrentUser().getUsername();

						}

						// Set an EditText view to get user input
						final EditText input = new EditText(
								StationDetailActivity.this);
						input.setHint("Your comments here");
						alert.setView(input);
						alert.setMessage("Posting comments as " + userName);

						alert.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Empty or missing text shows a toast and posts nothing;
										// both paths close the dialog.
										if (input.getText() != null
												&& input.getText().toString()
														.isEmpty() == false) {
											String comment = input.getText()
													.toString();

											postComments(comment);
											dialog.dismiss();
										} else {
											Toast.makeText(
													StationDetailActivity.this,
													"Please enter a valid comment.",
													Toast.LENGTH_LONG).show();
											dialog.dismiss();
										}

									}
								});

						alert.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Canceled.
										dialog.dismiss();
									}
								});

						alert.show();
					}
				});

		ImageButton playBtn = (ImageButton) getRootView().findViewById(
				R.id.btnStnPlay);
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Toggles only for the stream the application reports as current: when stopped it
				// plays, and in any other state it stops. A click while another stream is current
				// plays this one.
				if (isStreamCurrent(stream) == true) {
					if (getCurrentStreamState() == Constants.MEDIA_STOP) {
						doAction(Constants.MEDIA_PLAY_SINGLE);
					} else {
						doAction(Constants.MEDIA_STOP);
					}
				} else {
					doAction(Constants.MEDIA_PLAY_SINGLE);
				}
			}
		});

		final ImageButton recordBtn = (ImageButton) getRootView()
				.findViewById(R.id.btnStnRecord);
		recordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Toggles on the application's stream state and records the new state immediately,
				// so a second click acts on it before any broadcast arrives.
				if (getCurrentStreamState() == Constants.MEDIA_STOP) {
					recordBtn.setImageResource(R.drawable.av_stop);
					doAction(Constants.MEDIA_DOWNLOAD_STREAM);
					setCurrentStreamState(Constants.MEDIA_DOWNLOAD_STREAM);
				} else {
					recordBtn
							.setImageResource(android.R.drawable.ic_notification_overlay);
					doAction(Constants.MEDIA_STOP);
					setCurrentStreamState(Constants.MEDIA_STOP);
				}

			}
		});
		final ImageButton saveBtn = (ImageButton) getRootView().findViewById(R.id.btnStnSave);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doAction(Constants.MEDIA_DOWNLOAD_FILE);
				setCurrentStreamState(Constants.MEDIA_DOWNLOAD_FILE);
			}
		});

		final ImageButton ringtoneBtn = (ImageButton) getRootView().findViewById(R.id.btnStnDtlRingtone);
		ringtoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(StationDetailActivity.this);

				alert.setTitle("Set as Ringtone");
				alert.setMessage("Set this as your ringtone");

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// local_file streams go straight to FileUtil.makeRingtone. Other streams
						// are handed to the application to download and then make the ringtone,
						// and the toast shows as soon as the request is made.
						if (stream.getStreamType().equalsIgnoreCase("local_file")) {
							FileUtil.makeRingtone(StationDetailActivity.this.getApplicationContext(), stream);
						} else {
							doAction(Constants.MEDIA_DOWNLOAD_FILE_AND_MAKE_RINGTONE);
							setCurrentStreamState(Constants.MEDIA_DOWNLOAD_FILE_AND_MAKE_RINGTONE);
						}

						Toast.makeText(getAppContext(), getAppContext().getString(R.string.ringtone_msg), Toast.LENGTH_LONG).show();
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

				alert.show();

			}
		});

		final ImageButton stnNextBtn = (ImageButton) getRootView().findViewById(R.id.btnStnDtlNext);
		stnNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An unrated stream that is not local_file must be rated before moving on. The
				// dialog buttons pass false, so the thumbs look is not changed before
				// playNextStream rebuilds the screen.
				if (stream != null) {
					// check if this stream need rating
					if (stream.isRated() == false && stream.getStreamType().equalsIgnoreCase("local_file") == false) {

						AlertDialog.Builder alert = new AlertDialog.Builder(StationDetailActivity.this);

						alert.setTitle("Please rate this station, before going to the next station.");
						alert.setPositiveButton("Thumbs Up", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								doRatingUp(false);
								playNextStream();
							}
						});

						alert.setNegativeButton("Thumbs Down", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								doRatingDown(false);
								playNextStream();
							}
						});

						alert.show();

					} else {
						playNextStream();
					}
				}

			}
		});

		// Mirrors the next button but calls playPrevStream, with the same rating dialog in front.
		final ImageButton stnPrevBtn = (ImageButton) getRootView().findViewById(R.id.btnStnDtlPrev);
		stnPrevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (stream != null) {
					// check if this stream need rating
					if (stream.isRated() == false
							&& stream.getStreamType().equalsIgnoreCase(
									"local_file") == false) {

						AlertDialog.Builder alert = new AlertDialog.Builder(StationDetailActivity.this);

						alert.setTitle("Please rate this station, before going to the next station.");
						alert.setPositiveButton("Thumbs Up",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										doRatingUp(false);
										playPrevStream();
									}
								});

						alert.setNegativeButton("Thumbs Down",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										doRatingDown(false);
										playPrevStream();
									}
								});

						alert.show();

					} else {
						playPrevStream();
					}
				}

			}
		});

		final ImageButton favoriteBtn = (ImageButton) getRootView()
				.findViewById(R.id.btnStnFavorite);
		favoriteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The icon and the flag flip at once, without waiting for postAsFavorite to
				// finish.
				if (stationFavorite == true) {
					// then unfavorite it...
					postAsFavorite(stream, false);
					stationFavorite = false;
					favoriteBtn.setImageResource(R.drawable.favorite_false);
				} else {
					postAsFavorite(stream, true);
					stationFavorite = true;
					favoriteBtn.setImageResource(R.drawable.favorite_true);
				}
			}
		});

		final ImageButton ratingUpBtn = (ImageButton) getRootView()
				.findViewById(R.id.btnStnRateUp);
		final ImageButton ratingDownBtn = (ImageButton) getRootView()
				.findViewById(R.id.btnStnRateDown);

		// Direct taps pass true, so the pressed look shows immediately.
		ratingUpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRatingUp(true);
			}
		});

		ratingDownBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRatingDown(true);
			}
		});
	}

	/**
	 * Sends the rating first; when updateUI is set it also shows thumbs up pressed and thumbs down
	 * white.
	 */
	private void doRatingUp(boolean updateUI) {

		updateOrAddRating(true);

		if (updateUI) {
			getRootView().findViewById(R.id.btnStnRateUp)
					.setBackgroundResource(R.drawable.segment_radio_grey_left_press);
			getRootView().findViewById(R.id.btnStnRateDown)
					.setBackgroundResource(R.drawable.segment_radio_white_right);
		}
	}

	/**
	 * Mirror of doRatingUp: records a down rating and, when asked, shows thumbs down pressed.
	 */
	private void doRatingDown(boolean updateUI) {

		updateOrAddRating(false);

		if (updateUI) {
			getRootView().findViewById(R.id.btnStnRateUp)
					.setBackgroundResource(R.drawable.segment_radio_left);
			getRootView().findViewById(R.id.btnStnRateDown)
					.setBackgroundResource(R.drawable.segment_radio_grey_right_press);
		}
	}

	/**
	 * The cast throws ClassCastException unless the application object is a RadioApplication.
	 */
	private RadioApplication getAppContext() {
		return (RadioApplication) getApplicationContext();
	}

	/**
	 * Saves a Comments row with the current user, the text and a pointer to the stream. The
	 * callback reloads the list whatever e holds.
	 */
	private void postComments(String comment) {
		ParseObject commentObj = new ParseObject("Comments");
		commentObj.put("parseUser", ParseUser.getCurrentUser());
		commentObj.put("comment", comment);
		commentObj.put("Stream",
				ParseObject.createWithoutData("Stream", stream.getObjectId()));

		commentObj.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				getCommentsAndPopulateCommentListView();
			}
		});

	}

	/**
	 * All three overloads forward to the application: this one with a seek progress, the next with
	 * a given stream, and the last with the displayed stream field.
	 */
	public void doAction(int type, int progress) {
		getAppContext().doAction(type, progress);
	}

	public void doAction(int type, Stream aStream) {
		getAppContext().doAction(type, aStream);
	}

	public void doAction(int type) {
		getAppContext().doAction(type, stream);
	}

	/**
	 * True only when both streams and both object ids exist and the ids match ignoring case. The
	 * receiver uses it to decide whether broadcasts may change this screen's play and record
	 * buttons.
	 */
	private boolean isStationDisplayed() {
		return ((stream != null 
				&& getCurrentStream() != null)
				&& stream.getObjectId() != null 
				&& getCurrentStream().getObjectId() != null 
				&& stream.getObjectId().equalsIgnoreCase(
						getCurrentStream().getObjectId()));

	}

	/**
	 * local_file streams are found by cached file URL, all others by object id. On success the
	 * stream field is replaced, playback starts (channel files are downloaded first) and the
	 * screen is rebuilt. At the end of the list an alert is shown and nothing changes.
	 */
	private void playNextStream() {
		Stream nstream = null;
		if (stream.getStreamType().equalsIgnoreCase("local_file")) {
			nstream = getNextLocalStreamFile(stream);
		} else {
			nstream = getNextStream(stream);
		}

		if (nstream != null) {
			stream = nstream;
			if (stream.isChannelFile()) {
				doAction(Constants.MEDIA_DOWNLOAD_FILE_AND_PLAY, stream);
			} else {
				doAction(Constants.MEDIA_PLAY_SINGLE, stream);
			}

			initializeUIControls();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(
					StationDetailActivity.this);

			alert.setTitle("End of list reached.");
			alert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});

			alert.show();
		}
	}

	private void playPrevStream() {
		Stream nstream = null;
		if (stream.getStreamType().equalsIgnoreCase("local_file")) {
			nstream = getPrevLocalStreamFile(stream);
		} else {
			nstream = getPrevStream(stream);
		}

		if (nstream != null) {
			stream = nstream;
			if (stream.isChannelFile()) {
				doAction(Constants.MEDIA_DOWNLOAD_FILE_AND_PLAY, stream);
			} else {
				doAction(Constants.MEDIA_PLAY_SINGLE, stream);
			}

			initializeUIControls();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(
					StationDetailActivity.this);

			alert.setTitle("End of list reached.");
			alert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});

			alert.show();
		}
	}

	/**
	 * i counts the items seen, so after a match at index k it equals k+1 and points at the next
	 * item. For example, a match at index 2 of 5 returns index 3, and a match at the last index
	 * returns null. The first match wins, and no match returns null.
	 */
	private Stream getNextStream(Stream currentStream) {
		int i = 0;
		Stream ret = null;

		if (streamList != null) {
			for (Stream streamIndex : streamList) {
				i++;
				if (streamIndex.getObjectId().equalsIgnoreCase(
						currentStream.getObjectId())) {
					if (streamList.size() > i) {
						ret = streamList.get(i);
					}
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Same walk as getNextStream, matched by cached file URL ignoring case.
	 */
	private Stream getNextLocalStreamFile(Stream currentStream) {
		int i = 0;
		Stream ret = null;

		if (streamList != null) {
			for (Stream streamIndex : streamList) {
				i++;
				if (streamIndex.getCachedFileUrl().equalsIgnoreCase(
						currentStream.getCachedFileUrl())) {
					if (streamList.size() > i) {
						ret = streamList.get(i);
					}
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Here i grows after the comparison, so at a match it is the match's own index. Index 0
	 * returns null; for example, a match at index 3 returns index 2.
	 */
	private Stream getPrevStream(Stream currentStream) {
		int i = 0;
		Stream ret = null;

		if (streamList != null) {
			for (Stream streamIndex : streamList) {
				if (streamIndex.getObjectId().equalsIgnoreCase(
						currentStream.getObjectId())) {
					if (i != 0) {
						if (streamList.size() > i) {
							ret = streamList.get(i - 1);
						}
					}
					break;
				}
				i++;
			}
		}

		return ret;
	}

	/**
	 * Same walk as getPrevStream, matched by cached file URL ignoring case.
	 */
	private Stream getPrevLocalStreamFile(Stream currentStream) {
		int i = 0;
		Stream ret = null;

		if (streamList != null) {
			for (Stream streamIndex : streamList) {
				if (streamIndex.getCachedFileUrl().equalsIgnoreCase(
						currentStream.getCachedFileUrl())) {
					if (i != 0) {
						if (streamList.size() > i) {
							ret = streamList.get(i - 1);
						}
					}
					break;
				}
				i++;
			}
		}

		return ret;
	}

	/**
	 * Handles every status broadcast from the application. ACTION holds the status word, PROGRESS
	 * an optional number in text, and the first item of STREAM_LIST says which kind of stream the
	 * status is about. A stream with no type reacts only to STOP. Station and channel-file streams
	 * handle the full set of states, and any other type handles PLAY with progress and STOP.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String status = intent.getStringExtra("ACTION");
			String progressStr = intent.getStringExtra("PROGRESS");

			float progress = 0;
			if (progressStr != null) {
				// parseFloat throws NumberFormatException on text that is not a number.
				progress = Float.parseFloat(progressStr);
			}

			// If the view is missing, tvStatusMsg keeps its earlier value.
			if (findViewById(R.id.tvStnDetailStatus) != null) {
				tvStatusMsg = (TextView) findViewById(R.id.tvStnDetailStatus);
			}

			ArrayList<Stream> streamBundle = intent
					.getParcelableArrayListExtra("STREAM_LIST");

			// When the list is missing or empty, a newly constructed Stream is checked instead,
			// and its getStreamType result picks the branch.
			Stream servicedStream = new Stream();
			if (streamBundle != null && streamBundle.size() > 0) {
				servicedStream = streamBundle.get(0);
			}

			if (servicedStream.getStreamType() == null) {
				if (status.equalsIgnoreCase("STOP")) {
					tvStatusMsg.setVisibility(View.GONE);
					if (btnStnPlay != null) {
						btnStnPlay.setBackgroundResource(R.drawable.segment_radio_middle);
						btnStnPlay.setImageResource(R.drawable.av_play);
					}

					if (getCurrentStream() != null) {
						getCurrentStream().setActionState(Constants.MEDIA_STOP);
					}
				}

			} else if (servicedStream != null
					&& (servicedStream.getStreamType().equalsIgnoreCase(
							"station") == true || servicedStream.isChannelFile())) {

				tvStatusMsg.setVisibility(View.VISIBLE);

				// Play and record buttons are taken only when this screen shows the stream being
				// served; otherwise they are nulled so the branches below skip them. The status
				// text still updates either way.
				if (findViewById(R.id.btnStnPlay) != null
						&& isStationDisplayed() == true) {
					btnStnPlay = (ImageButton) findViewById(R.id.btnStnPlay);
				} else {
					btnStnPlay = null;
				}

				if (findViewById(R.id.btnStnRecord) != null
						&& isStationDisplayed() == true) {
					btnStnRecord = (ImageButton) findViewById(R.id.btnStnRecord);
				} else {
					btnStnRecord = null;
				}

				if (findViewById(R.id.btnStnDtlNext) != null) {
					btnStnNext = (ImageButton) findViewById(R.id.btnStnDtlNext);
				} else {
					btnStnNext = null;
				}

				if (status.equalsIgnoreCase("STOP")) {
					if (btnStnPlay != null) {
						btnStnPlay.setBackgroundResource(R.drawable.segment_radio_middle);
						btnStnPlay.setImageResource(R.drawable.av_play);
					}

					tvStatusMsg.setVisibility(View.GONE);

					if (getCurrentStream() != null) {
						getCurrentStream().setActionState(Constants.MEDIA_STOP);
					}

				} else if (status.equalsIgnoreCase("PREPARING")) {
					if (tvStatusMsg != null) {
						tvStatusMsg.setVisibility(View.VISIBLE);
						tvStatusMsg.setText("Buffering... Please wait...");
					}
					if (btnStnPlay != null) {
						btnStnPlay.setBackgroundResource(R.drawable.segment_radio_grey_middle_press);
						btnStnPlay.setImageResource(R.drawable.navigation_refresh_grey);
					}
					if (getCurrentStream() != null) {
						getCurrentStream().setActionState(Constants.MEDIA_PLAY_SINGLE);
					}
				} else if (status.equalsIgnoreCase("ERROR")) {
					if (btnStnPlay != null) {
						btnStnPlay.setBackgroundResource(R.drawable.segment_radio_grey_middle_press);
						btnStnPlay.setImageResource(R.drawable.alerts_and_states_error);
					}
					tvStatusMsg.setText("Error!!. Station may be offline. Please check your network too..");

					if (getCurrentStream() != null) {
						getCurrentStream().setActionState(Constants.MEDIA_STOP);
					}

				} else if (status.equalsIgnoreCase("BUFFERING")) {
					tvStatusMsg.setText("Buffering... Please wait...");
				} else if (status.equalsIgnoreCase("PLAY")) {
					if (btnStnPlay != null) {
						btnStnPlay.setBackgroundResource(R.drawable.segment_radio_grey_middle_press);
						btnStnPlay.setImageResource(R.drawable.av_stop);
					}

					tvStatusMsg.setText("Now playing...");

					if (getCurrentStream() != null) {
						getCurrentStream().setActionState(Constants.MEDIA_PLAY_SINGLE);
					}

					// Only channel files move the seek bar, using PROGRESS as the position.
					if (servicedStream.isChannelFile()) {
						SeekBar sbLocal = (SeekBar) findViewById(R.id.seekbarlocalFileDtl);
						sbLocal.setProgress((int) progress);
					}
				} else if (status.equalsIgnoreCase("DOWNLOADING")) {
					if (getCurrentStream() != null) {
						getCurrentStream().setActionState(Constants.MEDIA_DOWNLOAD_STREAM);
					}

					// PROGRESS is formatted by FileUtil.getDisplayBytes for the recording message.
					tvStatusMsg.setText("Now recording..." + FileUtil.getDisplayBytes(progress));
					if (btnStnRecord != null) {
						btnStnRecord.setBackgroundResource(R.drawable.segment_radio_grey_middle_press);
						btnStnRecord.setImageResource(R.drawable.av_stop);
					}
				} else if (status.equalsIgnoreCase("DOWNLOADING_COMPLETE")) {
					if (getCurrentStream() != null) {
						getCurrentStream().setActionState(Constants.MEDIA_STOP);
					}

					if (btnStnRecord != null) {
						btnStnRecord.setBackgroundResource(R.drawable.segment_radio_middle);
						btnStnRecord.setImageResource(android.R.drawable.ic_notification_overlay);
					}

					if (btnStnPlay != null) {
						btnStnPlay.setBackgroundResource(R.drawable.segment_radio_left);
					}
					tvStatusMsg.setText("Recording stopped. This recording is now available in the recording section(tab)");
				} else if (status.equalsIgnoreCase("DOWNLOADING_COMPLETE_BY_MAX")) {
					Toast.makeText(getApplicationContext(), "Maximum recorded length reached.", Toast.LENGTH_LONG).show();

					if (getCurrentStream() != null) {
						getCurrentStream().setActionState(Constants.MEDIA_STOP);
					}

					if (btnStnRecord != null) {
						btnStnRecord.setImageResource(R.drawable.button_record);
						btnStnRecord.setBackgroundResource(R.drawable.segment_radio_middle);
					}
					// The limit shown comes from Constants.MAX_RECORD_FILE_SIZE, formatted for
					// reading.
					tvStatusMsg.setText("Recording stopped. You can only download " + FileUtil.humanReadableByteCount(Constants.MAX_RECORD_FILE_SIZE) + " in one session.");
				} else if (status.equalsIgnoreCase("DOWNLOADING_PROGRESS")) {
					if (getCurrentStream() != null) {
						getCurrentStream().setActionState(Constants.MEDIA_DOWNLOAD_STREAM);
					}
					tvStatusMsg.setText("Now recording..." + FileUtil.getDisplayBytes(progress));
					if (btnStnRecord != null) {
						btnStnRecord.setBackgroundResource(R.drawable.segment_radio_grey_left_press);
					}
				}

			} else {
				// Covers any other stream type, such as local files.
				tvStatusMsg.setVisibility(View.VISIBLE);

				if (status.equalsIgnoreCase("PLAY")) {
					btnStnPlay = (ImageButton) findViewById(R.id.btnStnPlay);
					if (btnStnPlay != null) {
						btnStnPlay.setBackgroundResource(R.drawable.segment_radio_grey_middle_press);
					}
					SeekBar sbLocal = (SeekBar) findViewById(R.id.seekbarlocalFileDtl);
					sbLocal.setProgress((int) progress);

					// Progress above 98 counts as finished. For example, 99 resets the play button
					// and marks the current stream stopped, while 98 still counts as playing.
					if (progress > 98) {
						// finished playing..
						if (btnStnPlay != null) {
							btnStnPlay.setImageResource(R.drawable.button_play);
							btnStnPlay.setBackgroundResource(R.drawable.segment_radio_left);
							tvStatusMsg.setText("Finished Playing");
						}
						if (getCurrentStream() != null) {
							getCurrentStream().setActionState(Constants.MEDIA_STOP);
							if (btnStnPlay != null) {
								btnStnPlay.setBackgroundResource(R.drawable.segment_radio_left);
							}
						}

					} else {
						tvStatusMsg.setText("Playing...");
						if (btnStnPlay != null) {
							btnStnPlay.setBackgroundResource(R.drawable.segment_radio_grey_middle_press);
							btnStnPlay.setImageResource(R.drawable.av_stop);
						}
						if (getCurrentStream() != null) {
							getCurrentStream().setActionState(Constants.MEDIA_PLAY_SINGLE);
						}
					}
				}

				// Checked after PLAY as a separate if; a single status word matches at most one of
				// the two.
				if (status.equalsIgnoreCase("STOP")) {
					tvStatusMsg.setText("Finished playing");
					if (btnStnPlay != null) {
						btnStnPlay.setBackgroundResource(R.drawable.segment_radio_middle);
						btnStnPlay.setImageResource(R.drawable.av_play);
					}
					if (getCurrentStream() != null) {
						getCurrentStream().setActionState(Constants.MEDIA_STOP);
					}
				}
			}
		}
	};

	/**
	 * Registered in onCreate and removed in onDestroy, so updates keep arriving while the activity
	 * exists, even when it is not in front.
	 */
	private void registerBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(
				broadcastReceiver, new IntentFilter("ACTION"));
	}

	/**
	 * Reads the samples after a 44-byte WAV header as little-endian 16-bit values. It then stops
	 * the live waveform's drawing thread and puts a FileWaveForm, 180 density-scaled pixels tall,
	 * in the live view's place.
	 */
	private void displaySpectogram(String filename) {
		try {
			FileInputStream in = new FileInputStream(filename);

			// skip the 44 byte WAV header
			int size;
			// The data length is the file size minus the header. For example, a 1044-byte file
			// gives 1000 bytes, or 500 samples.
			size = (int) in.getChannel().size() - 44;
			byte[] buffer = new byte[size];

			in.skip(44);
			in.read(buffer, 0, size);
			// Each sample takes two bytes, so the short view has half as many entries as the byte
			// array.
			ShortBuffer sBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
			Log.v(tag, "byte buffer is: " + buffer.length);
			Log.v(tag, "buffer length is: " + sBuffer.capacity());

			// stop the live waveform drawing thread
			if (mWaveForm.getThread() != null) {
				mWaveForm.getThread().setRunning(false);
			} else {
				Log.e(tag, "mWaveForm DrawThread is null!");
			}

			FileWaveForm fwf = new FileWaveForm(this, sBuffer);

			int desiredHeight = (int) (180 * this.getResources().getDisplayMetrics().density);
			fwf.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, desiredHeight));

			ViewGroup parent = (ViewGroup) mWaveForm.getParent();
			// The new view takes the removed view's index, so the order of the parent's children
			// is kept.
			int i = parent.indexOfChild(mWaveForm);
			parent.removeView(mWaveForm);
			parent.addView(fwf, i);

		} catch (FileNotFoundException e) {
			Log.e(tag, "File not found.");
		} catch (IOException e) {
			Log.e(tag, "Could not get file size.");
		} catch (NullPointerException e) {
			Log.e(tag, "showEntry() Nullpointer.");
		}
	}

	/*
	 * The View that draws the WavForm using Canvas
	 */
	class FileWaveForm extends SurfaceView implements SurfaceHolder.Callback {

		private final static String TAG = "FileWaveForm";

		// Define some most important internal objects
		private Paint mPaint;
		private Path mPath;
		/**
		 * Drawing advances this buffer's position, so a single drawing reads through the samples.
		 */
		private ShortBuffer mBuffer;
		/**
		 * Samples per pixel column, computed again at the start of each draw.
		 */
		private int mBlockSize;
		private short[] mBlock;

		public FileWaveForm(Context context, ShortBuffer inputBuffer) {

			super(context);

			// Copy for later use!
			this.mBuffer = inputBuffer;

			// Set up the objects that do the drawing to the screen
			this.mPath = new Path();

			this.mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(3);
			mPaint.setARGB(255, 100, 100, 100);

			// Register the surface holder as a callback, as we want to stay in
			// sync with it
			getHolder().addCallback(this);
		}

		/****
		 * Begin implementation of the SurfaceHolder.Callback interface
		 ****/

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Drawing happens on creation and again on every format or size change; no thread
			// redraws the view.
			tryDrawing(holder);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			tryDrawing(holder);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		/**
		 * lockCanvas can return null when the surface is not ready. Nothing is then drawn, and
		 * there is no lock to release.
		 */
		private void tryDrawing(SurfaceHolder holder) {
			Log.i(TAG, "Trying to draw...");

			Canvas canvas = holder.lockCanvas();

			if (canvas == null) {
				Log.e(TAG, "Cannot draw onto the canvas as it's null");
			} else {
				drawWaveForm(canvas);
				// Posting releases the lock taken by lockCanvas, and it is done only after a
				// canvas was obtained.
				holder.unlockCanvasAndPost(canvas);
			}
		}

		/*** End implementation of the SurfaceHolder.Callback interface ***/

		private void drawWaveForm(Canvas canvas) {
			// use the full buffer here!
			mBlockSize = mBuffer.capacity() / canvas.getWidth();
			mBlock = new short[mBlockSize];

			canvas.drawColor(0xffeeeeee);

			// Go through the buffer and transpose it on the canvas, one pixel
			// width at a time.
			for (int x = 0; x < canvas.getWidth(); x++) {
				// When mBlockSize is bigger than mBuffer size, set end pos..
				if (mBlockSize > mBuffer.remaining()) {
					mBlockSize = mBuffer.remaining();
				}
				// Read into the mBlock array which spans across the x-coord
				// we're on now
				mBuffer.get(mBlock, 0, mBlockSize);

				// Both extremes start at 0, so every column touches the centre line even when all
				// its samples share one sign.
				int lower = 0;
				int upper = 0;

				// Steps i by 2, so every second sample in the block is compared.
				for (int i = 0; i < mBlockSize; i += 2) {
					lower = Math.min(lower, mBlock[i]);
					upper = Math.max(upper, mBlock[i]);
				}

				// The ranges given to WaveHelper.map2range put each column's minimum in the upper
				// half of the canvas and its maximum in the lower half.
				float y1 = WaveHelper.map2range(lower, -32768, 0, 0f,
						canvas.getHeight() / 2);
				float y2 = WaveHelper.map2range(upper, 0, 32768,
						canvas.getHeight() / 2,
						canvas.getHeight());

				// Add to path
				mPath.moveTo(x, y1);
				// Each column becomes one vertical segment, and the single drawPath below strokes
				// all of them together.
				mPath.lineTo(x, y2);
			}

			canvas.drawPath(mPath, mPaint);
		}
	}

	/**
	 * Unregisters before the superclass teardown, so no status broadcast reaches the views of a
	 * finished activity.
	 */
	@Override
	protected void onDestroy() {
		// ---unregister the receiver---
		if (broadcastReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					broadcastReceiver);
		super.onDestroy();
	}
}
