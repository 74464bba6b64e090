/*
 * Static helpers about the app's own package (its name, its market link, its versionCode) and
 * about whether another package is installed.
 */
package com.beltatix.app;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils
{
	public static String getPackageName(Context context)
	{
		return context.getPackageName();
	}

	/**
	 * @return the market page of this app
	 */
	public static String getMarketUrl(Context context)
	{
		return "market://details?id=" + getPackageName(context);
	}

	public static boolean isPackageInstalled(Context context, String packageName)
	{
		try
		{
			// Flags 0 asks for no extra data. Success alone means the package is installed, and
			// NameNotFoundException means it is not.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * @return this app's versionCode
	 */
	public static int getCurrentVersion(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Falls back to 0 if the package manager cannot find this app.
			return 0;
		}
	}
}
