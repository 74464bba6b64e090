/*
 * Downloads a URL to a file in a caller-given directory on the IntentService worker thread and
 * reports status through a ResultReceiver. start() packs the URL, directory, filename and a
 * DownloadReceiver wrapping the listener into an Intent. onHandleIntent sends STARTED, then
 * UPDATE_PROGRESS each time the whole percentage changes, then COMPLETED or ERROR; every report
 * carries one shared Bundle holding the filename. stop() broadcasts CANCEL_DOWNLOAD, and the
 * receiver registered in onStartCommand calls cancelDownload, which sets the flag the copy loop
 * polls.
 */
package com.beltatix.network.download;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.beltatix.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {
	
	public static final String TAG = "DownloadService";
	
	protected static final String CANCEL_DOWNLOAD = "cancel_download";

	private static final String DIR = "dir";
	public static final String FILENAME = "filename";

	public static final String DOWNLOAD_URL = "url";
	
	// stuff provided to the user
	public static final String PROGRESS = "progress";
	public static final String RECEIVER = "receiver";
	
	// status codes
	public static final int STARTED = 2;
	public static final int CANCELED = 1;
	public static final int COMPLETED = 3;
	public static final int ERROR = 4;
	public static final int UPDATE_PROGRESS = 0;
	
	/**
	 * Volatile because the cancel broadcast sets it on the main thread while the copy loop reads
	 * it on the worker thread.
	 */
	private volatile boolean isStopped = false;
	ResultReceiver receiver;
	/**
	 * Last percentage sent, so each whole percent is reported only once.
	 */
	int currentProgress = 0;
	
	private String downloadDir;
	private String filename;
	private Bundle infoBundle;

	public DownloadService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		currentProgress = 0;
		isStopped = false;
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		registerReceiver(commandReceiver, new IntentFilter(CANCEL_DOWNLOAD));
		return super.onStartCommand(intent, flags, startId);
	}

	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(CANCEL_DOWNLOAD)) {
				cancelDownload();
			}
		}
	};
	
	@Override
	public void onDestroy() {
		unregisterReceiver(commandReceiver);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String urlToDownload = intent.getStringExtra(DOWNLOAD_URL);
		downloadDir = intent.getStringExtra(DIR);
		filename = intent.getStringExtra(FILENAME);
		File dir = new File(downloadDir);
		dir.mkdirs();

		receiver = intent.getParcelableExtra(RECEIVER);

		Log.i(TAG, "URL is " + urlToDownload);

		infoBundle = new Bundle();
		infoBundle.putString(FILENAME, filename);
		receiver.send(STARTED, infoBundle);

		try {
			URL url = new URL(urlToDownload);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.connect();
			int fileLength = con.getContentLength();
			// getContentLength gives -1 when the server sends no length; progress can't be
			// computed then, so that case is reported as ERROR.
			if (fileLength >= 0) {

				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(downloadDir + "/" + filename);

				byte data[] = new byte[1024];
				long total = 0;
				int count;
				// The read happens before the flag is checked, so a chunk read after cancellation
				// is dropped, not written.
				while ((count = input.read(data)) != -1 && !isStopped) {
					total += count;
					// publishing the progress....
					int percentage = (int)((total * 100)/fileLength);
					if (currentProgress != percentage) {
						infoBundle.putInt(PROGRESS, percentage);
						receiver.send(UPDATE_PROGRESS, infoBundle);
						currentProgress = percentage;
					}
					output.write(data, 0, count);
				}
				// A cancelled download sends no COMPLETED; cancelDownload has already sent
				// CANCELED.
				if (!isStopped) {
					receiver.send(COMPLETED, infoBundle);
				}

				output.flush();
				output.close();
				input.close();

			} else {
				receiver.send(ERROR, infoBundle);
				Log.e(TAG, "File lenght is: " + fileLength);
			}

		} catch (IOException e) {
			receiver.send(ERROR, infoBundle);
			e.printStackTrace();
		}
	}

	public static void start(Context context, String downloadUrl, String dir, String filename,
			DownloadProgressListener progressListener) {
		Intent intent = new Intent(context, DownloadService.class);
		DownloadReceiver downloadReceiver = new DownloadReceiver(new Handler());
		downloadReceiver.setDownloadProgressListener(progressListener);
		intent.putExtra(DOWNLOAD_URL, downloadUrl);
		intent.putExtra(DIR, dir);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(RECEIVER, downloadReceiver);
		context.startService(intent);
	}
	
	/**
	 * A null receiver means no intent has been handled yet, so there is no file to delete and no
	 * one to notify; the flag is still set.
	 */
	protected void cancelDownload() {
		if (receiver != null) {
			doCleanup();
			receiver.send(CANCELED, infoBundle);
		}
		isStopped = true;
		stopSelf();
	}
	
	private void doCleanup() {
		File file = new File(downloadDir, filename);
		file.delete();
	}

	/**
	 * The broadcast reaches the service only while its receiver is registered, that is, after a
	 * start command.
	 */
	public static void stop(Context context) {
		Intent intent = new Intent(CANCEL_DOWNLOAD);
		context.sendBroadcast(intent);
	}
}
