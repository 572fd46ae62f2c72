/*
 * Builds every server URL the app uses from parts a subclass supplies. Protocol, host and port
 * form a base URL, and each getter resolves one path fragment against it with the URL(context,
 * spec) constructor. Nothing is cached, so each call asks the subclass again for every part.
 */
package de.ralvono.android.aoe.adl.wundhaus.config;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class BaseConfig {
	/**
	 * The tag is named after Config, not BaseConfig.
	 */
	public final static String TAG = Config.class.getName();

	protected abstract String getProtocol();

	protected abstract String getHost();

	protected abstract int getPort();

	protected abstract String getWebApi();
	protected abstract String getVersionApi();
	protected abstract String getWoundDocumentApi();
	protected abstract String getOrderDocumentApi();
	protected abstract String getPatientApi();
	protected abstract String getDoctorApi();
	protected abstract String getInstituteApi();

	protected abstract String getServer();
	
	protected abstract String getBrowserContext();

	public URL getBaseAppUrl() throws MalformedURLException {
		return new URL(getProtocol(), getHost(), getPort(), "");
	}

	public URL getBrowserContextUrl() throws MalformedURLException {
		return new URL(getBaseAppUrl(), getBrowserContext());
	}

	public URL getWebApiUrl() throws MalformedURLException {
		return new URL(getBaseAppUrl(), getWebApi());
	}

	public URL getVersionApiUrl() throws MalformedURLException {
		return new URL(getBaseAppUrl(), getVersionApi());
	}

	public URL getWoundDocumentApiUrl() throws MalformedURLException {
		return new URL(getBaseAppUrl(), getWoundDocumentApi());
	}

	public URL getOrderDocumentApiUrl() throws MalformedURLException {
		return new URL(getBaseAppUrl(), getOrderDocumentApi());
	}

	public URL getPatientApiUrl() throws MalformedURLException {
		return new URL(getBaseAppUrl(), getPatientApi());
	}

	public URL getDoctorApiUrl() throws MalformedURLException {
		return new URL(getBaseAppUrl(), getDoctorApi());
	}

	public URL getInstituteApiUrl() throws MalformedURLException {
		return new URL(getBaseAppUrl(), getInstituteApi());
	}

	public URL getServerUrl() throws MalformedURLException {
		return new URL(getBaseAppUrl(), getServer());
	}
}
