/*
 * Fills in DashboardActivity's hooks for the launcher screen: the main layout, the views it drives
 * and the ids read from string resources. Each view hook calls findViewById afresh, so it finds
 * nothing until the layout has been set.
 */
package com.beltatix.app;

import android.view.View;
import android.widget.TextView;

import com.beltatix.activity.v2.DashboardActivity;

/**
 * The launcher activity: the shortest concrete dashboard.
 */
public class MainActivity extends DashboardActivity
{
	@Override
	protected int layoutId()
	{
		return R.layout.main;
	}

	@Override
	protected View exitInterstitialHolderView()
	{
		return findViewById(R.id.interstitial_holder);
	}

	@Override
	protected TextView moreAppsCountTextView()
	{
		// The cast assumes more_apps_count is a TextView in R.layout.main.
		return (TextView) findViewById(R.id.more_apps_count);
	}

	@Override
	protected View moreAppsButton()
	{
		return findViewById(R.id.more_apps);
	}

	@Override
	protected View updateMessageView()
	{
		return findViewById(R.id.update_message);
	}

	@Override
	protected String facebookId()
	{
		return getString(R.string.facebook_id);
	}

	@Override
	protected String interstitialId()
	{
		return getString(R.string.interstitial_id);
	}
}
