/*
 * Hosts the favorites list: inflates the favorite_list layout, then, once the view exists, places
 * a new FavoriteListFragment into its favorite_list_container through the child fragment manager.
 */
package com.pelnebex.android.app.radio.favorites;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnebex.android.app.radio.R;

public class FavoriteView extends Fragment{

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.favorite_list, container, false);
	}
	
	private void initListFragment(){
		FavoriteListFragment listFragment = new FavoriteListFragment();
		// Replace swaps out any list fragment already in the container, so each new view gets one
		// fresh list.
		getFragmentTransaction().replace(R.id.favorite_list_container, listFragment).commit();
	}	
	
	/**
	 * Each call opens a new transaction that the caller must commit.
	 */
	private FragmentTransaction getFragmentTransaction(){
		return getChildFragmentManager().beginTransaction();
	}
	
	@Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
		initListFragment();
        super.onViewCreated(view, savedInstanceState);
    }
}
