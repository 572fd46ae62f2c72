/*
 * Item view variant that uses a helper handed in from outside through setDatabaseHelper instead of
 * requesting one itself, so it never takes or releases a helper reference.
 */
package de.ralvono.android.aoe.item;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.db.AbstractDatabaseHelper;

import java.sql.SQLException;

public abstract class AbstractDatabaseItem<T, H extends AbstractDatabaseHelper> extends AbstractItem<T>
{
    protected H mDatabaseHelper;

    public AbstractDatabaseItem(Context context)
    {
        super(context);
    }

    public AbstractDatabaseItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AbstractDatabaseItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public AbstractDatabaseItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Set this before any getDao call; the caller keeps ownership of the helper's lifecycle.
     */
    public void setDatabaseHelper(H databaseHelper)
    {
        mDatabaseHelper = databaseHelper;
    }

    /**
     * Returns null both when no helper has been set yet and when the helper fails to build the
     * DAO, so callers must check the result before querying.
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
                Log.e("AbstractDatabaseItem", "Could not get dao for " + clazz, e);
            }
        }
        return dao;
    }
}
