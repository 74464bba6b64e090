/*
 * Callbacks invoked by Promoter from onPostExecute, so they run on the main thread. Several of
 * them may fire in a single run.
 */
package com.beltatix.promoter.v2;

public interface PromoterListener
{
	public void onNoDataAvailable();
					
	public void onUpdateAvailable();
	public void onIconAdReady(IconAd iconAd);
	public void onInterstitialAdReady(InterstitialAd interstitialAd);
	public void onMoreAppsAdReady(MoreAppsAd moreAppsAd);
}
