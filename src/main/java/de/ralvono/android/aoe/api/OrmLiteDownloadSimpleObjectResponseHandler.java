/*
 * Stores one downloaded object inside a transaction. If the class has an owner, the owner is set
 * from mUser. If the object has no id, it takes a new one from the sequence table. It is then
 * written with createOrUpdate, and its children are stored only when the read context holds this
 * same object. The session comes from the deserialize handler, and the delete helpers work as in
 * the list variant.
 */
package de.ralvono.android.aoe.api;

import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import de.ralvono.android.aoe.model.AbstractApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;
import de.ralvono.android.aoe.model.AbstractUserModel;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class OrmLiteDownloadSimpleObjectResponseHandler<T extends AbstractApiModel> extends DownloadSimpleObjectResponseHandler<T> implements ResponseHandlerWithUser {
    AbstractUserModel mUser = null;

    public OrmLiteDownloadSimpleObjectResponseHandler(Class<T> clazz, ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        this(clazz, null, deserializeHandler);
    }

    public OrmLiteDownloadSimpleObjectResponseHandler(Class<T> clazz, AbstractUserModel user, ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        super(deserializeHandler.getSession(), clazz, deserializeHandler);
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
    public void onDownloadSuccess(JsonReader responseReader, final T result, List<SyncError> errors, final ApiJsonDeserializer.ReadContext context) throws SQLException {
        TransactionManager.callInTransaction(mSession.getDatabaseHelper().getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws SQLException {
                if (result instanceof AbstractApiModelWithOwner) {
                    AbstractApiModelWithOwner ownerizedResultInstance = (AbstractApiModelWithOwner) result;
                    // mUser must be set when the class has an owner.
                    ownerizedResultInstance.owner_id = mUser.id;
                }
                if (result.id == null) {
                    Dao<SequenceModel, Long> dao = getDao(SequenceModel.class);
                    // A single id is taken in one call here, unlike the list handler's
                    // peek-then-increment.
                    result.id = SequenceModel.requestNextValue(dao, mClass);
                }
                // createOrUpdate covers both cases: a row with a newly assigned id and a row that
                // is already stored.
                getDao(mClass).createOrUpdate(result);
                // Reference comparison: children are stored only if the context's instance is the
                // very object that was read.
                if (result == context.instance) {
                    createOrUpdateChilds(result, context);
                }
                return null;
            }
        });
    }
}
