/*
 * Adapts the async HTTP client's text callbacks to a jdeferred promise. Subclasses resolve
 * mDeferred from the response string. Both failure callbacks log the throwable and reject the
 * promise with it.
 */
package de.ralvono.android.aoe.api;

import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.jdeferred.impl.DeferredObject;

/**
 * Text response handler that rejects its deferred on failure
 *
 * @param <D> type the deferred resolves with
 */
public abstract class AbstractApiTextResponseHandler<D>
        extends TextHttpResponseHandler {

    public static final String TAG = "AbstractApi"; //NON-NLS

    /**
     * Settled only once: either by a subclass on success or by a failure callback.
     */
    public DeferredObject<D, Throwable, Void> mDeferred;

    public AbstractApiTextResponseHandler() {
        mDeferred = new DeferredObject<>();
    }

    /**
     * The status code and body are not passed on; callers only receive the throwable.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.e(TAG, throwable.getLocalizedMessage(), throwable);
        mDeferred.reject(throwable);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
        Log.e(TAG, throwable.getLocalizedMessage(), throwable);
        mDeferred.reject(throwable);
    }
}
