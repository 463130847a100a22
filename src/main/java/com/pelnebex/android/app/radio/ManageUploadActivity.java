/*
 * Lists the current Parse user's uploaded streams of type "public_channel_file" and lets the user
 * delete one. onCreate starts a background query. Its callback turns each ParseObject into a
 * Stream and installs a two-line adapter showing name and creation time. Each row's tag carries
 * the object id. A click opens a confirmation dialog, and "Delete" fetches and deletes that object
 * by id, then reruns the query to rebuild the list.
 */
package com.pelnebex.android.app.radio;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ManageUploadActivity extends ListActivity {

	/**
	 * Application context, used by the adapter to format dates.
	 */
	Context _ctx;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		_ctx = getApplicationContext();

		getChannelFilesForThisUser();

	}

	private String getUserName() {
		ParseUser user = ParseUser.getCurrentUser();
		return user.getUsername();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		///do a modal to delete the selected stream
		AlertDialog diaBox = AskOption(v.getTag().toString());
		diaBox.show();

		super.onListItemClick(l, v, position, id);
	}

	private AlertDialog AskOption(final String streamId)
	{
		return new AlertDialog.Builder(this)
				.setTitle("Delete")
				.setMessage("Do you wish to delete this uploaded file?")
				.setIcon(R.drawable.collections_cloud)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						deleteUploadedStream(streamId);
						dialog.dismiss();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.create();

	}
	
	List<Stream> streams;
	ArrayAdapter<String> adapter;

	private void populateListAdapter(final List<Stream> streams)
	{
		// Each row shows the stream name and its creation time formatted as numeric date and time;
		// convertView is reused when given to avoid inflating again.
		adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_2, streams) {
			public View getView(int position, View convertView, ViewGroup parent) {
				TwoLineListItem row;
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = (TwoLineListItem) inflater.inflate(
							android.R.layout.simple_list_item_2, null);
				} else {
					row = (TwoLineListItem) convertView;
				}

				Stream stream = streams.get(position);
				row.getText1().setText(stream.getName());
				String timestamp = DateUtils.formatDateTime(_ctx, stream.getCreateDate().getTime(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_NUMERIC_DATE);
				row.getText2().setText(timestamp);
				row.setBackgroundColor(getResources().getColor(
						R.color.dark_grey));
				// Later read by onListItemClick as the id to delete.
				row.setTag(stream.getObjectId());

				return row;
			}
		};
		setListAdapter(adapter);
	}

	private void deleteUploadedStream(final String streamId)
	{
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Stream");

		query.getInBackground(streamId, new GetCallback() {
			public void done(ParseObject object, ParseException e) {
			  if (e == null) {
				// Only on a successful fetch. The reload starts once the row is deleted.
				object.deleteInBackground(new DeleteCallback() {
					// Reloads after the delete callback whether or not ex is null.
					public void done(ParseException ex) {
						//refresh the listview as well
						getChannelFilesForThisUser();
					}
				});
			  }
			}
		});
	}

	private void getChannelFilesForThisUser()
	{
		// A fresh list on each call, so a reload does not append to the old rows.
		streams = new ArrayList<Stream>();
		
		final ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
				"Stream");
		// Tries the network first and falls back to the local cache if that fails.
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.whereEqualTo("type", "public_channel_file");
		// Matches the "parseUser" field against the user name string, not a user pointer.
		query.whereEqualTo("parseUser", getUserName());

		query.findInBackground(new FindCallback<ParseObject>() {

			public void done(List<ParseObject> channelList, ParseException e) {
				if (e == null) {
					Log.d("Channel List", "Retrieved " + channelList.size()
							+ " public channels");

					ParseHelper parseHelper = new ParseHelper();
					for (ParseObject channelObject : channelList) {
						Stream stream = parseHelper
								.getStreamFromParseObject(channelObject);
						streams.add(stream);
					}
					// The adapter is replaced on each successful load; on error the old list stays
					// shown.
					populateListAdapter(streams);
				} else {
					Log.d("Get All Stream", "Error: " + e.getMessage());
				}
			}
		});
	}
	
}
