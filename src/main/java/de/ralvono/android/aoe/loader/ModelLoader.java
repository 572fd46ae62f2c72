/*
 * Loader that runs an ORMLite query on a background thread and returns a lazy iterator over its
 * rows. The query is supplied through setQuery before loading. An iterator from a cancelled load
 * is closed here because nothing else receives it.
 */
package de.ralvono.android.aoe.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import org.androidannotations.annotations.EBean;

/**
 * Simple implementation for a loader which returns a {@link CloseableIterator} over the results of a query.
 */
@EBean
public class ModelLoader<T> extends AsyncTaskLoader<CloseableIterator<T>>
{
    public static final String TAG = "ModelLoader";
    protected QueryBuilder<T, Long> mQueryBuilder;

    public ModelLoader(Context context)
    {
        super(context);
        // Delivers new results at most once every 200 milliseconds.
        setUpdateThrottle(200);
    }

    public void setQuery(QueryBuilder<T, Long> qb)
    {
        mQueryBuilder = qb;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CloseableIterator<T> loadInBackground()
    {
        // Returns null both when no query was set and when building the iterator throws
        // SQLException, so consumers must handle a null result.
        try
        {
            if (mQueryBuilder != null)
            {
                return mQueryBuilder.iterator();
            }
        }
        catch (SQLException e)
        {
            Log.e(getClass().getName(), e.getLocalizedMessage(), e);
        }
        return null;
    }

    @Override
    protected void onStartLoading()
    {
        forceLoad();
    }

    @Override
    public void onCanceled(CloseableIterator<T> data)
    {
        if (data != null)
        {
            try
            {
                data.close();
            }
            catch (Exception e)
            {
                Log.e(getClass().getName(), e.getLocalizedMessage(), e);
            }
        }
    }
}
