/*
 * Base for the login screen: once views are bound it puts the subclass's login fragment into
 * R.id.m_content. It declares no session need, so AbstractToolbarActivity never sends it off to
 * log in.
 */
package de.ralvono.android.aoe.activity;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.fragment.AbstractAuthenticationFragment;
import de.ralvono.android.aoe.session.AbstractSession;

import org.androidannotations.annotations.EActivity;

/**
 * Hosts the login fragment in R.id.m_content. Started with INTENT_EXTRA_RE_AUTHENTICATION set, it
 * logs in again for the screen beneath instead of opening the app's first screen.
 */
@EActivity
public abstract class AbstractAuthenticationActivity<S extends AbstractSession> extends AbstractToolbarActivity<S>
        implements AbstractAuthenticationFragment.OnAuthenticationListener {

    public static final String INTENT_EXTRA_RE_AUTHENTICATION = "reAuthentication";

    protected abstract AbstractAuthenticationFragment createAuthenticationFragment();

    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        // After a configuration change the fragment manager has already restored the old login
        // fragment, so a new one is added only when the container is empty.
        if (getSupportFragmentManager().findFragmentById(R.id.m_content) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.m_content, createAuthenticationFragment())
                    .commit();
        }
    }

    public boolean isReAuthentication() {
        return getIntent().getBooleanExtra(INTENT_EXTRA_RE_AUTHENTICATION, false);
    }

    @Override
    public void onAuthenticationFailure() {
    }

    @Override
    protected boolean needSession() {
        // False keeps AbstractToolbarActivity from checking needReAuth here, so a login screen
        // never opens another login screen.
        return false;
    }

    @Override
    protected Class<? extends AbstractAuthenticationActivity> getReAuthenticationActivityClass() {
        return getClass();
    }
}
