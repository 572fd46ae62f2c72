/*
 * Base item view that fetches ORMLite DAOs on demand through OpenHelperManager, using the helper
 * class a subclass names in getDatabaseHelperClass; each requestDao call takes one helper
 * reference and releaseDatabaseHelper gives one back.
 */
package de.ralvono.android.aoe.item;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.db.AbstractDatabaseHelper;

import java.sql.SQLException;

public abstract class AbstractDaoItem<T, H extends AbstractDatabaseHelper> extends AbstractItem<T>
{
    public AbstractDaoItem(Context context)
    {
        super(context);
    }

    public AbstractDaoItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AbstractDaoItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public AbstractDaoItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns the Long-keyed DAO for clazz, or null when the helper cannot create it, since the
     * SQLException is only logged. Pair every call with releaseDatabaseHelper, because
     * OpenHelperManager counts each getHelper.
     */
    protected <T> Dao<T, Long> requestDao(Class<T> clazz)
    {
        H helper = OpenHelperManager.getHelper(getContext(), getDatabaseHelperClass());
        Dao<T, Long> dao = null;
        try
        {
            dao = helper.getDao(clazz);
        }
        catch (SQLException e)
        {
            Log.e("AbstractDaoItem", "Could not get DAO for " + clazz.getName(), e);
        }
        return dao;
    }

    protected void releaseDatabaseHelper()
    {
        OpenHelperManager.releaseHelper();
    }

    protected abstract Class<H> getDatabaseHelperClass();
}
