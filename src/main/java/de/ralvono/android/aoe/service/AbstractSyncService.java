package de.ralvono.android.aoe.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.util.Log;

import de.ralvono.android.aoe.api.AbstractApi;
import de.ralvono.android.aoe.api.PromiseResult;
import de.ralvono.android.aoe.exception.SyncException;
import de.ralvono.android.aoe.session.AbstractSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.androidannotations.annotations.EService;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Sync Service to create application background thread for synchronization with a server via a api Implementation
 *
 */
@EService
public abstract class AbstractSyncService<A extends AbstractApi, S extends AbstractSession> extends Service {

    public static final String TAG = "SyncService";

    /**
     * One already resolved promise shared by all instances. jdeferred runs done callbacks added to
     * it immediately.
     */
    protected static final Promise<Boolean, Throwable, Void> DEFAULT_DONE = new DeferredObject<Boolean, Throwable, Void>().resolve(true);

    /**
     * Ignores the incoming result and always continues with true.
     */
    protected static final DonePipe<Boolean, Boolean, Throwable, Void> DEFAULT_DONE_PIPE =
            new DonePipe<Boolean, Boolean, Throwable, Void>() {
                @Override
                public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                    return DEFAULT_DONE;
                }
            };

    /**
     * Passes the original Throwable on as a new rejected promise, so downstream fail callbacks see
     * it unchanged.
     */
    protected static FailPipe<Throwable, Boolean, Throwable, Void> DEFAULT_FAIL_PIPE =
            new FailPipe<Throwable, Boolean, Throwable, Void>() {
                @Override
                public Promise<Boolean, Throwable, Void> pipeFail(Throwable result) {
                    return new DeferredObject<Boolean, Throwable, Void>().reject(result);
                }
            };

    /**
     * Shared, already rejected with CANCELED. Fail callbacks added to it run immediately.
     */
    protected static Promise<Boolean, Throwable, Void> DEFAULT_CANCEL_PROMISE =
            new DeferredObject<Boolean, Throwable, Void>().reject(new SyncException(SyncException.Reason.CANCELED));

    /**
     * Created at the start of each startSync and nulled by onProcessResult. The callbacks
     * null-check it because a late callback can arrive after that.
     */
    protected PromiseResult<Boolean, Throwable> promiseResult = null;

    /**
     * Cancel the current running service and should not do any type of persisting and will be
     * stopped
     */
    private volatile boolean _isCanceled = false;

    /**
     * Future to handle the service process from gui
     */
    protected Future syncTaskFuture = null;

    /**
     * Returns if the service is canceled
     */
    protected boolean isCanceled() {
        return _isCanceled;
    }

    /**
     * Sets the flag that the service is canceled
     */
    protected void cancelService() {
        this._isCanceled = true;
    }

    /**
     * Processes the service in a separate thread
     */
    protected void processInBackground() {
        // onStartCommand runs on the main thread, so the sync is moved onto its own worker thread.
        final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();

        Runnable syncRunnable = new Runnable() {
            @Override
            public void run() {
                startSync();
            }
        };

        // cancel(true) interrupts a previous run before its handle is replaced, so only one future
        // is tracked.
        if (syncTaskFuture != null) {
            syncTaskFuture.cancel(true);
        }

        _isCanceled = false;
        syncTaskFuture = threadPoolExecutor.submit(syncRunnable);
        threadPoolExecutor.shutdown();
    }

    /**
     * Is called when sync should be started.
     * <p/>
     * This method call promise {@link #createSyncPipe()} and waits until promise is solved <b>save
     * waiting</b> and calls after that {@link #onProcessResult(PromiseResult)} and than calls {@link
     * #onFinish()}
     * <p/>
     * If overriding this method you must optional call {@link #onProcessResult(PromiseResult)} and
     * must call the super {@link #onFinish()}
     */
    protected void startSync() {
        // The result is reset on the worker thread. The cancel flag is reset in processInBackground
        // before the sync is submitted.
        promiseResult = new PromiseResult<Boolean, Throwable>();

        // Create the sync pipe that should include all requests and handles the persitence of responses
        Promise<Boolean, Throwable, Void> promise = createSyncPipe();
        // If createSyncPipe returned an already settled promise, these callbacks fire at once.
        promise.done(new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                // Sets the result state if not null
                if (promiseResult != null) {
                    promiseResult.onDone(result);
                }
            }
        });
        promise.fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                // Sets the result state if not null
                if (promiseResult != null) {
                    promiseResult.onFail(result);
                }
            }
        });

        // Blocks the worker until the pipe settles. An interrupt from syncTaskFuture.cancel(true)
        // lands in the catch.
        try {
            // Saves wait
            promise.waitSafely();
        }
        catch (InterruptedException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            // An interrupt is recorded as a failure. onProcessResult and onFinish still run
            // afterwards.
            promiseResult.onFail(new InterruptedException());
        }

        // Call process result with current state result
        onProcessResult(promiseResult);

        // Finish this service
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onFinish();
            }
        });
    }

    protected abstract S getSession();

    protected abstract A getApi();

    /**
     * Must creates the synchronize promise pipeline code
     *
     * @return Returns the pipline promise for synchronizing
     */
    protected abstract Promise<Boolean, Throwable, Void> createSyncPipe();

    /**
     * Finishes this service
     */
    @MainThread
    protected void onFinish() {
        Log.d(getClass().getSimpleName(), "onFinish stopSelf");

        // A null handle tells onStartCommand that no sync is running.
        syncTaskFuture = null;

        // Stop the service will be destroyed and the code will quit
        stopSelf();
    }

    /**
     * Do not call super of this method <b>{@link #onFinish()}</b> when overriding and you must call
     * promiseResult.done(true) or promiseResult.fail(exception) optional and set must set
     * promiseResult to null and make guard clauses and additional code
     *
     * @param promiseResult result object that holds information about success and the result object
     */
    protected void onProcessResult(PromiseResult<Boolean, Throwable> promiseResult) {
        // The default only drops the result. Overrides must null it as well, so that late
        // callbacks skip it.
        this.promiseResult = null;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Started service only; binding returns no binder.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(getClass().getSimpleName(), "onStartCommand canceled => " + _isCanceled);

        // Cancel service was not executed or the service is already canceled
        if (_isCanceled == false) {
            // A start with the extra cancel=true requests cancellation. Any other start requests a
            // sync.
            if (intent.getExtras() != null && intent.getExtras().getBoolean("cancel", false)) {
                // Set first, so a running sync can see it through isCanceled().
                _isCanceled = true;

                // Service is not running
                if (syncTaskFuture == null) {
                    Log.d(getClass().getSimpleName(), "onStartCommand cancel service and service not running");

                    // Stop the service call destroy(unbind)
                    stopSelf();
                }
                else {
                    Log.d(getClass().getSimpleName(), "onStartCommand cancel service and service is running");

                    // Service is running call onCancel
                    onCancel();
                }
            }
            // Call start command and try to start sync process in separate thread
            else {
                // Service is not running
                if (syncTaskFuture == null) {
                    Log.d(getClass().getSimpleName(), "onStartCommand processInBackground");

                    // Starts a sync only when none is running. Starts that arrive while one runs
                    // are ignored.
                    processInBackground();
                }
                else {
                    Log.d(getClass().getSimpleName(), "onStartCommand already running");
                }
            }
        }
        // Cancel service was triggered or the service is already canceled
        else {
            // Service is not running
            if (syncTaskFuture == null) {
                // Once canceled, later starts only stop an idle service. They never start a new
                // sync.
                Log.d(getClass().getSimpleName(), "onStartCommand already canceled service and service not running");

                // Stop the service call destroy(unbind)
                stopSelf();
            }
            else {
                Log.d(getClass().getSimpleName(), "onStartCommand already canceled service and waiting for finished");
            }
        }

        // The system does not restart the service after it is killed, so onStartCommand never gets
        // a null intent from a restart. An interrupted sync must be started again.
        return START_NOT_STICKY;
    }

    /**
     * Called when Stop Service was called, service will stop after all dependencies are resolved
     * and callback are processed
     */
    protected void onCancel() {
        // clear the queue and cancel all request callbacks
        getApi().cancelAllRequests();

        // The running pipe is left to settle on its own. startSync then still calls
        // onProcessResult and onFinish.
        Log.d(getClass().getSimpleName(), "onCancel");
    }

    @Override
    public void onDestroy() {
        Log.d(getClass().getSimpleName(), "onDestroy");

        // Stop current synchronize process
        if (syncTaskFuture != null) {
            // Interrupts the worker blocked in waitSafely.
            syncTaskFuture.cancel(true);
            syncTaskFuture = null;
        }

        super.onDestroy();
    }
}
