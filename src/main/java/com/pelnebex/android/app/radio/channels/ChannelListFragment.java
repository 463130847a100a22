/*
 * Fetches channels and their files through Parse and shows them in a list through
 * ChannelListAdapter. On start it reuses streams it already holds; otherwise it runs a query that
 * prefers the local cache, while a refresh prefers the network. Each result rebuilds streams:
 * channels become rows, and file records are hung under their parent channel as child streams
 * before the adapter is set.
 */
package com.pelnebex.android.app.radio.channels;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.pelnebex.android.app.radio.CleverListFragment;
import com.pelnebex.android.app.radio.MainActivity;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ChannelListFragment extends CleverListFragment {
	
	private ParseHelper parseHelper;
	/**
	 * Created on the first populate and reused after that.
	 */
	ChannelListAdapter clAdapter = null;

	public static final String tag = "FRAG_CHANNEL_LIST";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (streams != null && streams.size() > 0)
		{
			populateListAdapter();
		} else {
			// With no streams held, it loads them, taking a cached result if one exists and going
			// to the network otherwise.
			getChannels(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		
		Log.d("ChannelList", "Now doing listItemClick on position : "+(position-1));
	}

	public void populateListAdapter() {
		if (getActivity() != null) {
			MainActivity mainActivity = (MainActivity) getActivity();
			Log.v(tag, "Populating List Adapter");
			// The adapter is built only once, on the list that getStreams returns.
			if (clAdapter == null) {
				
					getStreams();

					clAdapter = new ChannelListAdapter(getActivity()
							.getApplicationContext(), R.layout.channel_item,
							R.id.chnlStreamName, getStreams(), mainActivity);
				
				clAdapter.setSortOrder(getSortBy());
			}
			if (clAdapter != null) {
				setListAdapter(clAdapter);
			}

		}
	}
	
	public void setStreams(ArrayList<Stream> streams){
		this.streams = streams;
	}
	
	private void getChannels(ParseQuery.CachePolicy cachePolicy) {
		
		ParseQuery<ParseObject> query = ParseQuery
				.or(this
						.getLanguageChannelSubQueries("public_private_channel"));
		query.setCachePolicy(cachePolicy);
		// Accepts cached results up to ninety days old; at most 50 records come back, oldest
		// first.
		query.setMaxCacheAge(TimeUnit.DAYS.toMillis(90));
		query.setLimit(50);
		query.addAscendingOrder("createdAt");
		
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					Log.d("Channel List", "Retrieved " + objects.size() + " channels");
					// Clears before rebuilding so that a refresh doesn't add the same channels
					// twice.
					streams.clear();
					for (ParseObject object : objects) {
						Stream stream = getParseHelper().getStreamFromParseObject(object);
						Log.d("ChannelListFragment", "Stream name : " + stream.getName() + "Stream type : " + stream.getStreamType());
						if (stream.getStreamType().equalsIgnoreCase("public_channel") || stream.getStreamType().equalsIgnoreCase("private_channel")){
							streams.add(stream);
						} else if (stream.getStreamType().equalsIgnoreCase("public_channel_file") || stream.getStreamType().equalsIgnoreCase("private_channel_file")) {
							Stream channelStream = getChannelStreamForChannelFile(stream);
							if (channelStream != null){
								channelStream.addChildStream(stream);
							}
						}
					}
					// A failure only logs, and streams and the list stay as they were.
					populateListAdapter();
				} else {
					// something went wrong
					Log.d("Get All Stream", "Error: " + e.getMessage());
				}
			}
		});
	}
	
	private Stream getChannelStreamForChannelFile(Stream channelFile){
		
		// Returns null when there are no channels yet or when no channel's objectId matches the
		// file's parent id; the first match wins.
		if (this.streams == null || this.streams.size() == 0) {
			return null;
		}
		
		for (Stream stream : this.streams){
			if (stream.getObjectId().equals(channelFile.getParentChannel())){
				return stream;
			}
		}
		return null;
	}
	
	@Override
	public ParseHelper getParseHelper() {
		this.initParseHelper();
		return parseHelper;
	}

	@Override
	public void setParseHelper(ParseHelper parseHelper) {
		this.parseHelper = parseHelper;
	}

	private void initParseHelper() {
		if (null == this.parseHelper) {
			this.setParseHelper(new ParseHelper());
		}
	}

	@Override
	public void doListRefresh() {
		// A refresh goes to the network first and falls back to the cache only if that fails.
		this.getChannels(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
	}

	@Override
	public String getListStateKey() {
		return tag;
	}
}
