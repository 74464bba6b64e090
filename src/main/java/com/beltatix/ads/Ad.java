/*
 * Holds one ad record parsed from a JSON object. createFromJSONObject reads id, adurl and imageurl
 * leniently with optString, but reads is_active strictly.
 */
package com.beltatix.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a json ad object where
 * eg: {"adurl": "{url}", "id": "1", "imageurl": "{imageurl}", "is_active": true}
 */
public class Ad
{
	public String id;
	public String adurl;
	public String imageurl;
	public boolean isActive;
	
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setAdurl(String adurl)
	{
		this.adurl = adurl;
	}

	public String getAdurl()
	{
		return adurl;
	}

	public void setImageurl(String imageurl)
	{
		this.imageurl = imageurl;
	}

	public String getImageurl()
	{
		return imageurl;
	}

	public boolean isActive()
	{
		return isActive;
	}

	public void setActive(boolean isActive)
	{
		this.isActive = isActive;
	}

	public static Ad createFromJSONObject(JSONObject jObject) throws JSONException
	{
		Ad ad = new Ad();
		ad.setId(jObject.optString("id"));
		ad.setAdurl(jObject.optString("adurl"));
		ad.setImageurl(jObject.optString("imageurl"));
		// getBoolean throws JSONException when is_active is missing or not a boolean, which aborts
		// the whole parse. Missing string fields take optString's default instead of failing.
		ad.setActive(jObject.getBoolean("is_active"));
		return ad;
	}

	@Override
	public String toString()
	{
		// isActive is left out of the printed form.
		return "Ad [id=" + id + ", adurl=" + adurl + ", imageurl=" + imageurl
				+ "]";
	}
}
