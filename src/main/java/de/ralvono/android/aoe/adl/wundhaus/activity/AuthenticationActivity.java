/*
 * Login screen that performs one-time resets of stored preferences and API sync state before the
 * login UI runs. The resets depend on the build number saved on the previous start, and the
 * current build number is recorded afterwards. After a successful login the screen closes itself
 * and opens the patient list, except during re-authentication.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.content.SharedPreferences;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi;
import de.ralvono.android.aoe.adl.wundhaus.db.AdlContract;
import de.ralvono.android.aoe.adl.wundhaus.fragment.AuthenticationFragment_;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractAuthenticationFragment;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_content)
public class AuthenticationActivity extends AbstractAuthenticationActivity<Session> {

    @Override
    protected void onAfterInject() {
        super.onAfterInject();

        // reset stored sync state once per migration step after an app update
        SharedPreferences sharedPref = getPreferences(0);
        // -1 means no number was ever stored, so every reset below is skipped and only the current
        // version is written at the end.
        int lastVersionNumber = sharedPref.getInt("lastVersionNumber", -1);
        if (lastVersionNumber != -1 && !sharedPref.getBoolean("syncFixReset", false)) {
            // Each clear also wipes flags set by an earlier block and the stored version; the
            // version survives in the local variable and is rewritten at the end.
            sharedPref.edit().clear().apply();
            mApi.clearAllApiSyncErrorSharedPref();
            sharedPref.edit().putBoolean("syncFixReset", true).apply();
        }
        if (lastVersionNumber != -1 && !sharedPref.getBoolean("syncFixReset_new_database", false)) {
            sharedPref.edit().clear().apply();
            mApi.clearAllApiSyncErrorSharedPref();
            sharedPref.edit().putBoolean("syncFixReset_new_database", true).apply();
        }

        if (lastVersionNumber != -1 && !sharedPref.getBoolean("syncFixReset_crypted_database", false)) {
            sharedPref.edit().clear().apply();
            mApi.clearAllApiSyncErrorSharedPref();
            // On an update with no flags stored, all three blocks run in turn and each clear
            // erases the previous flag, so this block writes all three back to stop the resets
            // from repeating.
            sharedPref.edit().putBoolean("syncFixReset", true)
                    .putBoolean("syncFixReset_new_database", true)
                    .putBoolean("syncFixReset_crypted_database", true).apply();
        }

        // Thresholds are compared as plain numbers, so a stored value below several of them runs
        // every matching block, clearing the patient sync domain more than once.
        if (lastVersionNumber != -1 && lastVersionNumber < 2017081601) {
            mApi.clearSpecificApiSharedPref("patient", "syncDomain", true);
        }
        if (lastVersionNumber != -1 && lastVersionNumber < 2018012201) {
            mApi.clearSpecificApiSharedPref("patient", "syncDomain", true);
            mApi.clearSpecificApiSharedPref("woundDocument", "syncDomain", true);
        }
        if (lastVersionNumber != -1 && lastVersionNumber < 2018021401) {
            mSession.setShouldSync(SynchronizationLoader.SyncType.ORDER_DOCUMENT_SYNC);
            mApi.clearSpecificApiSharedPref("orderDocument", "syncDocuments", true);
        }
        if (lastVersionNumber != -1 && lastVersionNumber < 2019091802) {
            mApi.clearSpecificApiSharedPref("patient", "syncDomain", true);
        }
        sharedPref.edit().putInt("lastVersionNumber", AdlContract.Version.LATEST.version()).apply();
    }

    @Override
    public void onAuthenticationSuccess() {
        // on success close this activity and show main screen
        finish();

        // A re-authentication only closes this screen; a first login also starts the patient list.
        if (!isReAuthentication()) {
            PatientListActivity_.intent(this)
                    .start();
        }
    }

    @Override
    protected AbstractAuthenticationFragment createAuthenticationFragment() {
        return AuthenticationFragment_.builder().build();
    }

    @Override
    protected Session getSession() {
        return mSession;
    }

    @Bean
    AdlApi mApi;
    @Bean
    protected Session mSession;
}
