package com.beltatix.feedback;

import android.content.Context;

import com.beltatix.helpers.PrefsHelper;

/**
 * Counts the app's starts and tells when to ask for a rating.
 */
public class RatingRequest
{
	/**
	 * The fifth countStart makes the count 5 and isReady true.
	 */
	public static final int STARTS_BEFORE_REQUEST = 5;

	private static final String KEY_START_COUNT = "rating_start_count";
	private static final String KEY_STOPPED = "rating_stopped";

	private PrefsHelper prefs;

	public RatingRequest(Context context)
	{
		prefs = new PrefsHelper(context);
	}

	public void countStart()
	{
		prefs.incrementInteger(KEY_START_COUNT, 1);
	}

	/**
	 * @return true once enough starts are counted, unless the user rated or chose never
	 */
	public boolean isReady()
	{
		// KEY_STOPPED wins over the count, which keeps growing after asking stopped.
		return prefs.getInt(KEY_STOPPED, 0) == 0 && prefs.getInt(KEY_START_COUNT, 0) >= STARTS_BEFORE_REQUEST;
	}

	/**
	 * Asks again after another round of starts.
	 */
	public void later()
	{
		// KEY_STOPPED is left as it is.
		prefs.putInt(KEY_START_COUNT, 0);
	}

	public void stopAsking()
	{
		prefs.putInt(KEY_STOPPED, 1);
	}
}
