/*
 * Binds a list of Stream objects to rows inflated from the station_item layout. Each row shows
 * name, rating, favorites, description and bandwidth, plus an avatar loaded through
 * RadioApplication's shared image loader, or a random local drawable when the stream has no image
 * URL. Each row's button opens a popup menu; the choice goes to the hosting MainActivity's
 * doAction, then StationDetailActivity opens with the chosen stream and the whole list. getView
 * needs an inflater from the three-argument constructor or setInflater, and the menu path needs
 * the context to be a MainActivity.
 */
package com.pelnebex.android.app.radio.station;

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
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.pelnebex.android.app.radio.MainActivity;
import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.RadioApplication;
import com.pelnebex.android.app.radio.StationDetailActivity;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StationListAdapter extends ArrayAdapter<Stream> {

    private static final String tag = StationListAdapter.class.getName();
    /**
     * The same list handed to super, so the adapter's clear and add change this list too.
     */
    private List<Stream> data;

    private LayoutInflater inflator = null;
    private Context _context;
    private int layout;

    /**
     * resource is ignored and no inflater is obtained here, so setInflater must be called before
     * the list draws any row.
     */
    public StationListAdapter(Context context, int resource, int textViewResource, List<Stream> list) {
        super(context, textViewResource, list);
        _context = context;
        data = list;
    }

    public StationListAdapter(Context context, int textViewResource, List<Stream> list) {
        super(context, textViewResource, list);
        _context = context;
        inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        data = list;
    }

    /**
     * Reads the stored list directly, so an index outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public Stream getStreamAtIndex(int i)
    {
        return data.get(i);
    }

    public void setInflater(LayoutInflater mInflater) {
        this.inflator = mInflater;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public void showData() {
        // The copy is needed because clear below empties the shared list; iterating data itself
        // would re-add nothing.
        List<Stream> shown = new ArrayList<Stream>(data);
        this.clear();
        for (Stream station : shown) {
            this.add(station);
        }
    }

    /**
     * Shared by all rows: each button click overwrites it, and the menu listener reads whichever
     * stream was clicked last.
     */
    Stream selectedMenuStream = null;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View line = convertView;

        // Only inflates when there is no recycled row; a recycled row keeps its old contents until
        // every field below is rebound.
        if (line == null) {
            line = inflator.inflate(R.layout.station_item, null);
        }

        final Stream stream = this.getItem(position);
        TextView tv = null;

        tv = ((TextView) line.findViewById(R.id.streamName));
        tv.setText(stream.getName());

        // setCompoundDrawables draws nothing unless bounds are set, so each icon is sized to 25x25
        // pixels first.
        Drawable rateImg = _context.getResources().getDrawable( R.drawable.rating_good);
        rateImg.setBounds(0, 0, 25, 25);
        tv = ((TextView) line.findViewById(R.id.stnListratingLbl));
        tv.setCompoundDrawables(rateImg, null, null, null);
        tv.setCompoundDrawablePadding(5);
        tv.setText(stream.getAverageRating());

        Drawable favImg = _context.getResources().getDrawable( R.drawable.favorite_false);
        favImg.setBounds(0, 0, 25, 25);
        tv = ((TextView) line.findViewById(R.id.stnListfavoriteLbl));
        tv.setCompoundDrawables(favImg, null, null, null);
        tv.setCompoundDrawablePadding(5);
        tv.setText(stream.getNumberOfFavorites());

        tv = ((TextView) line.findViewById(R.id.streamDescription));
        tv.setText(stream.getDescription());

        tv = ((TextView) line.findViewById(R.id.bandwidthLbl));
        tv.setText(stream.getBandwidth());

        NetworkImageView cfAvatar = (NetworkImageView) line.findViewById(R.id.station_avatar);

        if (stream.getImageUrl() != null && !"".equals(stream.getImageUrl())) {
            cfAvatar.setImageUrl(stream.getImageUrl(), RadioApplication.mImageLoader);
        } else
        {
            // Clearing the URL drops any image URL a recycled row still carries from its previous
            // stream before the random background is applied.
            cfAvatar.setImageUrl(null, RadioApplication.mImageLoader);
            cfAvatar.setBackgroundDrawable(getRandomImage());
        }

        ImageButton mConversationToggle = (ImageButton)line.findViewById(R.id.conversationToggle);
        // The row's stream travels on the button's tag, so the click handler reads it from the
        // view rather than from a captured position.
        mConversationToggle.setTag(stream);
        mConversationToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMenuStream = (Stream)v.getTag();
                PopupMenu popup = new PopupMenu(_context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.station_list_actions, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Throws ClassCastException if the adapter was built with any context that
                        // is not a MainActivity.
                        MainActivity mainActivity = (MainActivity) _context;
                        // Matches the menu item by its visible title; every other item is treated
                        // as a download.
                        if (item.getTitle().toString().equalsIgnoreCase("Play")) {
                            Toast.makeText(_context, "Playing "+selectedMenuStream.getName() ,
                                    Toast.LENGTH_LONG).show();
                            mainActivity.doAction(Constants.MEDIA_PLAY_SINGLE, selectedMenuStream);
                        } else
                            mainActivity.doAction(Constants.MEDIA_DOWNLOAD_STREAM, selectedMenuStream);

                        // Runs after either action. The cast of data below requires the list given
                        // to the constructor to be an ArrayList.
                        Intent myIntent = new Intent((MainActivity)_context, StationDetailActivity.class);
                        myIntent.putExtra("STREAM", (Parcelable) selectedMenuStream);
                        myIntent.putParcelableArrayListExtra("STREAM_LIST", (ArrayList<Stream>) data);
                        mainActivity.startActivity(myIntent);

                        return false;
                    }
                });
                popup.show();

            }
        });
        return line;
    }

    /**
     * nextDouble is in [0,1), so the fraction is 0..19 and the number 1..20; e.g. 0.537 gives
     * 10.74, truncated to 10, giving drawable "random11". A name with no matching drawable gives
     * identifier 0, which getDrawable rejects with an exception.
     */
    protected Drawable getRandomImage () {
        Random aRandom = new Random();
        long range = (long)20;
        //compute a fraction of the range, 0 <= frac < range
        long fraction = (long)(range * aRandom.nextDouble());
        int randomNumber =  (int)(fraction + 1);
        return _context.getResources().getDrawable(_context.getResources().getIdentifier("random"+randomNumber , "drawable",  _context.getPackageName()));
    }

}
