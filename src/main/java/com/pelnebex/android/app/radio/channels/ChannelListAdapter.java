/*
 * Binds the channel list: each row shows a channel's name, a private or group look, record and
 * upload buttons, and a nested horizontal strip of that channel's files. getView does the work: it
 * styles the row, builds a fresh ChannelFilesListAdapter for the child streams, then wires the
 * buttons. Record opens a podcast dialog for the row's channel, and upload shows a note pointing
 * to the recordings tab. Picking a file opens its detail screen and asks the main activity to
 * download and play it.
 */
package com.pelnebex.android.app.radio.channels;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnebex.android.app.radio.MainActivity;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.StationDetailActivity;
import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.radio.podcast.PodcastCreatorDialogFragment;
import com.pelnebex.android.app.util.Constants;
import com.pelnebex.android.radio.view.HorizontalListView;

import java.util.ArrayList;

public class ChannelListAdapter extends ArrayAdapter<Stream> {

	private static final String LOG_TAG = ChannelListAdapter.class.getName();
	
	private ParseHelper parseHelper;
	private String sortOrder;
	/**
	 * This is the same list object passed to the base adapter, so clear() and add() on the adapter
	 * also change this list.
	 */
	private ArrayList<Stream> streams;	
	// The inflater used to create the channel item layouts
	private LayoutInflater inflator = null;
	private int layout;
	private String tag = "ChannelListAdapter";
	private MainActivity mainActivity;
	private Context _context;

	View actionsLayout;
	
	ImageView mActionGroupToggle;
	
	public ChannelListAdapter(Context context, int resourceId,
			int textViewResourceId, ArrayList<Stream> channelList, MainActivity _mainActivity) {
		super(context, resourceId, textViewResourceId, channelList);
		_context = context;
		mainActivity = _mainActivity;
		streams = channelList;
		inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public Stream getStreamAtIndex(int i){
		return streams.get(i);
	}


	public void setInflater(LayoutInflater mInflater) {
		this.inflator = mInflater;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	public void showData() {
		// Copies the list first, because clear() empties the shared list and a loop over streams
		// itself would then add nothing.
		ArrayList<Stream> shown = new ArrayList<Stream>(streams);
		this.clear();
		for (Stream station : shown) {
			this.add(station);
		}
	}

	@Override
	public View getView(int pos, View rowView, ViewGroup parent) {
		// If the list view doesn't have a View, inflate the layout
		if (rowView == null)
		{
			// The list view passes recycled rows in, so every per-row setting below must be
			// applied again on each call.
			rowView = inflator.inflate(R.layout.channel_item, null);
		}

		// getItem reads the base adapter's list, which is streams itself.
		Stream stream = this.getItem(pos);
		TextView tvName = (TextView) rowView.findViewById(R.id.chnlStreamName);
		tvName.setText(stream.getName());
		// getStreamType() must be non-null. Private channels get the person icon and green tab,
		// and have record and upload hidden; other rows get the layout's look back.
		boolean isPrivate = stream.getStreamType().equalsIgnoreCase("private_channel");
		ImageView chnlImgView = (ImageView) rowView.findViewById(R.id.chnlTypeImg);
		chnlImgView.setImageResource(isPrivate ? R.drawable.social_person : R.drawable.social_group);
		View chnlTab = rowView.findViewById(R.id.chnlTabLeft);
		chnlTab.setBackgroundResource(isPrivate ? R.color.holo_green_light : R.color.holo_blue_light);
		View btnRecord = rowView.findViewById(R.id.chnlBtnRecord);
		btnRecord.setVisibility(isPrivate ? View.GONE : View.VISIBLE);
		View btnUpload = rowView.findViewById(R.id.chnlBtnUpload);
		btnUpload.setVisibility(isPrivate ? View.GONE : View.VISIBLE);
		// The file strip's adapter is rebuilt on each bind, so a recycled row shows the files of
		// its new channel.
		populateChannelFileAdapter(rowView, stream.getChildStreams());
		wireChannelEvents(rowView, stream);
		return rowView;
	}

	private void wireChannelEvents(View rowView, final Stream stream) {
		
		
		ImageButton chnlBtnRecord = (ImageButton) rowView
				.findViewById(R.id.chnlBtnRecord);
		ImageButton chnlBtnUpload = (ImageButton) rowView
				.findViewById(R.id.chnlBtnUpload);
		// Each button carries its row's stream as a tag, and the click handler reads it back from
		// the view at click time.
		chnlBtnRecord.setTag(stream);
		chnlBtnUpload.setTag(stream);
		
		chnlBtnRecord.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Stream tagStream = (Stream) v.getTag();
				doPodcastRecord(tagStream);
			}
		});
		
		chnlBtnUpload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(mainActivity).setTitle("Upload");
				// Only an informational dialog: no upload starts here, and the OK button just
				// dismisses it.
				new AlertDialog.Builder(mainActivity)
				.setTitle("Go to recordings tab")
				.setMessage("Please go to recordings tab and select a file to upload.")
				
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int hitButton) {
						dialog.dismiss();
					}
					
				})
				.show();
			}
			
		});
		
		
	}
	
	/**
	 * Opens the podcast dialog with the channel under key "STREAM".
	 */
	private void doPodcastRecord(Stream channel){
		Log.d(tag,"Starting podcast record");
		// The podcast dialog is attached to the main activity's fragment manager and gets the
		// channel as its argument.
		FragmentManager fm = mainActivity.getFragmentManager();
		PodcastCreatorDialogFragment podcastDialog  = new PodcastCreatorDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("STREAM", channel);
		podcastDialog.setArguments(bundle);
		podcastDialog.show(fm, "Podcast Record");
	}
	
	private void populateChannelFileAdapter(View rowView, ArrayList<Stream> channelFiles){
		
		
		Log.d(tag,"Inside populateChannelFileAdapter");
	    HorizontalListView channelListView  =
	    		(HorizontalListView) rowView.findViewById(R.id.listview);
        // The activity's base context is passed in, but the file rows inflate from the parent's
        // context anyway.
        ChannelFilesListAdapter clFileAdapter = new ChannelFilesListAdapter(mainActivity.getBaseContext(), channelFiles, mainActivity);
        channelListView.setAdapter(clFileAdapter);
	        
	    channelListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// Reads the adapter back from the parent instead of capturing clFileAdapter, so
				// the lookup follows whatever adapter the strip currently holds.
				ChannelFilesListAdapter clFileAdapter = (ChannelFilesListAdapter) parent.getAdapter();
				Stream stream = clFileAdapter.getStreamAtIndex(position);
				Log.d(tag,"Stream Url : "+stream.toString());
				Intent myIntent = new Intent(mainActivity, StationDetailActivity.class);
				myIntent.putExtra("STREAM", (Parcelable) stream);
				// This cast holds because ChannelFilesListAdapter stores the ArrayList it was
				// given and returns that same object.
				myIntent.putParcelableArrayListExtra("STREAM_LIST", (ArrayList<? extends Parcelable>)clFileAdapter.getChannelFiles());
				mainActivity.startActivity(myIntent);
				// Opens the detail screen first, then tells the main activity to download and play
				// the same stream.
				mainActivity.doAction(Constants.MEDIA_DOWNLOAD_FILE_AND_PLAY, stream);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
	    	
	    Log.d(tag,"After populateChannelFileAdapter");
	}
	

	public ParseHelper getParseHelper() {
		// Creates a ParseHelper on first access, so this never returns null, even after
		// setParseHelper(null).
		this.initParseHelper();
		return parseHelper;
	}

	public void setParseHelper(ParseHelper parseHelper) {
		this.parseHelper = parseHelper;
	}

	private void initParseHelper() {
		if (null == this.parseHelper) {
			this.setParseHelper(new ParseHelper());
		}
	}

	public String getSortOrder() {
		return sortOrder;
	}

	
	
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}	

}
