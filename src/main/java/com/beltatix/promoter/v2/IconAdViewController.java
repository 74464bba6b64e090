/*
 * Inflates a layout that holds the icon ad and keeps it hidden until the icon image has loaded,
 * then shows it. A click opens the store link for the chosen package. create must run first to set
 * up the views and context, and loadIconImage then supplies the image URL and package.
 */
package com.beltatix.promoter.v2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.beltatix.app.ActivityUtils;
import com.beltatix.network.image.ImageLoader;

public class IconAdViewController
{
	private ImageView iconView;
	public  View iconAdView;
	private Context  context;
	private String   packageId;
	
	private ImageLoader.ImageLoadListener imageLoaderListener = new ImageLoader.ImageLoadListener()
	{
		@Override
		public void OnImageLoaded(ImageView view)
		{
			Log.i("IconAdViewController", "Icon ad loaded. Displaying...");
			iconAdView.setVisibility(View.VISIBLE);
		}
	};
	
	public static IconAdViewController create(Activity activity, int iconViewLayout, int iconViewId)
	{
		IconAdViewController adController 	= new IconAdViewController();
		// Inflated without a parent, so this code does not attach the view to any hierarchy.
		adController.iconAdView 			= activity.getLayoutInflater().inflate(iconViewLayout, null);
		adController.iconView 				= (ImageView)adController.iconAdView.findViewById(iconViewId);
		adController.context 				= activity;
		
		adController.iconAdView.setVisibility(View.GONE);
		
		return adController;
	}
	
	public void loadIconImage(String imageUrl, String packageId)
	{
		this.packageId = packageId;
		
		// The click listener reads packageId only when clicked, so later clicks open the package
		// given in the most recent call.
		this.iconView.setOnClickListener(this.iconAdClickListener);
		
		ImageLoader imageLoader = new ImageLoader(this.context);
		// The view becomes visible only from imageLoaderListener's callback, not from this call.
		imageLoader.DisplayImage(imageUrl, -1, this.iconView, this.imageLoaderListener);
	}
	
	private View.OnClickListener iconAdClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ActivityUtils.goToUrl(context, PromoUrlBuilder.buildUrl(context, packageId, "icon_ad_v2"));
		}
	};
}
