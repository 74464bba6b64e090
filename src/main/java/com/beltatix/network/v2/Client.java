package com.beltatix.network.v2;

import android.os.AsyncTask;

import com.beltatix.log.Log;
import com.beltatix.security.MD5;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

/**
 * One lazily created DefaultHttpClient is shared by sync and async calls, and each request holds
 * its lock.
 */
public class Client {

	private final static String TAG = "Client";

	private DefaultHttpClient httpClient;
	private BasicHttpParams httpClientParams;
	private String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_3) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.151 Safari/535.19";

	private HttpResponseHandler httpResponseHandler;
	private HttpResponseListener httpResponseListener;

	private boolean isCacheEnabled = false;
	private File cacheDir;
	private long cacheExpirationMs = 5000;

	/**
	 * Creates a new Client with default properties. Default cacheEnabled = false<br>
	 * Default cacheDir = null<br>
	 * Default cacheExpirationMs = 5000<br>
	 * Default UserAgent = Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_3)
	 * AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.151 Safari/535.19
	 */
	public Client() {
		httpClientParams = new BasicHttpParams();
		// Defaults are a 10 s connect timeout and a 6 s socket timeout; the setters below change
		// the same params object.
		HttpConnectionParams.setConnectionTimeout(httpClientParams, 10000);
		HttpConnectionParams.setSoTimeout(httpClientParams, 6000);
	}

	public boolean isCacheEnabled() {
		return isCacheEnabled;
	}

	/**
	 * Set cacheEnabled to true ore false. False by default.
	 * 
	 * @param isCacheEnabled
	 */
	public void setCacheEnabled(boolean isCacheEnabled) {
		this.isCacheEnabled = isCacheEnabled;
	}

	public File getCacheDir() {
		return cacheDir;
	}

	/**
	 * set cacheDir to a File. null by default.
	 * 
	 * @param cacheDir
	 */
	public void setCacheDir(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	public long getCacheExpirationMs() {
		return cacheExpirationMs;
	}

	/**
	 * Set cacheExpirationMs to x milliseconds. How much is a cached result valid. Default is 5000.
	 * 
	 * @param cacheExpirationMs
	 */
	public void setCacheExpirationMs(long cacheExpirationMs) {
		this.cacheExpirationMs = cacheExpirationMs;
	}

	/**
	 * @param connectionTimeout
	 *            Milliseconds of timeout.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		HttpConnectionParams.setConnectionTimeout(httpClientParams, connectionTimeout);
	}

	/**
	 * @param socketTimeout
	 *            Milliseconds of timeout.
	 */
	public void setSocketTimeout(int socketTimeout) {
		HttpConnectionParams.setSoTimeout(httpClientParams, socketTimeout);
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Set userAgent to some string. Default is Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_3) AppleWebKit/535.19
	 * (KHTML, like Gecko) Chrome/18.0.1025.151 Safari/535.19
	 * 
	 * @param userAgent
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Execute request, process the response and return both the response data and response info in the handler. The
	 * response data can be parsed synchronized inside this method
	 * 
	 * @param request
	 *            Request to be sent. Can be any HTTP method.
	 * @param responseListener
	 *            To listen what happens with the request
	 * @param handler
	 *            For handling the response
	 */
	public void executeAsync(HttpUriRequest request, HttpResponseListener responseListener, HttpResponseHandler handler) {
		// RequestSender copies both fields when it is constructed, so a later call with other ones
		// does not affect a sender already created.
		httpResponseHandler = handler;
		httpResponseListener = responseListener;
		RequestSender sender = new RequestSender(request);
		sender.execute();
	}

	/**
	 * Execute a request synchronously and directly return the response string
	 * 
	 * @param request
	 * @return the response as String
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String executeSync(HttpUriRequest request) throws ClientProtocolException, IOException {
		HttpClient client = getHttpClient();
		// Locks the shared client so this call never overlaps a RequestSender using it.
		synchronized (client) {
			HttpResponse response = client.execute(request);
			return getResponseData(response);
		}
	}

	private static String getResponseData(HttpResponse response) throws IOException {
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		response.getEntity().writeTo(outstream);
		// Decodes with the platform default charset; the cache round trip uses it too.
		return new String(outstream.toByteArray());
	}

	private HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient(httpClientParams);
		}
		// Applied on every call so setUserAgent takes effect on the next request.
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		return httpClient;
	}

	private class RequestSender extends AsyncTask<Void, Void, Void> {

		private HttpUriRequest request;
		private HttpClient httpClient;
		private HttpResponseHandler httpResponseHandler = Client.this.httpResponseHandler;
		private HttpResponseListener httpResponseListener = Client.this.httpResponseListener;
		private Error error = null;

		public RequestSender(HttpUriRequest request) {
			this.request = request;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the thread that called executeAsync, before doInBackground starts.
			httpClient = getHttpClient();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String responseData = null;
			HttpResponse response = null;
			// On a cache hit no request is sent and response stays null, so the handler must
			// accept a null response.
			if (isCacheEnabled() && isCacheValid()) {
				responseData = loadFromCache();
				Log.i(TAG, "loaded from cache");
			} else {
				synchronized (httpClient) {
					try {
						Log.i(TAG, "loading from web");
						response = httpClient.execute(request);
						responseData = getResponseData(response);
						if (isCacheEnabled()) {
							storeToCache(responseData);
							Log.i(TAG, "saved to cache");
						}
					} catch (ClientProtocolException e) {
						error = Error.CLIENT_PROTOCOL_EXCEPTION;
						e.printStackTrace();
					} catch (IOException e) {
						error = Error.NETWORK_IO_EXCEPTION;
						e.printStackTrace();
					}
				}
			}
			// process the data on the background thread
			if (error == null)
				try {
					// The handler runs on the background thread; the listener below runs on the UI
					// thread afterwards.
					httpResponseHandler.processResponse(Client.this, response, responseData);
				} catch (Exception e) {
					error = Error.HANDLER_ERROR;
					e.printStackTrace();
				}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (error == null)
				httpResponseListener.onHttpResponse(httpResponseHandler);
			else
				httpResponseListener.onHttpError(error);
		}

		private String createCacheFilename() {
			// The key is the MD5 of the request line, e.g. "GET /items HTTP/1.1"; headers and body
			// are not part of it.
			return MD5.getMD5Hash(request.getRequestLine().toString());
		}

		private String loadFromCache() {
			String cacheFilename = createCacheFilename();
			File cacheFile = new File(cacheDir, cacheFilename);
			// If reading fails, whatever was read so far is returned, possibly nothing.
			String result = "";
			try (BufferedReader in = new BufferedReader(new FileReader(cacheFile))) {
				char[] buffer = new char[1024];
				int count;
				while ((count = in.read(buffer)) != -1)
					result += new String(buffer, 0, count);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		private void storeToCache(String responseData) {
			String cacheFilename = createCacheFilename();
			File cacheFile = new File(cacheDir, cacheFilename);
			byte[] data = responseData.getBytes();
			try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
				fos.write(data);
				fos.flush();
			} catch (FileNotFoundException e) {
				// A failed write is only logged, and the response is still delivered.
				Log.w(TAG, e.getMessage());
			} catch (IOException e) {
				Log.w(TAG, e.getMessage());
			}
		}

		/**
		 * Checks if the cache file is not older than cacheExpirationMs milliseconds
		 * 
		 * @return True if the file's lastmodtime + cacheExpirationMs >= currentTimeMillis
		 */
		private boolean isCacheValid() {
			boolean isValid = false;
			String cacheFilename = createCacheFilename();
			File cacheFile = new File(cacheDir, cacheFilename);
			if (cacheFile.exists()) {
				long lastModifiedTime = cacheFile.lastModified();
				long currentTime = System.currentTimeMillis();
				if (currentTime <= (lastModifiedTime + cacheExpirationMs))
					isValid = true;
				else
					isValid = false;
			} else
				isValid = false;
			return isValid;
		}
	}
}
