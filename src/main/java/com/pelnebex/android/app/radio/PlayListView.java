/*
 * A Fragment with no view or state of its own; its activity-created hook only calls the
 * superclass.
 */
package com.pelnebex.android.app.radio;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class PlayListView extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
    }
    
}
