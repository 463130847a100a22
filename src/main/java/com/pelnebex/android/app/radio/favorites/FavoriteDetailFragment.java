/*
 * Shows one favorite stream's name and URL in the favorite_detail layout. getStreamById fetches
 * the stream from the Parse "Stream" class in the background and fills the views when it arrives;
 * the base fragment's comment list stays empty here.
 */
package com.pelnebex.android.app.radio.favorites;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnebex.android.app.radio.CleverDetailFragment;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.beans.Stream;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.List;

public class FavoriteDetailFragment extends CleverDetailFragment {

	private Stream stream;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("FavoriteDetailFragment", "inside onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("FavoriteDetailFragment", "inside onCreateView");
		View rootView = inflater.inflate(R.layout.favorite_detail, container,
				false);
		setRootView(rootView);

		return rootView;
	}

	/**
	 * Relies on the root view set in onCreateView and does nothing while no stream has been
	 * fetched; the stream URL goes into the description view.
	 */
	private void populateStreamDetail() {
		if (stream != null) {
			((TextView) getRootView().findViewById(R.id.favorite_name))
					.setText(stream.getName());
			((TextView) getRootView().findViewById(R.id.favorite_description))
					.setText(stream.getUrl());
		}
	}

	@Override
	protected void populateCommentListView(List<HashMap<String, String>> comments) {
		//comments are not shown in favorite detail
	}
	
	/**
	 * Parse answers from its cache when it holds this object and goes to the network otherwise; on
	 * an error the field and views stay as they were.
	 */
	public Stream getStreamById(String id) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Stream");
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		query.getInBackground(id, new GetCallback() {
			public void done(ParseObject object, ParseException e) {
				if (e == null) {
					// the fetched stream is shown once it arrives
					stream = getParseHelper().getStreamFromParseObject(object);
					populateStreamDetail();
				}
			}
		});
		// The fetch completes later, so this returns whatever the field held at call time, which
		// is null before the first fetch has finished.
		return stream;
	}

}
