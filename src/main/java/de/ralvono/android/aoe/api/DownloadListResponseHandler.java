/*
 * Handles a successful list download. The response is read as a JSON array of mClass objects
 * through ApiJsonDeserializer, which collects one read context per object. The list, the invalid
 * remote ids, the errors and the contexts are then passed to the abstract onDownloadListSuccess.
 * createOrUpdateChilds is an empty hook that subclasses may override.
 */
package de.ralvono.android.aoe.api;

import com.google.gson.stream.JsonReader;

import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public abstract class DownloadListResponseHandler<T> extends AbstractApiModelResponseHandler<T> {
    ApiJsonDeserializer.ApiJsonDeserializerHandler<T> mDeserializeHandler;

    public DownloadListResponseHandler(AbstractSession session, Class<T> clazz, ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        super(session, clazz);
        mDeserializeHandler = deserializeHandler;
    }

    @Override
    public void onApiSuccess(JsonReader responseReader, List<SyncError> errors, List<Long> invalidRemoteIds, List<ChangedData> changedData) throws Exception {
        // Keyed by the deserialized object; subclasses look up each object's context here before
        // they store its children.
        HashMap<Object, ApiJsonDeserializer.ReadContext> contexts = new HashMap<>();
        // True only when the local table has no rows yet; the flag is passed on to the array
        // reader.
        boolean firstImport = getDao(mClass).queryBuilder().countOf() == 0L;
        List<T> result = ApiJsonDeserializer.readArray(responseReader, mClass, mDeserializeHandler, null, contexts, firstImport, null, null);
        onDownloadListSuccess(result, invalidRemoteIds, errors, contexts);
    }

    /**
     * Empty by default; subclasses call it with the read context of each stored instance.
     */
    public void createOrUpdateChilds(T instance, ApiJsonDeserializer.ReadContext context) {
    }

    public abstract void onDownloadListSuccess(List<T> result, List<Long> invalidRemoteIds, List<SyncError> errors, HashMap<Object, ApiJsonDeserializer.ReadContext> contexts) throws SQLException;
}
