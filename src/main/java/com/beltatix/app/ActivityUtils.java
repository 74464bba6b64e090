/*
 * Opens a URL in whichever activity handles ACTION_VIEW for it.
 */
package com.beltatix.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ActivityUtils
{
	public static void goToUrl(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
