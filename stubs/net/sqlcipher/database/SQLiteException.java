// Stand-in for SQLCipher's exception (its native library can't load here). It stays unrelated to
// android.database.sqlite.SQLiteException, as SQLCipher's own is.
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message) {
        super(message);
    }
}
