/*
 * Shows the stations held in the streams list inherited from CleverListFragment. It builds the
 * adapter directly when that list already has entries, and otherwise fills it with a Parse query.
 * The query callback refills streams in place and rebuilds the adapter; a refresh reruns the query
 * preferring the network. Item clicks open StationDetailActivity with the stream and the whole
 * list, then notify mCallbacks.
 */
package com.pelnebex.android.app.radio.station;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.pelnebex.android.app.radio.CleverListFragment;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.StationDetailActivity;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.util.Constants;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StationListFragment extends CleverListFragment {

    public static final String tag = "StationListFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (streams != null && streams.size() > 0) {
            populateListAdapter();
        } else {
            // Offline, only cached results can be used, so with nothing cached the callback takes
            // its error branch and the list stays empty.
            if (isConnectedToInternet())
                getAllStations(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
            else
                getAllStations(ParseQuery.CachePolicy.CACHE_ONLY);
        }

    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // List positions run one ahead of streams: position 1 maps to index 0, and position 0
        // would give -1 and make get throw.
        position -= 1;
        Log.d("StationList", "Now doing listItemClick on position : " + position);
        Stream stream = streams.get(position);

        Intent myIntent = new Intent(getActivity(), StationDetailActivity.class);
        myIntent.putExtra("STREAM", (Parcelable) streams.get(position));
        myIntent.putParcelableArrayListExtra("STREAM_LIST", streams);
        getActivity().startActivity(myIntent);

        mCallbacks.onItemSelected(stream);
    }

    public void populateListAdapter() {
        try {

            // The three-argument constructor takes its inflater from the activity, and the adapter
            // wraps streams itself rather than a copy.
            StationListAdapter adapter = new StationListAdapter(
                    getActivity(),
                    R.layout.station_item,
                    this.getStreams());
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();

            // getListView throws if the fragment's view does not exist yet; the catch below only
            // prints the trace.
            ListView lv = getListView();
            lv.setDivider(null);
            lv.setDividerHeight(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<Stream> getStreams() {
        return streams;
    }

    @Override
    public String getListStateKey() {
        return "FRAG_STATION_LIST";
    }


    /**
     * Replaces the reference only; an adapter already set keeps showing the old list until
     * populateListAdapter runs again.
     */
    public void setStreams(ArrayList<Stream> streams) {
        this.streams = streams;
    }

    /**
     * Inflates the same menu the row buttons use but sets no item listener, so choosing an item
     * only closes it.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.station_list_actions, popup.getMenu());
        popup.show();
    }

    /**
     * Matches any of the language subqueries for "station", sorted by getSortBy() (ascending for
     * "Oldest", else descending), with at most 50 results. Cached results older than 90 days are
     * not used.
     */
    private void getAllStations(ParseQuery.CachePolicy cachePolicy) {
        ParseQuery<ParseObject> query = ParseQuery.or(getLanguageSubQueries("station"));
        query.setCachePolicy(cachePolicy);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(90));
        query.setLimit(Constants.PARSE_STATION_RESULT_LIMT);
        // The sort key comes from getSortBy(), while the direction is decided by the
        // streamListSortBy field.
        String sortBy = getSortBy();
        if (streamListSortBy.equals("Oldest"))
            query.addAscendingOrder(sortBy);
        else
            query.addDescendingOrder(sortBy);
        // The callback runs on the main thread, so it may touch streams and the list view
        // directly.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> streamList, ParseException e) {
                if (e == null) {
                    // Cleared only on success, so a failed query leaves the previous stations in
                    // place.
                    streams.clear();
                    for (int i = 0; i < streamList.size(); i++) {

                        ParseObject parseStream = streamList.get(i);
                        Stream stream = getParseHelper().getStreamFromParseObject(parseStream);
                        streams.add(stream);
                    }
                    Log.d(tag, "Done getting all stations after loop ");
                    populateListAdapter();
                    Log.d(tag, "Done getting all stations after populating listadapter ");
                } else {
                    Log.d("Get All Stream", "Error: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void doListRefresh() {
        // Goes to the network first and falls back to the cache only if the network request fails.
        getAllStations(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
    }
}
