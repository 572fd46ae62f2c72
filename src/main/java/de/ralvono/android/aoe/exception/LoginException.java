/*
 * Checked exception for a failed login, carrying a Reason that the authentication fragment maps to
 * messages.
 */
package de.ralvono.android.aoe.exception;

public class LoginException extends Exception {
    public enum Reason {CREDENTIALS_REJECTED, NO_PERMISSION, UNKNOWN_ERROR_CODE}

    private Reason mReason;

    public Reason getReason() {
        return mReason;
    }

    public LoginException(Reason reason) {
        mReason = reason;
    }
}
