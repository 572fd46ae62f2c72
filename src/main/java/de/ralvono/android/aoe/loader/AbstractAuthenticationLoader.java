/*
 * Loader that logs a user in against the API on a background thread and returns the user model or
 * the failure in a PromiseResult. Credentials and optional extra parameters are set beforehand.
 * useRest chooses between a token-based REST login, shaped by restTokenLifeTime and
 * restTokenLifeTimeRefresh, and a plain username-password login that also sends the extra
 * parameters. Database helper handling comes from the base loader.
 */
package de.ralvono.android.aoe.loader;

import android.content.Context;
import android.util.Log;

import de.ralvono.android.aoe.api.AbstractApi;
import de.ralvono.android.aoe.api.PromiseResult;
import de.ralvono.android.aoe.db.AbstractDatabaseHelper;
import de.ralvono.android.aoe.model.AbstractUserModel;

import java.util.Map;

import org.androidannotations.annotations.EBean;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Abstract Authentication Loader for authenticate user with connected api.
 */
@EBean
public abstract class AbstractAuthenticationLoader<A extends AbstractApi, U extends AbstractUserModel, H extends AbstractDatabaseHelper> extends AbstractBaseAsyncTaskLoader<PromiseResult<U, Throwable>, H>
{
    public static final String TAG = "AoeAAuthLoader";
    public static int AUTHENTICATION_LOADER_ID = 1001;

    /**
     * These are held in fields until the next load. Set them through setCredentials before the
     * loader starts, otherwise both values passed to the login calls are null.
     */
    protected String mUsername;
    protected String mPassword;
    /**
     * Only the non-REST login sends these; the REST branch ignores them.
     */
    protected Map<String, String> mAdditionalParams;

    public AbstractAuthenticationLoader(Context context)
    {
        super(context);
    }

    public void setCredentials(String username, String password)
    {
        mUsername = username;
        mPassword = password;
    }

    public void setAdditionalParams(Map<String, String> additionalParams)
    {
        mAdditionalParams = additionalParams;
    }

    /**
     * @return result holding the logged in user or the failure.
     */
    @Override
    protected PromiseResult<U, Throwable> internalLoadInBackground()
    {
        final PromiseResult<U, Throwable> promiseResult = new PromiseResult<>();
        // With the defaults useRest is false, so the plain login branch runs unless a subclass
        // overrides it.
        if (useRest())
        {
            // For the REST login with the defaults, the call receives lifetime 60 and refresh true
            // along with the username and password.
            Promise promise = getApi().loginRest(mUsername, mPassword, restTokenLifeTime(), restTokenLifeTimeRefresh()).done(new DoneCallback<U>()
            {
                @Override
                public void onDone(U abstractUserModel)
                {
                    promiseResult.onDone(abstractUserModel);
                }
            }).fail(new FailCallback<Throwable>()
            {
                @Override
                public void onFail(Throwable throwable)
                {
                    promiseResult.onFail(throwable);
                }
            });
            try
            {
                // Blocks the loader thread until the promise settles. If interrupted, the caught
                // exception itself becomes the failure.
                promise.waitSafely();
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, e.getLocalizedMessage(), e);
                promiseResult.onFail(e);
            }
        }
        else
        {
            // The plain login passes the additional parameter map, which is null if
            // setAdditionalParams was never called.
            Promise promise = getApi().login(mUsername, mPassword, mAdditionalParams).done(new DoneCallback<U>()
            {
                @Override
                public void onDone(U abstractUserModel)
                {
                    promiseResult.onDone(abstractUserModel);
                }
            }).fail(new FailCallback<Throwable>()
            {
                @Override
                public void onFail(Throwable throwable)
                {
                    promiseResult.onFail(throwable);
                }
            });
            try
            {
                promise.waitSafely();
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, e.getLocalizedMessage(), e);
                promiseResult.onFail(e);
            }
        }
        return promiseResult;
    }

    /**
     * Override to return true to use the rest auth api.
     *
     * @return true to use auth token instead username with password.
     */
    protected boolean useRest()
    {
        return false;
    }

    /**
     * Override to return custom auth token expiration time.
     *
     * @return token life time passed to the rest login
     */
    protected int restTokenLifeTime()
    {
        return 60;
    }

    /**
     * Override to set if auth token expiration refreshable.
     *
     * @return true if expiration is refreshable with new rest requests
     */
    protected boolean restTokenLifeTimeRefresh()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStartLoading()
    {
        // Starts a new login on every start instead of returning a cached result.
        forceLoad();
    }

    protected abstract A getApi();
}
