package com.beltatix.network.v2;

import org.apache.http.HttpResponse;

/**
 * Processes a response on the background thread; the response is null when the data came from the
 * cache.
 */
public interface HttpResponseHandler
{
	/**
	 * A thrown exception reaches the listener as Error.HANDLER_ERROR.
	 */
	public void processResponse(Client client, HttpResponse response, String responseData) throws Exception;
}
