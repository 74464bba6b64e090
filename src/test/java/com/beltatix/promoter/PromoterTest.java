/*
 * Runs Promoter end to end against the local PromoterServer and checks what reaches
 * PromoterDataListener. Each callback stores its object in a field, and run() clears those fields
 * before every run, so an ad that is not delivered stays null. The tests cover the delivered
 * catalogue data, the dialog impression limit kept in preferences, an answer with no icon list
 * from a private server, and filtering of packages installed through Robolectric's package manager
 * shadow.
 */
package com.beltatix.promoter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.beltatix.AsyncWait;
import com.beltatix.helpers.PrefsHelper;
import com.beltatix.stubs.PromoterServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Promoter v1 against the promoter replacement's catalogue (campaign 3 for
 * com.beltatix.racer, impression limit 2).
 */
@RunWith(RobolectricTestRunner.class)
public class PromoterTest
{
	private static final String URL = "http://apps-host.example/apps/promoter/v1/api.php";

	private Context context = RuntimeEnvironment.getApplication();

	private DialogAd dialogAd;
	private AppData appData;
	private IconAd iconAd;

	private PromoterDataListener listener = new PromoterDataListener()
	{
		public void OnPromoDialogAvailable(DialogAd ad)
		{
			dialogAd = ad;
		}

		public void OnAppDataAvailable(AppData data)
		{
			appData = data;
		}

		public void OnIconAdAvailable(IconAd ad)
		{
			iconAd = ad;
		}
	};

	@Before
	public void startServer() throws Exception
	{
		// start() returns at once when the server is already running, so calling it before every
		// test keeps one server for the whole JVM.
		PromoterServer.start();
	}

	private void run() throws Exception
	{
		// Cleared so that each assertNull sees only this run's callbacks and not those left over
		// from an earlier run.
		dialogAd = null;
		appData = null;
		iconAd = null;
		new Promoter(context, URL, listener).run();
		AsyncWait.settle(1);
	}

	private void install(String... packages)
	{
		for (String name : packages)
		{
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(context.getPackageManager()).installPackage(info);
		}
	}

	@Test
	public void runDeliversCatalogueData() throws Exception
	{
		run();
		assertEquals("com.beltatix.app", appData.packageName);
		assertEquals(2, appData.currentVersionNumber);
		assertEquals(3, dialogAd.getId());
		assertEquals("com.beltatix.racer", dialogAd.getPackageName());
		assertEquals(2, dialogAd.getImprLimit());
		assertEquals("Race against your friends!", dialogAd.getMessage());
		// PromoterServer lists every catalogue package except the requesting app, in catalogue
		// order.
		assertEquals("[com.beltatix.puzzle, com.beltatix.racer, com.beltatix.chess]", iconAd.packages.toString());
	}

	@Test
	public void dialogStopsPastImpressionLimitUntilNewCampaign() throws Exception
	{
		// With an impression limit of 2, the first and second runs show campaign 3 and the third
		// gets no dialog.
		for (int i = 0; i < 2; i++)
		{
			run();
			assertEquals(3, dialogAd.getId());
		}
		run();
		assertNull(dialogAd);

		// Storing a different campaign id (2) makes campaign 3 count as new, so it is shown again
		// and the impression count starts over at 1.
		PrefsHelper prefs = new PrefsHelper(context);
		prefs.putInt("promoter_current_dialogad_id", 2);
		run();
		assertEquals(3, dialogAd.getId());
		assertEquals(1, prefs.getInt("promoter_ad_impression_count", 0));
	}

	@Test
	public void answerWithoutIconAppsStillDeliversDataAndDialog() throws Exception
	{
		byte[] answer = "{\"app_data\":{\"package\":\"com.beltatix.app\"},\"dialog_ad\":{\"id\":3,\"package\":\"com.beltatix.racer\",\"impr_limit\":2}}".getBytes();
		// Port 0 picks a free port, which keeps clear of PromoterServer's port 80; the answer has
		// no icon_apps key at all.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		new Promoter(context, "http://127.0.0.1:" + server.getAddress().getPort() + "/", listener).run();
		AsyncWait.settle(1);
		server.stop(0);
		assertEquals("com.beltatix.app", appData.packageName);
		assertEquals(3, dialogAd.getId());
		assertNull(iconAd);
	}

	@Test
	public void installedPackagesAreNotPromoted() throws Exception
	{
		install("com.beltatix.racer");
		run();
		assertNull(dialogAd);
		assertEquals("[com.beltatix.puzzle, com.beltatix.chess]", iconAd.packages.toString());

		// racer stays installed from above, so with all three catalogue packages installed no icon
		// ad is delivered.
		install("com.beltatix.puzzle", "com.beltatix.chess");
		run();
		assertNull(iconAd);
	}
}
