package de.ralvono.android.aoe.exception;

/**
 * An exception which is thrown when the instanceCount of OpenHelperManager is not equal to 0.
 *
 */

public class DatabaseConnectionException extends Exception {
    int mInstanceCount;

    public DatabaseConnectionException(int instanceCount) {
        this.mInstanceCount = instanceCount;
    }

    @Override
    public String getLocalizedMessage() {
        return "instanceCount of OpenHelperManager should be exactly 0, but it is " + mInstanceCount + ". " +
                "This indicates that an old database connection is still pending " +
                "because a OpenHelperManager.releaseHelper() is missing.";
    }
}
