/*
 * Drives MainActivity end to end in Robolectric against PromoterServer, which is started before
 * each test. launch builds the activity and settles its AsyncTasks, install registers packages so
 * AppUtils.isPackageInstalled sees them, and startedUrl pops the intent the last click launched.
 * The rating tests count launches until the dialog appears, and RecordingListener records which
 * promoter callbacks fired and on which thread.
 */
package com.beltatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import com.beltatix.AsyncWait;
import com.beltatix.analytics.AnalyticsApplication;
import com.beltatix.promoter.v2.IconAd;
import com.beltatix.promoter.v2.IconAdViewController;
import com.beltatix.promoter.v2.InterstitialAd;
import com.beltatix.promoter.v2.MoreAppsAd;
import com.beltatix.promoter.v2.Promoter;
import com.beltatix.promoter.v2.PromoterListener;
import com.beltatix.stubs.PromoterServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The dashboard (MainActivity), promoter v2 and IconAdViewController against the promoter replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
	/**
	 * Percent-encoded referrer prefix: utm_source is this app's package, and each ad type appends
	 * its own utm_medium, such as icon_ad or more_apps.
	 */
	private static final String REFERRER = "&referrer=utm_source%3Dcom.beltatix.app%26utm_medium%3D";

	@Before
	public void startServer() throws Exception
	{
		PromoterServer.start();
	}

	private static void install(String... packages)
	{
		Context context = RuntimeEnvironment.getApplication();
		for (String name : packages)
		{
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(context.getPackageManager()).installPackage(info);
		}
	}

	private static MainActivity launch() throws Exception
	{
		// setup brings the activity to resumed and visible. Three settle rounds then let tasks
		// queued by earlier tasks' results finish before any assertion.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AsyncWait.settle(3);
		return activity;
	}

	private static String logged(String tag)
	{
		StringBuilder text = new StringBuilder();
		// Joins every message logged under the tag, one per line, so tests can search it with
		// contains.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	private static String startedUrl(MainActivity activity)
	{
		// Each call removes one intent from the shadow's queue; a second call would see the next
		// one.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void startHidesViewsAndCallsServices() throws Exception
	{
		// Only create runs here, so the views can be checked before start and resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		assertTrue(activity.getApplication() instanceof AnalyticsApplication);
		assertEquals(View.GONE, activity.findViewById(R.id.more_apps_count).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.update_message).getVisibility());
		controller.start().resume();
		// These checks read the Robolectric log, which holds what the ad and analytics calls
		// logged.
		assertTrue(logged("InterstitialAd").contains("loadAd"));
		assertTrue(logged("GoogleAnalytics").contains("newTracker UA-00000000-0"));
		assertTrue(logged("GoogleAnalytics").contains("reportActivityStart"));
		assertTrue(logged("AppEventsLogger").contains("activateApp 000000000000000"));
		controller.stop();
		assertTrue(logged("GoogleAnalytics").contains("reportActivityStop"));
		// Lets the tasks queued during start finish before the test returns.
		AsyncWait.settle(3);
	}

	@Test
	public void updateNoticeOpensMarketPage() throws Exception
	{
		MainActivity activity = launch();
		View update = activity.findViewById(R.id.update_message);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		// The notice opens this app's own market page, the same link AppUtils.getMarketUrl builds.
		assertEquals("market://details?id=com.beltatix.app", startedUrl(activity));
	}

	@Test
	public void iconAdSkipsInstalledAndOpensMarket() throws Exception
	{
		// With puzzle installed, the first icon is expected to promote racer instead.
		install("com.beltatix.puzzle");
		MainActivity activity = launch();
		ImageView icon = (ImageView) activity.findViewById(R.id.icon1);
		// A BitmapDrawable shows that the icon image was fetched and set.
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		icon.performClick();
		assertEquals("market://details?id=com.beltatix.racer" + REFERRER + "icon_ad", startedUrl(activity));
	}

	@Test
	public void exitInterstitialShowsOnlyOnceLoaded() throws Exception
	{
		// hold the promoter's task so that back comes before the image
		CountDownLatch hold = new CountDownLatch(1);
		// AsyncTask runs its tasks one at a time on SERIAL_EXECUTOR, so this blocking task keeps
		// every later AsyncTask, the promoter's included, waiting in the queue.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try
			{
				hold.await();
			}
			catch (InterruptedException e)
			{
			}
		});
		MainActivity early = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Back with no interstitial loaded is expected to finish the activity at once.
		early.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(early.isFinishing());
		// Releasing the latch and settling drains the held tasks, so the second launch starts
		// clean.
		hold.countDown();
		AsyncWait.settle(3);

		MainActivity activity = launch();
		View holder = activity.findViewById(R.id.interstitial_holder);
		// Once the interstitial has loaded, back shows its holder instead of finishing.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		assertEquals(View.VISIBLE, holder.getVisibility());
		activity.findViewById(R.id.img_interstitial).performClick();
		// Here utm_source is exit_ad and utm_medium is the app package, the reverse of REFERRER's
		// layout, so the whole link is spelled out.
		assertEquals("market://details?id=com.beltatix.puzzle&referrer=utm_source%3Dexit_ad%26utm_medium%3Dcom.beltatix.app",
				startedUrl(activity));
		// Opening the ad hides the holder; only the close button then finishes the activity.
		assertEquals(View.GONE, holder.getVisibility());
		activity.findViewById(R.id.close).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreAppsOpensUrlAndHidesCounter() throws Exception
	{
		MainActivity activity = launch();
		activity.findViewById(R.id.more_apps).performClick();
		assertEquals("market://details?id=com.beltatix.puzzle" + REFERRER + "more_apps", startedUrl(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.more_apps_count).getVisibility());

		// With these three installed, a fresh launch is expected to show a count of 5 and to fall
		// back to a market search link.
		install("com.beltatix.puzzle", "com.beltatix.racer", "com.beltatix.chess");
		activity = launch();
		assertEquals("5", ((TextView) activity.findViewById(R.id.more_apps_count)).getText().toString());
		activity.findViewById(R.id.more_apps).performClick();
		assertEquals("market://search?q=pub:nullapp", startedUrl(activity));
	}

	/**
	 * Launches MainActivity and returns the rating dialog it showed, or null.
	 */
	private static AlertDialog launchForRating() throws Exception
	{
		// Dialogs are compared by identity: if the latest dialog is the same before and after,
		// this launch showed none. A null before works too.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == before ? null : dialog;
	}

	private static AlertDialog launchUntilRating() throws Exception
	{
		// Four silent launches, with i from 1 to 4, then the fifth must show the dialog, matching
		// RatingRequest.STARTS_BEFORE_REQUEST of 5.
		for (int i = 1; i < 5; i++)
		{
			assertSame(null, launchForRating());
		}
		AlertDialog dialog = launchForRating();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void click(AlertDialog dialog, int button)
	{
		// AlertDialog posts its button callbacks to the main looper, so idling it runs the
		// listener that writes to RatingRequest.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ratingLaterCountsAgainAndNeverStops() throws Exception
	{
		// Later resets the count, so a second full round of five launches is needed before never
		// is clicked.
		click(launchUntilRating(), AlertDialog.BUTTON_NEUTRAL);
		click(launchUntilRating(), AlertDialog.BUTTON_NEGATIVE);
		// After never, five more launches, enough to reach the threshold again, show no dialog.
		for (int i = 0; i < 5; i++)
		{
			assertSame(null, launchForRating());
		}
	}

	@Test
	public void ratingRateOpensMarketAndStops() throws Exception
	{
		click(launchUntilRating(), AlertDialog.BUTTON_POSITIVE);
		// launchForRating does not keep the activity, so the next started activity is read from
		// the application.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.beltatix.app", intent.getDataString());
		// The count is already at 5, so silence here shows that the stop flag is set.
		assertSame(null, launchForRating());
	}

	private static class RecordingListener implements PromoterListener
	{
		List<String> calls = new ArrayList<String>();

		public void onNoDataAvailable()
		{
			// Records the thread too, so the list equality below also proves that noData arrives
			// on the main looper.
			calls.add(Looper.myLooper() == Looper.getMainLooper() ? "noData" : "noData off the main thread");
		}

		public void onUpdateAvailable()
		{
			calls.add("update");
		}

		public void onIconAdReady(IconAd iconAd)
		{
			calls.add("icon");
		}

		public void onInterstitialAdReady(InterstitialAd interstitialAd)
		{
			calls.add("interstitial");
		}

		public void onMoreAppsAdReady(MoreAppsAd moreAppsAd)
		{
			calls.add("moreApps");
		}
	}

	@Test
	public void promoterBadAnswerMeansNoDataAndOfflineDoesNothing() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Overriding only getPackageName makes the promoter ask about a package that
		// PromoterServer is expected not to know.
		Context unknownApp = new ContextWrapper(context)
		{
			@Override
			public String getPackageName()
			{
				return "com.example.unknown";
			}
		};
		RecordingListener badAnswer = new RecordingListener();
		new Promoter(unknownApp, badAnswer).run();
		AsyncWait.settle(1);
		// Exactly one callback, noData, on the main thread.
		assertEquals("[noData]", badAnswer.calls.toString());

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what NetworkUtils.isOnline reads as offline. The test then
		// expects no callback at all, not even noData.
		shadowOf(cm).setActiveNetworkInfo(null);
		RecordingListener offline = new RecordingListener();
		new Promoter(context, offline).run();
		AsyncWait.settle(1);
		assertTrue(offline.calls.isEmpty());
	}

	@Test
	public void iconAdViewControllerShowsOnceLoaded() throws Exception
	{
		MainActivity activity = launch();
		// Both controllers inflate R.layout.main and load into icon1; failed asks for an icon the
		// server lacks.
		IconAdViewController failed = IconAdViewController.create(activity, R.layout.main, R.id.icon1);
		failed.loadIconImage("http://apps-host.example/apps/promoter/icons_v2/com.example.unknown.png", "com.example.unknown");
		IconAdViewController controller = IconAdViewController.create(activity, R.layout.main, R.id.icon1);
		controller.loadIconImage("http://apps-host.example/apps/promoter/icons_v2/com.beltatix.chess.png", "com.beltatix.chess");
		// The view stays hidden until its image arrives.
		assertEquals(View.GONE, controller.iconAdView.getVisibility());
		AsyncWait.settle(1);
		// A failed load keeps the view hidden.
		assertEquals(View.GONE, failed.iconAdView.getVisibility());
		assertEquals(View.VISIBLE, controller.iconAdView.getVisibility());
		controller.iconAdView.findViewById(R.id.icon1).performClick();
		assertEquals("market://details?id=com.beltatix.chess" + REFERRER + "icon_ad_v2", startedUrl(activity));
	}
}
