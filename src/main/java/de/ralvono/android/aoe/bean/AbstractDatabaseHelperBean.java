package de.ralvono.android.aoe.bean;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.db.AbstractDatabaseHelper;

import java.sql.SQLException;

/**
 * This bean provide access to a database dao.
 * The database helper is set from the outside by setDatabaseHelper().
 * This makes it possible to use the database helper only during user interaction.
 */
public abstract class AbstractDatabaseHelperBean<H extends AbstractDatabaseHelper> {
    private static final String TAG = "ADBHelperBean";

    protected H mDatabaseHelper;
    protected abstract Context getContext();

    public void setDatabaseHelper(H databaseHelper) {
        mDatabaseHelper = databaseHelper;
    }

    protected <T> Dao<T, Long> getDao(Class<T> clazz) {
        Dao<T, Long> dao = null;
        if(mDatabaseHelper == null) {
            Log.e(TAG, "DatabaseHelper is not set => DAO = null");
            return null;
        }
        try {
            dao = mDatabaseHelper.getDao(clazz);
        } catch (SQLException e) {
            Log.e(TAG, "Could not get DAO for " + clazz.getName() + " => DAO = null", e);
        }
        return dao;
    }
}
