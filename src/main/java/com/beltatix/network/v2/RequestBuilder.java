/*
 * Collects name/value pairs, then appends them as a form-encoded query to the fixed url of a GET.
 */
package com.beltatix.network.v2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds a request for a url and its url-encoded parameters.
 */
public class RequestBuilder
{
	private String url;
	/**
	 * Insertion order is kept, and a repeated name is sent twice.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	public RequestBuilder(String url)
	{
		this.url = url;
	}

	public void addRequestParam(String name, String value)
	{
		params.add(new BasicNameValuePair(name, value));
	}

	public HttpGet createGet()
	{
		// A url base with the param app=a b gives base?app=a+b. With no params the url ends in a
		// bare ?.
		return new HttpGet(url + "?" + URLEncodedUtils.format(params, "UTF-8"));
	}
}
