/*
 * Receives codes sent by DownloadService and forwards each one to the single
 * DownloadProgressListener set on it, together with the filename from the result bundle.
 */
package com.beltatix.network.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Turns DownloadService's result codes into DownloadProgressListener calls.
 */
public class DownloadReceiver extends ResultReceiver
{
	private DownloadProgressListener listener;

	/**
	 * The handler decides which thread onReceiveResult runs on.
	 */
	public DownloadReceiver(Handler handler)
	{
		super(handler);
	}

	public void setDownloadProgressListener(DownloadProgressListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData)
	{
		// Results that arrive before a listener is set, or after it is cleared with null, are
		// dropped.
		if (listener == null)
		{
			return;
		}
		String filename = resultData.getString(DownloadService.FILENAME);
		switch (resultCode)
		{
			case DownloadService.STARTED:
				listener.onStart(filename);
				break;
			case DownloadService.UPDATE_PROGRESS:
				// Only UPDATE_PROGRESS carries a PROGRESS int. Any code not listed falls through
				// and is ignored.
				listener.onProgressUpdate(filename, resultData.getInt(DownloadService.PROGRESS));
				break;
			case DownloadService.COMPLETED:
				listener.onCompleted(filename);
				break;
			case DownloadService.ERROR:
				listener.onError(filename);
				break;
			case DownloadService.CANCELED:
				listener.onCanceled(filename);
				break;
		}
	}
}
