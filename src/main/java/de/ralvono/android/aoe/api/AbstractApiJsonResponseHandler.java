/*
 * Adapts the async HTTP client's JSON callbacks to a jdeferred promise. Subclasses resolve
 * mDeferred on success. All three failure callbacks log the throwable and reject the promise with
 * it, so callers see the same result whether the error body was text, an object or an array.
 */
package de.ralvono.android.aoe.api;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON response handler that rejects its deferred on failure
 *
 * @param <D> type the deferred resolves with
 */
public abstract class AbstractApiJsonResponseHandler<D>
        extends JsonHttpResponseHandler {

    public static final String TAG = "AbstractApi"; //NON-NLS

    /**
     * Callers attach done/fail callbacks here. It is settled once, either by a subclass on success
     * or by one of the failure callbacks below.
     */
    public DeferredObject<D, Throwable, Void> mDeferred;

    public AbstractApiJsonResponseHandler() {
        mDeferred = new DeferredObject<>();
    }

    /**
     * The status code and error body are dropped; only the throwable reaches the promise.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.e(TAG, throwable.getLocalizedMessage(), throwable);
        mDeferred.reject(throwable);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.e(TAG, throwable.getLocalizedMessage(), throwable);
        mDeferred.reject(throwable);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        Log.e(TAG, throwable.getLocalizedMessage(), throwable);
        mDeferred.reject(throwable);
    }
}
