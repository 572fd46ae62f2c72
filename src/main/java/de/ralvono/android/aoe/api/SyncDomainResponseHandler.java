/*
 * Stores a downloaded list of owned models during sync, and tracks which locally dirty models the
 * server accepted. onApiSuccess deserializes the array and the extra models built from
 * changedDatas, then collects the client ids the server reported as not saved.
 * onSyncDownloadSuccess writes everything in one transaction and clears dirty flags only on models
 * outside that set. It also deletes local models whose remote ids were reported invalid. Dirty
 * tracking is active only after setDirtyModels gets a non-null list, and a user must be set before
 * success because its id becomes each model's owner id.
 */
package de.ralvono.android.aoe.api;

import android.util.LongSparseArray;

import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;
import de.ralvono.android.aoe.model.AbstractUserModel;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.model.SyncDirty;
import de.ralvono.android.aoe.util.Api;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class SyncDomainResponseHandler<T extends AbstractApiModelWithOwner> extends AbstractApiModelResponseHandler<T>
        implements ResponseHandlerWithUser {
    ApiJsonDeserializer.ApiJsonDeserializerHandler<T> mDeserializeHandler;
    AbstractUserModel mUser = null;
    /**
     * Models that were dirty before the sync. Entries are removed as downloaded models are matched
     * to them, and the remaining ones are swept at the end of the transaction.
     */
    List<T> mDirtyModels;
    /**
     * Passed unchanged to readArray, and stays null unless setChangeCheckValueMap is called.
     */
    HashMap<Class, LongSparseArray<Object>> mChangeCheckValueMap;

    boolean mCheckDirty = false;

    public SyncDomainResponseHandler(Class<T> clazz,
                                     AbstractUserModel user,
                                     ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        super(deserializeHandler.getSession(), clazz);
        mDeserializeHandler = deserializeHandler;
        mUser = user;
        mDirtyModels = null;
        mChangeCheckValueMap = null;
    }

    public SyncDomainResponseHandler(Class<T> clazz, ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        this(clazz, null, deserializeHandler);
    }

    public void setChangeCheckValueMap(HashMap<Class, LongSparseArray<Object>> value) {
        mChangeCheckValueMap = value;
    }

    /**
     * A non-null list turns dirty tracking on, and null turns it off. With tracking on, every
     * model handled must implement SyncDirty, because it is cast to it.
     */
    public void setDirtyModels(List<T> dirtyModels) {
        mDirtyModels = dirtyModels;
        mCheckDirty = mDirtyModels != null;
    }

    @Override
    public void setUser(AbstractUserModel user) {
        mUser = user;
    }

    /**
     * Called for each local model whose remote id the server reported invalid. By default it
     * removes the row via delete.
     */
    public void deleteInvalidModel(T model) throws SQLException {
        delete(model);
    }

    protected void delete(T model) throws SQLException {
        getDao(mClass).delete(model);
    }

    /**
     * Soft delete: the row stays with its deleted flag set. With tracking on, its dirty flag is
     * cleared too, so the update is stored clean.
     */
    protected void deleteByDeleteFlag(T model) throws SQLException {
        model.deleted = true;
        if(mCheckDirty) {
            ((SyncDirty)model).clearDirty();
        }
        getDao(mClass).update(model);
    }

    @Override
    public void onApiFailure(JsonReader reader, List<SyncError> syncErrors) {
        // We do not have to do anything, the list of dirty models is left as it was and they
        // remain dirty.
    }

    @Override
    public void onApiSuccess(JsonReader reader,
                             List<SyncError> syncErrors,
                             List<Long> invalidIds,
                             List<ChangedData> changedDatas) throws Exception {
        final HashMap<Object, ApiJsonDeserializer.ReadContext> contexts = new HashMap<>();
        boolean canSkipFindExisting;
        // With an empty table no downloaded model can match an existing row, so readArray may skip
        // looking them up.
        if(getDao(mClass).queryBuilder().countOf() == 0) {
            canSkipFindExisting = true;
        } else {
            canSkipFindExisting = false;
        }
        // Stays null without dirty tracking, and is only read when mCheckDirty is true.
        Set<Long> notSavedClientIds = null;
        if(mCheckDirty){
            notSavedClientIds = new HashSet<>();
        }
        final List<T> result = ApiJsonDeserializer.readArray(reader, mClass, mDeserializeHandler,
                changedDatas,
                contexts, canSkipFindExisting, mChangeCheckValueMap, notSavedClientIds);
        // Applies changedDatas to the read models. The returned list holds further models, which
        // are saved before the main result.
        final List<T> additionalModels = ApiJsonDeserializer.updateChangedData(result, mClass, mDeserializeHandler, changedDatas);

        if (mCheckDirty) {
            // Errors for this model's type name that isIgnoreableError does not accept, and that
            // carry a client id, mark that local model as not saved, so it keeps its dirty flag.
            List<ErrorTypeRemoteId> errorTypeRemoteIdList = getTypeRemoteIdMapByTypeName(
                    syncErrors, mAoeApiModelCache.getTypeName());
            for (ErrorTypeRemoteId typeRemoteId : errorTypeRemoteIdList) {
                if(!isIgnoreableError(syncErrors, typeRemoteId)) {
                    if (typeRemoteId.clientId != null) {
                        notSavedClientIds.add(typeRemoteId.clientId);
                    }
                }
            }
        }
        onSyncDownloadSuccess(result, invalidIds, changedDatas, syncErrors, contexts,
                additionalModels, notSavedClientIds);
    }

    /**
     * Removes the first dirty model with the same local id from mDirtyModels so the final sweep
     * skips it, then clears the input's dirty flag. Breaking right after remove keeps the for-each
     * loop from continuing over the changed list. A model without an id only has its flag cleared.
     */
    private void updateDirtyModel(T inputModel) {
        if(mCheckDirty){
            Long clientId = inputModel.id;
            if(clientId != null) {
                for (T model : mDirtyModels) {
                    if(model.id.equals(clientId)){
                        mDirtyModels.remove(model);
                        break;
                    }
                }
            }
            ((SyncDirty)inputModel).clearDirty();
        }
    }

    public void onSyncDownloadSuccess(final List<T> result, final List<Long> invalidIds,
                                      final List<ChangedData> changedDatas,
                                      List<SyncError> syncErrors,
                                      final HashMap<Object, ApiJsonDeserializer.ReadContext> contexts,
                                      final List<T> additionalModels,
                                      final Set<Long> notSavedClientIds) throws SQLException {
        // All writes share one transaction, so an exception rolls back the whole download.
        TransactionManager.callInTransaction(mSession.getDatabaseHelper().getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws SQLException {
                Dao<T, Long> dao = getDao(mClass);
                for (T model : additionalModels) {
                    // Only models with a local id that the server did not reject lose their dirty
                    // state, and each one is saved either way.
                    if(mCheckDirty && model.id != null && !notSavedClientIds.contains(model.id)) {
                        updateDirtyModel(model);
                    }
                    dao.createOrUpdate(model);
                }
                for (T model : result) {
                    // Every downloaded model is assigned to the current user.
                    model.owner_id = mUser.id;
                    // A model without a local id is new. Its dirty flag is cleared, and it takes
                    // the next sequence value as its id before it is created; for example, if the
                    // sequence yields 17, the row gets id 17.
                    if (model.id == null) {
                        if(mCheckDirty) {
                            updateDirtyModel(model);
                        }
                        model.id = SequenceModel.requestNextValue(getSequenceDao(), mClass);
                        dao.create(model);
                    } else {
                        // Models the server rejected keep their dirty flag but are still updated
                        // with the downloaded values.
                        if(mCheckDirty && !notSavedClientIds.contains(model.id)) {
                            updateDirtyModel(model);
                        }
                        dao.update(model);
                    }
                    // Contexts are keyed by the model object, so the lookup needs the same
                    // instance that readArray returned.
                    final ApiJsonDeserializer.ReadContext context = contexts.get(model);
                    if (context != null) {
                        createOrUpdateChilds(model, context);
                    }
                }
                if(mCheckDirty) {
                    // Clear the dirty flag of the remaining dirty models that were not
                    // reported as not saved.
                    for (T model : mDirtyModels) {
                        if (!notSavedClientIds.contains(model.id)) {
                            ((SyncDirty) model).clearDirty();
                            dao.update(model);
                        }
                    }
                }
                for (Long invalidRemoteId : invalidIds) {
                    // Each invalid remote id is resolved to a local row, passing the user's id, or
                    // null without a user. Ids without a local row are skipped.
                    T model = Api.ormLiteModelByRemoteId(dao, invalidRemoteId, mUser != null ? mUser.id : null);
                    if (model != null) {
                        deleteInvalidModel(model);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Hook run in the transaction for each saved model that has a read context. It does nothing
     * here.
     */
    public void createOrUpdateChilds(T model, ApiJsonDeserializer.ReadContext context) {
    }
}
