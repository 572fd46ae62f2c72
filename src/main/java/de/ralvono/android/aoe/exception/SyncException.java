/*
 * Checked exception for a failed sync, carrying a Reason value that callers read through
 * getReason.
 */
package de.ralvono.android.aoe.exception;

public class SyncException extends Exception {
    public enum Reason {NOT_SUCCESSFUL, CANCELED, TODO_IMPLEMENT}

    private Reason mReason;

    public Reason getReason() {
        return mReason;
    }

    public SyncException(Reason reason) {
        mReason = reason;
    }
}
