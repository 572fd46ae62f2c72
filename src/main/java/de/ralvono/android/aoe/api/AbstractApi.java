/*
 * Base of a client for a remote server that logs users in, asks for a device id, checks endpoint
 * versions and syncs ORMLite-stored models up and down over a blocking loopj HTTP client. A
 * subclass registers named endpoints in initEndpoints and supplies the session, user model class
 * and database helper class. Each request method looks its endpoint up by name, builds a JSON body
 * or form parameters, sends it and returns the promise of a deferred that the response handler
 * settles. Last-sync timestamps, the per-database device id and stored sync errors live in the
 * "api" shared preferences, and a sync date only moves forward after its request resolved true.
 * Exceptions thrown inside a request method's try block are passed to the handler's failure
 * callbacks, so they surface as a rejected promise rather than a thrown exception.
 */
package de.ralvono.android.aoe.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.LongSparseArray;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import de.ralvono.android.aoe.db.AbstractDatabaseHelper;
import de.ralvono.android.aoe.exception.DatabaseConnectionException;
import de.ralvono.android.aoe.exception.EndpointException;
import de.ralvono.android.aoe.exception.LoginException;
import de.ralvono.android.aoe.exception.SyncException;
import de.ralvono.android.aoe.model.AbstractApiDocumentModel;
import de.ralvono.android.aoe.model.AbstractApiDocumentModelWithFile;
import de.ralvono.android.aoe.model.AbstractApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;
import de.ralvono.android.aoe.model.AbstractFile;
import de.ralvono.android.aoe.model.AbstractUserModel;
import de.ralvono.android.aoe.model.SyncDirty;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.Api;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;
import de.ralvono.android.aoe.util.ApiJsonSerializer;
import de.ralvono.android.aoe.util.DeviceInfo;
import de.ralvono.android.aoe.util.Hash;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST API
 */
@EBean
public abstract class AbstractApi<S extends AbstractSession<U, D>, U extends AbstractUserModel,
		D extends AbstractDatabaseHelper> {

	public static final String TAG = "AbstractApi";

	/**
	 * Preference file that holds last-sync dates, the device id under "<dbName>_deviceUUID" and
	 * sync-error lists under keys starting with "sync_errors_"; clearApiSharedPref wipes all of
	 * these together.
	 */
	protected static final String API_SHARED_PREF_NAME = "api";
	/**
	 * Separate preference file that clearAllApiSyncErrorSharedPref clears as a whole;
	 * appendSyncErrorSharedPref writes its lists into API_SHARED_PREF_NAME, not into this file.
	 */
	protected static final String API_SYNC_ERRORS_SHARED_PREF_NAME = "api_syncerrors";
	protected static final String API_SHARED_PREF_KEY_DEVICE_UUID = "deviceUUID";
    /**
     * Milliseconds, as the loopj client takes them: 300 * 1000 = 300000 ms (five minutes) to wait
     * for a response, and below 30 * 1000 = 30000 ms (thirty seconds) to connect.
     */
    protected static final int DEFAULT_RESPONSE_TIMEOUT = 300 * 1000;
    protected static final int DEFAULT_CONNECTION_TIMEOUT = 30 * 1000;
    protected static final String CONTENT_TYPE_JSON = "application/json";


    /**
     * Paths appended to an endpoint's base URL through getUrlExternalForm.
     */
    protected static final String API_PATH_REQUEST_DEVICE_UUID = "requestUniqueDeviceId";
    protected static final String API_PATH_VERSIONS = "versions";
    protected static final String API_PATH_LOGIN = "login";

    /**
     * Keys used inside the JSON bodies; DATA_DATA also names the form parameter that carries the
     * whole serialized body in the form-posting methods, so the server reads JSON from one form
     * field.
     */
    protected static final String DATA_OS_VERSION = "osVersion";
    protected static final String DATA_DEVICE_TYPE = "type";
    protected static final String DATA_DEVICE_UUID = "deviceUuid";
    protected static final String DATA_FILE_ID = "id";
    protected static final String DATA_LAST_SYNC_DATE = "lastSyncDate";
    protected static final String DATA_DATA = "data";
    protected static final String DATA_NAME = "name";
    protected static final String DATA_TYPES = "types";
    protected static final String DATA_CLIENT_DATE = "clientDate";
    protected static final String DATA_OBJECT_ID = "id";
    protected static final String DATA_REMOTE_IDS = "remoteIds";
    protected static final String DATA_SUCCESS = "success";

    /**
     * Values for the device type key of requestDeviceUuid, chosen by DeviceInfo.isTablet.
     */
    protected static final String DEVICE_TYPE_PHONE = "android_phone";
    protected static final String DEVICE_TYPE_TABLET = "android_tablet";

    @RootContext
    protected Context mContext;
    /**
     * Built in onAfterInject as a SyncHttpClient, so each call on it blocks the calling thread
     * until the response handler has run; the promises returned by the request methods are
     * therefore already settled when those methods return.
     */
    protected AsyncHttpClient mClient;
    /**
     * Cookies the server sets are kept in preferences and sent with later requests, also after the
     * app restarts.
     */
    protected PersistentCookieStore mCookieStore;

    /**
     * Endpoints by name, filled by the subclass's initEndpoints through addEndpoint and read by
     * getEndpoint and apiVersionCheck.
     */
    protected HashMap<String, Endpoint> mEndpointMap = new HashMap<>();

    /**
     * AndroidAnnotations calls this once injection is finished; it only forwards to the
     * overridable onAfterInject.
     */
    @AfterInject
    protected void internalAfterInject() {
        onAfterInject();
    }

    /**
     * Registers endpoints first, then builds the client; an override must call this, or mClient
     * and mCookieStore stay null and the first request throws a NullPointerException.
     */
    protected void onAfterInject() {
        initEndpoints();
		mCookieStore = new PersistentCookieStore(mContext);
        mClient = new SyncHttpClient();
        mClient.setCookieStore(mCookieStore);
        mClient.setEnableRedirects(true);
        // Zero retries, so a failed request goes straight to onFailure; the 2000 ms pause between
        // retries therefore never applies.
        mClient.setMaxRetriesAndTimeout(0, 2000);
        // Defaults come from the overridable getters, so a subclass changes them for good by
        // overriding those, while setTimeouts changes them only until resetTimeouts.
        mClient.setResponseTimeout(getResponseTimeout());
        mClient.setConnectTimeout(getConnectionTimeout());
    }

	/**
	 * Must register every endpoint the subclass uses through addEndpoint; it runs before the HTTP
	 * client exists, so it must not send requests.
	 */
	abstract protected void initEndpoints();

	/**
	 * Source of the database, DAOs, credentials, REST auth header, database name and current user
	 * for the methods below.
	 */
	abstract protected S getSession();

	abstract protected Class<U> getUserModelClass();

	abstract protected String getLoginEndpointName();

	abstract protected String getApiVersionEndpointName();

    /**
     * Passing true lets running requests be interrupted as well as queued ones dropped.
     */
    public void cancelAllRequests() {
        mClient.cancelAllRequests(true);
    }

    protected int getResponseTimeout() {
        return DEFAULT_RESPONSE_TIMEOUT;
    }

    protected int getConnectionTimeout() {
        return DEFAULT_CONNECTION_TIMEOUT;
    }

    /**
     * Sets the response and connection timeouts of the client {@link #mClient}.
     */
    public void setTimeouts(int alternativeResponseTimeout, int alternativeConnectionTimeout){
        // The new values stay on the shared client for every later request of this instance until
        // resetTimeouts puts back the getter values.
        mClient.setResponseTimeout(alternativeResponseTimeout);
        mClient.setConnectTimeout(alternativeConnectionTimeout);
    }

    /**
     * @see #setTimeouts(int, int)
     */
    public void resetTimeouts(){
        setTimeouts(getResponseTimeout(), getConnectionTimeout());
    }

    /**
     * A second call with the same key replaces the earlier endpoint without warning.
     */
    protected void addEndpoint(String key, Endpoint endpoint) {
        mEndpointMap.put(key, endpoint);
    }

    /**
     * An unknown name throws EndpointException; the request methods call this inside their try
     * block, so there the exception becomes a rejected promise via the handler.
     */
    protected Endpoint getEndpoint(String key) throws EndpointException {
        Endpoint endpoint = mEndpointMap.get(key);
        if (endpoint == null) {
            throw new EndpointException(key);
        }
        return endpoint;
    }

    /**
     * DAOs are obtained from the session per model class and always use Long ids.
     */
    protected <T> Dao<T, Long> getDao(Class<T> clazz) {
        return getSession().getDao(clazz, mContext);
    }

    /**
     * Opens the session's database on first use, so callers get a helper even when nothing opened
     * the database yet.
     */
    protected D getDatabaseHelper() {
        D helper = getSession().getDatabaseHelper();
        if (helper == null) {
            getSession().openDatabase(mContext);
            helper = getSession().getDatabaseHelper();
        }
        return helper;
    }

    protected abstract Class<D> getDatabaseHelperClass();

    /**
     * Only loginRest reads this; a subclass that calls loginRest must override it, because this
     * RuntimeException is caught there and turned into a rejected login promise.
     */
    protected String getRestLoginEndpointName() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Reads OpenHelperManager's private static usage counter by reflection and calls releaseHelper
     * that many times, bringing the count to zero so the shared helper is let go before login
     * validates the database. Example: a count of 2 leads to two releases. If reflection fails,
     * the counter stays Integer.MIN_VALUE and the loop runs zero times, leaving any open helper as
     * it is.
     */
    private void checkForPendingDatabaseConnections() throws DatabaseConnectionException {
        int instanceCount = Integer.MIN_VALUE;
        try {
            Field instanceCountField = OpenHelperManager.class.getDeclaredField("instanceCount");
            instanceCountField.setAccessible(true);
            instanceCount = instanceCountField.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < instanceCount; i++) {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Opens the database with the session password through a new helper and releases it at once;
     * when opening throws, the helper is still released, the database file and the api preferences
     * are deleted, and false is returned.
     */
    private boolean checkIfDatabaseIsValid() {
        boolean passwordOk = false;
        try {
            D helper = OpenHelperManager.getHelper(mContext, getDatabaseHelperClass());
            helper.getWritableDatabase(getSession().getDBPassword());
            OpenHelperManager.releaseHelper();
            passwordOk = true;
        } catch (Exception e) {
            OpenHelperManager.releaseHelper();
            Log.e(TAG, "Invalid password for database", e);
            resetLocalDatabase();
        }
        return passwordOk;
    }

    /**
     * Reacts if DB Exception occur and deletes database content, because database is invalid
     */
    private void resetLocalDatabase() {
        // Deleting the database makes the stored sync dates and device id meaningless, which is
        // why the api preferences are wiped right after.
        mContext.deleteDatabase(getSession().getDBName());
        clearApiSharedPref();
    }

    /**
     * Logs in against the JSON REST login endpoint with username, password, lifeTime and
     * lifeTimeRefresh in the body, and resolves with the saved user; it rejects with a
     * LoginException on status 401 and with the failure's throwable otherwise.
     */
    public Promise<U, Throwable, Void> loginRest(final String username, final String password, final int lifeTime, final boolean lifeTimeRefresh) {
        prepareLooper();

        DeferredObject<U, Throwable, Void> deferred = new DeferredObject<>();
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A 401 delivered as success is still treated as rejected credentials.
                if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    reject(new LoginException(LoginException.Reason.CREDENTIALS_REJECTED));
                } else {
                    try {
                        S session = getSession();
                        // The database has to be open before the DAO and the user lookup below can
                        // work.
                        session.openDatabase(mContext);
                        Dao<U, Long> userDao = getDao(getUserModelClass());
                        // Looks the user up by the response's id field through findExistingUser; a
                        // new instance is built only when none is stored.
                        U user = findExistingUser(response.getLong(DATA_OBJECT_ID), username);
                        if (user == null) {
                            try {
                                user = getUserModelClass().newInstance();
                                user.remoteId = response.getLong(DATA_OBJECT_ID);
                                user.passwordHash = Hash.sha256(password);
                                updateUserByRestLoginResponse(user, response);
                            } catch (InstantiationException e) {
                                Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                            } catch (IllegalAccessException e) {
                                Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                            }
                        }

                        // Runs for found and new users alike, so a stored user gets the hash of
                        // the password just used and fresh fields from the response before saving.
                        user.passwordHash = Hash.sha256(password);
                        updateUserByRestLoginResponse(user, response);
                        // The session keeps the access_token value of the body; a missing key
                        // throws JSONException, which the catch below turns into a rejection.
                        session.setRestAuthToken(response.getString("access_token"));

                        // createOrUpdate inserts a new user or updates the existing row with the
                        // same id.
                        userDao.createOrUpdate(user);
                        deferred.resolve(user);

                    } catch (Exception e) {
                        // Any exception while handling the body goes to the string failure
                        // overload with status 500, so the promise is rejected with that
                        // exception.
                        onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, new Header[0], e.getLocalizedMessage(), e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Each failure overload maps status 401 to CREDENTIALS_REJECTED and otherwise
                // passes the throwable on unchanged.
                reject(statusCode == HttpStatus.SC_UNAUTHORIZED ? new LoginException(LoginException.Reason.CREDENTIALS_REJECTED) : throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                reject(statusCode == HttpStatus.SC_UNAUTHORIZED ? new LoginException(LoginException.Reason.CREDENTIALS_REJECTED) : throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                reject(statusCode == HttpStatus.SC_UNAUTHORIZED ? new LoginException(LoginException.Reason.CREDENTIALS_REJECTED) : throwable);
            }

            // Shared by every outcome, so each rejection is logged before the deferred is
            // rejected.
            private void reject(Throwable throwable) {
                Log.e(TAG, throwable.getLocalizedMessage(), throwable);
                deferred.reject(throwable);
            }
        };

        try {
            StringWriter writer = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(writer);
            // Example body:
            // {"username":"u","password":"p","lifeTime":3600,"lifeTimeRefresh":true}.
            jsonWriter.beginObject();
            jsonWriter.name("username").value(username);
            jsonWriter.name("password").value(password);
            jsonWriter.name("lifeTime").value(lifeTime);
            jsonWriter.name("lifeTimeRefresh").value(lifeTimeRefresh);
            jsonWriter.endObject();
            StringEntity stringEntity = new StringEntity(writer.toString());

            // The endpoint lookup sits inside the try, so a missing endpoint or the default
            // getRestLoginEndpointName exception rejects the promise through the handler.
            mClient.post(mContext,
                    getEndpoint(getRestLoginEndpointName()).getUrlExternalForm(API_PATH_LOGIN), stringEntity,
                    CONTENT_TYPE_JSON,
                    responseHandler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, responseHandler);
        }

        return deferred.promise();
    }

    /*
     * Sets the user's fields from the REST login response.
     */
    protected void updateUserByRestLoginResponse(U user, JSONObject response) throws JSONException {
        // Subclasses extend this to copy more fields from the response; it runs before the user is
        // saved, and a missing username key throws JSONException, which rejects the login.
        user.username = response.getString("username");
    }

    /**
     * loopj response handlers need a Looper on the calling thread; Looper.prepare throws a
     * RuntimeException when the thread already has one, which is swallowed so this can be called
     * before every request.
     */
    public void prepareLooper() {
        // prepare if not all ready prepared
        try {
            Looper.prepare();
        } catch (RuntimeException e) {
            // Already called
        }
    }

    /**
     * Used on login to find the stored user by its remote id. Should be overridden if the remote id
     * does not identify the local user.
     */
    protected U findExistingUser(Object remotePrimaryKey, String username) {
        // Looks the stored user up by remote id alone; the username argument is ignored here and
        // is there for overrides. The cast needs the key to be a Long object; any other boxed type
        // throws ClassCastException.
        return Api.ormLiteModelByRemoteId(getDao(getUserModelClass()), (long) remotePrimaryKey, null);
    }

    /**
     * Form login: posts j_username and j_password plus any extra form fields, and resolves with
     * the deserialized and saved user. A null extraParams map adds nothing.
     */
    public Promise<U, Throwable, Void> login(String username, String password, Map<String, String> extraParams) {
        prepareLooper();

        RequestParams requestParams = new RequestParams();
        requestParams.add("j_username", username);
        requestParams.add("j_password", password);
        if (extraParams != null) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                requestParams.add(entry.getKey().toString(), entry.getValue().toString());
            }
        }

        DeferredObject<U, Throwable, Void> deferred = new DeferredObject<>();
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The body's success flag decides between storing the user and mapping the
                    // first error code; a missing success key throws and ends up as a rejection.
                    if (response.getBoolean("success")) {
                        // Order matters: pending helpers are released first so the validity check
                        // opens the database on its own, and a database that cannot be opened with
                        // the session password is deleted before openDatabase runs.
                        checkForPendingDatabaseConnections();
                        checkIfDatabaseIsValid();

                        S session = getSession();
                        session.openDatabase(mContext);
                        Dao<U, Long> userDao = getDao(getUserModelClass());
                        // Deserializes the user object; the anonymous handler decides whether a
                        // stored user is updated or a new one is built.
                        U user = ApiJsonDeserializer.readObject(response.getJSONObject("user").toString(), getUserModelClass(),
                                new ApiJsonDeserializer.ApiJsonDeserializerHandler<U>(getSession()) {


                                    @Override
                                    public U findExisting(Object remotePrimaryKey) {
                                        return findExistingUser(remotePrimaryKey, username);
                                    }

                                    @Override
                                    public U createNewInstance(Object remotePrimaryKey) {
                                        U model = null;
                                        try {
                                            model = getUserModelClass().newInstance();
                                            // The remote key must arrive as a Long object; casting
                                            // any other boxed type throws ClassCastException, and
                                            // an instantiation error leaves the model null.
                                            model.remoteId = (long) remotePrimaryKey;
                                            model.passwordHash = Hash.sha256(password);
                                        } catch (InstantiationException e) {
                                            Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                                        } catch (IllegalAccessException e) {
                                            Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                                        }
                                        return model;
                                    }
                                }, null, null);
                        // Set again because a stored user found by findExisting did not pass
                        // through createNewInstance.
                        user.passwordHash = Hash.sha256(password);
                        userDao.createOrUpdate(user);
                        deferred.resolve(user);
                    } else {
                        // Only the first entry of the errors array is read; its code picks the
                        // LoginException reason: one value means rejected credentials, six
                        // consecutive values mean no permission, and anything else an unknown
                        // error code.
                        final int code = response.getJSONArray("errors").getJSONObject(0).getInt("code");
                        switch (code) {
                            case 3000:
                                reject(new LoginException(LoginException.Reason.CREDENTIALS_REJECTED));
                                break;
                            case 3001:
                            case 3002:
                            case 3003:
                            case 3004:
                            case 3005:
                            case 3006:
                                reject(new LoginException(LoginException.Reason.NO_PERMISSION));
                                break;
                            default:
                                reject(new LoginException(LoginException.Reason.UNKNOWN_ERROR_CODE));
                                break;
                        }
                    }
                } catch (Exception e) {
                    onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, new Header[0], e.getLocalizedMessage(), e);
                }
            }

            // Unlike loginRest, every failure here rejects with the raw throwable, whatever the
            // status code.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                reject(throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                reject(throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                reject(throwable);
            }

            private void reject(Throwable throwable) {
                Log.e(TAG, throwable.getLocalizedMessage(), throwable);
                deferred.reject(throwable);
            }
        };

        try {
            mClient.post(
                    getEndpoint(getLoginEndpointName()).getUrlExternalForm(API_PATH_LOGIN),
                    requestParams, responseHandler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, responseHandler);
        }

        return deferred.promise();
    }

    /**
     * Asks the server for a device id by posting data={"type":...,"osVersion":...}; on success it
     * stores the id for the current database and resolves true, and on a false success flag it
     * rejects with NOT_SUCCESSFUL.
     */
    public Promise<Boolean, Throwable, Void> requestDeviceUuid(String endpointName) {
        prepareLooper();

        RequestParams requestParams = new RequestParams();
        AbstractApiJsonResponseHandler<Boolean> responseHandler = new AbstractApiJsonResponseHandler<Boolean>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getBoolean(DATA_SUCCESS)) {
                        String uniqueUuid = response.getString(DATA_DEVICE_UUID);
                        // Stored per database name, so each database keeps its own device id.
                        AbstractApi.this.setDeviceUuid(uniqueUuid);
                        mDeferred.resolve(true);
                    } else {
                        mDeferred.reject(new SyncException(SyncException.Reason.NOT_SUCCESSFUL));
                    }
                } catch (JSONException e) {
                    onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, new Header[0], e.getLocalizedMessage(), e);
                }
            }
        };

        try {
            StringWriter writer = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.beginObject();
            jsonWriter.name(DATA_DEVICE_TYPE);
            // Tablet or phone is decided by DeviceInfo; the chosen value is written right after
            // the name.
            if (DeviceInfo.isTablet(mContext))
                jsonWriter.value(DEVICE_TYPE_TABLET);
            else
                jsonWriter.value(DEVICE_TYPE_PHONE);
            jsonWriter.name(DATA_OS_VERSION).value(DeviceInfo.osVersion());
            jsonWriter.endObject();
            requestParams.add(DATA_DATA, writer.toString());
            writer.close();

            mClient.post(
                    getEndpoint(endpointName).getUrlExternalForm(API_PATH_REQUEST_DEVICE_UUID),
                    requestParams, responseHandler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, responseHandler);
        }
        // The handler's own deferred backs the returned promise, so the handler decides how it
        // resolves.
        return responseHandler.mDeferred.promise();
    }

    /**
     * Wait until request is done, but only if deviceUuid does not exist yet
     *
     * @param deviceEndPoint The endpoint where Devices are located
     */
    public void requestDeviceUuidAndWait(String deviceEndPoint) {
        // Requests only when no id is stored for this database, under the same key as
        // getDeviceUuid; otherwise the method returns at once without a request.
        SharedPreferences pref = mContext.getSharedPreferences(API_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String key = getSession().getDBName() + "_" + API_SHARED_PREF_KEY_DEVICE_UUID;
        String deviceUUID = pref.getString(key, null);
        if (deviceUUID == null) {
            Promise<Boolean, Throwable, Void> deviceUuidRequestPromise = requestDeviceUuid(deviceEndPoint);
            try {
                // waitSafely blocks until the promise is settled either way; a rejection leaves no
                // id stored and is not reported to the caller.
                deviceUuidRequestPromise.waitSafely();
            } catch (InterruptedException e) {
                Log.e(getClass().getName(), e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Fetches the server's list of API names and versions and checks every endpoint that carries
     * an API name against it.
     */
    public Promise<ApiVersionCheckResult, Throwable, Void> apiVersionCheck() {
        prepareLooper();

        AbstractApiJsonResponseHandler<ApiVersionCheckResult> responseHandler = new AbstractApiJsonResponseHandler<ApiVersionCheckResult>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                boolean apiDeactivate = false;
                boolean apiShutdown = false;

                try {
                    // For each endpoint with an API name, the array is scanned for an entry with
                    // the same name and the same version. Example: an endpoint with name "a" and
                    // version "2" against [{"name":"a","version":"1"}] finds nothing, so
                    // apiDeactivate becomes true and the scan stops. A match whose shutdown key
                    // holds a non-null value sets apiShutdown and the scan goes on. Endpoints
                    // without an API name are skipped.
                    Set<String> keySet = mEndpointMap.keySet();
                    iterate:
                    for (String key : keySet) {
                        Endpoint endpoint = mEndpointMap.get(key);
                        if (endpoint.mApiName != null) {
                            JSONObject api = null;
                            for (int i = 0; i < response.length(); i++) {
                                api = response.getJSONObject(i);
                                String apiName = api.getString("name");
                                String apiVersion = api.getString("version");
                                if (apiName.equals(endpoint.mApiName) && apiVersion.equals(endpoint.mApiVersion)) {
                                    break;
                                }
                                // Cleared on every miss, so after the inner loop api is non-null
                                // only when the loop broke on a match.
                                api = null;
                            }
                            if (api == null) {
                                apiDeactivate = true;
                                // Stops checking further endpoints; apiShutdown keeps whatever
                                // earlier endpoints set before the miss.
                                break iterate;
                            } else if (!api.isNull("shutdown")) {
                                apiShutdown = true;
                            }
                        }
                    }

                    mDeferred.resolve(new ApiVersionCheckResult(apiDeactivate, apiShutdown));

                } catch (JSONException e) {
                    // An entry without a name or version key throws JSONException, which rejects
                    // the promise with it.
                    e.printStackTrace();
                    mDeferred.reject(e);
                }
            }
        };

        try {
            // A POST without a body to the versions path of the version endpoint.
            mClient.post(
                    getEndpoint(getApiVersionEndpointName()).getUrlExternalForm(API_PATH_VERSIONS),
                    responseHandler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, responseHandler);
        }
        return responseHandler.mDeferred.promise();
    }

    /*
     * REST
     */

    private static String handleException(Exception e) {
        // Falls back to a message naming the exception class when none is given, so the callers
        // can call getBytes on the result.
        String msg = e.getLocalizedMessage();
        if (msg == null) {
            msg = "Exception '" + e.getClass().getSimpleName() + "' does not provide a localized message";
        }
        Log.e(TAG, msg, e);
        return msg;
    }

    private static void handleExceptionWithResponseHandler(Exception e, JsonHttpResponseHandler responseHandler) {
        String msg = handleException(e);
        // Uses the byte-array failure callback with status 500 and the message as body, so the
        // error reaches the same failure callbacks a failed HTTP request would.
        responseHandler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, new Header[0], msg.getBytes(), e);
    }

    /**
     * Same handling for text-based handlers.
     */
    private static void handleExceptionWithResponseHandler(Exception e, TextHttpResponseHandler responseHandler) {
        String msg = handleException(e);
        responseHandler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, new Header[0], msg.getBytes(), e);
    }

    /**
     * Joins with the separator and no trailing one: {a, b, c} with "," gives "a,b,c", an empty set
     * gives "" and a null set gives null. The order is the set's iteration order.
     */
    public static String joinRestFields(Set<String> fieldSet, String separator) {
        String result = null;
        if (fieldSet != null) {
            StringBuilder sb = new StringBuilder();
            Iterator<String> iterator = fieldSet.iterator();
            if (iterator.hasNext())
                sb.append(iterator.next());
            while (iterator.hasNext())
                sb.append(separator).append(iterator.next());
            result = sb.toString();
        }
        return result;
    }

    /**
     * Asks only for the class's REST fields by sending them comma-joined as the fields query
     * parameter, then delegates to the full overload.
     */
    public <T> Promise<Boolean, Throwable, Void> requestRestPost(String endpointName, String url, Class<T> clazz, T instance, ApiJsonSerializer.ApiJsonSerializerHandler<T> serializerHandler, AbstractApiModelRestResponseHandler<T> responseHandler) {
        Set<String> fields = ApiJsonDeserializer.getRestFields(clazz);
        RequestParams params = new RequestParams();
        params.put("fields", joinRestFields(fields, ","));
        return requestRestPost(endpointName, url, clazz, params, instance, serializerHandler, responseHandler);
    }

    /**
     * Serializes the instance as the JSON body, tells the handler which object it belongs to, and
     * posts it with the session's REST auth header to the endpoint URL with params as query
     * string.
     */
    public <T> Promise<Boolean, Throwable, Void> requestRestPost(String endpointName, String url, Class<T> clazz, RequestParams params, T instance, ApiJsonSerializer.ApiJsonSerializerHandler<T> serializerHandler, AbstractApiModelRestResponseHandler<T> responseHandler) {
        prepareLooper();

        try {
            StringWriter writer = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(writer);
            ApiJsonSerializer.writeObject(jsonWriter, instance, serializerHandler, null);
            StringEntity stringEntity = new StringEntity(writer.toString());

            // Set before sending, because the blocking post calls the handler before it returns.
            responseHandler.setObject(instance);
            String extUrlForm = getEndpoint(endpointName).getUrlExternalForm(url);
            // getUrlWithQueryString with true encodes the URL and appends params as its query
            // string.
            mClient.post(mContext, AsyncHttpClient.getUrlWithQueryString(true, extUrlForm, params), getSession().createRestAuthHeader(), stringEntity,
                    CONTENT_TYPE_JSON,
                    responseHandler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, responseHandler);
        }

        return responseHandler.mDeferred.promise();
    }

    /**
     * Uploads the file as a multipart part named file, with the session's REST auth header and
     * params as query string, and resolves through the given handler.
     */
    public <T> Promise<Boolean, Throwable, Void> requestRestFileUpload(final String endpointName, final String url, Class<T> clazz, RequestParams params, final T instance, File file, final AbstractApiModelRestResponseHandler<T> responseHandler) {
        try {
            // The MIME type comes from the path's extension: a path ending in .jpg gives jpg and,
            // when the platform knows it, image/jpeg; with no known type the part is added with
            // the builder's default content type.
            String ext = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
            String mimeType = null;
            if (ext != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            if (mimeType != null) {
                builder.addBinaryBody("file", file, ContentType.create(mimeType), file.getName());
            } else {
                builder.addBinaryBody("file", file);
            }

            HttpEntity httpEntity = builder.build();

            responseHandler.setObject(instance);
            String extUrlForm = getEndpoint(endpointName).getUrlExternalForm(url);
            // The content type argument is null because the multipart entity carries its own,
            // boundary included.
            mClient.post(mContext, AsyncHttpClient.getUrlWithQueryString(true, extUrlForm, params), getSession().createRestAuthHeader(), httpEntity,
                    null,
                    responseHandler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, responseHandler);
        }

        return responseHandler.mDeferred.promise();
    }

    /**
     * A GET with the session's REST auth header and params as query string; the
     * FileResponseHandler receives the downloaded temporary file.
     */
    public <T> Promise<Boolean, Throwable, Void> requestRestFileDownload(String endpointName, String url, Class<T> clazz, RequestParams params, final T instance, final File file, final FileResponseHandler fileResponseHandler) {
        try {
            String extUrlForm = getEndpoint(endpointName).getUrlExternalForm(url);
            mClient.get(mContext, AsyncHttpClient.getUrlWithQueryString(true, extUrlForm, params), getSession().createRestAuthHeader(), null, fileResponseHandler);
        } catch (Exception e) {
            String msg = handleException(e);
            // Calls the handler's byte-array failure callback directly, which loopj's file handler
            // forwards to its file failure callback, deleting the temporary file and rejecting.
            fileResponseHandler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, new Header[0], msg.getBytes(), e);
        }

        return fileResponseHandler.mDeferred.promise();
    }

    /**
     * Same as the full requestRestPost, but sent as PUT.
     */
    public <T> Promise<Boolean, Throwable, Void> requestRestPut(String endpointName, String url, Class<T> clazz, RequestParams params, T instance, ApiJsonSerializer.ApiJsonSerializerHandler<T> serializerHandler, AbstractApiModelRestResponseHandler<T> responseHandler) {
        prepareLooper();

        try {
            StringWriter writer = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(writer);
            ApiJsonSerializer.writeObject(jsonWriter, instance, serializerHandler, null);
            StringEntity stringEntity = new StringEntity(writer.toString());

            responseHandler.setObject(instance);
            String extUrlForm = getEndpoint(endpointName).getUrlExternalForm(url);
            mClient.put(mContext, AsyncHttpClient.getUrlWithQueryString(true, extUrlForm, params), getSession().createRestAuthHeader(), stringEntity,
                    CONTENT_TYPE_JSON,
                    responseHandler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, responseHandler);
        }

        return responseHandler.mDeferred.promise();
    }

    public <T> Promise<Boolean, Throwable, Void> requestRestDelete(String endpoint, String url, Class<T> clazz, RequestParams params, T instance) {
        throw new RuntimeException("No implemented");
    }

    /**
     * A GET where params go to the client as request params, instead of being encoded into the URL
     * beforehand as in the POST and PUT variants.
     */
    public <T> Promise<Boolean, Throwable, Void> requestRestGetObject(String endpoint, String url, Class<T> clazz, RequestParams params, T instance, AbstractApiModelRestResponseHandler<T> responseHandler) {
        prepareLooper();

        try {
            responseHandler.setObject(instance);
            String extUrlForm = getEndpoint(endpoint).getUrlExternalForm(url);
            mClient.get(mContext, extUrlForm, getSession().createRestAuthHeader(), params, responseHandler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, responseHandler);
        }

        return responseHandler.mDeferred.promise();
    }

    public <T> Promise<Boolean, Throwable, Void> requestRestGetList(String endpoint, String url, Class<T> clazz, RequestParams params, AbstractApiModelRestResponseHandler<T> responseHandler) {
        throw new RuntimeException("No implemented");
    }

    /**
     * A plain form POST without session credentials or auth header; the caller's handler settles
     * the returned promise.
     */
    public Promise requestSimpleData(String endpoint, String url, RequestParams params, AbstractApiJsonResponseHandler responseHandler) {
        prepareLooper();

        try {
            String extUrlForm = getEndpoint(endpoint).getUrlExternalForm(url);
            mClient.post(extUrlForm, params, responseHandler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, responseHandler);
        }

        return responseHandler.mDeferred.promise();
    }

    /*
     * DOWNLOAD
     */

    public <T> Promise<Boolean, Throwable, Void> downloadList(String endpoint, String url, Class<T> clazz, List<Long> remoteIds, boolean withUser, AbstractApiModelResponseHandler<T> responseHandler) {
        // Without a sync name, sync errors reported by the handler are not stored.
        return downloadList(endpoint, url, clazz, remoteIds, withUser, responseHandler, null);
    }

    /**
     * Downloads a list of one model type since the last successful sync of this endpoint and url.
     * The data form field holds {"lastSyncDate":...,"remoteIds":[...],"clientDate":...} next to
     * the session's credential params.
     */
    public <T> Promise<Boolean, Throwable, Void> downloadList(final String endpoint, final String url, Class<T> clazz, List<Long> remoteIds, boolean withUser, AbstractApiModelResponseHandler<T> responseHandler, String syncName) {
        prepareLooper();

        RequestParams params = getSession().createUserCredentialsRequestParams();
        Long lastSyncDate = getLastSyncDate(endpoint, url, withUser);

        try {
            StringWriter writer = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.beginObject();
            jsonWriter.name(DATA_LAST_SYNC_DATE).value(lastSyncDate);
            // writeRemoteIds writes straight into the underlying writer, outside JsonWriter's
            // bookkeeping, so the comma before it is added by hand; JsonWriter still writes its
            // own comma before clientDate because it counts the earlier lastSyncDate entry.
            writer.write(",");
            ApiJsonSerializer.writeRemoteIds(writer, DATA_REMOTE_IDS, remoteIds);
            jsonWriter.name(DATA_CLIENT_DATE).value(new Date().getTime());
            jsonWriter.endObject();
            params.add(DATA_DATA, writer.toString());
            writer.close();

            // Must happen before the post, because the blocking client delivers errors while the
            // post runs.
            checkStoreSyncErrors(syncName, responseHandler);

            // Taken before sending, so anything that changes while the request runs falls after
            // the stored date and is covered by the next sync.
            final long newSyncDate = new Date().getTime();
            // The date is saved only when the promise resolves with true; false or a rejection
            // keeps the old date, so the next call asks for the same range again.
            responseHandler.mDeferred.promise().done(new DoneCallback<Boolean>() {
                @Override
                public void onDone(Boolean result) {
                    if (result) {
                        setLastSyncDate(endpoint, url, newSyncDate, withUser);
                    }
                }
            });
            String extUrlForm = getEndpoint(endpoint).getUrlExternalForm(url);
            mClient.post(extUrlForm, params, responseHandler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, responseHandler);
        }

        return responseHandler.mDeferred.promise();
    }

    /**
     * Installs a handler that appends reported errors to the preferences under syncName, only when
     * a name is given and the caller has not set a handler of its own.
     */
    private void checkStoreSyncErrors(final String syncName, AbstractApiModelResponseHandler responseHandler) {
        if (syncName != null && responseHandler.getStoreSyncErrorHandler() == null) {
            responseHandler.setStoreSyncErrorHandler(new StoreSyncErrorsHandler() {

                @Override
                public void storeSyncErrors(List<SyncError> syncErrors) {
                    appendSyncErrorSharedPref(syncName, syncErrors);
                }
            });
        }
    }

    public <T> Promise<Boolean, Throwable, Void> downloadObject(String endpoint, String url, Class<T> clazz, Long remoteId, boolean withUser, AbstractApiModelResponseHandler<T> responseHandler) {
        return downloadObject(endpoint, url, clazz, remoteId, withUser, responseHandler, null);
    }

    /**
     * Sends {"clientDate":...,"id":remoteId}; no sync date is read or written here.
     */
    public <T> Promise<Boolean, Throwable, Void> downloadObject(String endpoint, String url, Class<T> clazz, Long remoteId, boolean withUser, AbstractApiModelResponseHandler<T> responseHandler, String syncName) {
        prepareLooper();

        RequestParams params = getSession().createUserCredentialsRequestParams();

        try {
            StringWriter writer = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.beginObject();
            jsonWriter.name(DATA_CLIENT_DATE).value(new Date().getTime());
            jsonWriter.name(DATA_OBJECT_ID).value(remoteId);
            jsonWriter.endObject();
            params.add(DATA_DATA, writer.toString());
            writer.close();

            checkStoreSyncErrors(syncName, responseHandler);

            String extUrlForm = getEndpoint(endpoint).getUrlExternalForm(url);
            mClient.post(extUrlForm, params, responseHandler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, responseHandler);
        }

        return responseHandler.mDeferred.promise();
    }

    public <T> Promise<Boolean, Throwable, Void> downloadSimpleObject(String endpoint, String url, Class<T> clazz, boolean withUserId, AbstractApiModelResponseHandler<T> responseHandler) {
        return downloadSimpleObject(endpoint, url, clazz, withUserId, responseHandler, null);
    }

    /**
     * The body holds only clientDate next to the credential params, and no sync date is kept.
     */
    public <T> Promise<Boolean, Throwable, Void> downloadSimpleObject(String endpoint, String url, Class<T> clazz, boolean withUserId, AbstractApiModelResponseHandler<T> responseHandler, String syncName) {
        prepareLooper();

        RequestParams params = getSession().createUserCredentialsRequestParams();

        try {
            StringWriter writer = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.beginObject();
            jsonWriter.name(DATA_CLIENT_DATE).value(new Date().getTime());
            jsonWriter.endObject();
            params.add(DATA_DATA, writer.toString());
            writer.close();

            checkStoreSyncErrors(syncName, responseHandler);

            String extUrlForm = getEndpoint(endpoint).getUrlExternalForm(url);
            mClient.post(extUrlForm, params, responseHandler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, responseHandler);
        }

        return responseHandler.mDeferred.promise();
    }

    /**
     * Downloads several types in one request:
     * {"types":[{"name":path,"data":{"lastSyncDate":...,"remoteIds":[...]}},
     * ...],"clientDate":...}. Only DownloadList entries carry remoteIds, and the multiple-response
     * handler hands each part to its element's own handler.
     */
    public Promise<Boolean, Throwable, Void> downloadMultiple(final String endpoint, final String url, final List<DownloadMultipleElement> downloadElements, String syncName) {
        RequestParams params = getSession().createUserCredentialsRequestParams();
        prepareLooper();
        DownloadMultipleApiResponseHandler handler = new DownloadMultipleApiResponseHandler(downloadElements);
        try {
            StringWriter writer = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(writer);

            jsonWriter.beginObject();

            jsonWriter.name(DATA_TYPES).beginArray();
            // Opened once for all entries that need their local remote ids.
            SQLiteDatabase db = getDatabaseHelper().getReadableDatabase(getSession().getDBPassword());

            for (DownloadMultipleElement downloadMultipleElement : downloadElements) {
                checkStoreSyncErrors(syncName, downloadMultipleElement.responseHandler);

                // Each element has its own sync date, keyed by the shared endpoint and the
                // element's path.
                Long lastSyncDate = getLastSyncDate(endpoint, downloadMultipleElement.path, downloadMultipleElement.withUser);

                jsonWriter.beginObject();
                jsonWriter.name(DATA_NAME).value(downloadMultipleElement.path);
                jsonWriter.name(DATA_DATA).beginObject();
                jsonWriter.name(DATA_LAST_SYNC_DATE).value(lastSyncDate);

                if (DownloadMultipleElement.DownloadMultipleElementType.DownloadList.equals(downloadMultipleElement.type)) {
                    // Without ids from the caller, all local remote ids of the type are sent,
                    // limited to the current user's rows for owner models.
                    if (downloadMultipleElement.remoteIds == null) {
                        List<Long> remoteIds;
                        if (AbstractApiModelWithOwner.class.isAssignableFrom(downloadMultipleElement.clazz)) {
                            remoteIds = Api.ormLiteAllRemoteIds(db, getDao(downloadMultipleElement.clazz), getSession().getUser().id, true);
                        } else {
                            remoteIds = Api.ormLiteAllRemoteIds(db, getDao(downloadMultipleElement.clazz), true);
                        }

                        // Same raw write with a manual comma as in downloadList; the caller-given
                        // branch below goes through JsonWriter, which adds its own comma.
                        writer.write(",");
                        ApiJsonSerializer.writeRemoteIds(writer, DATA_REMOTE_IDS, remoteIds);
                    } else {
                        // Remote ids given by the caller
                        ApiJsonSerializer.writeSimpleArrayWithName(jsonWriter, DATA_REMOTE_IDS, Long.class, downloadMultipleElement.remoteIds);
                    }
                }

                jsonWriter.endObject(); // data
                jsonWriter.endObject(); // type entry
            }
            jsonWriter.endArray(); // types

            jsonWriter.name(DATA_CLIENT_DATE).value(new Date().getTime());
            jsonWriter.endObject();

            params.add(DATA_DATA, writer.toString());
            writer.close();

            // One timestamp for every element, taken before the post.
            final long newSyncDate = new Date().getTime();
            handler.setOnDownloadMultipleItemSuccess(new DownloadMultipleItemSuccessListener() {

                @Override
                public void onDownloadMultipleItemSuccess(DownloadMultipleElement element) {
                    // Called for each element the handler reports as successful; only list
                    // elements move their date forward, so other types keep whatever date is
                    // stored.
                    if (DownloadMultipleElement.DownloadMultipleElementType.DownloadList.equals(element.type)) {
                        setLastSyncDate(endpoint, element.path, newSyncDate, element.withUser);
                    }
                }
            });
            String extUrlForm = getEndpoint(endpoint).getUrlExternalForm(url);
            mClient.post(extUrlForm, params, handler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, handler);
        }

        return handler.mDeferred.promise();
    }

    public <T extends AbstractApiModel> Promise<Boolean, Throwable, Void> downloadListForOrmLite(String endpoint, String url, Class<T> clazz, final OrmLiteDownloadListResponseHandler<T> downloadListResponseHandler) {
        return downloadListForOrmLite(endpoint, url, clazz, downloadListResponseHandler, null);
    }

    /**
     * Collects every local remote id of the type and delegates to downloadList.
     */
    public <T extends AbstractApiModel> Promise<Boolean, Throwable, Void> downloadListForOrmLite(String endpoint, String url, Class<T> clazz, final OrmLiteDownloadListResponseHandler<T> downloadListResponseHandler, String syncName) {
        List<Long> remoteIds;
        boolean withUserId = false;
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase(getSession().getDBPassword());
        // Owner models are limited to the session user's rows, the handler gets that user, and
        // withUserId makes the sync date key include the username.
        if (AbstractApiModelWithOwner.class.isAssignableFrom(clazz)) {
            downloadListResponseHandler.setUser(getSession().getUser());
            withUserId = true;
            remoteIds = Api.ormLiteAllRemoteIds(db, getDao(clazz), getSession().getUser().id, true);
        } else {
            remoteIds = Api.ormLiteAllRemoteIds(db, getDao(clazz), true);
        }

        return downloadList(endpoint, url, clazz, remoteIds, withUserId, downloadListResponseHandler, syncName);
    }

    public <T extends AbstractApiModel> Promise<Boolean, Throwable, Void> downloadListForOrmLite(String endpoint, String url, final Class<T> clazz, final ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        return downloadListForOrmLite(endpoint, url, clazz, deserializeHandler, null);
    }

    /**
     * Wraps a plain deserializer handler in a list handler whose onApiFailure does nothing, then
     * delegates.
     */
    public <T extends AbstractApiModel> Promise<Boolean, Throwable, Void> downloadListForOrmLite(String endpoint, String url, final Class<T> clazz, final ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler, String syncName) {
        OrmLiteDownloadListResponseHandler<T> responseHandler = new OrmLiteDownloadListResponseHandler<T>(getSession(), clazz, deserializeHandler) {
            @Override
            public void onApiFailure(JsonReader jsonReader, List<SyncError> syncErrors) {

            }
        };

        return downloadListForOrmLite(endpoint, url, clazz, responseHandler, syncName);
    }

    public <T extends AbstractApiDocumentModelWithFile, F extends AbstractFile> Promise<Boolean, Throwable, Void> syncDocumentWithFileForOrmLite(final String endpoint, String url, @Nullable List<Long> additionalRemoteIds, Class<T> clazz, final Class<F> fileClazz, BaseDocumentWithFileApiJsonSerializerHandler<T, F> serializerHandler, final SyncDocumentResponseHandler<T> syncDocumentResponseHandler) {
        return syncDocumentWithFileForOrmLite(endpoint, url, additionalRemoteIds, clazz, fileClazz, serializerHandler, syncDocumentResponseHandler, null);
    }

    /**
     * A null serializer handler is replaced by the base document-with-file handler built for
     * fileClazz and the session.
     */
    public <T extends AbstractApiDocumentModelWithFile, F extends AbstractFile> Promise<Boolean, Throwable, Void> syncDocumentWithFileForOrmLite(final String endpoint, String url, @Nullable List<Long> additionalRemoteIds, Class<T> clazz, final Class<F> fileClazz, BaseDocumentWithFileApiJsonSerializerHandler<T, F> serializerHandler, final SyncDocumentResponseHandler<T> syncDocumentResponseHandler, String syncName) {
        if (serializerHandler == null) {
            return syncDocumentForOrmLite(endpoint, url, additionalRemoteIds, clazz, new BaseDocumentWithFileApiJsonSerializerHandler<>(fileClazz, getSession()), syncDocumentResponseHandler, syncName);
        } else {
            return syncDocumentForOrmLite(endpoint, url, additionalRemoteIds, clazz, serializerHandler, syncDocumentResponseHandler, syncName);
        }
    }

    public <T extends AbstractApiDocumentModel> Promise<Boolean, Throwable, Void> syncDocumentForOrmLite(final String endpoint, String url, @Nullable List<Long> additionalRemoteIds, Class<T> clazz, BaseDocumentApiJsonSerializerHandler<T> serializerHandler, final SyncDocumentResponseHandler<T> syncDocumentResponseHandler) {
        return syncDocumentForOrmLite(endpoint, url, additionalRemoteIds, clazz, serializerHandler, syncDocumentResponseHandler, null);
    }

    /**
     * A document sync is a syncable-domain sync with a document serializer handler.
     */
    public <T extends AbstractApiDocumentModel> Promise<Boolean, Throwable, Void> syncDocumentForOrmLite(final String endpoint, String url, @Nullable List<Long> additionalRemoteIds, Class<T> clazz, BaseDocumentApiJsonSerializerHandler<T> serializerHandler, final SyncDocumentResponseHandler<T> syncDocumentResponseHandler, String syncName) {
        return syncSyncableDomainForOrmLite(endpoint, url, additionalRemoteIds, clazz, serializerHandler, syncDocumentResponseHandler, syncName);
    }

    public <T extends AbstractApiModelWithOwner> Promise<Boolean, Throwable, Void> syncSyncableDomainForOrmLite(final String endpoint, String url, @Nullable List<Long> additionalRemoteIds, Class<T> clazz, ApiJsonSerializer.ApiJsonSerializerHandler<T> serializerHandler, final SyncDomainResponseHandler<T> syncableResponseHandler) {
        return syncSyncableDomainForOrmLite(endpoint, url, additionalRemoteIds, clazz, serializerHandler, syncableResponseHandler, null);
    }

    /**
     * Two-way sync for owner models: sends the user's changed rows together with the known remote
     * ids and lets the response handler apply the reply; the user-scoped sync date advances only
     * on a true result.
     */
    public <T extends AbstractApiModelWithOwner> Promise<Boolean, Throwable, Void> syncSyncableDomainForOrmLite(final String endpoint, String url, @Nullable List<Long> additionalRemoteIds, Class<T> clazz, ApiJsonSerializer.ApiJsonSerializerHandler<T> serializerHandler, final SyncDomainResponseHandler<T> syncableResponseHandler, String syncName) {
        prepareLooper();

        RequestParams params = getSession().createUserCredentialsRequestParams();
        syncableResponseHandler.setUser(getSession().getUser());
        // Ids from the caller replace the local list rather than extend it; null means all of the
        // user's local remote ids.
        List<Long> remoteIds = additionalRemoteIds;
        if (remoteIds == null) {
            remoteIds = Api.ormLiteAllRemoteIds(getDatabaseHelper().getReadableDatabase(getSession().getDBPassword()), getDao(clazz), getSession().getUser().id, true);
        }
        final Long lastSyncDate = getLastSyncDate(endpoint, url, true);
        // The name of the array that carries the uploaded rows comes from the class's API
        // annotation.
        Api.ApiModelAnnotationCache cache = Api.getApiAnnotationCache(clazz);
        String arrayName = cache.getSerializeArrayName();
        // The same map goes to the serializer and to the response handler, so whatever writeObject
        // records while writing each row is visible when the reply is handled.
        HashMap<Class, LongSparseArray<Object>> changeCheckValueMap = new HashMap<>();
        // Document serializers get the very params object that is posted below.
        if (serializerHandler instanceof BaseDocumentApiJsonSerializerHandler) {
            ((BaseDocumentApiJsonSerializerHandler) serializerHandler).setRequestParams(params);
        }

        List<T> changedSinceLastSync;
        // SyncDirty models upload their dirty rows and the handler learns which ones were sent;
        // other models upload rows changed since lastSyncDate. Both queries are limited to the
        // session user.
        if (SyncDirty.class.isAssignableFrom(clazz)) {
            changedSinceLastSync = Api.ormLiteAllSyncDirty(getDao(clazz), getSession().getUser().id);
            syncableResponseHandler.setDirtyModels(changedSinceLastSync);
        } else {
            changedSinceLastSync = Api.ormLiteAllChangedSince(getDao(clazz), lastSyncDate, getSession().getUser().id);
        }
        syncableResponseHandler.setChangeCheckValueMap(changeCheckValueMap);

        try {
            StringWriter writer = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.beginObject();
            jsonWriter.name(DATA_LAST_SYNC_DATE).value(lastSyncDate);
            writer.write(",");
            ApiJsonSerializer.writeRemoteIds(writer, DATA_REMOTE_IDS, remoteIds);

            // Each changed row becomes {"data":{...}} in the array named by the annotation, for
            // example "items":[{"data":{...}},{"data":{...}}].
            jsonWriter.name(arrayName);
            jsonWriter.beginArray();
            for (T modelWithOwner : changedSinceLastSync) {
                jsonWriter.beginObject();
                jsonWriter.name(DATA_DATA);
                ApiJsonSerializer.writeObject(jsonWriter, modelWithOwner, serializerHandler, changeCheckValueMap);
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
            // deviceUuid is sent only once requestDeviceUuid has stored one for this database.
            if (getDeviceUuid() != null) {
                jsonWriter.name(DATA_DEVICE_UUID).value(getDeviceUuid());
            }
            jsonWriter.name(DATA_CLIENT_DATE).value(new Date().getTime());
            jsonWriter.endObject();
            params.add(DATA_DATA, writer.toString());
            writer.close();

            checkStoreSyncErrors(syncName, syncableResponseHandler);

            final long newSyncDate = new Date().getTime();
            syncableResponseHandler.mDeferred.promise().done(new DoneCallback<Boolean>() {
                @Override
                public void onDone(Boolean result) {
                    if (result) {
                        setLastSyncDate(endpoint, url, newSyncDate, true);
                    }
                }
            });

            String extUrlForm = getEndpoint(endpoint).getUrlExternalForm(url);
            mClient.post(extUrlForm, params, syncableResponseHandler);
        } catch (Exception e) {
            handleExceptionWithResponseHandler(e, syncableResponseHandler);
        }

        return syncableResponseHandler.mDeferred.promise();
    }

    /**
     * Downloads one file by remote id through a form POST with data={"id":remoteId} next to the
     * credential params.
     */
    public Promise<Boolean, Throwable, Void> downloadFile(String endpoint, String url, Long remoteId, FileResponseHandler fileResponseHandler) {
        prepareLooper();

        RequestParams params = getSession().createUserCredentialsRequestParams();

        try {
            StringWriter writer = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.beginObject();
            jsonWriter.name(DATA_FILE_ID).value(remoteId);
            jsonWriter.endObject();
            params.add(DATA_DATA, writer.toString());
            writer.close();

            String extUrlForm = getEndpoint(endpoint).getUrlExternalForm(url);
            mClient.post(extUrlForm, params, fileResponseHandler);
        } catch (Exception e) {
            // Errors here reject the deferred directly, without calling the handler's failure
            // callback.
            Log.e(TAG, e.getLocalizedMessage(), e);
            fileResponseHandler.mDeferred.reject(e);
        }

        return fileResponseHandler.mDeferred.promise();
    }

    /*
     * PREF
     */

    private long getLastSyncDate(String endpoint, String url, boolean withUserId) {
        // A key that was never written reads as 0.
        SharedPreferences pref = mContext.getSharedPreferences(API_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getLong(createLastSyncDateSharedPrefKeyName(endpoint, url, withUserId), 0);
    }

    private void setLastSyncDate(String endpoint, String url, long date, boolean withUserId) {
        SharedPreferences pref = mContext.getSharedPreferences(API_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background; the in-memory value is visible to the next
        // getLastSyncDate at once.
        pref.edit().putLong(createLastSyncDateSharedPrefKeyName(endpoint, url, withUserId), date).apply();
    }

    private String createLastSyncDateSharedPrefKeyName(String endpoint, String url, boolean withUserId) {
        return createLastSyncDateSharedPrefKeyNameWithUserId(endpoint, url, withUserId, withUserId ? getSession().getUsername() : null);
    }

    private String createLastSyncDateSharedPrefKeyNameWithUserId(String endpoint, String url, boolean withUserId, String username) {
        // Without user: "endpoint_url"; with user: "endpoint_url_username". Example: endpoint
        // main, url tasks and user u1 give "main_tasks_u1".
        return withUserId ? String.format("%s_%s_%s", endpoint, url, username) : String.format("%s_%s", endpoint, url);
    }

    /**
     * Device ids are kept per database name under "<dbName>_deviceUUID".
     */
    private String getDeviceUuid() {
        SharedPreferences pref = mContext.getSharedPreferences(API_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(getSession().getDBName() + "_" + API_SHARED_PREF_KEY_DEVICE_UUID, null);
    }

    private void setDeviceUuid(String deviceUuid) {
        SharedPreferences pref = mContext.getSharedPreferences(API_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putString(getSession().getDBName() + "_" + API_SHARED_PREF_KEY_DEVICE_UUID, deviceUuid).apply();
    }

    /**
     * commit writes synchronously, so dates, device ids and stored sync errors are all gone from
     * disk before this returns.
     */
    public void clearApiSharedPref() {
        mContext.getSharedPreferences(API_SHARED_PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * With withUserId, removes the sync dates of every user for this endpoint and url; otherwise
     * only the key without a user.
     */
    public void clearSpecificApiSharedPref(String endpoint, String url, boolean withUserId) {
        SharedPreferences pref = mContext.getSharedPreferences(API_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (withUserId) {

            Map<String, ?> allEntries = pref.getAll();

            // Built with withUserId false to get "endpoint_url", then the separator is appended,
            // so the prefix matches each user's suffix.
            String keyPrefix = createLastSyncDateSharedPrefKeyNameWithUserId(endpoint, url, false, null) + "_";
            List<String> removeableKeys = new ArrayList<>();
            // Matching keys are collected first and then removed through a single editor.
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                if (entry.getKey().startsWith(keyPrefix)) {
                    removeableKeys.add(entry.getKey());
                }
            }
            SharedPreferences.Editor editor = pref.edit();
            for (String key : removeableKeys) {
                editor.remove(key);
            }
            editor.commit();
        } else {
            String key = createLastSyncDateSharedPrefKeyNameWithUserId(endpoint, url, false, null);
            pref.edit().remove(key).commit();
        }
    }

    /**
     * Keeps the device id across the wipe; when none was stored, putting null leaves the key
     * absent.
     */
    public void clearApiSharedPrefIgnoreDeviceUuid() {
        String deviceUuid = getDeviceUuid();
        clearApiSharedPref();
        setDeviceUuid(deviceUuid);
    }

    /**
     * Read-modify-write: the stored list gets the new errors appended and is written back as JSON
     * with Gson.
     */
    public void appendSyncErrorSharedPref(String syncName, List<SyncError> errors) {
        List<SyncError> syncErrors = getStoredSyncErrors(syncName);
        syncErrors.addAll(errors);

        String syncErrorsToString = new Gson().toJson(syncErrors);

        String prefKeyName = createSyncErrorPrefKey(syncName);
        SharedPreferences pref = mContext.getSharedPreferences(API_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putString(prefKeyName, syncErrorsToString).apply();
    }

    /**
     * An absent or empty value gives a new empty list, so callers can append to the result.
     */
    public List<SyncError> getStoredSyncErrors(String syncName) {
        List<SyncError> syncErrors;
        String prefKeyName = createSyncErrorPrefKey(syncName);
        String value = mContext.getSharedPreferences(API_SHARED_PREF_NAME, Context.MODE_PRIVATE).getString(prefKeyName, "");

        if (value != null && !value.isEmpty()) {
            Type listType = new TypeToken<List<SyncError>>() {
            }.getType();
            syncErrors = new Gson().fromJson(value, listType);
        } else {
            syncErrors = new ArrayList<>();
        }

        return syncErrors;
    }

    /**
     * Clears the separate sync-error file and then each "sync_errors_" key in the main file;
     * createSyncErrorPrefKey("") yields that prefix.
     */
    public void clearAllApiSyncErrorSharedPref() {
        mContext.getSharedPreferences(API_SYNC_ERRORS_SHARED_PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        SharedPreferences pref = mContext.getSharedPreferences(API_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        for (String key : pref.getAll().keySet()) {
            if (key.startsWith(createSyncErrorPrefKey(""))) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public void clearApiSyncErrorSharedPref(String syncName) {
        String prefKeyName = createSyncErrorPrefKey(syncName);
        SharedPreferences pref = mContext.getSharedPreferences(API_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().remove(prefKeyName).apply();
    }

    /**
     * Example: sync name daily gives "sync_errors_daily"; a null name gives "sync_errors_null"
     * through string concatenation.
     */
    private String createSyncErrorPrefKey(String syncName) {
        return "sync_errors_" + syncName;
    }

    /**
     * Returns the stored errors whose type equals the class's API type name and whose clientId
     * equals the model's local id; the result is empty when nothing is stored or the class has no
     * type name.
     */
    public <T extends AbstractApiModel> List<SyncError> findSyncErrorsFromSharedPref(String syncName, Class<T> clazz, T model) {
        List<SyncError> allSyncErrors = getStoredSyncErrors(syncName);
        List<SyncError> foundSyncErrors;
        if (allSyncErrors.size() == 0) {
            foundSyncErrors = new ArrayList<>();
        } else {
            Api.ApiModelAnnotationCache apiAnnotationCache = Api.getApiAnnotationCache(clazz);
            String modelTypeName = null;
            if (apiAnnotationCache != null) {
                modelTypeName = apiAnnotationCache.getTypeName();
            }
            if (modelTypeName != null) {
                foundSyncErrors = new ArrayList<>();
                for (SyncError syncError : allSyncErrors) {
                    if (syncError.type != null && syncError.type.equals(modelTypeName)) {
                        if (model.id.equals(syncError.clientId)) {
                            foundSyncErrors.add(syncError);
                        }
                    }
                }
            } else {
                foundSyncErrors = new ArrayList<>();
            }
        }

        return foundSyncErrors;
    }

    /*
     * LISTENERS
     */
    public abstract class FileResponseHandler extends FileAsyncHttpResponseHandler {
        /**
         * Settled by the callbacks below and returned by the file request methods; it resolves
         * true only after onFileDownloadSuccess has run.
         */
        DeferredObject<Boolean, Throwable, Void> mDeferred = new DeferredObject<>();

        public FileResponseHandler(Context context) {
            super(context);
        }

        /**
         * Deletes the partial temporary file before logging and rejecting.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
            deleteFile(file);
            Log.e(TAG, throwable.getLocalizedMessage(), throwable);
            mDeferred.reject(throwable);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, File file) {
            // The temporary file is deleted right after onFileDownloadSuccess returns, so the hook
            // must copy or consume it before returning.
            if (file.exists() && file.canRead()) {
                onFileDownloadSuccess(file);
                deleteFile(file);
                mDeferred.resolve(true);
            } else {
                deleteFile(file);
                Log.e(TAG, "File didn't exist or we can't read the file");
                mDeferred.reject(new SyncException(SyncException.Reason.TODO_IMPLEMENT));
            }
        }

        protected void deleteFile(File tempFile) {
            if (tempFile.exists()) {
                boolean delete = tempFile.delete();
                if (!delete) {
                    Log.w(getClass().getName(), "File could not be removed");
                }
            }
        }

        abstract public void onFileDownloadSuccess(File tempFile);
    }

    public static abstract class OnApiVersionCheckListener {
        abstract public void onSuccess();

        abstract public void onFailure();
    }

    /**
     * mApiDeactivate: some named endpoint's name and version pair is missing from the server list;
     * mApiShutdown: a matching entry carried a non-null shutdown value.
     */
    public static class ApiVersionCheckResult {
        public boolean mApiDeactivate = false;
        public boolean mApiShutdown = false;

        ApiVersionCheckResult(boolean apiDeactivate, boolean apisShutdown) {
            this.mApiDeactivate = apiDeactivate;
            this.mApiShutdown = apisShutdown;
        }
    }

    /**
     * Deserializer handler for documents whose file field holds a nested file object read with its
     * own handler; other fields go straight to the base handler.
     */
    public abstract class BaseDocumentWithFileApiJsonDeserializerHandler<T extends AbstractApiDocumentModelWithFile, F extends AbstractFile, U extends AbstractUserModel> extends ApiJsonDeserializer.ApiJsonDeserializerHandler<T> {
        /**
         * mFileClazz is instantiated for new files, and mUser's id limits the lookup of stored
         * files by remote id.
         */
        Class<F> mFileClazz;
        U mUser;

        public BaseDocumentWithFileApiJsonDeserializerHandler(Class<F> fileClazz, S session, U user) {
            super(session);
            this.mUser = user;
            this.mFileClazz = fileClazz;
        }

        @Override
        public void deserializeChilds(JsonReader reader, Field field, AoeApiField aoeApiField, ApiJsonDeserializer.ReadContext readContext, List<ChangedData> changedDataList, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, ParseException, IllegalAccessException {
            // A JSON null for file is consumed and the method returns without calling super for
            // this field.
            if (field.getName().equals("file")) {
                JsonToken peek = reader.peek();
                if (peek.equals(JsonToken.NULL)) {
                    reader.skipValue();
                    return;
                }

                try {
                    // The nested read gets its own context, which is then registered in the
                    // parent's childContexts under the instance that was read.
                    ApiJsonDeserializer.ReadContext fileContext = new ApiJsonDeserializer.ReadContext("file", null);
                    AbstractFile file = ApiJsonDeserializer.readObject(reader, mFileClazz, new ApiJsonDeserializer.ApiJsonDeserializerHandler<F>(getSession()) {
                        @Override
                        public F findExisting(Object remotePrimaryKey) {
                            // Lookup by remote id is limited to mUser's files; the key must be a
                            // Long object or the cast throws ClassCastException.
                            return Api.ormLiteModelByRemoteId(AbstractApi.this.getDao(mFileClazz), (long) remotePrimaryKey, mUser.id);
                        }

                        @Override
                        public F findExistingByClientId(long clientId) {
                            return Api.ormLiteModelByClientId(AbstractApi.this.getDao(mFileClazz), clientId);
                        }

                        @Override
                        public F createNewInstance(Object remotePrimaryKey) {
                            F model = null;
                            try {
                                model = mFileClazz.newInstance();
                                model.remoteId = (long) remotePrimaryKey;
                            } catch (InstantiationException e) {
                                Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                            } catch (IllegalAccessException e) {
                                Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                            }
                            return model;
                        }
                    }, changedDataList, fileContext, changeCheckValueMap, null);

                    readContext.childContexts.put(fileContext.instance, fileContext);
                } catch (IllegalAccessException e) {
                    Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                } catch (InstantiationException e) {
                    Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                } catch (ParseException e) {
                    Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                }
            }
            // Runs for every field, file included after its nested read.
            super.deserializeChilds(reader, field, aoeApiField, readContext, changedDataList, changeCheckValueMap);
        }
    }
}
