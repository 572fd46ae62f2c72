/*
 * Singleton API bean that plugs this app's types into AbstractApi. It names the user model,
 * database helper and session the base class works with, and registers eight named endpoints whose
 * URLs come from the injected Config. The endpoint name constants are the keys used both when
 * registering in initEndpoints and when requesting, as requestDeviceUuidAndWait does with the
 * device key. The generated AdlApi_ subclass sets Config and Session before its after-inject hook
 * runs.
 */
package de.ralvono.android.aoe.adl.wundhaus.api;

import android.util.Log;

import de.ralvono.android.aoe.adl.wundhaus.config.Config;
import de.ralvono.android.aoe.adl.wundhaus.db.AdlDatabaseHelper;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.api.AbstractApi;
import de.ralvono.android.aoe.api.Endpoint;

import java.net.MalformedURLException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class AdlApi extends AbstractApi<Session, UserModel, AdlDatabaseHelper> {
	public final static String WEB_ENDPOINT = "web";
	public final static String VERSION_ENDPOINT = "version";
	public final static String WOUND_DOCUMENT_ENDPOINT = "woundDocument";
	public final static String ORDER_DOCUMENT_ENDPOINT = "orderDocument";
	public final static String PATIENT_ENDPOINT = "patient";
	public final static String DOCTOR_ENDPOINT = "doctor";
	public final static String INSTITUTE_ENDPOINT = "institute";
	public final static String DEVICE_ENDPOINT = "device";

	@Bean
	Config mConfig;
	@Bean
	Session mSession;

	@Override
	protected Class<UserModel> getUserModelClass() {
		return UserModel.class;
	}

	@Override
	protected String getLoginEndpointName() {
		// The web endpoint also serves as the login endpoint.
		return WEB_ENDPOINT;
	}

	@Override
	protected String getApiVersionEndpointName() {
		return null;
	}

	@Override
	protected Class<AdlDatabaseHelper> getDatabaseHelperClass() {
		return AdlDatabaseHelper.class;
	}

	@Override
	protected Session getSession() {
		return mSession;
	}

	@Override
	protected void initEndpoints() {
		// All registrations share one try. A malformed URL stops the sequence at that point, so
		// endpoints after the failing one are not added and only a log entry records the failure.
		try {
			addEndpoint(WEB_ENDPOINT, new Endpoint(mConfig.getWebApiUrl()));
			addEndpoint(VERSION_ENDPOINT, new Endpoint(mConfig.getVersionApiUrl()));

			addEndpoint(WOUND_DOCUMENT_ENDPOINT, new Endpoint(mConfig.getWoundDocumentApiUrl()));
			addEndpoint(ORDER_DOCUMENT_ENDPOINT, new Endpoint(mConfig.getOrderDocumentApiUrl()));

			addEndpoint(PATIENT_ENDPOINT, new Endpoint(mConfig.getPatientApiUrl()));
			addEndpoint(DOCTOR_ENDPOINT, new Endpoint(mConfig.getDoctorApiUrl()));
			addEndpoint(INSTITUTE_ENDPOINT, new Endpoint(mConfig.getInstituteApiUrl()));

			addEndpoint(DEVICE_ENDPOINT, new Endpoint(mConfig.getServerUrl()));
		} catch (MalformedURLException ex) {
			Log.e(getClass().getName(), ex.getLocalizedMessage());
		}
	}

	public void requestDeviceUuidAndWait() {
		// prepareLooper runs first, before the inherited request is made against the device
		// endpoint key.
		prepareLooper();
		requestDeviceUuidAndWait(DEVICE_ENDPOINT);
	}
}
