package com.beltatix.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.beltatix.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image from a url into an ImageView off the main thread.
 */
public class ImageLoader
{
	private static final String TAG = "ImageLoader";

	public interface ImageLoadListener
	{
		public void OnImageLoaded(ImageView imageView);
	}

	public ImageLoader(Context context)
	{
	}

	/**
	 * Shows stubId (unless -1) until the image arrives, then sets the image and calls the listener.
	 * On failure the view keeps what it had and the listener is not called.
	 */
	public void DisplayImage(final String url, int stubId, final ImageView imageView, final ImageLoadListener listener)
	{
		// -1 means no placeholder: the view keeps its current image until the load ends.
		if (stubId != -1)
		{
			imageView.setImageResource(stubId);
		}
		// Each call starts its own task; execute runs them on the serial executor, one after
		// another.
		new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				try
				{
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					// Any status other than 200 gives no image and leaves the view unchanged.
					if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						Log.w(TAG, "HTTP " + con.getResponseCode() + " for " + url);
						return null;
					}
					InputStream in = con.getInputStream();
					// decodeStream returns null for data it can't decode, which also leaves the
					// view unchanged.
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					return bitmap;
				}
				catch (IOException e)
				{
					Log.w(TAG, e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				// onPostExecute runs on the main thread, so the view is only touched there.
				if (bitmap != null)
				{
					imageView.setImageBitmap(bitmap);
					if (listener != null)
					{
						listener.OnImageLoaded(imageView);
					}
				}
			}
		}.execute();
	}
}
