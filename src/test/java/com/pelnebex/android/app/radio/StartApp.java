/*
 * Builds whatever activity the manifest marks as launcher and walks every ViewPager page, printing
 * each list row's visible texts and finally the player bar's station name. Each page's fragment is
 * found by its FragmentPagerAdapter tag. Its view tree is searched depth-first for the first
 * ListView, and header and footer rows are skipped. Nothing is asserted; the output is only
 * printed.
 */
package com.pelnebex.android.app.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app (not a test): Robolectric creates RadioApplication and the manifest's launcher
 * activity; the main screen's tabs, rows and player bar text are printed.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is loaded by name from the launch intent, so the build follows the manifest
		// rather than a fixed class.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i);
			// Idling after each switch lets the pager create that page's fragment before it is
			// looked up by tag.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("[" + pager.getAdapter().getPageTitle(i) + "]");
			View page = ((FragmentActivity) activity).getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i).getView();
			ListView list = findList(page);
			// Rows that produce no visible text are not printed.
			for (int row = list.getHeaderViewsCount(); row < list.getAdapter().getCount() - list.getFooterViewsCount(); row++) {
				String text = texts(list.getAdapter().getView(row, null, list));
				if (text.length() > 0)
					System.out.println("  " + text);
			}
		}
		System.out.println("Player bar: " + ((TextView) activity.findViewById(R.id.drawerStationName)).getText());
	}

	/**
	 * Depth-first, in child order, it returns the first ListView found, or null when the tree has
	 * none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}

	/**
	 * A visible TextView returns its text. A group joins its children's non-empty texts with " |
	 * ", so a name Jazz and a blank description give just Jazz. Hidden TextViews and other leaf
	 * views contribute nothing, while a hidden group is still walked.
	 */
	private static String texts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			return ((TextView) view).getText().toString();
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String child = texts(((ViewGroup) view).getChildAt(i));
				if (child.length() > 0)
					text.append(text.length() > 0 ? " | " : "").append(child);
			}
		return text.toString();
	}
}
