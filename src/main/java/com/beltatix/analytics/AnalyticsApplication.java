/*
 * Keeps one analytics Tracker per Application, built from the ga_tracking_id string on the first
 * request and reused afterwards.
 */
package com.beltatix.analytics;

import android.app.Application;

import com.beltatix.app.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application
{
	private Tracker tracker;

	/**
	 * @return the app's Tracker, made on the first call
	 */
	public synchronized Tracker getTracker()
	{
		// Synchronized, so two first calls at once still build only one tracker.
		if (tracker == null)
		{
			tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
		}
		return tracker;
	}
}
