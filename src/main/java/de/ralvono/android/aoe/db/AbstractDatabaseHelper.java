/*
 * Base ORMLite helper over an SQLCipher database, where each constructor passes a database name,
 * the contract's version and a password to OrmLiteSqliteOpenHelper. The name and password come
 * either from a session or from the contract plus an explicit password, and two constructors also
 * pass a config file id. The contract's model classes then drive table creation on both create and
 * upgrade.
 */
package de.ralvono.android.aoe.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.ralvono.android.aoe.session.AbstractSession;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Configure the local database
 *
 * To create an instance, call from an activity the following methods:
 *
 * <pre> {@code
 * public DBHelper getHelper(Context context) {
 *      if (databaseHelper == null) {
 *         databaseHelper = OpenHelperManager.getHelper(context, DBHelper.class);
 *      }
 *      return databaseHelper;
 *  }
 * } </pre>
 *
 * To release the resources you may call:
 *
 * <pre> {@code
 *  if (databaseHelper != null) {
 *      OpenHelperManager.releaseHelper();
 *      databaseHelper = null;
 *  }
 * } </pre>
 *
 * @param <T> {@link AbstractContract}
 */
abstract public class AbstractDatabaseHelper<T extends AbstractContract, S extends AbstractSession>
        extends OrmLiteSqliteOpenHelper {

    public static final String TAG = "AbstractDatabaseHelper";
    /**
     * Set by every constructor; onCreate and onUpgrade read its model class list.
     */
    protected T mContract;

    /**
     * Session variant: the file name and the encryption password both come from the session, so
     * these must be set on the session before construction.
     */
    protected AbstractDatabaseHelper(Context context, T contract, S session, int configFileId) {
        super(context,
                session.getDBName(),
                null,
                contract.getDatabaseVersion(),
                configFileId,
                session.getDBPassword());
        this.mContract = contract;
    }

    protected AbstractDatabaseHelper(Context context, T contract, S session) {
        super(context,
                session.getDBName(),
                null,
                contract.getDatabaseVersion(),
                session.getDBPassword());
        this.mContract = contract;
    }

    /**
     * Contract variant: the file name is the contract's fixed database name, and the caller
     * supplies the password.
     */
    protected AbstractDatabaseHelper(Context context, T contract, String password, int configFileId) {
        super(context,
                contract.getDatabaseName(),
                null,
                contract.getDatabaseVersion(),
                configFileId,
                password);
        this.mContract = contract;
    }

    protected AbstractDatabaseHelper(Context context, T contract, String password) {
        super(context,
        contract.getDatabaseName(),
        null,
        contract.getDatabaseVersion(),
        password);
        this.mContract = contract;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // Creates one table per model class and skips tables that already exist.
            for (Class<?> clazz : mContract.getModelClasses()) {
                TableUtils.createTableIfNotExists(connectionSource, clazz);
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            // Rethrown as unchecked because the override cannot declare SQLException, so creation
            // fails rather than going on.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Upgrade only adds tables for model classes that are new; existing tables keep their
            // columns.
            for (Class<?> clazz : mContract.getModelClasses()) {
                TableUtils.createTableIfNotExists(connectionSource, clazz);
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }
}
