/*
 * Reads a dialog campaign from JSON and exposes its fields through getters only.
 */
package com.beltatix.promoter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog campaign,
 * eg: {"id": 1, "package": "{package}", "impr_limit": 3, "message": "{message}"}
 */
public class DialogAd
{
	private int id;
	private String packageName;
	private int imprLimit;
	private String message;

	public int getId()
	{
		return id;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public int getImprLimit()
	{
		return imprLimit;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * id, package and impr_limit are required: getInt and getString throw JSONException when a key
	 * is missing or cannot be converted. message is optional, so {"id": 1, "package": "p",
	 * "impr_limit": 3} yields an empty message.
	 */
	public static DialogAd createFromJSONObject(JSONObject jObject) throws JSONException
	{
		DialogAd dialogAd = new DialogAd();
		dialogAd.id = jObject.getInt("id");
		dialogAd.packageName = jObject.getString("package");
		dialogAd.imprLimit = jObject.getInt("impr_limit");
		dialogAd.message = jObject.optString("message");
		return dialogAd;
	}
}
