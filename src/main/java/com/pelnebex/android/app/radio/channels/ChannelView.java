/*
 * A host fragment that inflates the channel list layout. Once its view exists, it puts a new
 * ChannelListFragment into that layout's container through its child fragment manager.
 */
package com.pelnebex.android.app.radio.channels;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnebex.android.app.radio.R;

public class ChannelView extends Fragment {
	
	public static final String tag = "ChannelView";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	  public View onCreateView(LayoutInflater inflater,
	      ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    return inflater.inflate(R.layout.channel_list, null);
	  }
	
	private void initListFragment() {
		ChannelListFragment listFragment = new ChannelListFragment();
		// Replace, so each new view gets one new list fragment instead of stacking another.
		this.getFragmentTransaction()
				.replace(R.id.channel_list_container, listFragment).commit();
	}
	
	private FragmentTransaction getFragmentTransaction() {
		// The child manager scopes the list fragment to this fragment rather than to the activity.
		return getChildFragmentManager().beginTransaction();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Runs on each view creation, after onCreateView has inflated the layout that holds the
		// container.
		initListFragment();
		
		super.onViewCreated(view, savedInstanceState);
	}
}
