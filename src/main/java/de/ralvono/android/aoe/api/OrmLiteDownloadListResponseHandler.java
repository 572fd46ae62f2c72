/*
 * Stores a downloaded list in the local database inside one transaction. If the class has an
 * owner, each object is stamped with the current user as owner. An object is inserted with a new
 * id from the sequence table, or updated if it already has an id, and then its children can be
 * stored. Afterwards, local rows that match the invalid remote ids are removed through
 * deleteInvalidModel, which deletes the row by default. deleteByDeleteFlag is an alternative that
 * only marks the row as deleted.
 */
package de.ralvono.android.aoe.api;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import de.ralvono.android.aoe.model.AbstractApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;
import de.ralvono.android.aoe.model.AbstractUserModel;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.Api;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class OrmLiteDownloadListResponseHandler<T extends AbstractApiModel> extends DownloadListResponseHandler<T> implements ResponseHandlerWithUser {
    /**
     * Owner that is stamped on owned objects and used as the filter in the invalid-id lookup; set
     * through the constructor or setUser.
     */
    AbstractUserModel mUser = null;

    public OrmLiteDownloadListResponseHandler(AbstractSession session, Class<T> clazz, ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        this(session, clazz, null, deserializeHandler);
    }

    public OrmLiteDownloadListResponseHandler(AbstractSession session, Class<T> clazz, AbstractUserModel user, ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        super(session, clazz, deserializeHandler);
        mUser = user;
    }

    public void setUser(AbstractUserModel user) {
        mUser = user;
    }

    public void deleteInvalidModel(T instance) throws SQLException {
        delete(instance);
    }

    protected void delete(T instance) throws SQLException {
        getDao(mClass).delete(instance);
    }

    protected void deleteByDeleteFlag(T instance) throws SQLException {
        instance.deleted = true;
        getDao(mClass).update(instance);
    }

    @Override
    public void onDownloadListSuccess(final List<T> result, List<Long> invalidRemoteIds, List<SyncError> errors, final HashMap<Object, ApiJsonDeserializer.ReadContext> contexts) throws SQLException {
        TransactionManager.callInTransaction(mSession.getDatabaseHelper().getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws SQLException {
                Dao<T, Long> dao = getDao(mClass);
                // Decided from the first element only, and then applied to the whole list; an
                // empty list is never treated as owned.
                boolean ownerized = false;
                if (result.size() > 0) {
                    ownerized = result.get(0) instanceof AbstractApiModelWithOwner;
                }
                long count = 0L;
                // Reads the next value without using it up. New ids are nextId, nextId+1 and so
                // on, and the sequence is advanced once after the loop. For example, nextId 40 and
                // three new objects give ids 40, 41 and 42, and the sequence then moves on by 3.
                long nextId = SequenceModel.peekNextValue(getSequenceDao(), mClass);
                for (T downloadedInstance : result) {
                    if (ownerized == true) {
                        AbstractApiModelWithOwner ownerizedResultInstance = (AbstractApiModelWithOwner) downloadedInstance;
                        // mUser must be set when the downloaded class has an owner.
                        ownerizedResultInstance.owner_id = mUser.id;
                    }
                    if (downloadedInstance.id == null) {
                        downloadedInstance.id = nextId + (count++);
                        dao.create(downloadedInstance);
                    } else
                        dao.update(downloadedInstance);
                    // Looked up with the object itself as the key, so a context is found only for
                    // the object the deserializer stored it under.
                    ApiJsonDeserializer.ReadContext context = contexts.get(downloadedInstance);
                    if (context != null) {
                        createOrUpdateChilds(downloadedInstance, context);
                    }
                }
                // Runs in the same transaction, so a failure rolls back the new rows and the
                // sequence together.
                SequenceModel.incrementValue(getSequenceDao(), mClass, count);
                for (Long invalidRemoteId : invalidRemoteIds) {
                    // With no user set, null is passed as the owner id for the lookup.
                    T instance = Api.ormLiteModelByRemoteId(dao, invalidRemoteId, mUser != null ? mUser.id : null);
                    if (instance != null) {
                        deleteInvalidModel(instance);
                    }
                }
                return null;
            }
        });
    }
}
