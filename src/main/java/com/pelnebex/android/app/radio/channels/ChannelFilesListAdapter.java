/*
 * Adapts a channel's child streams into the rows of a horizontal file strip, each row showing the
 * stream name and an avatar for its author. The count and the row contents come from the list
 * handed to the constructor, not from the base adapter's own storage. That way getStreamAtIndex
 * and getView use the same positions as that list.
 */
package com.pelnebex.android.app.radio.channels;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelnebex.android.app.radio.MainActivity;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.RadioApplication;
import com.pelnebex.android.app.radio.beans.Stream;

import java.util.ArrayList;
import java.util.List;

public class ChannelFilesListAdapter extends ArrayAdapter<Stream> {

	private static final String LOG_TAG = ChannelFilesListAdapter.class.getName();
	
	private ArrayList<Stream> channelFiles;
	private LayoutInflater inflator = null;
	private int layout = 0;
	private String tag = "ChannelFilesListAdapter";
	private Context _context;
	private MainActivity _mainActivity;
	
	public ChannelFilesListAdapter(Context context, ArrayList<Stream> channelFilelist, MainActivity mainActivity) {
		super(context,0);
		_context = context;
		inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		channelFiles = channelFilelist;
		this._mainActivity = mainActivity;
	}
	
	@Override
	public int getCount() {
		// The count follows channelFiles, not the base adapter's items, so rows appear without
		// showData being called.
		return channelFiles.size();
	}
	
	public Stream getStreamAtIndex(int i){
		return channelFiles.get(i);
	}

	public void setInflater(LayoutInflater mInflater) {
		this.inflator = mInflater;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}
	
	

	public void showData() {
		// Fills the base adapter's own store from channelFiles, but getCount and getView never
		// read that store.
		this.clear();
		for (Stream station : channelFiles) {
			this.add(station);
		}
	}
	
	@Override    
	public View getView(int pos, View rowView, ViewGroup parent) {
		Log.d(tag,"Inside view in channelFileListAdapter");
		Stream channelFile = channelFiles.get(pos);
		// A new row is inflated on every call, so a row view passed in is never reused.
		rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_file_item, null);
		TextView tv = (TextView) rowView.findViewById(R.id.channel_file_tv);
		NetworkImageView cfAvatar = (NetworkImageView) rowView.findViewById(R.id.channel_file_avatar);
		// Files without an author or with the "_ANONY_" prefix get the bundled contact picture and
		// no network load.
		if (channelFile.getAuthor() == null || channelFile.getAuthor().startsWith("_ANONY_")){
			cfAvatar.setBackgroundResource(R.drawable.ic_contact_picture);
		} else {
			// Otherwise the author value goes into a public profile-picture address, and the image
			// is loaded through the app-wide Volley image loader, so each author gets their own
			// small picture.
			cfAvatar.setImageUrl("http://graph.facebook.com/" + channelFile.getAuthor() + "/picture?type=small", RadioApplication.mImageLoader);
		}
		tv.setText(channelFile.getName());
		return rowView;
	}

	public List<Stream> getChannelFiles() {
		return channelFiles;
	}

	/**
	 * Swaps the backing list; nothing here notifies the adapter, so callers must do it themselves.
	 */
	public void setChannelFiles(ArrayList<Stream> channelFiles) {
		this.channelFiles = channelFiles;
	}
	
}
