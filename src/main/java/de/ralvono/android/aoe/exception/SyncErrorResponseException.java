/*
 * Checked exception whose message is built once, at construction, from a list of SyncError
 * entries.
 */
package de.ralvono.android.aoe.exception;

import android.text.TextUtils;

import de.ralvono.android.aoe.api.SyncError;

import java.util.ArrayList;
import java.util.List;

/**
 * An exception whose message lists the given sync errors.
 *
 */

public class SyncErrorResponseException extends Exception {
    public SyncErrorResponseException(List<SyncError> errors) {
        super(convertErrorsToString(errors));
    }

    /**
     * Formats each error as its code, message, client id and remote id and joins them with ';',
     * e.g. code 5, msg x, ids 7 and 9 give "CODE:5, MSG:'x', CID:7, RID:9". An empty list yields
     * an empty message.
     */
    private static String convertErrorsToString(List<SyncError> errors) {
        List<String> errorMsgs = new ArrayList<>();
        for (SyncError error : errors) {
            String msg = "CODE:" + error.code
                    + ", MSG:'" + error.msg + "'"
                    + ", CID:" + error.clientId
                    + ", RID:" + error.remoteId;
            errorMsgs.add(msg);
        }

        return TextUtils.join(";", errorMsgs);
    }
}
