/*
 * Hosts the station list as a child fragment inside the station_list_2 layout. After its view is
 * created, it puts a new StationListFragment into station_list_container only when the activity
 * has no station_detail_container view.
 */
package com.pelnebex.android.app.radio.station;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnebex.android.app.radio.R;

public class StationView extends Fragment {


    public StationView() {

    }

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
        return inflater.inflate(R.layout.station_list_2, null);
    }

    private void initListFragment() {
        if(!isTwoPane()) {
            Log.d("StationView", "Now replacing list fragment");
            StationListFragment listFragment = new StationListFragment();
            // The child fragment manager keeps the list inside this fragment; replace discards any
            // list added by an earlier view creation.
            getFragmentTransaction().replace(R.id.station_list_container, listFragment).commit();
        }
    }

    private FragmentTransaction getFragmentTransaction() {
         return getChildFragmentManager().beginTransaction();
    }

    private boolean isTwoPane() {
        // Two-pane mode is inferred from the activity's views, so this needs the fragment to be
        // attached when called.
        return (getActivity().findViewById(R.id.station_detail_container) != null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
       initListFragment();
       super.onViewCreated(view, savedInstanceState);
    }
}
