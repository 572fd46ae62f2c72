package de.ralvono.android.aoe.loader;

import android.content.Context;

import de.ralvono.android.aoe.db.AbstractDatabaseHelper;

import java.util.List;

import org.androidannotations.annotations.EBean;

/**
 * Simple implementation for a loader which returns a {@link java.util.List} of model elements.
 */
@EBean
public abstract class ArrayLoader<T, H extends AbstractDatabaseHelper> extends AbstractBaseAsyncTaskLoader<List<T>, H>
{
    public static final String TAG = "ArrayLoader";

    public ArrayLoader(Context context)
    {
        super(context);
        // A load requested within 200 ms of the last completed one is delayed until that time has
        // passed.
        setUpdateThrottle(200);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStartLoading()
    {
        // Always reloads on start.
        forceLoad();
    }
}
