/*
 * Handles a successful single-object download. One mClass object is read from the response with a
 * fresh read context. The object, the reader, the errors and the context are then passed to the
 * abstract onDownloadSuccess. createOrUpdateChilds is an empty hook for subclasses.
 */
package de.ralvono.android.aoe.api;

import com.google.gson.stream.JsonReader;

import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;

import java.sql.SQLException;
import java.util.List;

public abstract class DownloadSimpleObjectResponseHandler<T> extends AbstractApiModelResponseHandler<T> {
    ApiJsonDeserializer.ApiJsonDeserializerHandler<T> mDeserializeHandler;

    public DownloadSimpleObjectResponseHandler(AbstractSession session, Class<T> clazz, ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        super(session, clazz);
        mDeserializeHandler = deserializeHandler;
    }

    @Override
    public void onApiSuccess(JsonReader responseReader, List<SyncError> errors, List<Long> invalidRemoteIds, List<ChangedData> changedData) throws Exception {
        // One context for the single object; subclasses check its instance against the result
        // before they store children.
        ApiJsonDeserializer.ReadContext context = new ApiJsonDeserializer.ReadContext();
        T result = ApiJsonDeserializer.readObject(responseReader, mClass, mDeserializeHandler, null, context, null, null);
        onDownloadSuccess(responseReader, result, errors, context);
    }

    /**
     * Empty by default; subclasses call it to store children from the read context.
     */
    public void createOrUpdateChilds(T instance, ApiJsonDeserializer.ReadContext context) {
    }

    public abstract void onDownloadSuccess(JsonReader responseReader, T result, List<SyncError> errors, ApiJsonDeserializer.ReadContext context) throws SQLException;
}
