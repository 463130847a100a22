/*
 * Lets the user name a recording and choose a parent channel before it is uploaded. onCreateView
 * binds the layout, empties the shared channel list and starts a Parse query that combines one
 * subquery per preferred language with OR. The query callback fills the list and attaches the
 * spinner adapter. The upload button maps the spinner position back into that same list, fills in
 * the Stream's name, path, language, type and parent, and hands it to the activity as
 * MEDIA_UPLOAD. It then swaps the selection panel for the thanks panel.
 */
package com.pelnebex.android.app.radio.podcast;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelnebex.android.app.radio.MainActivity;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.util.Constants;
import com.pelnebex.android.app.util.FileUtil;
import com.pelnebex.android.radio.util.Util;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Dialog for naming a recording and choosing its parent channel, then handing the stream to
 * mainActivity.doAction(Constants.MEDIA_UPLOAD, ...) and showing the thanks panel.
 */
public class UploaderDialogFragment extends DialogFragment
{
	private static String TAG = "Uploader";
	/**
	 * These views belong to this instance; onCreateView points them at its own inflated layout.
	 */
	private Spinner categorySpinner;
	private Button btnPodcastCancel3;
	private Button btnPodcastCancel2;
	private Button btnPodcastUpload;
	private MainActivity mainActivity;
	private EditText edPodcastName;
	private Button recordBtn;
	private Button stopBtn;
	private Button selectBtn;
	private Button uploadBtn;
	/**
	 * Static, so every instance shares one list; onCreateView clears it before each query, and the
	 * upload handler indexes into it by spinner position.
	 */
	private static List<Stream> channels = new ArrayList<Stream>();
	ChannelListAdapter clAdapter;
	private LinearLayout llSelect;
	private LinearLayout llThanks;
	/**
	 * Replaced in onCreate only when the arguments hold a STREAM parcelable; whichever object ends
	 * up here is the one the upload handler fills in and passes on.
	 */
	private Stream stream = new Stream();
	ParseHelper parseHelper = new ParseHelper();
	String parentName = "";
	String streamName = "";
	String tempStreamName = "";

	public static DialogFragment newInstance()
	{
		return new UploaderDialogFragment();
	}

	static UploaderDialogFragment newInstance(String podcastParent)
	{
		UploaderDialogFragment f = new UploaderDialogFragment();
		Bundle args = new Bundle();
		args.putString("podcastParent", podcastParent);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both the value and the key are checked, so missing arguments or a null STREAM leave the
		// default Stream in place.
		if (getArguments() != null && getArguments().getParcelable("STREAM") != null && getArguments().containsKey("STREAM"))
		{
			stream = (Stream) getArguments().getParcelable("STREAM");
		}

		int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_Holo_Dialog;
		setStyle(style, theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View podcastView = inflater.inflate(R.layout.upload_dialog, container, false);
		categorySpinner = (Spinner) podcastView.findViewById(R.id.parentCategorySpinner);
		btnPodcastCancel3 = (Button) podcastView.findViewById(R.id.btnPodcastCancel3);
		btnPodcastCancel2 = (Button) podcastView.findViewById(R.id.btnPodcastCancel2);
		btnPodcastUpload = (Button) podcastView.findViewById(R.id.btnPodcastUpload);
		mainActivity = (MainActivity) getActivity();
		edPodcastName = (EditText) podcastView.findViewById(R.id.edPodcastName);
		// Prefilled with the short name; the upload handler compares the edited text against this
		// same value to decide whether a rename is needed.
		edPodcastName.setText(stream.getShortName());

		llSelect = (LinearLayout) podcastView.findViewById(R.id.llSelect);
		llThanks = (LinearLayout) podcastView.findViewById(R.id.llThanks);

		btnPodcastUpload.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Category is checked before the name. The two-character minimum applies to the
				// trimmed text, the name the file is renamed to.
				if (categorySpinner.getSelectedItem() == null)
				{
					Toast.makeText(getActivity(), "Please select a category", Toast.LENGTH_LONG).show();
				}
				else if (edPodcastName.getText() == null || Util.trim(edPodcastName.getText().toString()).length() < 2)
				{
					Toast.makeText(getActivity(), "Please enter a name for your recording", Toast.LENGTH_LONG).show();
				}
				else
				{
					// The position maps straight into channels because the adapter was given this
					// list in the order getAllChannels appended to it.
					Stream selectedStream = channels.get(categorySpinner.getSelectedItemPosition());
                    String podcastName = edPodcastName.getText().toString();
                    podcastName = Util.trim(podcastName);
                    String author = ParseUser.getCurrentUser().getUsername();
					// This local shadows the streamName field; it holds the cached file name and
					// is passed to renameFile as the source.
					String streamName = stream.getCachedFileName();

                    // Only Facebook-linked users are credited by username; any other user is
                    // recorded as _ANONY_.
                    if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()))
                    {
		                stream.setAuthor(author);
	                }
	                else
	                {
		                stream.setAuthor("_ANONY_");
	                }
                    File localFile;
                    // The comparison ignores case, so changing only the case, e.g. Morning to
                    // morning, keeps the existing local file instead of renaming it.
                    if(stream.getShortName().equalsIgnoreCase(podcastName))
					{
						localFile = FileUtil.getLocalFileToUpload(stream);
					}
					else
					{
						localFile = FileUtil.renameFile(streamName, podcastName);
					}
					// Name and path come from whichever File was chosen above, so after a rename
					// they reflect the new file.
					stream.setName(localFile.getName());
					stream.setCachedFileUrl(localFile.getAbsolutePath());
					stream.setLanguage(getResources().getString(R.string.default_language));
					stream.setStreamType("public_channel_file");
					// The parent link is the selected channel's objectId, not its display name.
					stream.setParentChannel(selectedStream.getObjectId());
					Log.d(TAG, "Selected Channel is : " + selectedStream);
					mainActivity.doAction(Constants.MEDIA_UPLOAD, stream);

					// The dialog is not dismissed here; after the panels swap, it stays open until
					// a cancel button closes it.
					llSelect.setVisibility(View.GONE);
					llThanks.setVisibility(View.VISIBLE);
				}
			}
		});

		btnPodcastCancel2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getDialog().dismiss();
			}
		});
		btnPodcastCancel3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getDialog().dismiss();
			}
		});
		// Must run before the query: the list is static and the callback only appends, so
		// reopening the dialog would otherwise list every channel again.
		channels.clear();
		getAllChannels();
		wireEvents();
		return podcastView;
	}

	private void wireEvents()
	{
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Keep the cursor at the end of the name field
				edPodcastName.setSelection(edPodcastName.getText().length());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	private void populateCategorySpinner()
	{
		// Created once per instance from the application context and given the shared channels
		// list.
		if (clAdapter == null)
		{
			Context ctx = mainActivity.getApplicationContext();
			clAdapter = new ChannelListAdapter(ctx, R.layout.spinner_item, channels);
			clAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categorySpinner.setAdapter(clAdapter);
		}
		// On later calls the existing adapter is set again, so the spinner rebinds to the refilled
		// list.
		if (clAdapter != null)
		{
			categorySpinner.setAdapter(clAdapter);
		}
	}

	private Set<String> getPreferredLanguages()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Set<String> defaultLanguages = new HashSet<String>();
		defaultLanguages.add(getActivity().getResources().getString(R.string.default_language));
		defaultLanguages.add("All");
		// Returns the saved pref_languages set, or a set holding the default language plus All
		// when nothing is saved.
		return preferences.getStringSet("pref_languages", defaultLanguages);
	}

	protected List<ParseQuery<ParseObject>> getLanguageChannelSubQueries(String streamType)
	{
		Set<String> selectedLanguage = getPreferredLanguages();
		List<ParseQuery<ParseObject>> langQueries = new ArrayList<ParseQuery<ParseObject>>();

		for (String lang : selectedLanguage)
		{
			ParseQuery<ParseObject> langQuery = new ParseQuery<ParseObject>("Stream");
			langQuery.whereEqualTo("language", lang);
			// whereContains matches substrings, so public_channel_file entries also come back;
			// getAllChannels drops the ones whose isChannelFile() is true.
			langQuery.whereContains("type", "public_channel");
			langQueries.add(langQuery);
		}
		// Example: prefs {English, All} give three subqueries: English and All with the substring
		// type test, plus All with type exactly equal to streamType. Only this last subquery uses
		// the argument.
		addAllLanguagesToQuery(langQueries,streamType);
		return langQueries;
	}

	private void addAllLanguagesToQuery(List<ParseQuery<ParseObject>> langQueries, String streamType)
	{
		ParseQuery<ParseObject> langQuery = new ParseQuery<ParseObject>("Stream");
		langQuery.whereEqualTo("language", "All");
		langQuery.whereEqualTo("type",streamType);
		langQueries.add(langQuery);
	}

	private void getAllChannels()
	{
		ParseQuery<ParseObject> query = ParseQuery.or(getLanguageChannelSubQueries("public_channel"));

		// The network is tried first; if that fails, a cached result up to 24 hours old is used
		// instead.
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.setMaxCacheAge(TimeUnit.HOURS.toMillis(24));

		query.findInBackground(new FindCallback<ParseObject>()
		{
			public void done(List<ParseObject> streamList, ParseException e)
			{
				// On error nothing is added and no adapter is set, so the spinner has no selection
				// and upload reports a missing category.
				if (e == null)
				{
					Log.d("Getting child channels", "Retrieved " + streamList.size() + " channels");

					for (int i = 0; i < streamList.size(); i++)
					{
						ParseObject parseStream = streamList.get(i);
						// Overwrites the streamName field on each pass; the value is only logged.
						streamName = parseStream.getString("name");
						Log.d(TAG, "Stream Name : " + streamName);

						Stream channel = parseHelper.getStreamFromParseObject(parseStream);
						if(!channel.isChannelFile()){
                            channels.add(channel);
                        }
					}
					populateCategorySpinner();
				}
				else
				{
					Log.d("Get All Stream", "Error: " + e.getMessage());
				}
			}

		});

	}

}
