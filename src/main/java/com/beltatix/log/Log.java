/*
 * Static switch in front of android.util.Log: every call is dropped while debug_mode is false.
 */
package com.beltatix.log;

/**
 * Library logging that goes to android.util.Log while debug_mode is on.
 */
public class Log
{
	public static boolean debug_mode = true;

	public static void i(String tag, String message)
	{
		if (debug_mode)
		{
			// String.valueOf turns a null message into the text null before it is logged.
			android.util.Log.i(tag, String.valueOf(message));
		}
	}

	public static void w(String tag, String message)
	{
		if (debug_mode)
		{
			android.util.Log.w(tag, String.valueOf(message));
		}
	}

	public static void e(String tag, String message)
	{
		if (debug_mode)
		{
			android.util.Log.e(tag, String.valueOf(message));
		}
	}
}
