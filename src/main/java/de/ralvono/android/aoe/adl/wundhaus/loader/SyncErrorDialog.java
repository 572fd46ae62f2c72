/*
 * Shows a dialog that cannot be cancelled after a synchronization failure, with the message chosen
 * from the kind of throwable. show maps the throwable to a response category, picks a message
 * string for it and builds a MaterialDialog. Its positive button calls onRepeat and its negative
 * button calls onFinishActivity, both supplied by subclasses. The title, button labels and
 * fallback message start with defaults and can be changed through the chained setters before show
 * is called.
 */
package de.ralvono.android.aoe.adl.wundhaus.loader;

import android.content.Context;
import android.os.Build;
import android.support.annotation.StringRes;
import android.system.ErrnoException;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.exception.SyncException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

public abstract class SyncErrorDialog {

    /**
     * Categories that select the message in show.
     */
    private enum SyncErrorResponse {
        NETWORK,
        EXCEPTION,
        INTERRUPTED,
        UNKNOWN
    }

    Context mContext;
    private int mTitleId = R.string.adl_sync_error_title;
    private int mPositiveTextId = R.string.adl_sync_error_repeat;
    private int mNegativeTextId = R.string.adl_sync_error_ok;
    /**
     * Used for UNKNOWN responses, which every SyncException produces.
     */
    private int mDefaultErrorTextId = R.string.adl_sync_error_msg;

    public SyncErrorDialog(Context pContext) {
        mContext = pContext;
    }


    /**
     * The setters return this so calls can be chained. They affect only dialogs built by later
     * calls to show.
     */
    public SyncErrorDialog title(@StringRes int pResourceId) {
        mTitleId = pResourceId;
        return this;
    }

    public SyncErrorDialog positiveText(@StringRes int pResourceId) {
        mPositiveTextId = pResourceId;
        return this;
    }

    public SyncErrorDialog negativeText(@StringRes int pResourceId) {
        mNegativeTextId = pResourceId;
        return this;
    }

    public SyncErrorDialog defaultErrorText(@StringRes int pResourceId) {
        mDefaultErrorTextId = pResourceId;
        return this;
    }

    /**
     * Hooks for the two buttons: the positive button calls onRepeat and the negative button calls
     * onFinishActivity.
     */
    protected abstract void onRepeat();

    protected abstract void onFinishActivity();

    /**
     * The checks run in order and the first match wins. For example, a SocketTimeoutException
     * gives NETWORK at its own branch, an IOException matched by no earlier branch also gives
     * NETWORK, and an IllegalStateException or a null throwable falls through to EXCEPTION.
     */
    private SyncErrorResponse translateThrowableToResponse(Throwable pThrowable) {
        SyncErrorResponse result;

        if (pThrowable instanceof SyncException) {
            SyncException sync = (SyncException) pThrowable;
            // Every reason reaches the default branch, so any SyncException yields UNKNOWN.
            switch (sync.getReason()) {
                default:
                    result = SyncErrorResponse.UNKNOWN;
            }
        } else if (pThrowable instanceof HttpHostConnectException) {
            result = SyncErrorResponse.NETWORK;
        } else if (pThrowable instanceof SSLException) {
            result = SyncErrorResponse.NETWORK;
        } else if (pThrowable instanceof NoHttpResponseException) {
            result = SyncErrorResponse.NETWORK;
        } else if (pThrowable instanceof SocketTimeoutException) {
            result = SyncErrorResponse.NETWORK;
        } else if (pThrowable instanceof SocketException) {
            Throwable nested = pThrowable.getCause();
            // ErrnoException exists only from API 21 on, so the cause is inspected only on those
            // versions. Every path through this branch yields NETWORK.
            if (Build.VERSION.SDK_INT >= 21) {
                if (nested instanceof ErrnoException) {
                    ErrnoException ene = (ErrnoException) nested;
                    switch (ene.errno) {
                        case 104: // ECONNRESET
                            result = SyncErrorResponse.NETWORK;
                            break;
                        case 110: // ETIMEDOUT
                            result = SyncErrorResponse.NETWORK;
                            break;
                        default:
                            result = SyncErrorResponse.NETWORK;
                    }
                } else {
                    result = SyncErrorResponse.NETWORK;
                }
            } else {
                result = SyncErrorResponse.NETWORK;
            }

        } else if (pThrowable instanceof IOException) {
            result = SyncErrorResponse.NETWORK;
        } else {
            result = SyncErrorResponse.EXCEPTION;
        }

        return result;
    }

    public void show(Throwable pThrowable) {
        SyncErrorResponse response = translateThrowableToResponse(pThrowable);
        int messageId;
        // UNKNOWN and any unmatched value use the configurable default text. EXCEPTION,
        // INTERRUPTED and NETWORK have fixed messages.
        switch (response) {
            case EXCEPTION:
                messageId = R.string.adl_sync_error_msg_exception;
                break;
            case INTERRUPTED:
                messageId = R.string.adl_sync_error_msg_interrupted;
                break;
            case NETWORK:
                messageId = R.string.adl_sync_error_msg_network;
                break;
            case UNKNOWN: //fallthrough
            default:
                messageId = mDefaultErrorTextId; //fallback to some default error text
        }

        // autoDismiss closes the dialog when a button is pressed. cancelable(false) stops the back
        // key and outside touches from dismissing it, so the user leaves through one of the two
        // callbacks.
        new MaterialDialog.Builder(mContext)
                .title(mTitleId)
                .content(messageId)
                .autoDismiss(true)
                .negativeText(mNegativeTextId)
                .positiveText(mPositiveTextId)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        onFinishActivity();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        onRepeat();
                    }
                })
                .cancelable(false)
                .build()
                .show();
    }
}
