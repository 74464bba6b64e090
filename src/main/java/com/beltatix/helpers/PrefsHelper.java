/*
 * Wraps the default SharedPreferences. Reads take a fallback, writes commit at once, and
 * incrementInteger is a read followed by a putInt.
 */
package com.beltatix.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Integer values kept in the app's default SharedPreferences.
 */
public class PrefsHelper
{
	private SharedPreferences prefs;

	public PrefsHelper(Context context)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public int getInt(String key, int defaultValue)
	{
		return prefs.getInt(key, defaultValue);
	}

	public void putInt(String key, int value)
	{
		// commit writes synchronously before returning, so a read right after sees the value.
		prefs.edit().putInt(key, value).commit();
	}

	public void incrementInteger(String key, int by)
	{
		// A missing key counts as 0, so incrementing a fresh key by 1 stores 1.
		putInt(key, getInt(key, 0) + by);
	}

	public void clearAll()
	{
		prefs.edit().clear().commit();
	}
}
