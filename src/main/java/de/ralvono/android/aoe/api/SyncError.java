/*
 * Describes one error the server returns for a synced object: a numeric code, the type name, the
 * client and remote ids of the affected model, optional arguments and a message.
 * getFieldNameFromArgs turns the field named in args into a display name.
 */
package de.ralvono.android.aoe.api;

import android.content.Context;
import android.content.res.Resources;

public class SyncError {
    /**
     * Each constant carries the number returned by code(). The int field code is not converted to
     * a Code here.
     */
    public enum Code {
        MODEL_NO_UPDATE(1),
        MODEL_NO_EXIST(2),
        MODEL_NO_VALID(3),
        MODEL_NO_PERMISSION(4),
        MODEL_NO_VALID_FIELD(5),
        MODEL_NO_SAVE(6),
        MODEL_HAS_CHILD_ERROR(7),
        MODEL_HAS_DELETED_ERROR(8),
        MODEL_HAS_OLD_VERSION(9),
        MODEL_HAS_INVALID_PARAMS(10),
        DOCUMENT_HAS_FINISHED(1000),
        DOCUMENT_NO_PERMISSION(1001),

        LOGIN_NO_CREDENTIALS(3000),
        LOGIN_NO_ENABLE(3001),
        LOGIN_HAS_EXPIRED(3002),
        LOGIN_HAS_LOCKED(3003),
        LOGIN_HAS_EXPIRED_PASSWORD(3004),
        LOGIN_NO_APP_ROLE(3005),
        LOGIN_HAS_SUPER_ADMIN(3006),

        DOCUMENT_NO_CUSTOMER(-10000),
        DOCUMENT_NO_OWNER(-10001),
        DOCUMENT_INVALID_LOCATION(-10002),
        DOCUMENT_NEEDS_SIGNATURE(-10003),
        DOCUMENT_ALREADY_FINISHED(-10004),

        TASK_NO_NAME(-10010),
        TASK_NO_SERVICE_TYPE(-10020),

        MATERIAL_NO_NAME(-10030),

        UNKNOWN_ERROR(666);

        private int mCode;

        public int code() {
            return mCode;
        }

        private Code(int code) {
            this.mCode = code;
        }
    }

    public int code;
    public String type;
    public long clientId;
    public long remoteId;
    public SyncErrorArgs args;
    public String msg;

    public class SyncErrorArgs {
        public String fieldName;
    }

    public String getFieldNameFromArgs(Context context){
        Resources resources = context.getResources();

        // Looks up the string resource "error_field_" plus the field name; for example, field
        // title looks for error_field_title. If none exists, getIdentifier gives 0, getString
        // throws NotFoundException, and the raw field name is returned. args must be non-null.
        int resId = resources.getIdentifier("error_field_" + this.args.fieldName,
                "string", context.getPackageName());
        String error_field_name;
        try {
            error_field_name = resources.getString(resId);
        } catch (Resources.NotFoundException notFoundException){
            error_field_name = this.args.fieldName;
        }

        return error_field_name;
    }

}
