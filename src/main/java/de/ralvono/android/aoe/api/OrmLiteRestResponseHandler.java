/*
 * Reads one JSON object from an API response into a model of type T and saves it to the ORMLite
 * database in a single transaction. onApiSuccess deserializes with a ReadContext seeded from
 * mObject. Inside the transaction it sets the owner id from mUser for owner models, then creates
 * the model with a sequence id if it has none, or updates it. It then calls the
 * createOrUpdateChilds hook and advances the sequence by the number of ids used. For owner models
 * the user must be set through the constructor or setUser before a success arrives, because its id
 * is read.
 */
package de.ralvono.android.aoe.api;

import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import de.ralvono.android.aoe.model.AbstractApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;
import de.ralvono.android.aoe.model.AbstractUserModel;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class OrmLiteRestResponseHandler<T extends AbstractApiModel> extends AbstractApiModelRestResponseHandler<T> implements ResponseHandlerWithUser {
    AbstractUserModel mUser = null;

    public OrmLiteRestResponseHandler(AbstractSession session,
                                      Class<T> clazz,
                                      AbstractUserModel user,
                                      ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        super(session, clazz, deserializeHandler);
        mUser = user;
    }

    public OrmLiteRestResponseHandler(AbstractSession session,
                                      Class<T> clazz,
                                      ApiJsonDeserializer.ApiJsonDeserializerHandler<T> deserializeHandler) {
        this(session, clazz, null, deserializeHandler);
    }

    @Override
    public void setUser(AbstractUserModel user) {
        mUser = user;
    }

    @Override
    public void onApiSuccess(JsonReader reader) throws Exception {
        final ApiJsonDeserializer.ReadContext readContext = new ApiJsonDeserializer.ReadContext(mObject);
        final T result = ApiJsonDeserializer.readObject(reader, mClass, mDeserializeHandler, null, readContext, null, null);

        // Now store in database
        TransactionManager.callInTransaction(mSession.getDatabaseHelper().getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws SQLException {
                Dao<T, Long> dao = getDao(mClass);

                boolean isModelWithOwner = false;

                // A null result means nothing was read, so the transaction returns without writing
                // or touching the sequence.
                if (result != null) {
                    isModelWithOwner = result instanceof AbstractApiModelWithOwner;
                } else {
                    return null;
                }

                // The sequence is only peeked here and advanced at the end by count, so the id is
                // consumed only if the transaction gets that far. Example: the peek returns 42 and
                // the result has no id, so it is created with id 42, count becomes 1 and the
                // sequence moves to 43. A model that already has an id leaves count at 0 and the
                // sequence unchanged.
                Long startId = SequenceModel.peekNextValue(getSequenceDao(), mClass);
                long count = 0;

                if(isModelWithOwner) {
                    ((AbstractApiModelWithOwner) result).owner_id = mUser.id;
                }
                if (result.id == null) {
                    result.id = startId + count++;
                    dao.create(result);
                } else {
                    dao.update(result);
                }
                if (readContext != null) {
                    createOrUpdateChilds(result, readContext);
                }
                SequenceModel.incrementValue(getSequenceDao(), mClass, count);

                return null;
            }
        });

    }

    /**
     * Hook run inside the transaction after the model is saved, with the context the object was
     * read with. It does nothing here, and subclasses can override it to store nested objects.
     */
    public void createOrUpdateChilds(T model, ApiJsonDeserializer.ReadContext context) {
    }

}
