/*
 * Builds a dialog ad from a JSON object. It reads the ad id, message and package, marks the ad
 * available only when that package is not installed on the device, and derives a store link tagged
 * with the dialog_ad medium. getInt and getString throw JSONException when a key is missing, so
 * create fails instead of returning a partial ad.
 */
package com.beltatix.promoter.v2;

import android.content.Context;

import com.beltatix.app.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogAd
{
	private boolean isAvailable = false;
	
	public int    adId;
	public String message;
	public String adUrl;
	public String packageId;
	
	public static DialogAd create(Context context, JSONObject jDialogAd) throws JSONException
	{
		DialogAd dialogAd = new DialogAd();
		
		dialogAd.adId 		= jDialogAd.getInt("ad_id");
		dialogAd.message 	= jDialogAd.getString("message");
		dialogAd.packageId  = jDialogAd.getString("package");
		
		if (AppUtils.isPackageInstalled(context, dialogAd.packageId))
		{
			dialogAd.isAvailable = false;
		}
		else
		{
			dialogAd.isAvailable = true;
		}
		
		dialogAd.adUrl = PromoUrlBuilder.buildUrl(context, dialogAd.packageId, "dialog_ad");
		
		return dialogAd;
	}
	
	public boolean isAvailable()
	{
		return this.isAvailable;
	}
}
