/*
 * Scans a JSON array of package names in order and keeps the first one not installed, setting
 * isAvailable to true. If the array is empty or every package is installed, isAvailable stays
 * false and availablePackage stays null.
 */
package com.beltatix.promoter.v2;

import android.content.Context;

import com.beltatix.app.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class MoreAppsAd
{
	private boolean isAvailable = false;
	
	public  String availablePackage;
	
	public boolean isAvailable()
	{
		return this.isAvailable;
	}
	
	public static MoreAppsAd create(Context context, JSONArray jmoreApps) throws JSONException
	{
		MoreAppsAd moreAppsAd = new MoreAppsAd();
		
		int n = jmoreApps.length();
		for (int i = 0; i < n; i++)
		{
			String app = jmoreApps.getString(i);
			
			if (!AppUtils.isPackageInstalled(context, app))
			{
				moreAppsAd.availablePackage = app;
				moreAppsAd.isAvailable = true;
				
				break;
			}
		}
		
		return moreAppsAd;
	}
}
