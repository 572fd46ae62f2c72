/*
 * Base loader that, when a subclass asks for it, borrows an ORMLite helper from OpenHelperManager
 * for one background load. The helper is taken, subclasses set up DAOs, the actual load runs, and
 * the helper is given back. Subclasses supply the work, whether a helper is needed, and the helper
 * class.
 */
package de.ralvono.android.aoe.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.db.AbstractDatabaseHelper;

import java.sql.SQLException;

/**
 * Base {@link android.support.v4.content.Loader} which requests a database helper, if needed,
 * around {@link #internalLoadInBackground()}.
 */
public abstract class AbstractBaseAsyncTaskLoader<D, H extends AbstractDatabaseHelper> extends AsyncTaskLoader<D>
{
    protected H mDatabaseHelper;

    public AbstractBaseAsyncTaskLoader(Context context)
    {
        super(context);
    }

    /**
     * Returns null when no helper is held, for example outside a load or when needDatabaseHelper
     * is false. A failure to create the DAO is thrown as IllegalStateException rather than
     * returned.
     */
    protected <T> Dao<T, Long> getDao(Class<T> clazz)
    {
        Dao<T, Long> dao = null;
        if (mDatabaseHelper != null)
        {
            try
            {
                dao = mDatabaseHelper.getDao(clazz);
            }
            catch (SQLException e)
            {
                throw new IllegalStateException("Could not create DAO for " + clazz.getName(), e);
            }
        }
        return dao;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public D loadInBackground()
    {
        requestDatabaseHelper();
        setupDaos();
        D result = internalLoadInBackground();
        releaseDatabaseHelper();
        return result;
    }

    /**
     * setupDaos as a hook function that gets called from {@link #loadInBackground()}
     * BEFORE {@link #internalLoadInBackground()} but AFTER {@link #requestDatabaseHelper()}.
     */
    protected void setupDaos()
    { }

    protected void requestDatabaseHelper()
    {
        if (needDatabaseHelper())
        {
            mDatabaseHelper = OpenHelperManager.getHelper(getContext(), getDatabaseHelperClass());
        }
    }

    protected void releaseDatabaseHelper()
    {
        // The field is cleared before releasing, so a second call skips the release and the
        // helper's reference count drops only once. This happens, for example, when onCanceled
        // runs after a load already finished.
        if (needDatabaseHelper() && mDatabaseHelper != null)
        {
            mDatabaseHelper = null;
            OpenHelperManager.releaseHelper();
        }
    }

    @Override
    public void onCanceled(D data)
    {
        super.onCanceled(data);
        releaseDatabaseHelper();
    }

    protected abstract D internalLoadInBackground();

    protected abstract boolean needDatabaseHelper();

    protected abstract Class<H> getDatabaseHelperClass();
}
