/*
 * Queries the promoter API for this app and parses the reply into an available version number and
 * up to three kinds of ad. It then reports them to a PromoterListener on the main thread. run
 * checks connectivity and starts PromoAsyncTask. Its doInBackground fills the outer fields
 * currentVersionNumber, iconAd, interstitialAd and moreAppsAd, and its onPostExecute reads them.
 * Logging goes through log, which prints only when debug is true.
 */
package com.beltatix.promoter.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.beltatix.app.AppUtils;
import com.beltatix.network.NetworkUtils;
import com.beltatix.network.v2.Client;
import com.beltatix.network.v2.RequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Promoter
{
	public  final static String URL_API = "http://apps-host.example/apps/promoter/api.php";
	
	/**
	 * Read by log on both the background thread and the main thread.
	 */
	public  boolean debug = false;
	
	private Context context;
	private int     currentVersionNumber = 0;
	private PromoterListener promoterListener;
	
	private MoreAppsAd      moreAppsAd;
	private InterstitialAd  interstitialAd;
	private IconAd          iconAd;
	
	public Promoter(Context context, PromoterListener promoterListener)
	{
		this.promoterListener = promoterListener;
		this.context = context;
	}
	
	public void run()
	{
		log("Trying to run promoter");
		
		// do nothing if we're offline
		if (NetworkUtils.isOnline(context))
		{
			(new PromoAsyncTask()).execute();
		}
		else
		{
			log("We are offline");
		}
	}
	
	private void log(String message)
	{
		if (this.debug)
		{
			Log.i("Promoter", message);
		}
	}
	
	private class PromoAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private boolean noDataAvailable = false;
		
		@Override
		protected Void doInBackground(Void... params)
		{	
			Client client = new Client();
			
			RequestBuilder getRequest = new RequestBuilder(Promoter.URL_API);
			// The request sends this app's package name as the app parameter.
			getRequest.addRequestParam("app", AppUtils.getPackageName(context));
			
			try
			{
				String response = client.executeSync(getRequest.createGet());
				log("Got the response: " + response);
				
				JSONObject jMessage   = new JSONObject(response);
				
				// optInt gives 0 when the key is missing or not a number.
				currentVersionNumber  		= jMessage.optInt("current_version_number");
				JSONArray   jIconAd   		= jMessage.optJSONArray("icon_ad");
				JSONArray   jInterstitialAd = jMessage.optJSONArray("interstitial_ad");
				JSONArray   jMoreApps 		= jMessage.optJSONArray("more_apps_ad");
				
				if (jIconAd != null)
				{
					iconAd = IconAd.create(context, jIconAd);
					log("icon ad created");
				}
				
				if (jInterstitialAd != null)
				{
					interstitialAd = InterstitialAd.create(context, jInterstitialAd);
					log("interstitial ad created");
				}
				
				if (jMoreApps != null)
				{
					moreAppsAd = MoreAppsAd.create(context, jMoreApps);
					log("more apps ad created");
				}
			}
			catch (Exception e)
			{
				// Any failure, whether network or JSON, sets this flag. Ads created before the
				// failure are kept and still delivered.
				noDataAvailable = true;
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if (promoterListener != null)
			{
				// Reporting no data does not stop the checks below. A failure after partial
				// parsing can therefore report both no data and some ads.
				if (noDataAvailable)
				{
					promoterListener.onNoDataAvailable();
				}
				
				if (currentVersionNumber > AppUtils.getCurrentVersion(context))
				{
					log("called onUpdateAvailable");
					promoterListener.onUpdateAvailable();
				}
				
				if (iconAd != null && iconAd.isAvailable())
				{
					log("called onIconAdReady");
					promoterListener.onIconAdReady(iconAd);
				}
				
				if (interstitialAd != null && interstitialAd.isReady())
				{
					log("called interstitialAdReady");
					promoterListener.onInterstitialAdReady(interstitialAd);
				}
				
				// Unlike the other ads, the more-apps ad is delivered without checking
				// isAvailable. The listener therefore receives it even when no package was chosen.
				if (moreAppsAd != null)
				{
					log("called onMoreAppsAdReady");
					promoterListener.onMoreAppsAdReady(moreAppsAd);
				}
			}
		}
	}
}
