/*
 * Supplies Stream names to a spinner by building a fresh TextView for each closed row and each
 * drop-down entry, styled with MediumText. The count and the items are read straight from the list
 * handed to the constructor, so changes the caller makes to that list appear the next time the
 * spinner asks for views.
 */
package com.pelnebex.android.app.radio.podcast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.beans.Stream;

import java.util.List;

public class ChannelListAdapter extends ArrayAdapter<Stream> implements SpinnerAdapter {

	private static final String LOG_TAG = ChannelListAdapter.class.getName();
	private List<Stream> data;
	private LayoutInflater inflator = null;
	private String tag = "ChannelListAdapter";
	View actionsLayout;
	ImageView mActionGroupToggle;
	private Context _context;
	private int layout;

	public ChannelListAdapter(Context context, int textViewResourceId, List<Stream> objects) {
		super(context, textViewResourceId, objects);
		_context = context;
		// The list is kept by reference. The podcast dialog passes its static channel list here,
		// so items it appends later are counted and shown.
		data = objects;
	}

	public Stream getStreamAtIndex(int position) {
		return this.data.get(position);
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflator = inflater;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Stream getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView tvName = new TextView(_context);

		Stream stream = getItem(position);
		tvName.setTextAppearance(_context, R.style.MediumText);
		tvName.setText(stream.getName());
		return tvName;
	}

	@Override
	public View getView(int position, View channelLine, ViewGroup parent) {
		// A new TextView is built on each call and channelLine is never reused. The closed row is
		// also forced to black text, which the drop-down entry is not.
		TextView tvName = new TextView(_context);

		Stream stream = getItem(position);
		tvName.setTextAppearance(_context, R.style.MediumText);
		tvName.setTextColor(_context.getResources().getColor(R.color.black));
		tvName.setText(stream.getName());

		return tvName;
	}

}
