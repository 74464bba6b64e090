/*
 * Prints a readable snapshot instead of asserting: for a set of MainActivity views, whether each
 * one is visible plus its text or drawable, and then the URL the more-apps button opens.
 */
package com.beltatix.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatix.AsyncWait;
import com.beltatix.stubs.PromoterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity against the promoter replacement and prints what the screen
 * holds. Run with: mvn -q test -Dtest=StartRun
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun
{
	@Test
	public void start() throws Exception
	{
		PromoterServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Three settle rounds, as in DashboardTest.launch, so that tasks queued from earlier
		// results have run.
		AsyncWait.settle(3);
		int[] ids = { R.id.update_message, R.id.icon_bar, R.id.icon1, R.id.more_apps, R.id.more_apps_count,
				R.id.interstitial_holder, R.id.img_interstitial };
		System.out.println("MainActivity:");
		for (int id : ids)
		{
			View view = activity.findViewById(id);
			// getResourceEntryName gives the id's name, such as more_apps. Anything not VISIBLE
			// prints as hidden.
			System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
					+ (view.getVisibility() == View.VISIBLE ? "visible" : "hidden")
					+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
					+ (view instanceof ImageView ? " " + ((ImageView) view).getDrawable() : ""));
		}
		// The click's ACTION_VIEW intent is then read back from the shadow activity.
		activity.findViewById(R.id.more_apps).performClick();
		System.out.println("  more apps url: " + org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getData());
	}
}
