package com.beltatix.network.download;

import android.os.AsyncTask;
import android.os.Environment;

import com.beltatix.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This is a class for downloading files in background.
 * 
 * IMPORTANT: requires android.permission.INTERNET and android.permission.WRITE_EXTERNAL_STORAGE 
 * in AndroidManifest.xml
 * 
 * In theory, it shouldn't freeze the UI
 * 
 * Usage is pretty simple: 
 * call {@link #setProgressListener(ProgressListener)} to set the progress listener (optional, but normally needed)
 * call {@link #downloadFile(String, String, String)} to start downloading the file
 * 
 * @see ProgressListener
 */
public class Downloader {
	
	/**
	 * Minimum milliseconds between two progress callbacks during one download.
	 */
	public static final long PROGRESS_UPDATE_INTERVAL = 1000;
	
	public static interface ProgressListener {
		public void onStart(String filename);
		public void onProgressUpdate(String filename, int progress);
		public void onCompleted(String filename);
		public void onError(String filename);
	}
	
	private ProgressListener progressListener;
	
	/**
	 * Set the progress listener. It's optional, but normally needed
	 * @param progressListener
	 */
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	/**
	 * Download a file with the given url (and possibly location).
	 * Long running operation, but the execution is returned immediatel.
	 * In other words, the thread is not blocked.
	 * @param fileUrl url to the file 
	 * (if it cannot be parsed or accessed, onError is called)
	 * @param dir null = downloads to the external storage directory
	 * not null = downloads where it's specified (SD card included)
	 * @param fileName null = take the original filename
	 * not null = use this filename
	 */
	public void downloadFile(String fileUrl, String dir, String fileName) {
		// Each call starts its own task; the listener is read when each callback fires, so
		// replacing it affects running tasks too.
		new DownloadTask(fileUrl, dir, fileName).execute();
	}
	
	private class DownloadTask extends AsyncTask<Void, Integer, Void> {
		
		private static final String TAG = "DownloadTask";
		// fileUrl to the file to download (required)
		private String fileUrl;
		// download location
		private String dir;
		// download filename
		private String fileName;
		// local filepath made by dir + fileName
		private String filePath;
		
		/**
		 * Sent through publishProgress to signal the start; real percentages are 0 to 100, so -1
		 * cannot clash.
		 */
		private static final int DOWNLOAD_STARTED = -1;
		
		private boolean errorHappened = false;

		public DownloadTask(String fileUrl, String dir, String fileName) {
			this.fileUrl = fileUrl;
			this.dir = dir;
			this.fileName = fileName;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// publish that the download has started 
			publishProgress(DOWNLOAD_STARTED);
			
			URL url = null;
			try {
				url = new URL(fileUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				errorHappened = true;
				return null;
			}
			
			// Also resolved when dir is given, though it is then unused.
			String sdCardDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar;
			if (dir == null) {
				dir = sdCardDir;
				Log.i(TAG, "default dir is: " + dir);
			}
			else {
				// The trailing separator is needed because filePath is built by plain
				// concatenation with fileName.
				dir = dir + File.separatorChar; 
			}
			File dirFile = new File(dir);
			dirFile.mkdirs();
			
			if (fileName == null) {
				// Takes everything after the last '/', query included: ".../a/f.zip?x=1" gives
				// "f.zip?x=1".
				fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length());
				Log.i(TAG, "default filename is: " + fileName);
			}
			
			filePath = dir + fileName;
			
			Log.i(TAG, "download file to " + filePath);
			
			try {
				HttpURLConnection con = (HttpURLConnection) url.openConnection();

				con.connect();
				int fileLength = con.getContentLength();
				if (fileLength >= 0) {

					InputStream input = new BufferedInputStream(url.openStream());
					OutputStream output = new FileOutputStream(filePath);

					byte data[] = new byte[1024];
					long total = 0;
					int count;
					// some auxiliary variables to publish progress responsibly
					long lastUpdate = 0;
					long timeElapsed = 0;
					
					while ((count = input.read(data)) != -1) {
						total += count;
						
						int percentage = (int)((total * 100)/fileLength);
						
						// The assignment stores the current time. lastUpdate starts at 0, so the
						// first chunk always publishes; a 10 s download gives about 10 updates,
						// and the final 100 may never be sent.
						if ((timeElapsed = System.currentTimeMillis()) - lastUpdate > PROGRESS_UPDATE_INTERVAL) {
							// publishing the progress....
							publishProgress(percentage);
							lastUpdate = timeElapsed;
						}
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();

				} else {
					errorHappened = true;
				}

			} catch (IOException e) {
				e.printStackTrace();
				errorHappened = true;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread.
			if (values[0] == DOWNLOAD_STARTED) {
				if (progressListener != null) {
					progressListener.onStart(filePath);
				}
			}
			else {
				if (progressListener != null) {
					progressListener.onProgressUpdate(filePath, values[0]);
				}
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Set for a malformed URL, unknown length or IOException; a malformed URL returns
			// before filePath is built, so onError receives null.
			if (errorHappened) {
				if (progressListener != null) {
					progressListener.onError(filePath);
				}
			}
			else {
				if (progressListener != null) {
					progressListener.onCompleted(filePath);
				}
			}
		}
		
	}

}
