/*
 * Parses fixed JSON with the real models inside Robolectric, whose shadow package manager lets the
 * test install a package partway through.
 */
package com.beltatix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.beltatix.promoter.v2.DialogAd;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The JSON models: ads.Ad and promoter.v2.DialogAd.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest
{
	@Test
	public void adReadsFieldsAndRequiresIsActive() throws Exception
	{
		// imageurl is absent here, and the model is expected to give an empty string for it.
		Ad ad = Ad.createFromJSONObject(new JSONObject("{\"id\": \"1\", \"adurl\": \"http://a\", \"is_active\": true}"));
		assertEquals("http://a", ad.getAdurl());
		assertEquals("", ad.getImageurl());
		assertTrue(ad.isActive());
		try
		{
			// Without is_active, parsing must throw JSONException; fail() runs only if it does
			// not.
			Ad.createFromJSONObject(new JSONObject("{\"id\": \"1\"}"));
			fail();
		}
		catch (JSONException expected)
		{
		}
	}

	@Test
	public void dialogAdIsUnavailableOnceItsPackageIsInstalled() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		JSONObject json = new JSONObject("{\"ad_id\": 4, \"message\": \"Try it\", \"package\": \"com.example.game\"}");
		DialogAd dialogAd = DialogAd.create(context, json);
		assertTrue(dialogAd.isAvailable());
		assertEquals(4, dialogAd.adId);
		// The referrer is percent-encoded: utm_source is this app's package and utm_medium is
		// dialog_ad.
		assertEquals("market://details?id=com.example.game&referrer=utm_source%3Dcom.beltatix.app%26utm_medium%3Ddialog_ad",
				dialogAd.adUrl);

		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.game";
		// Once the package is installed, a fresh DialogAd built from the same JSON is expected to
		// be unavailable.
		shadowOf(context.getPackageManager()).installPackage(info);
		assertFalse(DialogAd.create(context, json).isAvailable());
	}
}
