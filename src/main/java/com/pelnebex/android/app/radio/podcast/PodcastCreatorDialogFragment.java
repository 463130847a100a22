/*
 * Records a podcast episode, then collects a parent channel and an episode name, and hands a
 * filled Stream to MainActivity. Recording, stopping and uploading are all requests made through
 * the activity's doAction with MEDIA_RECORD, MEDIA_STOP and MEDIA_UPLOAD. Here a CountDownTimer
 * and an ObjectAnimator on a circular progress bar only track the recording window. The button
 * handlers show three LinearLayout pages in turn: record, then select, then thanks. The channel
 * spinner is filled either with a parent Stream passed in the arguments or by an asynchronous
 * Parse query. stopAllRecording runs at creation, from most handlers and when the view is
 * destroyed.
 */
package com.pelnebex.android.app.radio.podcast;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnebex.android.app.radio.MainActivity;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.util.Constants;
import com.pelnebex.android.app.util.TimeUtils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Dialog that records for up to two minutes, then asks for a parent channel and an episode name
 * and hands the resulting Stream to the activity. Views live in instance fields, so each dialog
 * points at its own layout and lets it go with the dialog.
 */
public class PodcastCreatorDialogFragment extends DialogFragment {

    private Button stopBtn;
    private Button recordBtn;
    private Button uploadBtn;
    private Button broadcastBtn;
    private Button btnPodcastUpload;
    private Button btnPodcastCancel1;
    private Button btnPodcastCancel2;
    private Button btnPodcastCancel3;
    private static String TAG = "Podcast Creator";
    private Spinner categorySpinner;
    private TextView tvPodcastCountUp;
    private TextView tvPodcastCountDown;
    private TextView tvPodcastPostRecordingMsg;
    private EditText edPodcastName;
    private LinearLayout vf;
    private LinearLayout llRecord;
    private LinearLayout llSelect;
    private LinearLayout llThanks;
    private CountDownTimer countDownTimer;
    private HoloCircularProgressBar progressBar;
    /**
     * Progress value for a full ring. It is the animator's target and the marker position.
     */
    private static final float progress = 1f;
    private ObjectAnimator progressBarAnimator;
    /**
     * Assigned in onCreateView, or earlier by stopAllRecording, because onCreate calls that method
     * before any view exists.
     */
    private MainActivity mainActivity;
    /**
     * Static, shared by all dialog instances; each dialog refills it.
     */
    private static List<Stream> channels = new ArrayList<Stream>();
    /**
     * Built once on the first populateCategorySpinner call, over the static channels list.
     */
    ChannelListAdapter clAdapter;
    /**
     * When non-null, the spinner offers only this channel and no server query is made.
     */
    Stream mPodcastParent = null;

    /**
     * A single instance per dialog that upload fills and sends. A second upload overwrites the
     * same object.
     */
    private Stream stream = new Stream();

    ParseHelper parseHelper = new ParseHelper();
    String parentName = "";
    /**
     * Overwritten with each fetched stream's name, so it ends up holding the last name in the
     * result.
     */
    String streamName = "";
    String tempStreamName = "";

    /**
     * Create a new instance.
     */
    public static DialogFragment newInstance() {
        return new PodcastCreatorDialogFragment();
    }

    /**
     * Create a new instance.
     */
    static PodcastCreatorDialogFragment newInstance(Stream podcastParent) {
        PodcastCreatorDialogFragment f = new PodcastCreatorDialogFragment();

        // Supply input as an argument, under the key onCreate reads.
        Bundle args = new Bundle();
        args.putParcelable("STREAM", podcastParent);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the argument is missing or null, mPodcastParent stays null, and onCreateView then
        // loads channels from the server.
        if (getArguments() != null && getArguments().getParcelable("STREAM") != null && getArguments().containsKey("STREAM")) {
            mPodcastParent = (Stream) getArguments().getParcelable("STREAM");
        }

        // Runs before any view exists, so only the stop action goes out here; timer and animator
        // are still null.
        stopAllRecording();

        // setStyle must run before the dialog is built, which is why it is called in onCreate and
        // not in onCreateView.
        int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_Holo_Dialog;
        setStyle(style, theme);
    }

	/*
	 * This method will be called to get the fragment's UI component.
	 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View podcastView = inflater.inflate(R.layout.podcast_dialog, container, false);
        categorySpinner = (Spinner) podcastView.findViewById(R.id.parentCategorySpinner);
        stopBtn = (Button) podcastView.findViewById(R.id.btnPodcastStop);
        recordBtn = (Button) podcastView.findViewById(R.id.btnPodcastStart);
        broadcastBtn = (Button) podcastView.findViewById(R.id.btnPodcastBroadcast);
        btnPodcastCancel3 = (Button) podcastView.findViewById(R.id.btnPodcastCancel3);
        btnPodcastCancel2 = (Button) podcastView.findViewById(R.id.btnPodcastCancel2);
        btnPodcastCancel1 = (Button) podcastView.findViewById(R.id.btnPodcastCancel1);
        btnPodcastUpload = (Button) podcastView.findViewById(R.id.btnPodcastUpload);

        // The host must be MainActivity, otherwise this cast throws ClassCastException.
        mainActivity = (MainActivity) getActivity();

        tvPodcastCountUp = (TextView) podcastView.findViewById(R.id.tvPodcastCountUp);
        tvPodcastCountDown = (TextView) podcastView.findViewById(R.id.tvPodcastCountDown);
        tvPodcastPostRecordingMsg = (TextView) podcastView.findViewById(R.id.tvPodcastPostRecordingMsg);

        edPodcastName = (EditText) podcastView.findViewById(R.id.edPodcastName);
        vf = (LinearLayout) podcastView.findViewById(R.id.vfPodcast);
        llRecord = (LinearLayout) podcastView.findViewById(R.id.llRecord);
        llSelect = (LinearLayout) podcastView.findViewById(R.id.llSelect);
        llThanks = (LinearLayout) podcastView.findViewById(R.id.llThanks);

        progressBar = (HoloCircularProgressBar) podcastView.findViewById(R.id.holoCircularProgressBar1);

        // Animates the ring from its current value to full over MAX_RECORD_TIME, the same span as the
        // recording and the countdown timer.
        progressBarAnimator = ObjectAnimator.ofFloat(progressBar, "progress", progress);
        progressBarAnimator.setDuration(Constants.MAX_RECORD_TIME);

        // Only the record page is visible when the dialog opens.
        llSelect.setVisibility(View.GONE);
        llThanks.setVisibility(View.GONE);
        // The animator now exists, so this call also stops it, and it does so before the end
        // listener below is attached.
        stopAllRecording();

        progressBarAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Pins the ring at full once the animation completes or is ended early through
                // end().
                progressBar.setProgress(1f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        progressBar.setMarkerProgress(progress);


        recordBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked on recordbtn " + mPodcastParent);

                // Clears any earlier recording, timer and animation, so each press starts a fresh
                // window.
                stopAllRecording();
                // Start recording for up to two minutes
                mainActivity.doAction(Constants.MEDIA_RECORD, Constants.MAX_RECORD_TIME);
                progressBarAnimator.start();
                // Ticks once per 1000 ms across the MAX_RECORD_TIME recording window.
                countDownTimer = new CountDownTimer(Constants.MAX_RECORD_TIME, 1000) {
                    public void onTick(long millisUntilFinished) {
                        SpannableString countDownSpan = TimeUtils.createStyledSpannableString(mainActivity, millisUntilFinished, true);
                        tvPodcastCountDown.setText(countDownSpan);
                        // The parameter is reused for elapsed time. For example, if 45000 ms
                        // remain of a 60000 ms window, the count-up shows 15000 ms.
                        millisUntilFinished = Constants.MAX_RECORD_TIME - millisUntilFinished;
                        SpannableString countUpSpan = TimeUtils.createStyledSpannableString(mainActivity, millisUntilFinished, true);
                        tvPodcastCountUp.setText(countUpSpan);
                    }

                    public void onFinish() {
                        // Running out of time takes the same path as a manual stop, so the page
                        // changes identically.
                        stopBtn.performClick();
                    }
                }.start();
                //Toggle Buttons
                stopBtn.setVisibility(View.VISIBLE);
                // v is recordBtn. It is hidden while stopBtn takes its place.
                v.setVisibility(View.GONE);
            }
        });


        stopBtn.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d(TAG, "Clicked on StopButton " + mPodcastParent);
                stopAllRecording();
                tvPodcastPostRecordingMsg.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);

                broadcastBtn.setVisibility(View.VISIBLE);
                // This replaces the focus-only listener set further down. Until stop is pressed,
                // broadcast only focuses the name field; after stop, it moves to the select page.
                broadcastBtn.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopAllRecording();
                        llRecord.setVisibility(View.GONE);
                        llSelect.setVisibility(View.VISIBLE);
                        llThanks.setVisibility(View.GONE);
                        edPodcastName.setCursorVisible(true);
                    }
                });
            }
        });

        btnPodcastUpload.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopAllRecording();

                // The selection is null while the spinner has no adapter or no items, for example
                // before the channel query returns or after it fails.
                if (categorySpinner.getSelectedItem() == null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage("Please select a category to continue")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else if (edPodcastName.getText() != null && edPodcastName.getText().length() >= 3) {

                    // Reached only when the name has at least 3 characters, so "ab" is rejected
                    // and "abc" passes. The spinner position indexes the static channels list,
                    // which is the same list the adapter shows.
                    Stream selectedChannel = channels.get(categorySpinner.getSelectedItemPosition());
                    String podcastName = edPodcastName.getText().toString();
                    // Requires a logged-in Parse user, since getUsername is called on the result
                    // directly.
                    String author = ParseUser.getCurrentUser().getUsername();
                    // Users linked to Facebook are credited under their username as author.
                    if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
                        if (podcastName != null && !podcastName.isEmpty())
                            stream.setName(podcastName);
                        else
                            stream.setName(author);
                        stream.setAuthor(author);
                    } else {
                        // Users not linked to Facebook publish anonymously
                        if (podcastName != null && !podcastName.isEmpty())
                            stream.setName(podcastName);
                        else
                            stream.setName("_ANONY_" + author);
                        stream.setAuthor("_ANONY_");
                    }
                    // The app's default language is used and the episode is typed
                    // "public_channel_file". It points at the chosen channel by that channel's
                    // objectId.
                    stream.setLanguage(getResources().getString(R.string.default_language));
                    stream.setStreamType("public_channel_file");
                    stream.setParentChannel(selectedChannel.getObjectId());

                    Log.d(TAG, "Selected Channel is : " + selectedChannel);

                    // MEDIA_UPLOAD passes the filled Stream to the activity. The same Stream
                    // field is reused if this dialog uploads again.
                    mainActivity.doAction(Constants.MEDIA_UPLOAD, stream);

                    // After the upload is handed off, only the thanks page stays visible.
                    llRecord.setVisibility(View.GONE);
                    llSelect.setVisibility(View.GONE);
                    llThanks.setVisibility(View.VISIBLE);

                } else {
                    // Shown when the name is null or shorter than 3 characters.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage("Please enter a episode name longer than 2 characters to continue")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });

        btnPodcastCancel1.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopAllRecording();
                // Recording is stopped before dismissing, so closing from any page leaves nothing
                // running.
                getDialog().dismiss();
            }
        });

        btnPodcastCancel2.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopAllRecording();
                getDialog().dismiss();
            }
        });

        btnPodcastCancel3.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopAllRecording();
                getDialog().dismiss();
            }
        });

        // This is the initial broadcast behaviour; the stop handler swaps it out once a recording
        // has been stopped.
        broadcastBtn.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                edPodcastName.setCursorVisible(true);
                edPodcastName.requestFocus();

            }
        });

        // The static list is cleared in both branches, so entries from an earlier dialog never
        // carry over.
        if (mPodcastParent != null) {
            //Populate spinner
            //Clear channels and all previous podcast parents
            channels.clear();
            channels.add(mPodcastParent);

            //Set the populated parent
            populateCategorySpinner();

        } else {
            //Populate spinner
            //Clear channels and all previous podcast parents
            channels.clear();
            // Asynchronous: the spinner stays empty until the callback appends results and calls
            // populateCategorySpinner.
            getAllChannels();
        }

        return podcastView;
    }

    /**
     * MEDIA_STOP goes to the activity, then the timer and animator are stopped. end() first
     * moves the ring to its final value and fires onAnimationEnd. Either field may still be null
     * if no view has been created yet.
     */
    private void stopAllRecording() {
        if (mainActivity == null) {
            // Covers calls from onCreate, where onCreateView has not yet assigned the field.
            mainActivity = (MainActivity) getActivity();
        }
        // MEDIA_STOP is sent on every call, whether or not a recording is running.
        mainActivity.doAction(Constants.MEDIA_STOP, 0);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (progressBarAnimator != null) {
            // cancel after end has nothing left to stop, because end already finished the
            // animation.
            progressBarAnimator.end();
            progressBarAnimator.cancel();
        }
    }

    private void animateCircularProgressBar() {

        progressBarAnimator.start();
    }

    private void populateCategorySpinner() {

        // Uses the application context, so the adapter's TextViews are not tied to the activity.
        if (clAdapter == null) {
            Context mContext = mainActivity.getApplicationContext();
            clAdapter = new ChannelListAdapter(mContext, R.layout.spinner_item, channels);
            clAdapter.setDropDownViewResource(android.R.layout.select_dialog_item);
            categorySpinner.setAdapter(clAdapter);
        }

        if (clAdapter != null) {
            // Setting the adapter again, even when it already existed, makes the spinner re-read
            // the shared list after new items are appended.
            categorySpinner.setAdapter(clAdapter);
        }
    }

    /**
     * @return set of preferred languages.
     */
    private Set<String> getPreferredLanguages() {
        // Stored languages come from the "pref_languages" set. When nothing is stored, the
        // fallback holds the default language plus "All".
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        Set<String> defaultLanguages = new HashSet<String>();
        defaultLanguages.add(getActivity().getResources().getString(
                R.string.default_language));
        defaultLanguages.add("All");
        return preferences.getStringSet("pref_languages",
                defaultLanguages);
    }

    /**
     * Return a list of sub query to get channels in preferred language.
     *
     * @param streamType
     * @return : List<ParseQuery<ParseObject>
     */
    protected List<ParseQuery<ParseObject>> getLanguageChannelSubQueries(String streamType) {
        // Each preferred language gets one subquery limited to type "public_channel", whatever
        // streamType is.
        Set<String> selectedLanguage = getPreferredLanguages();
        List<ParseQuery<ParseObject>> langQueries = new ArrayList<ParseQuery<ParseObject>>();
        for (String lang : selectedLanguage) {
            ParseQuery<ParseObject> langQuery = new ParseQuery("Stream");
            langQuery.whereEqualTo("language", lang);
            langQuery.whereEqualTo("type", "public_channel");
            langQueries.add(langQuery);
        }

        // One more subquery covers language "All" with the given type. For example, preferences
        // {"en", "All"} with "public_channel" give three subqueries: en, All and All, each for
        // public_channel.
        addAllLanguagesToQuery(langQueries, streamType);
        return langQueries;
    }

    /**
     * Adds a sub query for streams of the given type in all languages.
     *
     * @param langQueries
     */
    private void addAllLanguagesToQuery(List<ParseQuery<ParseObject>> langQueries, String streamType) {
        // Appended in place to the caller's list.
        ParseQuery<ParseObject> langQuery = new ParseQuery("Stream");
        langQuery.whereEqualTo("language", "All");
        langQuery.whereEqualTo("type", streamType);
        langQueries.add(langQuery);
    }

    /**
     * Queries the parse store for channels
     */
    private void getAllChannels() {
        // Prepare the query for streams
        ParseQuery<ParseObject> query = ParseQuery.or(getLanguageChannelSubQueries("public_channel"));
        // The network is tried first, and the local cache is used only if that fails. Cached
        // results older than 24 hours are not used.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.setMaxCacheAge(TimeUnit.HOURS.toMillis(24));
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> streamList, ParseException e) {
                // On success every result is converted to a Stream and appended to the static
                // list. On failure the error is only logged and the spinner is left as it was.
                if (e == null) {
                    Log.d("Getting child channels", "Retrieved " + streamList.size() + " channels");
                    for (int i = 0; i < streamList.size(); i++) {
                        ParseObject parseStream = streamList.get(i);
                        streamName = parseStream.getString("name");
                        Log.d(TAG, "Stream Name : " + streamName);
                        channels.add(parseHelper.getStreamFromParseObject(parseStream));
                    }

                    // Called once after the whole batch is appended, so the spinner refreshes one
                    // time.
                    populateCategorySpinner();
                } else {
                    Log.d("Get All Stream", "Error: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onDestroyView() {
        // Stops the timer and the animator before the views they update are torn down.
        stopAllRecording();
        super.onDestroyView();
    }
}
