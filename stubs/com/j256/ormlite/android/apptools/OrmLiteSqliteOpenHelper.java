// Stand-in for the SQLCipher variant of OrmLite's open helper, which is served nowhere: the
// password constructors and database types that the app uses, on Android's SQLite with
// ormlite-android doing the rest. The file is not encrypted; the password it was made with is kept
// as a SHA-256 hash in the table cipher_key, and opening it with another one fails with
// net.sqlcipher.database.SQLiteException, as SQLCipher does.
package com.j256.ormlite.android.apptools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTableConfigLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public abstract class OrmLiteSqliteOpenHelper extends SQLiteOpenHelper {

    protected AndroidConnectionSource connectionSource = new AndroidConnectionSource(this);
    private final String mPassword;
    private volatile boolean mIsOpen = true;

    public OrmLiteSqliteOpenHelper(Context context, String databaseName, CursorFactory factory,
            int databaseVersion, String password) {
        super(context, databaseName, factory, databaseVersion);
        mPassword = password;
    }

    public OrmLiteSqliteOpenHelper(Context context, String databaseName, CursorFactory factory,
            int databaseVersion, int configFileId, String password) {
        this(context, databaseName, factory, databaseVersion, password);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(configFileId), StandardCharsets.UTF_8))) {
            DaoManager.addCachedDatabaseConfigs(DatabaseTableConfigLoader.loadDatabaseConfigFromReader(reader));
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("Could not load the table config " + configFileId, e);
        }
    }

    public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

    public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
            int oldVersion, int newVersion);

    public ConnectionSource getConnectionSource() {
        // Using the helper after close() throws here, unlike OrmLite, which only logs a warning
        // and still hands back the connection source.
        if (!mIsOpen) {
            throw new IllegalStateException("The database helper is closed");
        }
        return connectionSource;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public SQLiteDatabase getReadableDatabase(String password) {
        return new SQLiteDatabase(checkKey(getReadableDatabase(), password));
    }

    public SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(checkKey(getWritableDatabase(), password));
    }

    @Override
    public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS cipher_key (hash TEXT NOT NULL)");
        if (storedKey(db) == null) {
            db.execSQL("INSERT INTO cipher_key (hash) VALUES (?)", new Object[]{hash(mPassword)});
        }
        checkKey(db, mPassword);
    }

    @Override
    public final void onCreate(android.database.sqlite.SQLiteDatabase db) {
        runWithSpecialConnection(db, () -> onCreate(new SQLiteDatabase(db), connectionSource));
    }

    @Override
    public final void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
        runWithSpecialConnection(db, () -> onUpgrade(new SQLiteDatabase(db), connectionSource, oldVersion, newVersion));
    }

    @Override
    public void close() {
        super.close();
        connectionSource.close();
        mIsOpen = false;
    }

    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        Dao<T, ?> dao = DaoManager.createDao(getConnectionSource(), clazz);
        @SuppressWarnings("unchecked")
        D castDao = (D) dao;
        return castDao;
    }

    /** Lets the creation and upgrade code use the database being opened, not open it again. */
    private void runWithSpecialConnection(android.database.sqlite.SQLiteDatabase db, Runnable runnable) {
        DatabaseConnection connection = new AndroidDatabaseConnection(db, true);
        try {
            connectionSource.saveSpecialConnection(connection);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not save the special connection", e);
        }
        try {
            runnable.run();
        } finally {
            connectionSource.clearSpecialConnection(connection);
        }
    }

    private static android.database.sqlite.SQLiteDatabase checkKey(android.database.sqlite.SQLiteDatabase db, String password) {
        if (!hash(password).equals(storedKey(db))) {
            throw new SQLiteException("file is encrypted or is not a database");
        }
        return db;
    }

    private static String storedKey(android.database.sqlite.SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT hash FROM cipher_key", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    String.valueOf(password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
