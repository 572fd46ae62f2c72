/*
 * Keeps the app-wide signed-in session and a one-shot pending-sync request. setShouldSync records
 * or clears a sync type in the "automaticSync" preferences. handleShouldSync later consumes that
 * entry and opens the sync screen with it, so each recorded request starts at most one sync.
 */
package de.ralvono.android.aoe.adl.wundhaus.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.ralvono.android.aoe.adl.wundhaus.WundhausApp;
import de.ralvono.android.aoe.adl.wundhaus.activity.SyncActivity_;
import de.ralvono.android.aoe.adl.wundhaus.db.AdlDatabaseHelper;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
import de.ralvono.android.aoe.session.AbstractSession;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class Session extends AbstractSession<UserModel, AdlDatabaseHelper> {

    @App
    protected WundhausApp mApp;

    @RootContext
    Context context;

    @Override
    public String getUsername() {
        // Returns an empty string rather than null when no user is signed in.
        return getUser() != null ? getUser().email : "";
    }

    @Override
    protected Class<AdlDatabaseHelper> getDatabaseHelperClass() {
        return AdlDatabaseHelper.class;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public void setShouldSync(SynchronizationLoader.SyncType type) {
        SharedPreferences prefs = mApp.getSharedPreferences("automaticSync", Context.MODE_PRIVATE);

        // A null type clears any pending request instead of storing one.
        if (type == null) {
            prefs.edit().remove("shouldSync").apply();
            return;
        }

        // The enum is stored by name so that handleShouldSync can rebuild it with valueOf.
        prefs.edit().putString("shouldSync", type.name()).apply();
    }

    public void handleShouldSync() {
        try {
            SharedPreferences prefs = mApp.getSharedPreferences("automaticSync", Context.MODE_PRIVATE);

            if (prefs.contains("shouldSync")) {
                String typeName = prefs.getString("shouldSync", SynchronizationLoader.SyncType.FULL_SYNC.name());
                // An unknown stored name makes valueOf throw, and the catch below logs it. The
                // entry then stays, because its removal comes after this line.
                SynchronizationLoader.SyncType type = SynchronizationLoader.SyncType.valueOf(typeName);
                prefs.edit().remove("shouldSync").apply();

                Intent intent = SyncActivity_.intent(mApp).get();
                // The activity is started from the application context, which Android allows only
                // with a new-task flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("syncLoaderType", type);
                mApp.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("ERROR", e.getLocalizedMessage(), e);
        }
    }
}
