/*
 * Loader that runs the API version check on its background thread, blocks until the promise from
 * getApi settles, and returns the outcome wrapped in a PromiseResult. A new check runs every time
 * loading starts.
 */
package de.ralvono.android.aoe.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import de.ralvono.android.aoe.api.AbstractApi;
import de.ralvono.android.aoe.api.PromiseResult;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public abstract class AbstractApiVersionCheckLoader<A extends AbstractApi> extends AsyncTaskLoader<PromiseResult<AbstractApi.ApiVersionCheckResult, Throwable>>
{
    public static final String TAG = "AoeAVCheckLoader";
    public static int API_VERSION_CHECK_LOADER_ID = 1002;

    public AbstractApiVersionCheckLoader(Context context)
    {
        super(context);
    }

    @Override
    public PromiseResult<AbstractApi.ApiVersionCheckResult, Throwable> loadInBackground()
    {
        final PromiseResult<AbstractApi.ApiVersionCheckResult, Throwable> promiseResult = new PromiseResult<>();
        // The done and fail callbacks copy whichever outcome the promise reaches into
        // promiseResult, so the returned object carries either the check result or the failure
        // cause.
        Promise promise = getApi().apiVersionCheck().done(new DoneCallback<AbstractApi.ApiVersionCheckResult>()
        {
            @Override
            public void onDone(AbstractApi.ApiVersionCheckResult apiVersionCheckResult)
            {
                promiseResult.onDone(apiVersionCheckResult);
            }
        }).fail(new FailCallback<Throwable>()
        {
            @Override
            public void onFail(Throwable throwable)
            {
                promiseResult.onFail(throwable);
            }
        });
        try
        {
            // Blocks until the promise resolves or rejects. If the wait is interrupted, a new
            // InterruptedException is recorded as the failure, so callers still receive a settled
            // result.
            promise.waitSafely();
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, e.getLocalizedMessage(), e);
            promiseResult.onFail(new InterruptedException());
        }
        return promiseResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStartLoading()
    {
        forceLoad();
    }

    protected abstract A getApi();
}
