package com.beltatix.ads;

/**
 * Ad listener to listen when ad is ready
 */
public interface AdListener
{
	public void onAdReady();
	public void onError(String error);
	public void onAdDismissed();
}
