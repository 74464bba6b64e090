// Stand-in for Google Mobile Ads' InterstitialAd: logs the calls it gets; no ad is served here,
// so it never reports loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd
{
	private static final String TAG = "InterstitialAd";

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
		Log.i(TAG, "setAdUnitId " + adUnitId);
	}

	public void setAdListener(AdListener adListener)
	{
		Log.i(TAG, "setAdListener");
	}

	/**
	 * The SDK throws IllegalStateException if no ad unit ID is set before loadAd, but this stub
	 * accepts that.
	 */
	public void loadAd(AdRequest adRequest)
	{
		Log.i(TAG, "loadAd");
	}

	public boolean isLoaded()
	{
		return false;
	}
}
