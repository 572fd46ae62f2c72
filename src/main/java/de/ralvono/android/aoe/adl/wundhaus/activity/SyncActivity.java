/*
 * Runs the app's sync screen by plugging the app's API, session and database helper types into a
 * generic sync activity. It supplies the sync fragment, the session bean and the activity used for
 * re-authentication. It locks the screen to the orientation it had when the views were built.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractSyncActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi;
import de.ralvono.android.aoe.adl.wundhaus.db.AdlDatabaseHelper;
import de.ralvono.android.aoe.adl.wundhaus.fragment.SyncFragment_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractSyncFragment;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_content)
public class SyncActivity
        extends AbstractSyncActivity<AdlApi, Session, AdlDatabaseHelper> {

    /**
     * Intent extra key for the sync loader type.
     */
    public static final String INTENT_EXTRA_LOADER_SYNC_TYPE = "syncLoaderType";

    public static final int SYNC_REQUEST_CODE = 402;
    
    @Bean
    Session mSession;

    @Override
    protected AbstractSyncFragment<AdlApi, Session, AdlDatabaseHelper> createSyncFragment() {
        return SyncFragment_.builder().build();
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
    protected Class<? extends AbstractAuthenticationActivity> getReAuthenticationActivityClass() {
        return AuthenticationActivity_.class;
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();


        // Portrait locks to portrait, and any other value, including landscape, locks to
        // landscape, so rotating the device during sync does not recreate the activity.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
