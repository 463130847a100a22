/*
 * Shows one stream's name and URL in the favorite_detail layout, loading the stream from the Parse
 * "Stream" class. onCreateView must run first so that getRootView() has a view for
 * populateStreamDetail to write into. getStreamById starts a background fetch. Its callback stores
 * the result in the shared stream field and then fills the two text views.
 */
package com.pelnebex.android.app.radio.cached;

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

public class CachedDetailFragment extends CleverDetailFragment {

	private Stream stream;

	/**
	 * This fragment shows no comments, so the hook is left empty.
	 */
	@Override
	protected void populateCommentListView(List<HashMap<String, String>> comments) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("FavoriteDetailFragment", "inside onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("FavoriteDetailFragment", "inside onCreateView");
		View rootView = inflater.inflate(R.layout.favorite_detail, container, false);
		setRootView(rootView);
		return rootView;
	}

	/**
	 * Does nothing while stream is null, for example before any fetch has succeeded.
	 */
	private void populateStreamDetail() {
		if (stream != null) {
			((TextView) getRootView().findViewById(R.id.favorite_name)).setText(stream.getName());
			((TextView) getRootView().findViewById(R.id.favorite_description)).setText(stream.getUrl());
		}
	}

	/**
	 * Returns the field's value at call time, before the background fetch has finished. The
	 * fetched stream is written into the field later, by the callback.
	 */
	public Stream getStreamById(String streamId) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Stream");

		// Query from the cache first, then fall back to the network
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);

		query.getInBackground(streamId, new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject object, ParseException e) {
				// On any error the field and the views stay as they were.
				if (e == null) {
					stream = getParseHelper().getStreamFromParseObject(object);
					populateStreamDetail();
				}
			}
		});
		return stream;
	}

}
