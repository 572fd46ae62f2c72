/*
 * Parses a sync response whose top-level object holds the keys success, errors, invalidRemoteIds
 * and changedData next to a named data array, then settles a Boolean promise. The response string
 * is read twice with two forward-only readers. The first collects the status fields and the error
 * list, and the second finds the array named by the model's deserializeArrayName and passes it to
 * onApiSuccess. The promise resolves true when every entity's errors are ignorable, resolves false
 * when some are not, and is rejected on failure, on a missing array or when parsing throws.
 * Subclasses supply onApiSuccess and onApiFailure, and they may register a handler that stores the
 * sync errors.
 */
package de.ralvono.android.aoe.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import de.ralvono.android.aoe.exception.SyncException;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.Api;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.impl.DeferredObject;

/**
 * Provides a responsehandler for ApiJsonSerializer
 *
 * @param <T> Model type
 */
public abstract class AbstractApiModelResponseHandler<T>
        extends AbstractApiTextResponseHandler<Boolean> {

    /**
     * Top-level keys read by the first reader. Any other key at that level is skipped.
     */
    protected static final String DATA_SUCCESS = "success";
    protected static final String DATA_ERRORS = "errors";
    protected static final String DATA_INVALID_REMOTE_IDS = "invalidRemoteIds";
    protected static final String DATA_CHANGED_DATA = "changedData";
    AbstractSession mSession;
    Class<T> mClass;
    Api.ApiModelAnnotationCache mAoeApiModelCache;
    StoreSyncErrorsHandler mStoreSyncErrorsHandler;

    /**
     * The annotation cache for the model class is fetched here and fetched again on each
     * onSuccess. The sync-error store stays unset until setStoreSyncErrorHandler is called.
     */
    public AbstractApiModelResponseHandler(AbstractSession session, Class<T> clazz) {
        mSession = session;
        mClass = clazz;
        mDeferred = new DeferredObject<>();
        mAoeApiModelCache = Api.getApiAnnotationCache(mClass);
        mStoreSyncErrorsHandler = null;
    }

    protected Dao<SequenceModel, Long> getSequenceDao() {
        return getDao(SequenceModel.class);
    }

    /**
     * Returns null when the database helper throws SQLException, so callers must handle a null
     * DAO.
     */
    protected <T> Dao<T, Long> getDao(Class<T> clazz) {
        Dao<T, Long> dao = null;
        try {
            dao = (Dao<T, Long>) mSession.getDatabaseHelper().getDao(clazz);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * Both readers must start at the same top-level object. The first pass has to finish before
     * the second, because onApiSuccess needs the complete error, invalid-id and changed-data
     * lists, and these may appear after the data array in the response.
     */
    public void onSuccess(int statusCode, Header[] headers, final JsonReader mainReader, final JsonReader dataReader) {
        try {
            mainReader.beginObject();

            boolean success = false;
            // Starts empty rather than null, so the error store and isIgnoreableErrorList work
            // when the response has no errors key.
            List<SyncError> errors = new ArrayList<>();
            List<Long> invalidIds = null;
            List<ChangedData> changedDatas = null;

            Type syncErrorListType = new TypeToken<ArrayList<SyncError>>() {
            }.getType();
            Type changedDataListType = new TypeToken<ArrayList<ChangedData>>() {
            }.getType();
            mAoeApiModelCache = Api.getApiAnnotationCache(mClass);
            String arrayName = mAoeApiModelCache.getDeserializeArrayName();

            while (mainReader.hasNext()) {
                final String name = mainReader.nextName();

                switch (name) {
                    case DATA_SUCCESS:
                        success = mainReader.nextBoolean();
                        break;
                    case DATA_ERRORS:
                        errors = new Gson().fromJson(mainReader, syncErrorListType);
                        break;
                    case DATA_INVALID_REMOTE_IDS:
                        invalidIds = ApiJsonDeserializer.readSimpleArray(mainReader, Long.class);
                        break;
                    case DATA_CHANGED_DATA:
                        changedDatas = new Gson().fromJson(mainReader, changedDataListType);
                        break;
                    default:
                        mainReader.skipValue();
                }
            }

            // Errors are stored before the data is processed, and they are stored whether or not
            // success is true.
            if (mStoreSyncErrorsHandler != null) {
                mStoreSyncErrorsHandler.storeSyncErrors(errors);
            }

            dataReader.beginObject();
            if (success) {
                boolean foundArrayName = false;
                while (dataReader.hasNext()) {
                    final String name = dataReader.nextName();
                    // Only the first key that matches the array name is handed to onApiSuccess.
                    // Later duplicates are skipped. onApiSuccess must consume exactly that value
                    // so the reader stays positioned on the next key.
                    if (!foundArrayName && name.equals(arrayName)) {
                        onApiSuccess(dataReader, errors, invalidIds, changedDatas);

                        if (isIgnoreableErrorList(errors)) {
                            mDeferred.resolve(true);
                        } else {
                            mDeferred.resolve(false);
                        }

                        foundArrayName = true;
                    } else {
                        dataReader.skipValue();
                    }
                }

                // The promise is rejected when success is true but the model's array name is
                // missing, for example when the model declares "wounds" and the response only
                // holds "patients".
                if (!foundArrayName) {
                    Log.e(TAG, "The sync response does not contain a JSONArray with name '" + arrayName + "'. Please check if the deserializeArrayName of model '" + mClass.getSimpleName() + "' matches one of the array names in the response. The response should have been printed right above this error with log level debug.");
                    mDeferred.reject(new SyncException(SyncException.Reason.TODO_IMPLEMENT));
                }
            } else {
                // The data object is drained first so that endObject below matches the reader's
                // position.
                while (dataReader.hasNext()) {
                    dataReader.skipValue();
                }
                onApiFailure(mainReader, errors);
                mDeferred.reject(new SyncException(SyncException.Reason.NOT_SUCCESSFUL));
            }
            dataReader.endObject();
            mainReader.endObject();
        } catch (Exception ex) {
            // Any parse or subclass exception is turned into a 500 failure, which rejects the
            // promise through onFailure.
            onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, new Header[0], ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {
        // Two independent readers over the same string, because a JsonReader cannot rewind.
        JsonReader mainReader = new JsonReader(new StringReader(response));
        JsonReader dataReader = new JsonReader(new StringReader(response));
        onSuccess(statusCode, headers, mainReader, dataReader);
    }

    /**
     * True when some error carries this code and has the same type as the entity, together with a
     * matching clientId or remoteId.
     */
    private boolean hasCodeInErrorList(List<SyncError> errors, int code, ErrorTypeRemoteId typeRemote) {
        for (SyncError error : errors) {
            if ((code == error.code)
                    && (error.type != null) && (error.type.equals(typeRemote.type))
                    && ((error.clientId == typeRemote.clientId) || (error.remoteId == typeRemote.remoteId))) {
                return true;
            }
        }

        return false;
    }

    /**
     * True as soon as one error for this entity (same type, matching clientId or remoteId) has a
     * code outside the allowed set. Errors with a null type are never counted.
     */
    private boolean hasOtherCodesInErrorList(List<SyncError> errors, SyncError.Code[] codes, ErrorTypeRemoteId typeRemote) {
        boolean result = false;
        for (SyncError error : errors) {
            if ((error.type != null)
                    && (error.type.equals(typeRemote.type))
                    && ((error.clientId == typeRemote.clientId) || (error.remoteId == typeRemote.remoteId))) {
                boolean found = false;
                for (SyncError.Code code : codes) {
                    if (error.code == code.code()) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Groups the errors into distinct entities. An error joins an existing entry when its type is
     * equal and either id matches. Otherwise it adds a new entry. Errors with a null type always
     * add an entry.
     */
    private List<ErrorTypeRemoteId> getTypeRemoteIdMap(List<SyncError> errors) {
        List<ErrorTypeRemoteId> result = new ArrayList<>();

        for (SyncError error : errors) {
            boolean found = false;

            for (ErrorTypeRemoteId typeRemote : result) {
                if ((error.type != null)
                        && (error.type.equals(typeRemote.type))
                        && ((error.clientId == typeRemote.clientId) || (error.remoteId == typeRemote.remoteId))) {
                    found = true;
                }
            }

            if (!found) {
                result.add(new ErrorTypeRemoteId(error.type, error.remoteId, error.clientId));
            }
        }

        return result;
    }

    /**
     * Does the same as getTypeRemoteIdMap, but only for errors whose type equals typeName.
     */
    protected List<ErrorTypeRemoteId> getTypeRemoteIdMapByTypeName(List<SyncError> errors, String typeName) {
        List<ErrorTypeRemoteId> result = new ArrayList<>();

        for (SyncError error : errors) {
            if ((error.type != null) && (error.type.equals(typeName))) {
                boolean found = false;

                for (ErrorTypeRemoteId typeRemote : result) {
                    if ((error.type != null) && (error.type.equals(typeRemote.type))) {
                        if ((error.clientId == typeRemote.clientId) || (error.remoteId == typeRemote.remoteId)) {
                            found = true;
                        }
                    }
                }

                if (!found) {
                    result.add(new ErrorTypeRemoteId(error.type, error.remoteId, error.clientId));
                }
            }
        }

        return result;
    }

    /**
     * An empty list is ignorable. Otherwise every entity found by getTypeRemoteIdMap must pass
     * isIgnoreableError, and the first entity that fails ends the check with false.
     */
    public boolean isIgnoreableErrorList(List<SyncError> errors) {
        if (errors.size() == 0) {
            return true;
        }

        boolean result = true;

        List<ErrorTypeRemoteId> typeRemoteIdList = getTypeRemoteIdMap(errors);

        for (ErrorTypeRemoteId typeRemote : typeRemoteIdList) {
            if (!isIgnoreableError(errors, typeRemote)) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * The allowed codes depend on whether the entity has a MODEL_NO_UPDATE error. Example: an
     * entity with only MODEL_NO_VALID gets the second set, which contains MODEL_NO_VALID, so it is
     * ignorable. An entity with MODEL_NO_UPDATE and MODEL_NO_VALID gets the first set, where
     * MODEL_NO_VALID is not allowed, so it is not ignorable.
     */
    public boolean isIgnoreableError(List<SyncError> errors, ErrorTypeRemoteId typeRemote) {
        SyncError.Code[] otherCodes;

        if (hasCodeInErrorList(errors, SyncError.Code.MODEL_NO_UPDATE.code(), typeRemote)) {
            otherCodes = new SyncError.Code[]{
                    SyncError.Code.DOCUMENT_HAS_FINISHED,
                    SyncError.Code.MODEL_NO_PERMISSION,
                    SyncError.Code.MODEL_HAS_DELETED_ERROR,
                    SyncError.Code.MODEL_NO_UPDATE,
                    SyncError.Code.MODEL_HAS_OLD_VERSION
            };
        } else {
            otherCodes = new SyncError.Code[]{
                    SyncError.Code.DOCUMENT_HAS_FINISHED,
                    SyncError.Code.MODEL_NO_PERMISSION,
                    SyncError.Code.MODEL_HAS_DELETED_ERROR,
                    SyncError.Code.MODEL_NO_VALID,
                    SyncError.Code.MODEL_HAS_OLD_VERSION

            };
        }

        if (!hasOtherCodesInErrorList(errors, otherCodes, typeRemote)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must be set before the response arrives, otherwise the errors are not stored.
     */
    public void setStoreSyncErrorHandler(StoreSyncErrorsHandler handler) {
        mStoreSyncErrorsHandler = handler;
    }

    public StoreSyncErrorsHandler getStoreSyncErrorHandler() {
        return mStoreSyncErrorsHandler;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.e(TAG, throwable.getLocalizedMessage(), throwable);
        mDeferred.reject(throwable);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
        Log.e(TAG, throwable.getLocalizedMessage(), throwable);
        mDeferred.reject(throwable);
    }

    /**
     * Handle json response in Gson JsonReader format
     *
     * @param data       JsonReader pointer for the content
     * @param errors     List of errors in data
     * @param invalid    List of invalid remoteids in data
     * @param changedData List of changed data entries in data
     * @throws Exception Thrown exceptions
     */
    public abstract void onApiSuccess(JsonReader data, List<SyncError> errors, List<Long> invalid, List<ChangedData> changedData)
            throws Exception;

    /**
     * Response was not successfull, handle possible sync errors etc
     *
     * @param data   JsonReader pointer for the content
     * @param errors List of errors in data
     */
    public abstract void onApiFailure(JsonReader data, List<SyncError> errors);

    /**
     * Key for one erroneous entity: its type plus the remote and client ids taken from the first
     * error seen for it.
     */
    protected static class ErrorTypeRemoteId {
        public String type;
        public Long remoteId;
        public Long clientId;

        public ErrorTypeRemoteId(String type, Long remoteId, Long clientId) {
            this.type = type;
            this.remoteId = remoteId;
            this.clientId = clientId;
        }
    }

}
