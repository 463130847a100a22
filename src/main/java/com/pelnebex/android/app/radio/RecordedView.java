/*
 * Fragment that adds no behaviour beyond the base class.
 */
package com.pelnebex.android.app.radio;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class RecordedView extends Fragment {
	@Override 
	  public void onActivityCreated(Bundle savedInstanceState) { 
	    super.onActivityCreated(savedInstanceState); 
	  } 
}
