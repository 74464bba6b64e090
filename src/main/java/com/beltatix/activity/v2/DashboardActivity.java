/*
 * Abstract base screen that shows a layout picked by a subclass and wires promotion, rating and ad
 * features around it. onCreate sets the layout, hides the optional badge and update views, may
 * show a rating dialog, and starts a Promoter. The Promoter's listener callbacks fill in those
 * views, and onCreate then starts loading an AdMob interstitial. The back key goes through
 * showExitInterstitial, which either reveals a holder with a loaded promotional image or finishes.
 * Subclasses supply views and ids through hooks, and a null from a view or id hook switches that
 * feature off.
 */
package com.beltatix.activity.v2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.beltatix.analytics.AnalyticsApplication;
import com.beltatix.app.ActivityUtils;
import com.beltatix.app.AppUtils;
import com.beltatix.app.R;
import com.beltatix.feedback.RatingDialogFragment;
import com.beltatix.feedback.RatingRequest;
import com.beltatix.helpers.MathUtils;
import com.beltatix.helpers.PrefsHelper;
import com.beltatix.network.image.ImageLoader;
import com.beltatix.promoter.v2.DialogAd;
import com.beltatix.promoter.v2.IconAd;
import com.beltatix.promoter.v2.MoreAppsAd;
import com.beltatix.promoter.v2.PromoUrlBuilder;
import com.beltatix.promoter.v2.Promoter;
import com.beltatix.promoter.v2.PromoterListener;

public abstract class DashboardActivity extends FragmentActivity implements PromoterListener
{
	protected static final String PREFS_DIALOG_AD_SHOWN = "prefs_dialog_shown";

	/**
	 * default more apps url, replaced once a more apps ad is available
	 */
	protected String moreAppsUrl = URL_MARKET;

	protected static final String URL_MARKET = "market://search?q=pub:nullapp";

	protected static final int DIALOG_AD = 0;

	protected static final int DIALOG_RATING_REQUEST = 1;

	protected PrefsHelper prefs;

	protected DialogAd dialogAd;

	protected RatingRequest ratingRequest;

	protected Animation iconAdAnimation;

	protected InterstitialAd interstitial;

	/**
	 * this is true if exit interstitial is downloaded and ready to show upon
	 * exit
	 */
	protected boolean isExitInterstitialReady = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Every later findViewById and view hook resolves against this layout, so it must be set
		// before anything below runs.
		setContentView(layoutId());
		
		prefs = new PrefsHelper(this);

		// The badge is fetched through the hook on every use rather than cached, so an override
		// must return the same view each time; it stays hidden until onMoreAppsAdReady decides to
		// show it.
		if (moreAppsCountTextView() != null)
		{
			moreAppsCountTextView().setText("1");
			moreAppsCountTextView().setVisibility(View.GONE);
		}


		if (updateMessageView() != null)
		{
			updateMessageView().setVisibility(View.GONE);
		}

		// Runs after the optional views are hidden but before the rating dialog, listeners and
		// promoter start, so subclass setup sees the initial hidden state.
		onContentLayoutSet();

		// rating request
		ratingRequest = new RatingRequest(DashboardActivity.this);
		ratingRequest.countStart();
		// The tag lookup keeps a second rating dialog from being added when a fragment tagged
		// "rating" is already attached, for example one restored after a configuration change.
		if (ratingRequest.isReady()
				&& getSupportFragmentManager().findFragmentByTag("rating") == null)
		{
			RatingDialogFragment dialog = new RatingDialogFragment();
			dialog.show(getSupportFragmentManager(), "rating");
		}

		if (moreAppsButton() != null)
		{
			moreAppsButton().setOnClickListener(onMoreAppsClickListener);
		}

		// This activity is the listener, so the promoter's results arrive through the
		// PromoterListener callbacks below; promoter.debug follows the same flag that gates log().
		Promoter promoter = new Promoter(this, this);
		promoter.debug = isDebuggingEnabled();
		promoter.run();

		loadInterstitial();
		// The cast requires the application class to be an AnalyticsApplication, otherwise
		// onCreate throws ClassCastException.
		AnalyticsApplication application = (AnalyticsApplication) this
				.getApplication();
		application.getTracker();
	}

	protected void loadInterstitial()
	{
		// interstitial load if available
		if (interstitialId() != null)
		{
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(interstitialId());
			interstitial.setAdListener(adListener);

			AdRequest adRequest = new AdRequest.Builder().build();

			interstitial.loadAd(adRequest);
		}
	}

	public boolean isInterstitialReady()
	{
		// interstitial stays null when interstitialId() returned null, so this reports false
		// instead of throwing.
		return interstitial == null ? false : interstitial.isLoaded();
	}

	/**
	 * Closing the AdMob interstitial ends the activity rather than returning to the dashboard.
	 */
	private AdListener adListener = new AdListener()
	{
		@Override
		public void onAdClosed()
		{
			finish();
		}
	};

	/**
	 * returns the text view referenced by more_apps_count. change the ID to
	 * match your layout!
	 * 
	 * @return
	 */
	protected TextView moreAppsCountTextView()
	{
		// The default null turns off the badge logic in onCreate, the click listener and
		// onMoreAppsAdReady.
		return null;
	}

	protected View updateMessageView()
	{
		return null;
	}

	View.OnClickListener onMoreAppsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// After the badge is hidden, moreAppsUrl is the market search fallback or the promo
			// URL set by onMoreAppsAdReady, whichever was assigned last.
			Log.i("", "more apps url: " + moreAppsUrl);
			if (moreAppsCountTextView() != null)
			{
				moreAppsCountTextView().setVisibility(View.GONE);
			}

			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(moreAppsUrl));
			startActivity(intent);
		}
	};

	/**
	 * This is executed once the content layout is set. implement this to modify
	 * your content views like rating bar etc.
	 */
	protected void onContentLayoutSet()
	{
	}

	protected abstract int layoutId();

	/**
	 * this must return the exit interstitial image view to be rendered from
	 * {@link #onInterstitialAdReady(com.beltatix.promoter.v2.InterstitialAd)}
	 * . returning null shall disable exit interstitial
	 * 
	 * @return
	 */
	protected abstract View exitInterstitialHolderView();

	/**
	 * return the view where opening more app will hide the more apps count
	 * indicator
	 * 
	 * @return
	 */
	protected View moreAppsButton()
	{
		return null;
	}

	/**
	 * return the facebook app id
	 * 
	 * @return
	 */
	protected abstract String facebookId();

	protected abstract String interstitialId();

	/**
	 * override this to enable logging
	 * 
	 * @return
	 */
	protected boolean isDebuggingEnabled()
	{
		return false;
	}

	@Override
	public void onUpdateAvailable()
	{
		// Without an update callback the view keeps the GONE state from onCreate and has no click
		// listener.
		if (updateMessageView() != null)
		{
			updateMessageView().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ActivityUtils.goToUrl(DashboardActivity.this, AppUtils
							.getMarketUrl(getApplicationContext()));
				}
			});
			updateMessageView().setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onNoDataAvailable()
	{
	}

	@Override
	public void onMoreAppsAdReady(MoreAppsAd moreAppsAd)
	{
		// With no package on offer, the URL falls back to the market search and the badge text
		// becomes "5". Otherwise the URL is built for the offered package with the "more_apps"
		// tag.
		if (!moreAppsAd.isAvailable())
		{
			// set default values here
			moreAppsUrl = URL_MARKET;
			if (moreAppsCountTextView() != null)
			{
				moreAppsCountTextView().setText("5");
			}
		}
		else
		{
			moreAppsUrl = PromoUrlBuilder.buildUrl(DashboardActivity.this,
					moreAppsAd.availablePackage, "more_apps");
		}

		// display the more apps text view if moreAppsButton is not null
		View moreAppsBtn = moreAppsButton();
		// The badge becomes visible only when both a more-apps button and a badge view exist.
		if (moreAppsBtn != null)
		{
			if (moreAppsCountTextView() != null)
			{
				moreAppsCountTextView().setVisibility(View.VISIBLE);
			}
		}
		// Applied after the visibility step, so getRandomBoolean(20) can hide a badge just shown,
		// and some runs show no badge even though an ad is ready.
		if (MathUtils.getRandomBoolean(20) && moreAppsCountTextView() != null)
		{
			// randomly hide the more app notification
			moreAppsCountTextView().setVisibility(View.GONE);
		}
	}

	@Override
	public void onIconAdReady(IconAd iconAd)
	{
		// only when the layout has an icon bar
		if (findViewById(R.id.icon_bar) != null)
		{
			Log.i("", "Image loading...");

			final String marketUrl = PromoUrlBuilder.buildUrl(
					DashboardActivity.this, iconAd.availablePackage, "icon_ad");
			// A layout that has icon_bar must also contain an ImageView with id icon1, because it
			// is cast and used without a null check.
			ImageView iconAdView = (ImageView) findViewById(R.id.icon1);
			iconAdView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(marketUrl));
					startActivity(intent);
				}
			});

			iconAdAnimation = AnimationUtils.loadAnimation(this,
					R.anim.floating0);

			ImageLoader imageLoader = new ImageLoader(DashboardActivity.this);
			imageLoader.DisplayImage(iconAd.getIconImageUrl(), -1, iconAdView,
					new ImageLoader.ImageLoadListener()
					{
						@Override
						public void OnImageLoaded(ImageView imageView)
						{
						}
					});
		}
	}

	@Override
	public void onInterstitialAdReady(final com.beltatix.promoter.v2.InterstitialAd interstitialAd)
	{
		log("interstitial param found");

		ImageView interstitialView = (ImageView) findViewById(R.id.img_interstitial);
		View btnClose = findViewById(R.id.close);

		// If any of the three views is missing, isExitInterstitialReady keeps its value and the
		// click listeners are never attached.
		if (interstitialView == null || btnClose == null
				|| exitInterstitialHolderView() == null)
		{
			log("all interstitial view params not found. exiting");
			return;
		}

		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DashboardActivity.this.finish();
			}
		});

		interstitialView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The holder is hidden and the flag cleared before the app URL opens, so a later
				// back press finishes instead of showing the same promotion again.
				exitInterstitialHolderView().setVisibility(View.GONE);
				isExitInterstitialReady = false;
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(interstitialAd
								.getAppUrl(DashboardActivity.this)));
				DashboardActivity.this.startActivity(intent);

			}
		});

		// The flag stays false until the image callback below sets it, so a back press during
		// loading finishes rather than revealing an empty holder.
		isExitInterstitialReady = false;

		log("all interstitial params found. loading image");
		ImageLoader imageLoader = new ImageLoader(DashboardActivity.this);
		imageLoader.DisplayImage(interstitialAd.getInterstitialImageUrl(), -1,
				interstitialView, new ImageLoader.ImageLoadListener()
				{
					@Override
					public void OnImageLoaded(ImageView imageView)
					{
						isExitInterstitialReady = true;
						log("image loaded and exit interstitial is ready");
					}
				});
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is always consumed here, and every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			showExitInterstitial();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void showExitInterstitial()
	{
		View holder = exitInterstitialHolderView();
		// First back with a loaded image: holder is not visible and the flag is true, so the
		// holder appears and the activity stays. Second back: the holder is visible, so finish.
		// With no holder, or an image not yet loaded, a single back finishes.
		if (holder == null || holder.getVisibility() == View.VISIBLE)
			finish();
		else if (isExitInterstitialReady)
			holder.setVisibility(View.VISIBLE);
		else
			finish();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with reportActivityStop in onStop so the analytics session brackets the visible
		// period.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A null facebookId() skips app-event activation on every resume.
		if (facebookId() != null)
		{
			AppEventsLogger.activateApp(this, facebookId());
		}
	}

	private void log(String message)
	{
		if (isDebuggingEnabled())
		{
			Log.i("dashboardActivityV2", message);
		}
	}
}
