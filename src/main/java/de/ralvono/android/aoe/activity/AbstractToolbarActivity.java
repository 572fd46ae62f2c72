package de.ralvono.android.aoe.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import de.ralvono.android.aoe.session.AbstractSession;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Base for the library's activities: the toolbar as action bar, and view setup split into a
 * session-free step and a step that needs a session, as in AbstractBaseFragment. Without a
 * session the re-authentication activity is opened first, and the session step runs once the
 * user is back with a session.
 */
@EActivity
public abstract class AbstractToolbarActivity<S extends AbstractSession> extends AppCompatActivity {

    @ViewById
    protected Toolbar mToolbar;

    private boolean mWaitingForReAuthentication;

    protected abstract S getSession();

    protected abstract boolean needSession();

    protected abstract Class<? extends AbstractAuthenticationActivity> getReAuthenticationActivityClass();

    @AfterInject
    protected void internalAfterInject() {
        onAfterInject();
    }

    @AfterViews
    protected void internalAfterBaseActivityViews() {
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        onAfterViews();
        if (needSession()) {
            if (getSession().needReAuth()) {
                mWaitingForReAuthentication = true;
                startActivity(new Intent(this, getReAuthenticationActivityClass())
                        .putExtra(AbstractAuthenticationActivity.INTENT_EXTRA_RE_AUTHENTICATION, true));
            } else {
                onAfterViewsWithSession();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWaitingForReAuthentication && !getSession().needReAuth()) {
            mWaitingForReAuthentication = false;
            onAfterViewsWithSession();
        }
    }

    protected void onAfterInject() {
    }

    protected void onAfterViews() {
    }

    protected void onAfterViewsWithSession() {
    }
}
