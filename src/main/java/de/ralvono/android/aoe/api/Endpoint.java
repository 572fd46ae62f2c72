/*
 * Builds request URLs in one of two modes: a fixed base URL, or a server URL followed by the API
 * name with "Api" appended and then the API version. The setters keep the two modes apart. setUrl
 * is ignored once a name or version is set, and the other three setters are ignored once a URL is
 * set.
 */
package de.ralvono.android.aoe.api;

import android.net.Uri;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class Endpoint {
	protected URL mUrl;

	protected URL mServerUrl;
	protected String mApiName;
	protected String mApiVersion;

	public Endpoint(URL url)
	{
		setUrl(url);
	}

	public Endpoint(URL serverUrl, String apiName, String apiVersion) {
		mServerUrl = serverUrl;
		mApiName = apiName;
		mApiVersion = apiVersion;
	}

	public void setUrl(URL url)
	{
		if (mApiName == null && mApiVersion == null)
			mUrl = url;
	}

	public void setApiName(String apiName) {
		if (mUrl == null)
			mApiName = apiName;
	}

	public void setServerUrl(URL serverUrl) {
		if (mUrl == null)
			mServerUrl = serverUrl;
	}

	public void setApiVersion(String apiVersion) {
		if (mUrl == null)
			mApiVersion = apiVersion;
	}

	public URL getUrl(String endpoint) throws MalformedURLException {
		URL result;
		// The base URL is used when any of the three parts is missing. For example, name Sync,
		// version 1 and endpoint items give <server>/SyncApi/1/items.
		if (mApiName == null || mApiVersion == null || mServerUrl == null) {
			// appendEncodedPath adds the endpoint without encoding it, so the endpoint must
			// already be URL-encoded.
			result = new URL(Uri.parse(mUrl.toExternalForm()).buildUpon().appendEncodedPath(endpoint).build().toString());
		} else {
			result = new URL(Uri.parse(mServerUrl.toExternalForm()).buildUpon().appendEncodedPath(mApiName + "Api").appendEncodedPath(mApiVersion).appendEncodedPath(endpoint).build().toString());
		}
		Log.d(getClass().getName(), result.toExternalForm());
		return result;
	}

	public String getUrlExternalForm(String endpoint) throws MalformedURLException {
		return getUrl(endpoint).toExternalForm();
	}
}
