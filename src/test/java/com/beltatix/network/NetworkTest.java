/*
 * One HttpServer on a free loopback port serves the whole class, while each test gets a fresh
 * TemporaryFolder and events list. Recorder implements every callback interface and appends a
 * short line to events, so each test compares or searches that list. Client and Downloader work is
 * flushed with AsyncWait.settle. DownloadService work is flushed with waitFor, which polls and
 * idles the main looper.
 */
package com.beltatix.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.beltatix.AsyncWait;
import com.beltatix.network.download.DownloadProgressListener;
import com.beltatix.network.download.DownloadService;
import com.beltatix.network.download.Downloader;
import com.beltatix.network.v2.Client;
import com.beltatix.network.v2.Error;
import com.beltatix.network.v2.HttpResponseHandler;
import com.beltatix.network.v2.HttpResponseListener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Client, Downloader and DownloadService against a local server: /data answers the line "hello"
 * and counts its hits, /file.bin is 3000 bytes, /slow.bin sends 64 KiB a KiB at a time; anything
 * else is 404.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
	/**
	 * Filled with (byte) i, so the values wrap: index 255 holds -1, 256 holds 0 and 300 holds 44.
	 */
	private static final byte[] FILE = new byte[3000];
	/**
	 * Atomic because the /data handler runs on server pool threads while the tests read it.
	 */
	private static final AtomicInteger hits = new AtomicInteger();
	private static HttpServer server;
	private static String base;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Synchronized because callbacks such as processResponse run off the test thread.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data", exchange -> {
			hits.incrementAndGet();
			// 6 is the byte length of hello plus the newline.
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("hello\n".getBytes());
			exchange.close();
		});
		server.createContext("/file.bin", exchange -> {
			exchange.sendResponseHeaders(200, FILE.length);
			exchange.getResponseBody().write(FILE);
			exchange.close();
		});
		server.createContext("/slow.bin", exchange -> {
			// 64 writes of 1024 bytes, 65536 in all, with 20 ms pauses take about 1.3 s, long
			// enough to stop the service in the middle of the download.
			exchange.sendResponseHeaders(200, 64 * 1024);
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int i = 0; i < 64; i++)
				{
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(20);
				}
			}
			catch (Exception e)
			{
				// the client stopped reading
			}
		});
		// A pool lets slow.bin keep running while other requests are served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		for (int i = 0; i < FILE.length; i++)
		{
			FILE[i] = (byte) i;
		}
	}

	@AfterClass
	public static void stopServer()
	{
		// 0 means no wait for open exchanges.
		server.stop(0);
	}

	private class Recorder implements DownloadProgressListener, HttpResponseListener, HttpResponseHandler
	{
		public void onStart(String filename)
		{
			events.add("start " + filename);
		}

		public void onProgressUpdate(String filename, int progress)
		{
			events.add("progress");
		}

		public void onCompleted(String filename)
		{
			events.add("completed " + filename);
		}

		public void onError(String filename)
		{
			events.add("error " + filename);
		}

		public void onCanceled(String filename)
		{
			events.add("canceled " + filename);
		}

		public void processResponse(Client client, HttpResponse response, String responseData) throws Exception
		{
			events.add("data " + responseData);
		}

		public void onHttpResponse(HttpResponseHandler handler)
		{
			// True only when the handler passed to executeAsync is this same Recorder.
			events.add("response " + (handler == this));
		}

		public void onHttpError(Error error)
		{
			events.add("error " + error);
		}
	}

	private void waitFor(String event) throws Exception
	{
		// Polls up to 500 times at 20 ms, about 10 s, idling the main looper each round so that
		// results posted there get delivered.
		for (int i = 0; i < 500 && !events.toString().contains(event); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(events + " lacks " + event, events.toString().contains(event));
	}

	private void executeAsync(Client client, String url, HttpResponseHandler handler) throws Exception
	{
		client.executeAsync(new HttpGet(url), new Recorder(), handler);
		// A fresh Recorder listens, so responses and errors land in events, and one settle round
		// flushes the call.
		AsyncWait.settle(1);
	}

	@Test
	public void clientExecutesSyncAndAsync() throws Exception
	{
		Client client = new Client();
		// executeSync returns the body text directly. executeAsync then reports through the
		// handler and the listener.
		assertEquals("hello\n", client.executeSync(new HttpGet(base + "/data")));
		Recorder recorder = new Recorder();
		client.executeAsync(new HttpGet(base + "/data"), recorder, recorder);
		AsyncWait.settle(1);
		// The handler's line comes first, and response true shows that the listener received the
		// same handler it was given.
		assertEquals("[data hello\n, response true]", events.toString());
	}

	@Test
	public void clientKeepsCallbacksOfOverlappingCalls() throws Exception
	{
		Client client = new Client();
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		client.executeAsync(new HttpGet(base + "/data"), first, first);
		client.executeAsync(new HttpGet(base + "/data"), second, (c, response, data) -> events.add("second data"));
		AsyncWait.settle(1);
		// Each call must keep its own listener and handler: the second call gets a lambda, so its
		// listener reports false.
		assertEquals("[data hello\n, second data, response true, response false]", events.toString());
	}

	@Test
	public void clientCacheAnswersUntilExpiry() throws Exception
	{
		Client client = new Client();
		client.setCacheEnabled(true);
		client.setCacheDir(tmp.getRoot());
		client.setCacheExpirationMs(60000);
		// hits counts real server requests. The first call reaches the server and the second is
		// answered from the cache dir, so the count rises by 1.
		int before = hits.get();
		executeAsync(client, base + "/data", new Recorder());
		executeAsync(client, base + "/data", new Recorder());
		assertEquals(before + 1, hits.get());
		// With expiry 0 and a 20 ms sleep the cached entry is stale, so the third call hits the
		// server again; all three calls still deliver data.
		client.setCacheExpirationMs(0);
		Thread.sleep(20);
		executeAsync(client, base + "/data", new Recorder());
		assertEquals(before + 2, hits.get());
		assertEquals(3, Collections.frequency(events, "data hello\n"));
	}

	@Test
	public void clientReportsNetworkAndHandlerErrors() throws Exception
	{
		// Port 1 on loopback is expected to refuse the connection, giving NETWORK_IO_EXCEPTION.
		executeAsync(new Client(), "http://127.0.0.1:1/", new Recorder());
		assertEquals("[error NETWORK_IO_EXCEPTION]", events.toString());
		events.clear();
		// A handler that throws is reported to the listener as HANDLER_ERROR rather than
		// propagated.
		executeAsync(new Client(), base + "/data", (client, response, data) -> {
			throw new IllegalStateException("bad data");
		});
		assertEquals("[error HANDLER_ERROR]", events.toString());
	}

	@Test
	public void downloaderWritesFileWithProgress() throws Exception
	{
		Downloader downloader = new Downloader();
		downloader.setProgressListener(new Recorder());
		String path = tmp.getRoot() + "/out.bin";
		downloader.downloadFile(base + "/file.bin", tmp.getRoot().getPath(), "out.bin");
		AsyncWait.settle(1);
		// Downloader reports the full path, and this 3000-byte file is expected to produce exactly
		// one progress event.
		assertEquals("[start " + path + ", progress, completed " + path + "]", events.toString());
		assertArrayEquals(FILE, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void downloaderDefaultsAndErrors() throws Exception
	{
		Downloader downloader = new Downloader();
		downloader.setProgressListener(new Recorder());
		// With a null directory and name, the file is expected in external storage under the URL's
		// last path segment.
		downloader.downloadFile(base + "/file.bin", null, null);
		AsyncWait.settle(1);
		File defaultFile = new File(Environment.getExternalStorageDirectory(), "file.bin");
		assertTrue(events.contains("completed " + defaultFile));
		assertArrayEquals(FILE, Files.readAllBytes(defaultFile.toPath()));

		events.clear();
		// An unparseable URL is expected to report an error with a null filename; a 404 reports
		// the path the file would have had.
		downloader.downloadFile("not a url", null, null);
		downloader.downloadFile(base + "/missing.bin", tmp.getRoot().getPath(), null);
		AsyncWait.settle(1);
		assertTrue(events.contains("error null"));
		assertTrue(events.contains("error " + tmp.getRoot() + "/missing.bin"));
	}

	private ServiceController<DownloadService> createService(String url) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// start only records an intent. buildService replays it and only create runs, so callers
		// decide when the worker receives it.
		DownloadService.start(context, url, tmp.getRoot().getPath(), "svc.bin", new Recorder());
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return Robolectric.buildService(DownloadService.class, intent).create();
	}

	private void startService(String url) throws Exception
	{
		createService(url).startCommand(0, 1);
	}

	@Test
	public void downloadServiceReportsProgressThroughReceiver() throws Exception
	{
		startService(base + "/file.bin");
		// Through the receiver only the bare filename svc.bin arrives, unlike the full path
		// Downloader reports.
		waitFor("completed svc.bin");
		assertEquals("start svc.bin", events.get(0));
		assertTrue(events.contains("progress"));
		assertArrayEquals(FILE, Files.readAllBytes(new File(tmp.getRoot(), "svc.bin").toPath()));
	}

	@Test
	public void downloadServiceStopCancelsAndRemovesPartialFile() throws Exception
	{
		startService(base + "/slow.bin");
		// Stopping after the first progress event lands mid-stream, since slow.bin trickles for
		// about 1.3 s.
		waitFor("progress");
		DownloadService.stop(RuntimeEnvironment.getApplication());
		waitFor("canceled svc.bin");
		// The pause and idle catch any late callback, so the absence of completed means something.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(events.toString(), events.toString().contains("completed"));
		// The partial file is expected to be deleted on cancel.
		assertFalse(new File(tmp.getRoot(), "svc.bin").exists());
	}

	@Test
	public void downloadServiceStopBeforeWorkerReadsIntent() throws Exception
	{
		ServiceController<DownloadService> controller = createService(base + "/file.bin");
		// mServiceLooper is the service's worker looper, read by reflection; pausing it leaves the
		// start intent unhandled.
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		shadowOf(worker).pause();
		controller.startCommand(0, 1);
		DownloadService.stop(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
		// Stopping before the worker runs is expected to make the service stop itself and never
		// write the file.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		assertFalse(new File(tmp.getRoot(), "svc.bin").exists());
	}
}
