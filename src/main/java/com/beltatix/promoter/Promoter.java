/*
 * Fetches promotion data from a server in the background and hands each parsed piece to a listener
 * on the main thread. run checks connectivity and starts PromoAsyncTask, whose doInBackground
 * builds a GET URL, parses the JSON reply into the outer appData, dialogAd and iconAd fields and
 * decides whether the dialog ad may be shown. onPostExecute then reads those fields and notifies
 * the listener for each piece present. Preferences hold the current dialog ad id and an impression
 * count; the count is reset whenever the server sends a different ad id.
 */
package com.beltatix.promoter;

import android.content.Context;
import android.os.AsyncTask;

import com.beltatix.app.AppUtils;
import com.beltatix.helpers.PrefsHelper;
import com.beltatix.log.Log;
import com.beltatix.network.NetworkUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Promoter
{
	public final static String TAG = "Promoter";
	
	/**
	 * The stored ad id tells whether the impression count belongs to the ad just received or to an
	 * earlier campaign.
	 */
	private final static String KEY_CURRENT_DIALOGAD_ID 	= "promoter_current_dialogad_id";
	private final static String KEY_AD_IMPR_COUNT 			= "promoter_ad_impression_count";

	private Context 				context;
	private PrefsHelper 			prefs;
	private AppData 				appData;
	private DialogAd 				dialogAd;
	private IconAd  				iconAd;
	private PromoterDataListener 	listener;
	private String  				baseUrl;
	
	public Promoter(Context context, String baseUrl, PromoterDataListener listener)
	{
		this.context 	= context;
		this.baseUrl 	= baseUrl;
		this.listener 	= listener;
		
		this.prefs 	  	= new PrefsHelper(context);
		// This assigns the static debug flag on Log, a setting held by the class rather than by
		// this instance.
		Log.debug_mode 	= false;
	}
	
	public void run()
	{
		Log.i(TAG, "Trying to run promoter");
		
		// do nothing if we're offline
		if (NetworkUtils.isOnline(context))
		{
			(new PromoAsyncTask()).execute();
		}
		else
		{
			Log.i(TAG, "We are offline");
		}
	}
	
	/**
	 * Needs dialogAd to be set first and is called from doInBackground. Returns true only when the
	 * ad's package is not installed and the stored impression count is below the ad's limit.
	 */
	private boolean shouldPromoDialogBeDisplayed()
	{
		boolean shouldDisplay = false;
		
		int adId = prefs.getInt(KEY_CURRENT_DIALOGAD_ID, 0);
		
		// check if we have new campaign data
		// reset counters if yes
		if (adId != dialogAd.getId())
		{
			Log.i(TAG, "New campaign found. Reseting counters");
			// clearAll wipes every value held by this PrefsHelper, which resets the impression
			// count to 0. The new ad id is stored after the clear so it is not wiped with the
			// rest.
			prefs.clearAll();
			prefs.putInt(KEY_CURRENT_DIALOGAD_ID, dialogAd.getId());
		}
		
		// check if ad is already installed
		Log.i(TAG, "checking for already installed app...");
		if (AppUtils.isPackageInstalled(this.context, this.dialogAd.getPackageName()))
		{
			Log.i(TAG, "app aleready installed");
		}
		else
		{
			// check for ad display times limit
			Log.i(TAG, "checking for impression counter: " + prefs.getInt(KEY_AD_IMPR_COUNT, 0));
			// The count grows by one each time onPostExecute hands the dialog to the listener.
			// With a limit of 3, the dialog is offered at counts 0, 1 and 2, and refused from
			// count 3 on.
			if (prefs.getInt(KEY_AD_IMPR_COUNT, 0) >= this.dialogAd.getImprLimit())
			{
				Log.i(TAG, "ad impressions count reched");
			}
			else
			{
				Log.i(TAG, "ad should be displayed");
				shouldDisplay = true;
			}
		}
		
		return shouldDisplay;
	}
	
	private class PromoAsyncTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Stays true unless the response carries a dialog ad, in which case it holds the result of
		 * the display check.
		 */
		private boolean shouldPromoDialogBeDisplayed = true;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// create request url
			String requestUrl = RequestBuilder.createGet(context, baseUrl);
			
			try
			{
				DefaultHttpClient 	httpClient 		= new DefaultHttpClient();
				HttpGet 			httpRequest 	= new HttpGet(requestUrl);
								
				// execute request
				HttpResponse 	httpResponse 	= httpClient.execute(httpRequest);
				HttpEntity 		httpEntity		= httpResponse.getEntity();
				
				// get response
				String response = EntityUtils.toString(httpEntity);
				
				Log.i(TAG, "Got response: " + response);
				
				// A network, HTTP or JSON failure here or later jumps to the catch block. Fields
				// assigned before the failure keep their values.
				JSONObject jMessage = new JSONObject(response);
				// get list of app data objects:
				JSONObject jAppData 	= jMessage.optJSONObject("app_data");
				JSONObject jDialog  	= jMessage.optJSONObject("dialog_ad");
				JSONArray jIconAd 		= jMessage.optJSONArray("icon_apps");
				
				// parse objects if we have any:
				if (jAppData != null)
				{
					Log.i(TAG, "app data available");
					appData =  AppData.createFromJSONObject(jAppData);
				}
				
				if (jDialog != null)
				{
					Log.i(TAG, "dialog data available");
					dialogAd = DialogAd.createFromJSONObject(jDialog);
					
					shouldPromoDialogBeDisplayed = shouldPromoDialogBeDisplayed();
				}
				
				if (jIconAd != null)
				{
					Log.i(TAG, "iconad data available");
					iconAd = new IconAd(context);
					iconAd.initFromJSONArray(jIconAd);
				}
			}
			catch (Exception e)
			{
				// Only dialogAd is dropped on failure. appData and iconAd parsed earlier in the
				// same run remain and are still delivered in onPostExecute.
				Log.e(TAG, "ERROR: " + e.getMessage());
				// destroy the ad because it can be corupted
				dialogAd = null;
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if (listener != null)
			{
				if (dialogAd != null && shouldPromoDialogBeDisplayed)
				{
					Log.i(TAG, "OnPromoDialogAvailable called");
					listener.OnPromoDialogAvailable(dialogAd);
					// The impression is counted after the listener is notified, on the main
					// thread. Counting only here means a dialog refused by the display check never
					// uses up an impression.
					prefs.incrementInteger(KEY_AD_IMPR_COUNT, 1);
				}
				
				if (appData != null)
				{
					Log.i(TAG, "OnAppDataAvailable called");
					listener.OnAppDataAvailable(appData);
				}
				
				// An icon ad is delivered only when it has at least one app to promote; otherwise
				// only a log line is written.
				if (iconAd != null && iconAd.hasAppsToPromote())
				{
					Log.i(TAG, "OnIconAdAvailable called");
					listener.OnIconAdAvailable(iconAd);
				}
				else
				{
					Log.i(TAG, "No icon ads to promote.");
				}
			}
			
			super.onPostExecute(result);
		}
	}
}
