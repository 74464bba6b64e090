/*
 * Callbacks that receive the promoter's three parsed models: a DialogAd, AppData or IconAd.
 */
package com.beltatix.promoter;

public interface PromoterDataListener
{
	public void OnPromoDialogAvailable(DialogAd dialogAd);
	public void OnAppDataAvailable(AppData appData);
	public void OnIconAdAvailable(IconAd iconAd);
}
