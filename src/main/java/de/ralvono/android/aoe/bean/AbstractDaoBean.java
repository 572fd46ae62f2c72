package de.ralvono.android.aoe.bean;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.db.AbstractDatabaseHelper;

import java.sql.SQLException;

/**
 * Provides a database DAO.
 * This class is meant for background threads, e.g. in a service.
 * Please be aware of the following:
 *  - OpenHelperManager is not thread safe, but making use of the instance counter
 *  - releaseDatabaseHelper() must be called in the same thread, e.g. in a finally block after requestDao().
 */
abstract public class AbstractDaoBean<H extends AbstractDatabaseHelper> {
    protected abstract Context getContext();

    /**
     * Get the class of the database helper.
     */
    protected abstract Class<H> getDatabaseHelperClass();

    /**
     * Attention: releaseDatabaseHelper() must be called in the same thread, e.g. in a finally block after requestDao().
     */
    protected <T> Dao<T, Long> requestDao(Class<T> clazz) {
        H databaseHelper = OpenHelperManager.getHelper(getContext(), getDatabaseHelperClass());
        Dao<T, Long> dao = null;
        try {
            dao = databaseHelper.getDao(clazz);
        } catch (SQLException e) {
            Log.e("AbstractDaoBean", "Could not create DAO for " + clazz.getName(), e);
        }
        return dao;
    }

    /**
     * Attention: must be called in the same thread, e.g. in a finally block after requestDao().
     */
    protected void releaseDatabaseHelper() {
        OpenHelperManager.releaseHelper();
    }
}
