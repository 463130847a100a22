package com.pelnebex.android.app.radio.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.pelnebex.android.app.radio.CleverListFragment;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.StationDetailActivity;
import com.pelnebex.android.app.radio.beans.Stream;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * A list fragment showing the favorite streams of the current user.
 */
public class FavoriteListFragment extends CleverListFragment {
	public static final String tag="FRAG_FAVORITE_LIST";
	
	boolean mTwoPane = false;
	
	Stream stream;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public FavoriteListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Streams already held are shown as is, without a new query.
		if (streams != null && streams.size() > 0) {
			populateListAdapter();
		} else {
			if (isConnectedToInternet()) {
				// query parse for streams (note we should have accestoken by
				// now)
				boolean userReady = getUserFavoriteStreams(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
				if (!userReady) {
					// If the user is null and we have no streams locally..it is
					// ok
					// for a first time user to load with no station data.
					// ..just list an empty adapter
					populateListAdapter();
					return;
				}
			} else {
				// in case of offline, first get previously saved data if any
				getUserFavoriteStreams(ParseQuery.CachePolicy.CACHE_ONLY);
			}
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
		
		Log.d("FavoriteList","Now doing listItemClick");
		Intent myIntent = new Intent(getActivity(), StationDetailActivity.class);
		if (streams != null) {
			// pass a copy of all the streams to detail view so we can paginate
			// back and forth
			// through stations
			myIntent.putExtra("STREAM", (Parcelable)streams.get(position-1)); 
			// pass the current clicked
			// stream object
			myIntent.putParcelableArrayListExtra("STREAM_LIST", streams);
			getActivity().startActivity(myIntent);
			
			mCallbacks.onItemSelected(streams.get(position-1)); // call the callbacks
		}
	}

	public void populateListAdapter() {
		if (getActivity() != null && getStreams() != null
				&& FavoriteListFragment.this != null) {
			setListAdapter(new FavoriteListAdapter(getActivity(),
					R.layout.station_item, getStreams(),FavoriteListFragment.this));
		}
	}

	public void setStreams(ArrayList<Stream> stations) {
		this.streams = stations;
	}

	
	protected void triggerRefresh() {
		Log.d(tag, "Refresh triggered");
	}

	/**
	 * Retrieves all streams (live & recorded) that this user has indicated as a
	 * favorite
	 * 
	 */
	private boolean getUserFavoriteStreams(ParseQuery.CachePolicy cachePolicy) {
		Log.d(tag, "Getting all favorites");
		boolean ready = false;
		ParseUser user = ParseUser.getCurrentUser();

		// The query runs only for a user with a session token. Otherwise false is returned and
		// streams stay untouched.
		if (user != null && user.getSessionToken() != null) {
			ready = true;
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
					"Favorites");
			// Without include, the nested Stream would arrive without its fields.
			query.include("Stream"); // grab the underlying stream
			query.setCachePolicy(cachePolicy);

			if (user == null) {
				Log.d(tag, "user is not saved yet");
			} else {
				Log.d(tag, "user sessionToken present");
				Log.d(tag, "user object id : " + user.getObjectId());
				Log.d(tag, "user updated at: " + user.getUpdatedAt());
			}

			query.whereEqualTo("parseUser", user);
			query.findInBackground(new FindCallback<ParseObject>() {
				public void done(List<ParseObject> favList, ParseException e) {
					Log.d(tag, "DOne Getting all favorites");
					if (e == null) {
						Log.d("FavoriteListFragment", "Retrieved "
								+ favList.size() + " favorites");
						// The list is rebuilt from scratch. Favorites whose Stream is missing are
						// skipped.
						streams.clear();
						for (final ParseObject object : favList) {
							ParseObject parseFavoriteStream = object
									.getParseObject("Stream");
							if (parseFavoriteStream != null) {
								Stream stream = getParseHelper().getStreamFromParseObject(parseFavoriteStream);
								streams.add(stream);
							}
						}
						populateListAdapter();

					} else {
						Log.d("Get All Stream", "Error: " + e.getMessage());
					}
				}
			});
		}
		return ready;
	}
	
	
	@Override
	public void doListRefresh() {
		// Network is preferred here so that a just-deleted favorite is not restored from cache.
		getUserFavoriteStreams(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
	}
	
	@Override
	public String getListStateKey() {
		  // The fragment tag doubles as the key for saved list state.
		  return tag;
		  
	}
	


}
