/*
 * Loader that runs a data synchronisation chain built by the subclass in createSyncPipe and blocks
 * its background thread until the chain settles, returning true or the failure in a PromiseResult.
 * The default pipe objects let subclasses chain steps: a step that succeeds moves on with true,
 * and a failure passes along unchanged to the end of the chain.
 */
package de.ralvono.android.aoe.loader;

import android.content.Context;
import android.util.Log;

import de.ralvono.android.aoe.api.AbstractApi;
import de.ralvono.android.aoe.api.PromiseResult;
import de.ralvono.android.aoe.db.AbstractDatabaseHelper;
import de.ralvono.android.aoe.session.AbstractSession;

import org.androidannotations.annotations.EBean;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Data Synchronization Loader as abstract implementation.
 */
@EBean
public abstract class AbstractSynchronizationLoader<A extends AbstractApi, S extends AbstractSession, H extends AbstractDatabaseHelper>
        extends AbstractBaseAsyncTaskLoader<PromiseResult<Boolean, Throwable>, H>
{
    public static final String TAG = "AbstractSyncLoader";
    /**
     * A promise already resolved with true, shared by every use of DEFAULT_DONE_PIPE.
     */
    protected final Promise<Boolean, Throwable, Void> DEFAULT_DONE = new DeferredObject<Boolean, Throwable, Void>().resolve(true);
    /**
     * Ignores the incoming value and always continues with the resolved true promise.
     */
    protected final DonePipe<Boolean, Boolean, Throwable, Void> DEFAULT_DONE_PIPE = new DonePipe<Boolean, Boolean, Throwable, Void>()
    {
        @Override
        public Promise<Boolean, Throwable, Void> pipeDone(Boolean result)
        {
            return DEFAULT_DONE;
        }
    };
    /**
     * Rejects a new promise with the same throwable, so a failure keeps propagating down the
     * chain.
     */
    protected FailPipe<Throwable, Boolean, Throwable, Void> DEFAULT_FAIL_PIPE = new FailPipe<Throwable, Boolean, Throwable, Void>()
    {
        @Override
        public Promise<Boolean, Throwable, Void> pipeFail(Throwable result)
        {
            return new DeferredObject<Boolean, Throwable, Void>().reject(result);
        }
    };

    public AbstractSynchronizationLoader(Context context)
    {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PromiseResult internalLoadInBackground()
    {
        final PromiseResult<Boolean, Throwable> promiseResult = new PromiseResult<>();
        // This is built on the background thread after the base loader has taken the database
        // helper and run setupDaos, so pipe steps can use DAOs.
        Promise<Boolean, Throwable, Void> promise = createSyncPipe();
        promise.done(new DoneCallback<Boolean>()
        {
            @Override
            public void onDone(Boolean b)
            {
                promiseResult.onDone(b);
            }
        });
        promise.fail(new FailCallback<Throwable>()
        {
            @Override
            public void onFail(Throwable throwable)
            {
                promiseResult.onFail(throwable);
            }
        });

        try
        {
            // Waits for the whole chain. If interrupted, a new InterruptedException is recorded as
            // the failure.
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
        // Runs the base start handling first, then forces a new sync on every start.
        super.onStartLoading();
        forceLoad();
    }

    protected abstract A getApi();

    protected abstract S getSession();

    protected abstract Promise<Boolean, Throwable, Void> createSyncPipe();
}
