/*
 * Supplies the four tab pages of the main ViewPager and their titles; the page order is fixed
 * jointly by the switch and the TITLES array.
 */
package com.pelnebex.android.app.radio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelnebex.android.app.radio.cached.CachedView;
import com.pelnebex.android.app.radio.channels.ChannelView;
import com.pelnebex.android.app.radio.favorites.FavoriteView;
import com.pelnebex.android.app.radio.station.StationView;

/**
 * Pages of the main screen's ViewPager: stations, channels, recordings and favorites.
 */
public class TitleAdapter extends FragmentPagerAdapter {

	private static final String[] TITLES = { "Stations", "Channels", "Recordings", "Favorites" };

	public TitleAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Cases must follow the TITLES order, and position 3 or any higher value falls to the
		// default. FragmentPagerAdapter asks for a page only when it holds none, so each case
		// builds a fresh fragment.
		switch (position) {
		case 0:
			return new StationView();
		case 1:
			return new ChannelView();
		case 2:
			return new CachedView();
		default:
			return new FavoriteView();
		}
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions outside 0..3 throw ArrayIndexOutOfBoundsException.
		return TITLES[position];
	}
}
