package de.ralvono.android.aoe.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.Toast;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.api.AbstractApi;
import de.ralvono.android.aoe.api.PromiseResult;
import de.ralvono.android.aoe.db.AbstractDatabaseHelper;
import de.ralvono.android.aoe.fragment.helper.ApiVersionChecker;
import de.ralvono.android.aoe.session.AbstractSession;

import org.androidannotations.annotations.EFragment;

/**
 * Runs a sync loader once and then finishes the host activity with a result intent describing
 * success or failure.
 */
@EFragment(resName = "fragment_sync")
public abstract class AbstractSyncFragment<A extends AbstractApi, S extends AbstractSession, H extends AbstractDatabaseHelper>
        extends AbstractBaseFragment<S> implements LoaderManager.LoaderCallbacks<PromiseResult<Boolean, Throwable>> {

    // Manager to handle api version issues
    private ApiVersionChecker mApiVersionCheck;

    // logging tag string
    public static final String TAG = "AbstractSyncFragment";

    // intent result msg for fail state
    public static final String INTENT_RESULT_DATA_FAIL = "failure";

    // intent result msg for success state
    public static final String INTENT_RESULT_DATA_SUCCESS = "success";

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        // Done check: sync. Failed check: failure with the check's fail result. Deactivated API:
        // finish with no throwable, which reports RESULT_OK. Shut-down API: sync anyway.
        ApiVersionChecker.OnVersionCheckListener listener = new ApiVersionChecker.OnVersionCheckListener() {

            @Override
            public void onResult(PromiseResult<AbstractApi.ApiVersionCheckResult, Throwable> result) {
                if(result.isDone()) {
                    internalSync();
                }
                else {
                    onSyncFailure(result.getFailResult());
                }
            }

            @Override
            public void onApiDeactivated() {
                finishSyncActivity(null);
            }

            @Override
            public void onApiShutdown() {
                internalSync();
            }
        };

        // sync() with the API check depends on this field, so it must not run before views are set
        // up.
        mApiVersionCheck = new ApiVersionChecker<>(getContext(), getApi(), getLoaderManager(), listener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts the sync through sync(), so the version check runs first when required.
        sync();
    }

    /**
     * Starts the sync of all already cached models to the server and back to the local datasource.
     * If {@link #withApiCheck()} is true an api version check runs first.
     */
    protected void sync() {
        if(withApiCheck()) {
            internalApiVersionCheck();
        }
        else {
            internalSync();
        }
    }

    protected void internalApiVersionCheck() {
        mApiVersionCheck.startLoader();
    }

    /**
     * Internal method that starts the sync loader
     */
    private void internalSync() {
        // Reuses a running loader with this id, or creates one through onCreateLoader when none
        // exists.
        getLoaderManager().initLoader(getLoaderId(), getLoaderBundle(), this);
    }

    /**
     * Creates a new sync loader with the current ID
     *
     * @param i loader id
     * @param bundle loader arguments
     * @return sync loader instance
     */
    @Override
    public Loader<PromiseResult<Boolean, Throwable>> onCreateLoader(int i, Bundle bundle) {
        return createSyncLoader(bundle);
    }

    /**
     * Loader Callback that is called if the sync loader has finished it's work
     *
     * @param loader sync loader current instance
     * @param result sync loader result to check the state
     * @see PromiseResult
     */
    @Override
    public void onLoadFinished(Loader<PromiseResult<Boolean, Throwable>> loader, PromiseResult<Boolean, Throwable> result) {
        Log.d(getClass().getSimpleName(), "on load finished");
        // The loader is destroyed before the result is handled. A later resume or repeatSync then
        // creates a new sync instead of redelivering this result.
        getLoaderManager().destroyLoader(getLoaderId());

        onSyncResult(result);
    }

    /**
     * Callback if the loader was reseted by the system
     *
     * @param loader sync loader current instance
     */
    @Override
    public void onLoaderReset(Loader<PromiseResult<Boolean, Throwable>> loader) {

    }

    /**
     * If true a toast is shown after a sync to tell the user the successful or
     * non successful result. The toast is shown by the success or failure methods.
     *
     * @return true if a toast pops up on each sync result.
     */
    protected boolean showResultToast() {
        return true;
    }

    /**
     * Handles the sync loaders result and handles
     * the done and failure case.
     *
     * @param result sync loader result that should be handle
     */
    protected void onSyncResult(PromiseResult<Boolean, Throwable> result) {
        boolean success = false;

        // Success needs a done result whose value is true. A done result of false also goes to
        // onSyncFailure.
        if(result.isDone() && result.getDoneResult()) {
            success = true;
        }

        if(success) {
            onSyncSuccess();
        }
        else {
            Throwable t = result.getFailResult();
            onSyncFailure(t != null ? t : new IllegalStateException("sync was not successful"));
        }
    }

    /**
     * This method is called after a sync was successful. Override this
     * method to handle this case in a correct manner
     */
    protected void onSyncSuccess() {
        Log.d(getClass().getSimpleName(), "onSyncSuccess");
        if(showResultToast()) {
            showToast(R.string.aoe_sync_success);
        }
        finishSyncActivity(null);
    }

    /**
     * This method is called if a sync has failed. Override this method to handle
     * the failure case.
     */
    protected void onSyncFailure(Throwable t) {
        Log.d(getClass().getSimpleName(), "onSyncFailure");
        if(showResultToast()) {
            showToast(R.string.aoe_sync_failure);
        }
        finishSyncActivity(t);
    }

    /**
     * Handles a toast creation process on the ui thread
     * @param stringId message that should popup
     */
    private void showToast(@StringRes final int stringId) {
        final Activity activity = getActivity();
        // Posted through the activity, so the toast is shown on the UI thread whichever thread
        // calls this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, stringId, Toast.LENGTH_SHORT)
                        .show();
            }
        });

    }

    /**
     * Repeat the sync process by starting the loader again
     */
    protected void repeatSync() {
        // Creates a fresh sync only because onLoadFinished destroyed the previous loader.
        getLoaderManager().initLoader(getLoaderId(), getLoaderBundle(), this);
    }

    /**
     * Finish the current activity instance and use the result extras for the parent
     * activity to see what's happen here.
     *
     * @param t the throwable what caused the error flow
     */
    protected void finishSyncActivity(Throwable t) {
        // Without an attached activity the result is dropped and nothing is finished.
        if(getActivity() != null) {
            Intent result = new Intent();

            // A null throwable means RESULT_OK with the success flag set. A non-null throwable is
            // stored as a Serializable extra with RESULT_CANCELED.
            if(t != null) {
                result.putExtra(INTENT_RESULT_DATA_FAIL, t);
                getActivity().setResult(Activity.RESULT_CANCELED, result);
            }
            else {
                result.putExtra(INTENT_RESULT_DATA_SUCCESS, true);
                getActivity().setResult(Activity.RESULT_OK, result);
            }

            getActivity().finish();
        }
    }

    /**
     * Getter of the current api instance to check the correct api version number with
     * the current application.
     *
     * @return the api instance
     */
    protected abstract A getApi();

    /**
     * Creates a sync loader which is used to synchronize the local and server data.
     *
     * @param bundle argument for the loaders
     * @return a new sync loader instance
     */
    protected abstract Loader<PromiseResult<Boolean, Throwable>> createSyncLoader(Bundle bundle);

    /**
     * Getter for the current loader id.  This id is managed by the calling activity to
     * hold it unique in the current app. This id is used to manage lifecycle states of the
     * loader automatically.
     *
     * @return loader id reference of the current instance
     */
    protected abstract int getLoaderId();

    /**
     * Condition if the sync process should start a version check with the api.
     * To handle old clients the result from this request should be used to decide if
     * the {@link #onSyncSuccess()} or {@link #onSyncFailure(Throwable)} method is
     * called.
     *
     * @return returns true if api version check is required
     * @see AbstractApi
     */
    protected abstract boolean withApiCheck();

    /**
     * Default null; the bundle is handed to createSyncLoader.
     */
    protected Bundle getLoaderBundle() {
        return null;
    }
}
