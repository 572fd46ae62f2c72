/*
 * Extends document syncing so that a file read as part of a document is saved and linked to it.
 * When the parent handler calls createOrUpdateChilds, the method scans the child read contexts for
 * one with type name "file" whose class matches. That file gets the user as owner and is created
 * or updated, then assigned to the document, which is saved again. All of this runs inside the
 * parent's transaction.
 */
package de.ralvono.android.aoe.api;

import de.ralvono.android.aoe.model.AbstractApiDocumentModelWithFile;
import de.ralvono.android.aoe.model.AbstractFile;
import de.ralvono.android.aoe.model.AbstractUserModel;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;

import java.sql.SQLException;

public class SyncDocumentWithFileResponseHandler<T extends AbstractApiDocumentModelWithFile, F extends AbstractFile>
        extends SyncDocumentResponseHandler<T> {
    Class<F> mFileClazz;

    public SyncDocumentWithFileResponseHandler(Class<T> clazz,
                                               Class<F> fileClazz,
                                               AbstractUserModel user,
                                               ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        super(clazz, user, deserializeHandler);
        mFileClazz = fileClazz;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void createOrUpdateChilds(T model, ApiJsonDeserializer.ReadContext context) {
        if (model != null) {
            for (ApiJsonDeserializer.ReadContext childContext : context.childContexts.values()) {
                // Only a child read under the type name "file" is treated as the document's file,
                // and its class must also pass the mFileClazz check.
                if (childContext.instance.getClass().isAssignableFrom(mFileClazz)
                        && childContext.typeName != null && "file".equals(childContext.typeName)) {
                    T document = model;
                    F file = (F) childContext.instance;
                    // A file without a local id is new. If the document already points to a file,
                    // that row is deleted first and the new file's path is cleared.
                    if(file.id == null && document.file != null) {
                        // ensure that existing file is deleted
                        file.path = null;
                        try {
                            getDao(mFileClazz).delete((F) document.file);
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // mUser must be set here, since its id becomes the file's owner id.
                    file.owner_id = mUser.id;
                    try {
                        getDao(mFileClazz).createOrUpdate(file);
                        document.file = file;
                        // The document is saved again so that its link to the file is stored.
                        getDao(mClass).createOrUpdate(document);
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        // Continues to the inherited hook, which is empty in SyncDomainResponseHandler.
        super.createOrUpdateChilds(model, context);
    }
}
