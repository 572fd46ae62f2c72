/*
 * Runs a one-shot background check of the given API's version, stores its deactivate and shutdown
 * flags in private shared preferences, and reports the outcome to a client listener. startLoader
 * registers this object as the loader callbacks, onCreateLoader builds a loader that checks the
 * stored api, and onLoadFinished persists the flags. It then shows a dialog for deactivation,
 * which is checked first, or for shutdown, and calls the matching listener method only once that
 * dialog is dismissed; any other result goes straight to onResult. The loader is destroyed after
 * each result, so a later startLoader begins a new check.
 */
package de.ralvono.android.aoe.fragment.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.afollestad.materialdialogs.MaterialDialog;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.api.AbstractApi;
import de.ralvono.android.aoe.api.PromiseResult;
import de.ralvono.android.aoe.loader.AbstractApiVersionCheckLoader;

/**
 * Helper Class to check API-version
 */
public class ApiVersionChecker<A extends AbstractApi> implements LoaderManager.LoaderCallbacks<PromiseResult<AbstractApi.ApiVersionCheckResult, Throwable>>{

    public static final String TAG = "apiVersionCheck";
    /**
     * Preference file and keys under which onLoadFinished records the latest completed check; each
     * completed check overwrites both flags.
     */
    public static final String SHARED_PREFERENCES = "apiVersionCheck";
    public static final String SHARED_PREFERENCES_API_DEACTIVATE = "deactivate";
    public static final String SHARED_PREFERENCES_API_SHUTDOWN = "shutdown";
    Context mContext;
    LoaderManager mLoaderManager;
    OnVersionCheckListener mListener;
    A mApi;

    /**
     * Constructor
     * @param context context for dialog
     * @param api api to check version, must be an {@link de.ralvono.android.aoe.api.AbstractApi}
     * @param loaderManager of the hosting activity
     * @param listener client listener
     */
    public ApiVersionChecker(Context context, A api,
                             LoaderManager loaderManager, OnVersionCheckListener listener) {
        super();
        mContext = context;
        mApi = api;
        mLoaderManager = loaderManager;
        mListener = listener;
    }

    public void startLoader() {
        // initLoader reuses a loader already registered under this fixed id instead of calling
        // onCreateLoader, so two checkers sharing one LoaderManager would share one loader.
        Loader loader = mLoaderManager.initLoader(AbstractApiVersionCheckLoader.API_VERSION_CHECK_LOADER_ID, new Bundle(), this);
        loader.startLoading();
    }

    @Override
    public Loader<PromiseResult<AbstractApi.ApiVersionCheckResult, Throwable>> onCreateLoader(int id, Bundle args) {
        // The anonymous subclass makes the loader check the api given to the constructor.
        return new AbstractApiVersionCheckLoader<A>(mContext) {
            // overwrite the API getter
            @Override
            protected A getApi() {
                return mApi;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<PromiseResult<AbstractApi.ApiVersionCheckResult, Throwable>> loader, PromiseResult<AbstractApi.ApiVersionCheckResult, Throwable> data) {
        // Only a done result carries the flags; a failed check skips the preference write and
        // passes the failure result to onResult unchanged.
        if (data.isDone()) {
            // If both flags are true, only the deactivation dialog and onApiDeactivated run,
            // though both flags are still saved.
            boolean apiDeactivate = data.getDoneResult().mApiDeactivate;
            boolean apiShutdown = data.getDoneResult().mApiShutdown;
            // save data in shared preferences
            mContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(SHARED_PREFERENCES_API_DEACTIVATE, apiDeactivate)
                    .putBoolean(SHARED_PREFERENCES_API_SHUTDOWN, apiShutdown)
                    .commit();

            // notify activity
            if (apiDeactivate) {
                // The client is notified from the dismiss callback, so onApiDeactivated runs only
                // after the user closes the dialog, whichever way it is closed.
                showApiDeactivated(new OnAfterDialogListener() {
                    @Override
                    public void onAfterDialog(DialogInterface dialog) {
                        mListener.onApiDeactivated();
                    }
                });

            } else if (apiShutdown) {
                showApiShutdown(new OnAfterDialogListener() {
                    @Override
                    public void onAfterDialog(DialogInterface dialog) {
                        mListener.onApiShutdown();
                    }
                });
            } else {
                // notify activity: "normal" check result
                mListener.onResult(data);
            }
        } else {
            // notify activity: no check result
            mListener.onResult(data);
        }

        // Removing the finished loader stops initLoader in the next startLoader from handing back
        // this already-completed loader and its cached result.
        mLoaderManager.destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // don't care
    }

    /**
     * Shows a dialog whose only button is the cancel-style negative button; the listener runs on
     * any dismissal, not just on that button.
     */
    public void showApiDeactivated(final OnAfterDialogListener listener) {
        new MaterialDialog.Builder(mContext)
                .title(R.string.aoe_api_version_deactivated_title)
                .content(R.string.aoe_api_version_deactivated_msg)
                .negativeText(R.string.aoe_api_version_deactivated_cancel)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onAfterDialog(dialog);
                    }
                })
                .show();
    }


    /**
     * Same pattern as showApiDeactivated, but with a single positive confirm button.
     */
    public void showApiShutdown(final OnAfterDialogListener listener) {
        new MaterialDialog.Builder(mContext)
                .title(R.string.aoe_api_version_shutdown_title)
                .content(R.string.aoe_api_version_shutdown_msg)
                .positiveText(R.string.aoe_api_version_shutdown_ok_btn)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onAfterDialog(dialog);
                    }
                })
                .show();
    }

    /**
     * Simple listener to be executed after a dialog,
     * ie. after a confirmation dialog is confirmed
     */
    public interface OnAfterDialogListener {
        /**
         * Receives the dialog that was just dismissed.
         */
        void onAfterDialog(DialogInterface dialog);
    }

    /**
     * Interface definition for a client listener.
     */
    public interface OnVersionCheckListener {

        /**
         * Version check finished without deactivation or shutdown, or failed.
         */
        void onResult(PromiseResult<AbstractApi.ApiVersionCheckResult, Throwable> result);

        /**
         * API is deactivated.
         */
        void onApiDeactivated();

        /**
         * API is shut down.
         */
        void onApiShutdown();
    }
}
