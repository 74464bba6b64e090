/*
 * Turns a JSON array of package names into the list to promote, keeping only those that
 * AppUtils.isPackageInstalled reports absent.
 */
package com.beltatix.promoter;

import android.content.Context;

import com.beltatix.app.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The packages to promote with icons, those already installed left out.
 */
public class IconAd
{
	public List<String> packages = new ArrayList<String>();

	private Context context;

	public IconAd(Context context)
	{
		this.context = context;
	}

	/**
	 * Each call appends, so two calls can list a package twice.
	 */
	public void initFromJSONArray(JSONArray jApps) throws JSONException
	{
		for (int i = 0; i < jApps.length(); i++)
		{
			String app = jApps.getString(i);
			if (!AppUtils.isPackageInstalled(context, app))
			{
				packages.add(app);
			}
		}
	}

	public boolean hasAppsToPromote()
	{
		// False when the array was empty or when every listed package is installed.
		return !packages.isEmpty();
	}
}
