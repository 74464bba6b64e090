package com.beltatix.network.v2;

/**
 * Told on the main thread how a request of Client.executeAsync ended.
 */
public interface HttpResponseListener
{
	/**
	 * Gets back the handler used for this request, so overlapping requests can be told apart.
	 */
	public void onHttpResponse(HttpResponseHandler handler);

	public void onHttpError(Error error);
}
