/*
 * Binds favorite streams to station_item rows showing name, description, bandwidth and an avatar,
 * each with a popup menu to play, record or remove the stream. Every menu choice then opens
 * StationDetailActivity with the chosen stream and the whole list. Removal chains three background
 * Parse calls: fetch the Stream row, find the current user's Favorites row pointing at it, then
 * delete that row eventually, after which the owning list fragment reloads and the adapter
 * redraws. The button click stores the row's stream in a shared field that the menu handler reads.
 */
package com.pelnebex.android.app.radio.favorites;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelnebex.android.app.radio.CleverListFragment;
import com.pelnebex.android.app.radio.MainActivity;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.RadioApplication;
import com.pelnebex.android.app.radio.StationDetailActivity;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.util.Constants;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FavoriteListAdapter extends ArrayAdapter<Stream> {
	private Context _context;
	private List<Stream> data;
	private LayoutInflater inflator = null;
	/**
	 * Set from the clicked button's tag and read when a popup item is chosen.
	 */
	Stream selectedMenuStream=null;
	/**
	 * Asked to reload through doListRefresh after a favorite is deleted.
	 */
	private CleverListFragment listFragment;

	public FavoriteListAdapter(Context context, int resource,
			int textViewResourceId, List<Stream> objects,CleverListFragment _fragment) {
		// This constructor leaves inflator null, so setInflater must be called before getView
		// inflates a row.
		super(context, textViewResourceId, objects);
		_context = context;
		data = objects;
		this.listFragment =_fragment;
	}

	public FavoriteListAdapter(Context context, int textViewResourceId,
			List<Stream> objects,CleverListFragment _fragment) {
		super(context, textViewResourceId, objects);
		_context = context;
		inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		data = objects;
		this.listFragment =_fragment;

	}

	public Stream getStreamAtIndex(int index) {
		return data.get(index);
	}

	public void setInflater(LayoutInflater mInflater) {
		inflator = mInflater;
	}

	private int layout;

	// If you need a custom layout you use this method
	public void setLayout(int layout) {
		this.layout = layout;
	}

	/**
	 * The adapter's base list is this same data list, so clear would empty it too; copying first
	 * keeps the items to add back.
	 */
	public void showData() {
		List<Stream> shown = new ArrayList<Stream>(data);
		this.clear();
		for (Stream m : shown) {
			this.add(m);
		}
	}

	@Override
	public View getView(int position, View line, ViewGroup parent) {
		if (line == null) {
			// A recycled row is reused as is; a new row is inflated without a parent.
			line = inflator.inflate(R.layout.station_item, null);
		}

		Stream stream = getItem(position);

		TextView tvName = (TextView) line.findViewById(R.id.streamName);
		tvName.setText(stream.getName());

		TextView tvDesc = (TextView) line.findViewById(R.id.streamDescription);
		tvDesc.setText(stream.getDescription());
		
		TextView tvBandWidth = (TextView) line.findViewById(R.id.bandwidthLbl);
		tvBandWidth.setText(stream.getBandwidth());
		
		NetworkImageView cfAvatar = (NetworkImageView) line
				.findViewById(R.id.station_avatar);
		// Without an image URL the network image is cleared and a random local drawable is set as
		// the background instead.
		if (stream.getImageUrl() != null && !stream.getImageUrl().isEmpty()) {
			cfAvatar.setImageUrl(stream.getImageUrl(),
					RadioApplication.mImageLoader);
		} else {
			cfAvatar.setImageUrl(null, RadioApplication.mImageLoader);
			cfAvatar.setBackgroundDrawable(getRandomImage());
		}

		ImageButton mConversationToggle = (ImageButton) line
				.findViewById(R.id.conversationToggle);
		// The tag ties the button to this row's current stream, so the click handler reads the
		// stream the row now shows.
		mConversationToggle.setTag(stream);
		mConversationToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedMenuStream = (Stream) v.getTag();
				// Creating the instance of PopupMenu
				PopupMenu popup = new PopupMenu(_context, v);

				// Inflating the Popup using xml file
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.favorite_list_actions,
						popup.getMenu());

				// registering popup with OnMenuItemClickListener
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						MainActivity mainActivity = (MainActivity) (_context);

						// Items are told apart by title text, ignoring case; any item other than
						// Play or Record removes the favorite.
						if (item.getTitle().toString()
								.equalsIgnoreCase("Play")) {
							// play the selected stream
							mainActivity.doAction(Constants.MEDIA_PLAY_SINGLE,
									selectedMenuStream);
						} else if (item.getTitle().toString()
								.equalsIgnoreCase("Record")) {
							// record the selected stream
							mainActivity.doAction(Constants.MEDIA_DOWNLOAD_STREAM,
									selectedMenuStream);
						} else {
							 removeFavorites(selectedMenuStream);
						}
						
						// Runs after every choice, removal included, and the cast needs data to be
						// an ArrayList.
						Intent myIntent = new Intent(mainActivity,
								StationDetailActivity.class);
						myIntent.putExtra("STREAM",
								(Parcelable) selectedMenuStream); // pass the stream
														// object
							myIntent.putParcelableArrayListExtra("STREAM_LIST", (ArrayList<Stream>) data);
							mainActivity.startActivity(myIntent);
						
							return false;
						}
					});

				popup.show(); // showing popup menu

			}

		});
		  

		return line;
	}

	/**
	 * Upon calling this method on a specific favorite:
	 * 1.) It will delete the stream from the 'Favorites' table (but will keep stream on 'Stream' table
	 * 2.) and it will auto-refresh the favorite list
	 * 3.) and it will auto-refresh the adapter so that the removed item will auto-disappear from list
	 */
	private void removeFavorites(Stream stream) {
		// Starts from the stream's objectId; if this fetch fails or no Favorites row matches,
		// nothing is deleted and the list is not refreshed.
		final ParseQuery<ParseObject> streamQuery = ParseQuery
				.getQuery("Stream");
		streamQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		streamQuery.getInBackground(stream.getObjectId(),
				new GetCallback() {

					@Override
					public void done(final ParseObject parseStream,
							ParseException e) {
						if (e == null) {
							final ParseQuery<ParseObject> favoriteQuery = ParseQuery
									.getQuery("Favorites");
							// Matches the signed-in user's favorite for this stream;
							// getFirstInBackground returns at most one row even if several match.
							favoriteQuery.whereEqualTo("parseUser",
									ParseUser.getCurrentUser());
							favoriteQuery.whereEqualTo("Stream",
									parseStream);
							favoriteQuery
									.getFirstInBackground(new GetCallback() {

										@Override
										public void done(
												ParseObject object,
												ParseException e) {
											if (object != null) {
											//store the delete in parse for eventual deletion (handles case where offline)
											object.deleteEventually(new DeleteCallback() {
												
												// Called when Parse reports on the delete; the list
												// is reloaded and redrawn even when e holds an
												// error.
												@Override
												public void done(ParseException e) {
													//now reload list
													listFragment.doListRefresh();
													notifyDataSetChanged();
												}
											});
											}
										}
									});
						}
					}
				});
	}

	protected Drawable getRandomImage() {
		Random aRandom = new Random();
		int min = 1;
		int max = 20;
		// range is 20 and nextDouble lies in [0,1), so fraction runs 0 to 19 and randomNumber 1 to
		// 20; for example 0.53 gives 10.6, cut to 10, plus 1 is 11, naming drawable random11.
		long range = (long) max - (long) min + 1;
		long fraction = (long) (range * aRandom.nextDouble());
		int randomNumber = (int) (fraction + min);
		// The drawable is looked up by its resource name in this app's package.
		return _context.getResources().getDrawable(
				_context.getResources().getIdentifier(
						"random" + randomNumber, "drawable",
						_context.getPackageName()));
	}

}
