package com.beltatix.promoter;

import android.content.Context;

import com.beltatix.app.AppUtils;

public class RequestBuilder
{
	/**
	 * @return baseUrl with this app's package as the app parameter
	 */
	public static String createGet(Context context, String baseUrl)
	{
		com.beltatix.network.v2.RequestBuilder request = new com.beltatix.network.v2.RequestBuilder(baseUrl);
		request.addRequestParam("app", AppUtils.getPackageName(context));
		// Eg, {base} gives {base}?app=com.beltatix.app for this app's package.
		return request.createGet().getURI().toString();
	}
}
