/*
 * Picks the first package in a JSON array that is not installed, and builds an image URL and a
 * store link for it. isReady is true exactly when such a package was found; otherwise
 * availablePackage stays null.
 */
package com.beltatix.promoter.v2;

import android.content.Context;

import com.beltatix.app.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class InterstitialAd
{
	public  String availablePackage;
	
	public boolean isReady()
	{
		return this.availablePackage != null;
	}
	
	public String getInterstitialImageUrl()
	{
		return "http://apps-host.example/apps-host.example/apps/promoter/interstitial/" + this.availablePackage + ".jpg";
	}
	
	public String getAppUrl(Context context)
	{
		// Unlike PromoUrlBuilder, this referrer fixes the source to exit_ad and uses this app's
		// package as the medium. For package a.b in app c.d it ends in
		// referrer=utm_source%3Dexit_ad%26utm_medium%3Dc.d.
		return "market://details?id=" + this.availablePackage + "&referrer=utm_source%3Dexit_ad%26utm_medium%3D" + AppUtils.getPackageName(context);
	}
	
	public static InterstitialAd create(Context context, JSONArray jInterstitialAd) throws JSONException
	{
		InterstitialAd interstitialAd = new InterstitialAd();
		interstitialAd.availablePackage = null;
		
		int n = jInterstitialAd.length();
		for (int i = 0; i < n; i++)
		{
			String app = jInterstitialAd.getString(i);
			
			if (!AppUtils.isPackageInstalled(context, app))
			{
				interstitialAd.availablePackage = app;
				
				break;
			}
		}
		
		return interstitialAd;
	}
}
