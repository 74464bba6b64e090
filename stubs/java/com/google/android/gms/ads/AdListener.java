// Stand-in for Google Mobile Ads' AdListener: no ad is served here, so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener
{
	/**
	 * The SDK's AdListener also has load, open and failure callbacks, but here it has only
	 * onAdClosed.
	 */
	public void onAdClosed()
	{
	}
}
