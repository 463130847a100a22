/*
 * Search-result list adapter that shows each Stream's name, description, where to find it and an
 * avatar, falling back to a random bundled drawable when there is no image URL. Rows are inflated
 * from search_list_item and reused through convertView.
 */
package com.pelnebex.android.app.radio.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.RadioApplication;
import com.pelnebex.android.app.radio.beans.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SearchListAdapter extends ArrayAdapter<Stream>
{

	private static final String tag = SearchListAdapter.class.getName();
	private List<Stream> data;
	private LayoutInflater inflator = null;
	private int layout;
	private Context _context;
	Stream selectedMenuStream = null;

	/**
	 * This constructor leaves the inflater null, so setInflater must be called before getView
	 * runs.
	 */
	public SearchListAdapter(Context context, int resource, int textViewResourceId, List<Stream> objects)
	{
		super(context, textViewResourceId, objects);
		_context = context;
		this.data = objects;
	}

	public SearchListAdapter(Context context, int textViewResourceId, List<Stream> objects)
	{
		super(context, textViewResourceId, objects);
		_context = context;
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = objects;
	}

	/**
	 * Reads the list passed to the constructor directly, not the adapter's items through getItem.
	 */
	public Stream getStreamAtIndex(int i)
	{
		return this.data.get(i);
	}

	public void setInflater(LayoutInflater mInflater)
	{
		inflator = mInflater;
	}

	public void setLayout(int layout)
	{
		this.layout = layout;
	}

	public void showData()
	{
		// The copy comes first because an ArrayAdapter built from a List keeps that List, so
		// clear() also empties data; the copy is then re-added one item at a time.
		List<Stream> shown = new ArrayList<Stream>(data);
		clear();
		for (Stream station : shown)
		{
			add(station);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View line = convertView;
		if (line == null)
		{
			line = inflator.inflate(R.layout.search_list_item, null);
		}
		Stream stream = getItem(position);
		TextView tvName = ((TextView) line.findViewById(R.id.srchStreamName));
		tvName.setText(stream.getName());

		TextView tvDesc = ((TextView) line.findViewById(R.id.srchStreamDescription));
		tvDesc.setText(stream.getDescription());
		
		TextView tvFindin = ((TextView) line.findViewById(R.id.srchFindInTabLbl));
		// Channel files point to their parent channel, and everything else points to the stations
		// tab.
		String streamLocMsg = "public_channel_file".equalsIgnoreCase(stream.getStreamType()) ? "Look for this file under the " + stream.getParentChannel() + " channel" : "Look for this file in the stations tab";
		tvFindin.setText(streamLocMsg);
		NetworkImageView cfAvatar = ((NetworkImageView) line.findViewById(R.id.station_avatar));

		if (stream.getImageUrl() != null && !stream.getImageUrl().isEmpty())
		{
			cfAvatar.setImageUrl(stream.getImageUrl(), RadioApplication.mImageLoader);
		}
		else
		{
			// A null URL clears any image left on a reused row before the random background is
			// set.
			cfAvatar.setImageUrl(null, RadioApplication.mImageLoader);
			cfAvatar.setBackgroundDrawable(getRandomImage());
		}

		return line;
	}

	protected Drawable getRandomImage()
	{
		Random aRandom = new Random();
		// Picks one of the drawables random1 .. random20
		long randomLong = (long) (1 + 20 * aRandom.nextDouble());
		// nextDouble is in [0, 1), so 1 + 20x runs from 1 up to just under 21 and truncation gives
		// 1 to 20; e.g. 0.97 gives 20.4, then 20.
		int randomNumber = (int) randomLong;
		// The drawable is resolved by name in this package, so each of random1 through random20
		// has to exist; a new pick is made on every bind.
		return _context.getResources().getDrawable(_context.getResources().getIdentifier("random" + randomNumber, "drawable", _context.getPackageName()));
	}

}
