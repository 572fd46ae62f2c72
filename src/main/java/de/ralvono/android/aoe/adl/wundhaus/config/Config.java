/*
 * Supplies the concrete parts for BaseConfig: the server protocol, host and port come from system
 * properties with fixed defaults, and each API has a constant path fragment.
 */
package de.ralvono.android.aoe.adl.wundhaus.config;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class Config extends BaseConfig {
	public final static boolean CRASHLYTICS_ACTIVE = true;

	@Override
	protected String getProtocol() {
		// The system properties point the app at another server, e.g. the stand-in on this machine.
		return System.getProperty("server.protocol", "https");
	}

	@Override
	protected String getHost() {
		return System.getProperty("server.host", "api.example");
	}

	@Override
	protected int getPort() {
		return Integer.getInteger("server.port", 443);
	}

	@Override
	public String getWebApi() {
		return "/webApi/v1/";
	}

	@Override
	protected String getVersionApi() {
		return "/api/";
	}

	@Override
	protected String getWoundDocumentApi() {
		return "/woundDocumentApi/v1/";
	}

	@Override
	protected String getOrderDocumentApi() {
		return "/orderDocumentApi/v1/";
	}

	@Override
	protected String getPatientApi() {
		return "/patientApi/v1/";
	}

	@Override
	protected String getDoctorApi() {
		return "/doctorApi/v1/";
	}

	@Override
	protected String getInstituteApi() {
		return "/instituteApi/v1/";
	}

	@Override
	protected String getServer() {
		return "/device/";
	}	

	@Override
	protected String getBrowserContext() {
		return "/";
	}	
}
