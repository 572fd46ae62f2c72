/*
 * Puts the subclass's sync fragment into R.id.m_content once a session is available.
 */
package de.ralvono.android.aoe.activity;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.api.AbstractApi;
import de.ralvono.android.aoe.db.AbstractDatabaseHelper;
import de.ralvono.android.aoe.fragment.AbstractSyncFragment;
import de.ralvono.android.aoe.session.AbstractSession;

import org.androidannotations.annotations.EActivity;

/**
 * Hosts the sync fragment in R.id.m_content; the fragment runs the sync and finishes this
 * activity with its result.
 */
@EActivity
public abstract class AbstractSyncActivity<A extends AbstractApi, S extends AbstractSession, D extends AbstractDatabaseHelper>
        extends AbstractToolbarActivity<S> {

    protected abstract AbstractSyncFragment<A, S, D> createSyncFragment();

    @Override
    protected void onAfterViewsWithSession() {
        super.onAfterViewsWithSession();
        // The fragment is added in the session step, so it exists only once a session does. The
        // empty-container check stops a second copy after recreation or when the step reruns after
        // re-authentication.
        if (getSupportFragmentManager().findFragmentById(R.id.m_content) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.m_content, createSyncFragment())
                    .commit();
        }
    }
}
