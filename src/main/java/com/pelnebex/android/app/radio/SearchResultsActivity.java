/*
 * Shows the results of a search and plays the one the user picks. A search intent, received at
 * creation or later through onNewIntent, has its query lowercased and sent to the Parse cloud
 * function cleverSearch. Each JSON object returned is turned into a Stream by a lazily created
 * ParseHelper, collected in the shared streams list and shown through a new SearchListAdapter.
 * Tapping a row sends MEDIA_PLAY_SINGLE with that stream to RadioService and closes the activity.
 */
package com.pelnebex.android.app.radio;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.radio.search.SearchListAdapter;
import com.pelnebex.android.app.util.Constants;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends ListActivity implements
AdapterView.OnItemSelectedListener {

public static final String TAG = "SearchResultsActivity";

private static final String tag = "SearchResultsActivity";
private ParseHelper parseHelper;
/**
 * Reused by every search; it is cleared only when a result arrives without error, so a failed
 * search leaves the previous results shown.
 */
List<Stream> streams = new ArrayList<Stream>();

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// get the query passed by the searchable activity
	Intent intent = getIntent();
	handleIntent(intent);

}
public void populateListAdapter(String queryString) {
	Log.d("Search populateListAdapter", String.valueOf(queryString));
	HashMap<String, Object> params = new HashMap<String, Object>();
	if (queryString != null) {
		// Lowercasing with Locale.US keeps the query the same on devices whose language has other
		// case rules, such as Turkish.
		params.put("searchString", queryString.toLowerCase(Locale.US));

		ParseCloud.callFunctionInBackground("cleverSearch", params, new FunctionCallback<JSONArray>() {
			@Override
			public void done(JSONArray streamArray,
					ParseException e) {
				if (e == null) {
					streams.clear();
					Log.d("Search populateListAdapter", "Result from parse : " + streamArray.length());
					for (int i = 0; i < streamArray.length(); i++) {
						// Only a JSONException from get is caught, so that element is skipped and
						// the rest still load.
						try {
							JSONObject streamJson = (JSONObject) streamArray
									.get(i);
							Stream stream = getParseHelper()
									.getStreamFromJSONObject(streamJson);
							streams.add(stream);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					// Hands the filled list to the overload that rebuilds the adapter.
					populateListAdapter(streams);
				} else {
					Log.d("Search populateListAdapter", "Exception from parse : " + e.getMessage());
				}
			}
		});
	}
}
@Override
protected void onListItemClick(ListView l, View v, int position, long id) {
	// The adapter's items are Streams, so the cast reads the tapped row's stream directly.
	Stream selectedStream = (Stream) l.getItemAtPosition(position);
	doAction(Constants.MEDIA_PLAY_SINGLE, selectedStream);
	finish();
}

/**
 * A new adapter is built on each call instead of updating the old one.
 */
public void populateListAdapter(List<Stream> streams) {
	try {
		SearchListAdapter adapter = new SearchListAdapter(this,
				android.R.layout.two_line_list_item, streams);
		setListAdapter(adapter);
		getListView().setOnItemSelectedListener(this);
		adapter.notifyDataSetChanged();
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
	} catch (NullPointerException e) {
		Log.d(TAG, "Dont worry about below nullpointer");
		e.printStackTrace();
	}
}

private void handleIntent(Intent intent) {
	String queryAction = intent.getAction();
	Log.d("Searchabale", "inside onNew Intent");
	// Search intents carry the typed text under the query extra.
	String query = intent.getStringExtra("query");
	Log.d("Search ResultsActivity", String.valueOf(query));
	// Any other action leaves the list empty.
	if (Intent.ACTION_SEARCH.equals(queryAction)) {
		// the user actually expects to get
		// search results here.
		populateListAdapter(query);
	} 
}

@Override
public void onNewIntent(Intent intent) {
	super.onNewIntent(intent);
	// Lets an existing instance run a new search when it receives a fresh intent.
	handleIntent(intent);
}

public void doView(Intent intent) {
	Log.e("action view", " suggestion ");
}

/**
 * Creates the helper on first use.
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
@Override
public void onItemSelected(AdapterView<?> parent, View v, int position,
		long id) {
	// Highlights the row that gained focus, for example through keyboard or trackpad navigation.
	v.setBackgroundColor(getResources().getColor(R.color.holo_orange_dark));
	SearchListAdapter clFileAdapter = (SearchListAdapter) parent
			.getAdapter();
	Stream stream = clFileAdapter.getStreamAtIndex(position);
	Log.d(TAG, "Stream Url : " + stream.toString());

}

@Override
public void onNothingSelected(AdapterView<?> arg0) {

}
/**
 * Unlike RadioApplication.doAction, this sends no USERNAME extra and does not change the
 * application's current stream.
 */
public void doAction(int action, Stream stream) {
	Intent intent = new Intent(this, RadioService.class);
	intent.putExtra("ACTION", action);
	if (stream != null) {
		ArrayList<Stream> bundleStreams = new ArrayList<Stream>();
		bundleStreams.add(stream);
		intent.putExtra("STREAM_LIST", bundleStreams);
		Log.d(TAG, "Now doing action " + action + " for :" + stream.getName());
	}
	startService(intent);
}
}
