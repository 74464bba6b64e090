package com.beltatix.network.download;

/**
 * Told by DownloadReceiver how a DownloadService download goes.
 */
public interface DownloadProgressListener extends Downloader.ProgressListener
{
	/**
	 * Reported when DownloadService.stop ends a download before it completes.
	 */
	public void onCanceled(String filename);
}
