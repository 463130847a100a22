/*
 * Lists cached recordings from disk through CachedListAdapter and opens StationDetailActivity for
 * a tapped one. The streams list lives in the CleverListFragment base. CachedFilesTask fills it
 * from FileUtil.getRecordedFileList() on a worker thread and then, on the UI thread, builds a
 * fresh adapter over it. The adapter calls doListRefresh after deleting or renaming, which reruns
 * that task.
 */
package com.pelnebex.android.app.radio.cached;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.pelnebex.android.app.radio.CleverListFragment;
import com.pelnebex.android.app.radio.MainActivity;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.RadioApplication;
import com.pelnebex.android.app.radio.StationDetailActivity;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.util.FileUtil;

import java.util.ArrayList;

public class CachedListFragment extends CleverListFragment {
	public static final String tag = "CachedListFragment";
	CachedListAdapter clAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(tag, "Getting all cached files");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Streams that are already loaded are shown at once; a null or empty list triggers a load
		// from disk.
		if (streams != null && streams.size() > 0) {
			this.populateListAdapter();
		} else {
			CachedFilesTask cacheFileTask = new CachedFilesTask();
			cacheFileTask.execute();
		}
	}	
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {

		super.onListItemClick(listView, view, position, id);
		// The tapped position is shifted down by one before indexing streams, so position 1 opens
		// streams.get(0).
		int i = position - 1;
		Log.d("CachedList", "Now doing listItemClick on position : " + i);
		Stream stream = streams.get(i);

		// The chosen stream becomes the application's current stream, and both it and the whole
		// list are passed to the detail screen.
		getAppContext().setCurrentStream(stream);
		Intent myIntent = new Intent(this.getActivity(), StationDetailActivity.class);
		myIntent.putExtra("STREAM", (Parcelable) stream);
		myIntent.putParcelableArrayListExtra("STREAM_LIST", streams);
		getActivity().startActivity(myIntent);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(stream);

	}	
	
	public void populateListAdapter() {
		// Does nothing when no activity is attached, for example when the task finishes after the
		// user has left. The attached activity must be a MainActivity for the cast to work.
		if (this.getActivity() != null) {
			MainActivity mainActivity = (MainActivity) this.getActivity();

			Log.v(tag, "Populating List Adapter");
			Context ctx = mainActivity.getApplicationContext();
			// Every call builds a new adapter over the current streams list, replacing any
			// previous one.
			this.clAdapter = new CachedListAdapter(ctx, R.layout.cached_item, this.getStreams(), mainActivity,
					CachedListFragment.this);
			if (this.clAdapter != null) {
				this.getListView().invalidate();
				this.setListAdapter(this.clAdapter);
				this.clAdapter.notifyDataSetChanged();
			}
		}
	}

	public void setStreams(ArrayList<Stream> streams) {
		this.streams = streams;
	}
	
	private RadioApplication getAppContext() {
		return (RadioApplication) getActivity().getApplicationContext();
	}
	
	/**
	 * doInBackground reads the files off the UI thread, and onPostExecute touches the views on the
	 * UI thread.
	 */
	private class CachedFilesTask extends AsyncTask {

		@Override
		protected Void doInBackground(Object... params) {

			// Replaces the streams reference rather than changing the old list.
			CachedListFragment.this.setStreams((ArrayList<Stream>)FileUtil.getRecordedFileList());
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			Log.d(tag, "Calling populateListAdapter");
			CachedListFragment.this.populateListAdapter();
			super.onPostExecute(result);

		}
	}
	
	@Override
	public void doListRefresh() {
		CachedFilesTask cacheFileTask = new CachedFilesTask();
		Log.d(tag, "calling doListFresh");
		cacheFileTask.execute();
	}

	@Override
	public String getListStateKey() {
		return "FRAG_CACHED_LIST";
	}

}
