package com.beltatix.promoter;

import org.json.JSONObject;

/**
 * The promoter's data on the requesting app,
 * eg: {"package": "{package}", "current_version_number": 2}
 */
public class AppData
{
	public String packageName;
	public int currentVersionNumber;

	public static AppData createFromJSONObject(JSONObject jObject)
	{
		AppData appData = new AppData();
		// optString and optInt give "" and 0 for missing keys instead of throwing.
		appData.packageName = jObject.optString("package");
		appData.currentVersionNumber = jObject.optInt("current_version_number");
		return appData;
	}
}
