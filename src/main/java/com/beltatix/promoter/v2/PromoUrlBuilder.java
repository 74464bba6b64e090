package com.beltatix.promoter.v2;

import android.content.Context;

import com.beltatix.app.AppUtils;

public class PromoUrlBuilder
{
	public static String buildUrl(Context context, String packageName, String utmMedium)
	{
		// The decoded referrer reads, e.g., utm_source=<this app's package>&utm_medium=dialog_ad.
		return "market://details?id=" + packageName + "&referrer=utm_source%3D" + AppUtils.getPackageName(context) + "%26utm_medium%3D" + utmMedium;
	}
}
