/*
 * Restricts SyncDomainResponseHandler to document models and adds no behavior. Both constructors
 * forward to it.
 */
package de.ralvono.android.aoe.api;

import de.ralvono.android.aoe.model.AbstractApiDocumentModel;
import de.ralvono.android.aoe.model.AbstractUserModel;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;

public class SyncDocumentResponseHandler<T extends AbstractApiDocumentModel> extends SyncDomainResponseHandler<T> {

    /**
     * Passes no user, so one must be supplied via setUser before a successful sync, since saving
     * reads the user's id.
     */
    public SyncDocumentResponseHandler(Class<T> clazz, ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        this(clazz, null, deserializeHandler);
    }

    public SyncDocumentResponseHandler(Class<T> clazz,
                                       AbstractUserModel user,
                                       ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        super(clazz, user, deserializeHandler);
    }
}
