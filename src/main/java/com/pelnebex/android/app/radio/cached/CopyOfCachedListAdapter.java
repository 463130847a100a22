/*
 * An adapter over recorded streams that fills only the name and avatar of each station_item row.
 * Avatars load from the stream's image URL through the shared RadioApplication.mImageLoader, with
 * a random placeholder when there is no URL. It also has a rename dialog and a helper that expands
 * or collapses an action group, which needs mActionGroupToggle and actionsLayout to be set first.
 */
package com.pelnebex.android.app.radio.cached;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelnebex.android.app.radio.CleverListFragment;
import com.pelnebex.android.app.radio.MainActivity;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.RadioApplication;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.util.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CopyOfCachedListAdapter extends ArrayAdapter<Stream> {

	private static final String LOG_TAG = CopyOfCachedListAdapter.class.getName();
	private LayoutInflater inflator = null;

	ImageButton btnCachedActionPlay;
	ImageButton btnCachedActionDelete;
	ImageButton btnCachedActionRingtone;
	ImageButton btnCachedActionRename;
	ImageView mActionGroupToggle;
	View actionsLayout;
	ImageButton btnActionUpload;

	String renameFileNameFrom = "";

	private int layout;

	private Context _context;
	private MainActivity mainActivity;
	private CleverListFragment listFragment;
	private List<Stream> data;

	/**
	 * Leaves inflator null, so setInflater must be called before getView inflates a row.
	 */
	public CopyOfCachedListAdapter(Context context, int resource, int textViewResource, List<Stream> objects,
			MainActivity _mainActivity, CleverListFragment _fragment) {
		super(context, textViewResource, objects);
		_context = context;
		mainActivity = _mainActivity;
		listFragment = _fragment;
		data = objects;
	}

	public CopyOfCachedListAdapter(Context context, int resource, List<Stream> objects, MainActivity _mainActivity,
			CleverListFragment _fragment) {
		super(context, resource, objects);
		_context = context;
		mainActivity = _mainActivity;
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		data = objects;
		listFragment = _fragment;
	}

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
	 * Copies data before clear(), since data is the list given to ArrayAdapter and clear() would
	 * otherwise empty it.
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

		if (line == null) {
			line = inflator.inflate(R.layout.station_item, null);
		}

		final Stream stream = getItem(position);
		TextView tvName = ((TextView) line.findViewById(R.id.streamName));
		tvName.setText(stream.getName());

		NetworkImageView cfAvatar = (NetworkImageView) line.findViewById(R.id.station_avatar);
		// A null or empty URL counts as no image.
		if (stream.getImageUrl() != null && !stream.getImageUrl().isEmpty()) {
			cfAvatar.setImageUrl(stream.getImageUrl(), RadioApplication.mImageLoader);
		} else {
			// Clearing the URL stops a recycled row from keeping the previous stream's picture;
			// the random drawable fills the background instead.
			cfAvatar.setImageUrl(null, RadioApplication.mImageLoader);
			cfAvatar.setBackgroundDrawable(getRandomImage());
		}
		
		return line;
	}

	/**
	 * false shows the expand icon and hides actionsLayout; true shows the collapse icon and the
	 * layout.
	 */
	private void toggleActionButtonGroup(boolean show) {
		if (!show) {
			mActionGroupToggle.setImageResource(R.drawable.ic_action_expand_light);
			actionsLayout.setVisibility(View.GONE);
		} else {
			mActionGroupToggle.setImageResource(R.drawable.ic_action_collapse_light);
			actionsLayout.setVisibility(View.VISIBLE);
		}
	}

	private void showRenameDialog(final String renameFileNameFromVal) {
		AlertDialog.Builder alert = new AlertDialog.Builder(_context);

		alert.setTitle("Rename file");
		// The Ok handler reads this field when pressed, so calling this method again before Ok
		// changes which file gets renamed.
		renameFileNameFrom = renameFileNameFromVal;

		// Set an EditText view to get user input
		final EditText input = new EditText(_context);
		input.setText(getDisplayFileName(renameFileNameFrom));
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String renameFileNameTo = input.getText().toString();
				FileUtil.renameFile(renameFileNameFrom, renameFileNameTo);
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
	 * Only maps null to an empty string; any other name is returned whole.
	 */
	private String getDisplayFileName(String fileName) {
		if (fileName == null) {
			fileName = "";
		}

		return fileName;
	}

	/**
	 * Draws "random1" to "random20": nextDouble() in [0,1) times 20 truncates to 0..19, then 1 is
	 * added; for example 0.95 gives 19, then 20, which becomes "random20". The package name is
	 * written out rather than taken from the context.
	 */
	protected Drawable getRandomImage() {
		Random aRandom = new Random();
		long range = 20L;
		long fraction = (long) (range * aRandom.nextDouble());
		int randomNumber = (int) (1L + fraction);

		return _context.getResources().getDrawable(
				_context.getResources().getIdentifier("random" + randomNumber, "drawable", "com.pelnebex.android.app.radio"));
	}

}
