/*
 * Binds recorded streams to station_item rows and gives each row a popup menu to play, rename,
 * delete, upload or make a ringtone of the recording. Menu actions go through MainActivity,
 * FileUtil and the owning CleverListFragment. Rename and delete call listFragment.doListRefresh()
 * so the list is reloaded from disk. selectedMenuStream is shared state: it is set when a row's
 * menu button is pressed and read by the menu handler. Upload first checks for a Facebook-linked
 * Parse user and otherwise offers a login dialog.
 */
package com.pelnebex.android.app.radio.cached;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelnebex.android.app.radio.CleverListFragment;
import com.pelnebex.android.app.radio.MainActivity;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.radio.podcast.UploaderDialogFragment;
import com.pelnebex.android.app.util.Constants;
import com.pelnebex.android.app.util.FileUtil;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CachedListAdapter extends ArrayAdapter<Stream> {

	private static final String LOG_TAG = CachedListAdapter.class.getName();
	private LayoutInflater inflator = null;
	ImageButton btnCachedActionPlay;
	ImageButton btnCachedActionDelete;
	ImageButton btnCachedActionRingtone;
	ImageButton btnCachedActionRename;
	ImageView mActionGroupToggle;
	View actionsLayout;
	ImageButton btnActionUpload;

	/**
	 * Set on each menu-button tap and read by the popup handler, so it holds the row whose menu
	 * was opened most recently.
	 */
	Stream selectedMenuStream = null;

	private int layout;

	private Context _context;
	private MainActivity mainActivity;
	private CleverListFragment listFragment;
	private List<Stream> data;
	private String renameFileNameFrom;

	/**
	 * This constructor leaves inflator null, so setInflater must be called before getView has to
	 * inflate a new row.
	 */
	public CachedListAdapter(Context context, int resource, int textViewResource, List<Stream> objects,
			MainActivity _mainActivity, CleverListFragment _fragment) {
		super(context, textViewResource, objects);
		_context = context;
		mainActivity = _mainActivity;
		listFragment = _fragment;
		data = objects;
	}

	/**
	 * Gets the inflater from the context, so getView works without a call to setInflater.
	 */
	public CachedListAdapter(Context context, int resource, List<Stream> objects, MainActivity _mainActivity,
			CleverListFragment _fragment) {
		super(context, resource, objects);
		_context = context;
		mainActivity = _mainActivity;
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		data = objects;
		listFragment = _fragment;
	}

	/**
	 * Indexes the original list directly, so i must be within 0..size-1.
	 */
	public Stream getStreamAtIndex(int i) {
		return data.get(i);
	}

	public void setInflater(LayoutInflater mInflater) {
		this.inflator = mInflater;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	/**
	 * data is the same list handed to ArrayAdapter, so clear() would empty it too. Copying it
	 * first lets each stream be added back in order.
	 */
	public void showData() {
		List<Stream> shown = new ArrayList<Stream>(data);
		clear();
		for (Stream station : shown) {
			add(station);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View line = convertView;

		// A recycled row is reused as it is. A new row is inflated only when none is given, and
		// that needs inflator to be set.
		if (line == null) {
			line = inflator.inflate(R.layout.station_item, null);
		}
		final Stream stream = getItem(position);
		TextView tvName = ((TextView) line.findViewById(R.id.streamName));
		String streamName = stream.getName();
		// The shown name is cut at "_20", for example "Jazz_20x.crm" shows as "Jazz".
		tvName.setText(getDisplayFileName(streamName));

		TextView tvDesc = (TextView) line.findViewById(R.id.streamDescription);
		tvDesc.setText(stream.getCreateDateDisplay());

		TextView tvBandWidth = (TextView) line.findViewById(R.id.bandwidthLbl);
		tvBandWidth.setText(stream.getLength());

		NetworkImageView cfAvatar = (NetworkImageView) line.findViewById(R.id.station_avatar);
		// Every row gets a random placeholder picture, whether it is recycled or not.
		cfAvatar.setBackgroundDrawable(getRandomImage());

		ImageButton mConversationToggle = (ImageButton) line.findViewById(R.id.conversationToggle);
		// The stream is stored on the button so that the click handler reads the row's own stream
		// even after the view is recycled for another position.
		mConversationToggle.setTag(stream);
		mConversationToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Stream stream = (Stream) v.getTag();
				selectedMenuStream = stream;
				PopupMenu popup = new PopupMenu(_context, v);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.cached_list_actions, popup.getMenu());

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// menu entries are told apart by their order
						switch (item.getOrder()) {
						// Each order value must match an item's order in cached_list_actions: 10
						// plays, 20 renames, 30 deletes the cached file, 40 starts the upload flow
						// and 50 sets a ringtone.
						case 10:
							mainActivity.doAction(Constants.MEDIA_PLAY_SINGLE, selectedMenuStream);
							break;
						case 20:
							showRenameDialog(selectedMenuStream.getCachedFileName());
							break;
						case 30:
							// Deleting changes the files on disk, so the fragment reloads its list
							// before the adapter redraws.
							FileUtil.deleteFile(selectedMenuStream.getCachedFileName());
							listFragment.doListRefresh();
							notifyDataSetChanged();
							break;
						case 40:
							checkForUserAuthentication(stream);
							break;
						case 50:
							FileUtil.makeRingtone(_context, selectedMenuStream);
							new AlertDialog.Builder(mainActivity).setTitle(mainActivity.getString(R.string.ringtone_set))
									.setMessage(mainActivity.getString(R.string.ringtone_msg)).show();
							break;

						default:
							break;
						}
						// Returning true marks every click as handled, including orders that match
						// no case.
						return true;
					}

				});

				popup.show();
			}
		});

		return line;
	}

	/**
	 * Upload needs a current Parse user that is authenticated and linked to Facebook. Without all
	 * three, the user is offered a login and the upload is not started.
	 */
	private void checkForUserAuthentication(Stream streamToUpload) {
		boolean userLinkedToFacebook = false;
		ParseUser user = ParseUser.getCurrentUser();
		if (user != null && user.isAuthenticated() && ParseFacebookUtils.isLinked(user)) {
			userLinkedToFacebook = true;
		}

		if (!userLinkedToFacebook) {
			AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
			alert.setIcon(R.drawable.facebook_icon);
			alert.setTitle("Login Alert");
			alert.setMessage("Please use your facebook account to login before uploading.");
			alert.setPositiveButton("Facebook Login", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Only starts the login; the upload must be chosen again afterwards.
					mainActivity.doFacebookLogin();
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Canceled.
				}
			});
			alert.show();
		} else {
			doPodcastUpload(streamToUpload);
		}
	}

	/**
	 * Passes the stream as a Parcelable under "STREAM" to the upload dialog, which is shown under
	 * the tag "Podcast Upload".
	 */
	private void doPodcastUpload(Stream streamToUpload) {
		FragmentManager fm = mainActivity.getFragmentManager();
		UploaderDialogFragment podcastDialog = new UploaderDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("STREAM", streamToUpload);
		podcastDialog.setArguments(bundle);
		podcastDialog.show(fm, "Podcast Upload");
	}

	/**
	 * Returns everything before the first "_20". The name comes back unchanged when it is null or
	 * has no "_20".
	 */
	private String getDisplayFileName(String fileName) {
		if (fileName != null && fileName.indexOf("_20") > -1) {
			return fileName.substring(0, fileName.indexOf("_20"));
		} else {
			return fileName;
		}
	}

	/**
	 * Returns the text between the first "_" and ".crm", for example "Jazz_20x.crm" gives "20x".
	 * With no "_", indexOf gives -1, so the start index becomes 0.
	 */
	private String getDisplayFileDescription(String fileName) {
		if (fileName != null && fileName.indexOf(".crm") > -1) {
			return fileName.substring(fileName.indexOf("_") + 1, fileName.indexOf(".crm"));
		} else {
			return fileName;
		}
	}

	private void showRenameDialog(final String renameFileNameFromVal) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

		alert.setTitle("Rename file");
		// The Ok handler below uses the parameter, not this field.
		renameFileNameFrom = renameFileNameFromVal;

		// Set an EditText view to get user input
		final EditText input = new EditText(mainActivity);
		// Prefilled with the shortened display name, while the rename below starts from the full
		// cached name.
		input.setText(getDisplayFileName(renameFileNameFrom));
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String renameFileNameTo = input.getText().toString();
				// Renames the file to exactly what the user typed, then reloads the list so the
				// new name shows.
				FileUtil.renameFile(renameFileNameFromVal, renameFileNameTo);
				listFragment.doListRefresh();
				notifyDataSetChanged();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Canceled.
			}
		});

		alert.show();
	}

	/**
	 * Picks a drawable named "random1" to "random20" from the app's package. nextDouble() is in
	 * [0,1), so fraction is 0..19 and randomNumber is 1..20; for example 0.37 gives 7.4, truncated
	 * to 7, which becomes "random8".
	 */
	protected Drawable getRandomImage() {
		Random aRandom = new Random();
		long range = 20L;
		long fraction = (long) (range * aRandom.nextDouble());
		int randomNumber = (int) (1L + fraction);
		return _context.getResources().getDrawable(
				_context.getResources().getIdentifier("random" + randomNumber, "drawable", _context.getPackageName()));
	}

}
