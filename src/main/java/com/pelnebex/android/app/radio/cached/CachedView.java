/*
 * Inflates cached_list and places a new CachedListFragment into its cached_list_container through
 * the child fragment manager. The list is added in onViewCreated, so each time this fragment's
 * view is created, a fresh list fragment replaces the one in the container.
 */
package com.pelnebex.android.app.radio.cached;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnebex.android.app.radio.R;

/**
 * Fragment that hosts the list of cached recordings.
 */
public class CachedView extends Fragment {
	public static final String tag = "CachedView";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the fragment framework attaches the returned view.
		return inflater.inflate(R.layout.cached_list, null);
	}

	private void initListFragment() {
		CachedListFragment listFragment = new CachedListFragment();
		// commit() schedules the transaction instead of running it at once, so the list appears
		// after this method returns.
		getFragmentTransaction().replace(R.id.cached_list_container, listFragment).commit();
	}

	private FragmentTransaction getFragmentTransaction() {
		return getChildFragmentManager().beginTransaction();
	}	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		this.initListFragment();
		super.onViewCreated(view, savedInstanceState);
	}	
	
}
