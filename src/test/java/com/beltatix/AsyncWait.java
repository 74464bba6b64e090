package com.beltatix;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class AsyncWait
{
	/**
	 * Lets queued AsyncTasks finish and runs what they post to the main looper, for the given
	 * number of rounds (a task's onPostExecute may queue another task).
	 */
	public static void settle(int rounds) throws Exception
	{
		for (int i = 0; i < rounds; i++)
		{
			// The marker queues behind earlier tasks on the serial executor, so get returns once
			// they've run.
			FutureTask<Void> marker = new FutureTask<Void>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(marker);
			marker.get(20, TimeUnit.SECONDS);
			// Then run the onPostExecute calls those tasks posted.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
