/*
 * Handles a REST response by handing the whole body to a subclass's onApiSuccess through a
 * JsonReader, with no success or error envelope. After onApiSuccess returns, the Boolean promise
 * resolves true unless a failure has already rejected it. Exceptions from onApiSuccess become a
 * 500 failure that rejects the promise with that exception.
 */
package de.ralvono.android.aoe.api;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.Api;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;

import java.io.StringReader;
import java.sql.SQLException;

import org.jdeferred.impl.DeferredObject;

/**
 * Provides a responsehandler for ApiJsonSerializer
 *
 * @param <T> Model type
 */
public abstract class AbstractApiModelRestResponseHandler<T>
        extends AbstractApiTextResponseHandler<Boolean> {

    /**
     * mObject starts null and only setObject changes it here. The deserializer handler is stored
     * for subclasses and is not used in this class.
     */
    AbstractSession mSession;
    Class<T> mClass;
    Api.ApiModelAnnotationCache mAoeApiModelCache;
    ApiJsonDeserializer.ApiJsonDeserializerHandler<T> mDeserializeHandler;
    T mObject;

    public AbstractApiModelRestResponseHandler(AbstractSession session, Class<T> clazz, ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        mSession = session;
        mClass = clazz;
        mDeferred = new DeferredObject<>();
        mAoeApiModelCache = Api.getApiAnnotationCache(mClass);
        mDeserializeHandler = deserializeHandler;
        mObject = null;
    }

    public void setObject(T object) {
        mObject = object;
    }

    protected Dao<SequenceModel, Long> getSequenceDao() {
        return getDao(SequenceModel.class);
    }

    /**
     * Returns null when the database helper throws SQLException.
     */
    protected <T> Dao<T, Long> getDao(Class<T> clazz) {
        Dao<T, Long> dao = null;
        try {
            dao = (Dao<T, Long>) mSession.getDatabaseHelper().getDao(clazz);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * String.valueOf turns a null exception message into the text "null" before it is passed on.
     */
    public void onSuccess(int statusCode, Header[] headers, final JsonReader mainReader) {
        try {
            onApiSuccess(mainReader);
        } catch (Exception ex) {
            onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, new Header[0], String.valueOf(ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * The raw body and the status are logged at error level on every successful response.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {
        Log.e("RESPONSE REST", response);
        Log.e("RESPONSE STATUS", "CODE:" + statusCode);

        JsonReader mainReader = new JsonReader(new StringReader(response));
        onSuccess(statusCode, headers, mainReader);

        // the deferred may already be rejected by a failing onApiSuccess
        if (mDeferred.isPending()) {
            mDeferred.resolve(true);
        }
    }

    /**
     * The error body is logged before the throwable. Both are logged, and then the promise is
     * rejected with the throwable.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.e(TAG, responseString);
        Log.e(TAG, throwable.getLocalizedMessage(), throwable);

        mDeferred.reject(throwable);
    }

    /**
     * A null body is logged as "null"; otherwise the bytes are decoded with the platform charset.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
        Log.e(TAG, responseBytes == null ? "null" : new String(responseBytes));
        Log.e(TAG, throwable.getLocalizedMessage(), throwable);
        mDeferred.reject(throwable);
    }

    /**
     * Handle json response in Gson JsonReader format
     *
     * @param data JsonReader pointer for the content
     * @throws Exception Thrown exceptions
     */
    public abstract void onApiSuccess(JsonReader data)
            throws Exception;

}
