package com.pelnebex.android.app.radio;

import android.support.v4.app.FragmentActivity;

/**
 * Base of MainActivity: a support FragmentActivity, so that the tab pages can use the support
 * fragment manager.
 */
public class MainUtilActivity extends FragmentActivity {
}
