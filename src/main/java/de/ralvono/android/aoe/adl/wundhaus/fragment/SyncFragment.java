/*
 * Screen that runs a data synchronization through a loader and reacts to the outcome.
 * createSyncLoader takes the sync type from the launching intent's "syncLoaderType" extra and
 * falls back to a full sync. onSyncResult sends the result either to onSyncSuccess, which finishes
 * the sync activity, or to onSyncFailure. onSyncFailure shows a dialog offering to repeat the sync
 * or finish, and reports the error to Crashlytics.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi;
import de.ralvono.android.aoe.adl.wundhaus.db.AdlDatabaseHelper;
import de.ralvono.android.aoe.adl.wundhaus.loader.SyncErrorDialog;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.api.PromiseResult;
import de.ralvono.android.aoe.fragment.AbstractSyncFragment;
import de.ralvono.android.aoe.loader.AbstractSynchronizationLoader;

import java.io.Serializable;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_sync)
public class SyncFragment extends AbstractSyncFragment<AdlApi, Session, AdlDatabaseHelper> {

    @Bean
    AdlApi mApi;

    @Bean
    Session mSession;

    /**
     * Loader id for the synchronization loader, returned by getLoaderId.
     */
    public static final int SYNC_LOADER_ID = 6400;

    @Override
    protected AdlApi getApi() {
        return mApi;
    }

    @Override
    protected AbstractSynchronizationLoader<AdlApi, Session, AdlDatabaseHelper> createSyncLoader(Bundle args) {
        Serializable serializableType = getActivity().getIntent().getSerializableExtra("syncLoaderType");

        // A missing extra falls back to FULL_SYNC. An extra of any other type makes the cast throw
        // ClassCastException.
        SynchronizationLoader.SyncType type = serializableType != null ? (SynchronizationLoader.SyncType) serializableType : SynchronizationLoader.SyncType.FULL_SYNC;
        SynchronizationLoader sync = SynchronizationLoader_.getInstance_(getActivity());
        sync.setSyncType(type);
        return sync;
    }

    @Override
    protected int getLoaderId() {
        return SYNC_LOADER_ID;
    }

    @Override
    protected Session getSession() {
        return mSession;
    }

    @Override
    protected boolean needSession() {
        return true;
    }

    @Override
    protected boolean withApiCheck() {
        return false;
    }

    @Override
    protected Bundle getLoaderBundle() {
        Bundle syncBundle = new Bundle();
        // Forwards the intent's "SyncType" string to the loader; it is null when the extra is
        // absent.
        syncBundle.putString("SyncType", getActivity().getIntent().getStringExtra("SyncType"));

        return syncBundle;
    }

    @Override
    protected boolean showResultToast() {
        // Returning false makes onSyncSuccess skip the toast.
        return false;
    }

    @Override
    protected void onSyncResult(PromiseResult<Boolean, Throwable> result) {
        // Counts as success only when the promise is done and its result is true. For example, a
        // done result of false with no fail result leads to onSyncFailure with an
        // IllegalStateException.
        boolean success = result.isDone() && result.getDoneResult();

        if (success) {
            onSyncSuccess();

        } else {
            Throwable failure = result.getFailResult();
            // Makes sure onSyncFailure never gets a null throwable, since both the dialog and the
            // crash logging use it.
            onSyncFailure(failure != null ? failure : new IllegalStateException("Synchronization did not complete successfully"));
        }
    }

    @Override
    protected void onSyncSuccess() {
        if (showResultToast()) {
            showToast(R.string.aoe_sync_success);
        }

        // A null throwable tells finishSyncActivity that the sync ended without error.
        finishSyncActivity(null);
    }

    private void showToast(final int resId) {
        final Activity activity = getActivity();
        // Posting through runOnUiThread lets showToast be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onSyncFailure(final Throwable throwable) {
        // The dialog's two actions either finish the activity, passing the error on, or start the
        // sync again.
        SyncErrorDialog dialog = new SyncErrorDialog(getActivity()) {
            @Override
            protected void onFinishActivity() {
                SyncFragment.this.finishSyncActivity(throwable);
            }

            @Override
            protected void onRepeat() {
                SyncFragment.this.repeatSync();
            }
        };
        dialog.show(throwable);

        if (mSession != null) {
            // The username is logged before the exception, so the crash report carries it.
            Crashlytics.log("Username: " + mSession.getUsername());
        }
        Crashlytics.logException(throwable);
    }

}
