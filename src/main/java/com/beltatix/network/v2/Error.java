/*
 * Ways a request can fail, passed to HttpResponseListener.onHttpError.
 */
package com.beltatix.network.v2;

public enum Error
{
	CLIENT_PROTOCOL_EXCEPTION, NETWORK_IO_EXCEPTION, HANDLER_ERROR
}
