/*
 * Scans a JSON array of package names in order and keeps the first one that is not installed, and
 * builds the icon image URL from that name. If the array is empty or every package is installed,
 * isAvailable stays false and availablePackage stays null.
 */
package com.beltatix.promoter.v2;

import android.content.Context;

import com.beltatix.app.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class IconAd
{
	private boolean isAvailable = false;
	
	public String availablePackage;
	
	public boolean isAvailable()
	{
		return this.isAvailable;
	}
	
	public String getIconImageUrl()
	{
		return "http://apps-host.example/apps/promoter/icons_v2/" + this.availablePackage + ".png";
	}
	
	public static IconAd create(Context context, JSONArray jIconAd) throws JSONException
	{
		IconAd iconAd = new IconAd();
		iconAd.isAvailable = false;
		
		int n = jIconAd.length();
		for (int i = 0; i < n; i++)
		{
			String app = jIconAd.getString(i);
			
			if (!AppUtils.isPackageInstalled(context, app))
			{
				iconAd.availablePackage = app;
				iconAd.isAvailable = true;
				
				break;
			}
		}
		
		return iconAd;
	}
}
