// Stand-in for Facebook's AppEventsLogger: logs the call it gets and sends nothing.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
	public static void activateApp(Context context, String applicationId)
	{
		Log.i("AppEventsLogger", "activateApp " + applicationId);
	}
}
