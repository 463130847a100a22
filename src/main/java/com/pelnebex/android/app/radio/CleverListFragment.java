/*
 * An abstract pull-to-refresh list fragment that holds a list of Stream objects, keeps that list
 * across recreation, and passes list selections to its host activity through Callbacks. Subclasses
 * supply the Bundle key for the list and the refresh logic. onAttach requires the activity to
 * implement Callbacks. onCreate restores the saved streams, onViewCreated wires the pull listener
 * and restores the checked row, and onSaveInstanceState writes both back. Helpers build Parse
 * queries on the "Stream" class from the user's language preferences and a stream type, read the
 * sort preference, and pick a random placeholder drawable.
 */
package com.pelnebex.android.app.radio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public abstract class CleverListFragment extends PullToRefreshListFragment
{

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	protected static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	protected Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	protected int mActivatedPosition = ListView.INVALID_POSITION;
	
	/**
	 * Holds the raw sort label that getSortBy last read from the "SETTINGS" preferences, not the
	 * Parse field name it maps to.
	 */
	protected String streamListSortBy = null;
	
	protected ArrayList<Stream> streams = new ArrayList<Stream>();
	/**
	 * Array form of the streams, rebuilt on each save and on each restore.
	 */
	Stream[] streamArrClever;
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks
	{
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(Stream stream);
	}

	/**
	 * The same key is read in onCreate and written in onSaveInstanceState, so it must stay stable
	 * for a subclass, or the saved list is never found.
	 */
	public abstract String getListStateKey();
	
	/**
	 * Runs on each pull gesture; the listener ends the refresh indicator as soon as this returns.
	 */
	public abstract void doListRefresh();

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	protected static Callbacks sDummyCallbacks = new Callbacks()
	{
		@Override
		public void onItemSelected(Stream stream)
		{
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public CleverListFragment()
	{
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null && savedInstanceState.containsKey(getListStateKey()))
		{
			// Restores only when the saved value is a Parcelable array (read back from a parcel it is
			// no longer a Stream[]); anything else is logged and the list stays empty.
			if(savedInstanceState.get(getListStateKey()) instanceof Parcelable[])
			{
				Parcelable[] saved = (Parcelable[]) savedInstanceState.get(getListStateKey());
				// Copies each element into a real Stream[]; an element that is not a Stream makes
				// the copy throw ArrayStoreException.
				streamArrClever = Arrays.copyOf(saved, saved.length, Stream[].class);
				try
				{
					// Arrays.asList returns a fixed-size list that is not a java.util.ArrayList,
					// so when the cast fails the catch copies the elements into a new ArrayList.
					streams = (ArrayList<Stream>) Arrays.asList(streamArrClever);
				} catch(ClassCastException e)
				{
					streams = new ArrayList<Stream>(Arrays.asList(streamArrClever));
				} 
			}
			else
			{
				Log.e("CleverListFragment", "savedInstance state is not a stream array.. CHECK WTF is happening");
			}
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{	
		super.onViewCreated(view, savedInstanceState);
		
		// Runs each time the view is created, so a recreated view gets the listener again.
		wireRefreshListViewEvent();

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION))
		{
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks))
		{
			// Fails at attach time rather than on the first click, so a host without Callbacks is
			// caught at once.
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION)
		{
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
		
		// An empty list is saved as a zero-length array and restores as an empty list; Stream must
		// be Parcelable for this put to compile.
		ArrayList<Stream> streamListClever = getStreams();
		streamArrClever = streamListClever.toArray(new Stream[streamListClever.size()]);
	    outState.putParcelableArray(getListStateKey(), streamArrClever);
	}

	/**
	 * Maps the stored label to a Parse field name: "Rating" gives "rating", "Favorited" gives
	 * "favorite", and "Oldest", the default "Latest" or any other label gives "createdAt". No sort
	 * direction is returned.
	 */
	protected String getSortBy()
	{
		SharedPreferences settings = getActivity().getSharedPreferences("SETTINGS", MainActivity.MODE_PRIVATE);
		streamListSortBy = settings.getString("SHARED_PREF_SORT_BY", "Latest");
		
		return streamListSortBy.equals("Oldest") ? "createdAt" : 
			streamListSortBy.equals("Favorited") ? "favorite" :
				streamListSortBy.equals("Rating") ? "rating" :
					"createdAt";
	}

	public void setActivateOnItemClick(final boolean activateOnItemClick)
	{
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the row stored before, while any other value checks the new row;
	 * the value is stored either way, so onSaveInstanceState persists it only when it is valid.
	 */
	protected void setActivatedPosition(final int position)
	{
		if (position == ListView.INVALID_POSITION)
		{
			getListView().setItemChecked(mActivatedPosition, false);
		} else
		{
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
	
	protected void wireRefreshListViewEvent()
	{
		final PullToRefreshListView pullToRefreshView = getPullToRefreshListView();
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
		    public void onRefresh(final PullToRefreshBase<ListView> refreshView)
			{
				doListRefresh();
				// Completes right after doListRefresh returns, even if that call only starts
				// background work.
				refreshView.onRefreshComplete();
		    }
		});
	}

	/**
	 * Lets a subclass end the pull indicator itself, for example after a background load.
	 */
	protected void doRefreshComplete()
	{
		final PullToRefreshListView pullToRefreshView = getPullToRefreshListView();
		pullToRefreshView.onRefreshComplete();
	}

	protected ArrayList<Stream> getStreams()
	{
		return streams;
	}

	private ParseHelper parseHelper;

	/**
	 * Creates a ParseHelper on first use; one given through setParseHelper is kept instead.
	 */
	public ParseHelper getParseHelper()
	{
		initParseHelper();
		return parseHelper;
	}

	public void setParseHelper(final ParseHelper parseHelper)
	{
		this.parseHelper = parseHelper;
	}

	private void initParseHelper()
	{
		if(this.parseHelper == null)
		{
			this.setParseHelper(new ParseHelper());
		}
	}
	
	private RadioApplication getAppContext()
	{
		return (RadioApplication) getActivity().getApplicationContext();
	}
	
	protected boolean isConnectedToInternet()
	{
		return getAppContext().isOnline();
	}

	/**
	 * Builds one query per preferred language with an exact type match, then appends an
	 * "All"-language query. With preferences {L, "All"} and type t this gives three queries: L/t,
	 * All/t and the appended All/t.
	 */
	protected List<ParseQuery<ParseObject>> getLanguageSubQueries(final String streamType)
	{
		final Set<String> selectedLanguage = getPreferredLanguages();

		final List<ParseQuery<ParseObject>> langQueries = new ArrayList<ParseQuery<ParseObject>>();

		for (String lang : selectedLanguage)
		{
			ParseQuery<ParseObject> langQuery = new ParseQuery<ParseObject>("Stream");
			langQuery.whereEqualTo("language", lang);
			langQuery.whereEqualTo("type", streamType);
			langQueries.add(langQuery);
		}

		addAllLanguagesToQuery(langQueries, streamType);
		return langQueries;
	}

	private void addAllLanguagesToQuery(final List<ParseQuery<ParseObject>> langQueries, final String streamType)
	{
		ParseQuery<ParseObject> langQuery = new ParseQuery<ParseObject>("Stream");
		langQuery.whereEqualTo("language", "All");
		// For "channel" the type is a substring match, so any type containing "channel", such as
		// "public_channel_file", matches; other types need an exact match.
		if(streamType.equalsIgnoreCase("channel"))
			langQuery.whereContains("type", "channel");
		else
			langQuery.whereEqualTo("type", streamType);

		langQueries.add(langQuery);
	}

	/**
	 * Like getLanguageSubQueries, but every query, the appended "All" one included, matches any
	 * type containing "channel".
	 */
	protected List<ParseQuery<ParseObject>> getLanguageChannelSubQueries(final String streamType)
	{
		final Set<String> selectedLanguage = getPreferredLanguages();

		final List<ParseQuery<ParseObject>> langQueries = new ArrayList<ParseQuery<ParseObject>>();

		for (String lang : selectedLanguage)
		{
			ParseQuery<ParseObject> langQuery = new ParseQuery<ParseObject>("Stream");
			langQuery.whereEqualTo("language", lang);
			langQuery.whereContains("type", "channel");
			langQueries.add(langQuery);
		}
		addAllLanguagesToQuery(langQueries, "channel");
		return langQueries;
	}

	/**
	 * Reads the default shared preferences, not the "SETTINGS" file that getSortBy uses; when
	 * "pref_languages" was never stored, the set is the default_language string plus "All".
	 */
	private Set<String> getPreferredLanguages()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Set<String> defaultLanguages = new HashSet<String>();
		
		defaultLanguages.add(getActivity().getResources().getString(R.string.default_language));
		defaultLanguages.add("All");
		return preferences.getStringSet("pref_languages", defaultLanguages);
	}

	@Deprecated
	protected void storeStreamListInCache(final List<Stream> streams, final String streamType)
	{
	}

	/**
	 * Starts a new transaction on each call; the caller must add its operations and commit it.
	 */
	protected FragmentTransaction getFragmentTransaction()
	{
		return getActivity().getSupportFragmentManager().beginTransaction();
	}

	protected Drawable getRandomImage()
	{
		Random aRandom = new Random();
		
		// range is 20, so fraction is 0 to 19 and randomNumber 1 to 20; for example nextDouble
		// 0.999 gives 19.98, truncated to 19, plus 1 is 20, which loads drawable "random20". A
		// name with no matching resource gives identifier 0, and getDrawable then throws.
		long range = 1 + 20 - 1;
		long fraction = (long) (range * aRandom.nextDouble());
		int randomNumber = (int) (fraction + 1);
		
		return getResources().getDrawable(getResources()
				.getIdentifier("random" + randomNumber, "drawable", "com.pelnebex.android.app.radio"));
	}
}
