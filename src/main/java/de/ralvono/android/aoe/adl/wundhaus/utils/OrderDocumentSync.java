/*
 * Synchronizes the current user's order documents, with their items and worker assignments,
 * between the local ORMLite database and the server through the API's document-with-file sync.
 * syncOrderDocuments first collects the remote ids of the user's local, non-deleted documents that
 * have a patient. It then hands the API a serializer that writes related models (patient, doctor,
 * workers, items with unit and product) as their remote ids and enums as names. The response
 * handler reads documents back through createOrderDocumentDeserializerHandler, which turns remote
 * ids into local models and gathers items and worker mappings as child contexts.
 * createOrUpdateChilds then saves those children and flags the document synced.
 * requestNotSyncedResult and deleteUnsyncableDocuments inspect the same user-owned documents
 * outside a sync run.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.LongSparseArray;

import com.crashlytics.android.Crashlytics;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;

import cz.msebera.android.httpclient.Header;

import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlOrderDocumentFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentUserMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderItemModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UnitModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.api.AbstractApi;
import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.BaseDocumentWithFileApiJsonSerializerHandler;
import de.ralvono.android.aoe.api.ChangedData;
import de.ralvono.android.aoe.api.SyncDocumentWithFileResponseHandler;
import de.ralvono.android.aoe.api.SyncError;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.Api;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;
import de.ralvono.android.aoe.util.ApiJsonSerializer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.jdeferred.Promise;

/**
 * Injected bean; the generated OrderDocumentSync_ subclass assigns mContext, mApi and mSession
 * before any method here is used.
 */
@EBean
public class OrderDocumentSync extends Sync {

    /**
     * Used as the log tag in deserializeChilds.
     */
    public static String TAG = "OrderDocumentSync";

    /**
     * Answer of requestNotSyncedResult; patients becomes true once any of the user's order
     * documents refers to a patient without a remote id.
     */
    public class OrderDocumentNotSyncedResult {
        public boolean patients = false;
    }

    @RootContext
    Context mContext;

    @Bean
    AdlApi mApi;

    @Bean
    Session mSession;

    /**
     * The sync code reaches the API and the session through these getters rather than the fields
     * directly.
     */
    protected AdlApi getApi() {
        return this.mApi;
    }

    protected Session getSession() {
        return this.mSession;
    }

    public OrderDocumentNotSyncedResult requestNotSyncedResult() {
        OrderDocumentNotSyncedResult result = new OrderDocumentNotSyncedResult();
        // Without a session user the result is returned with patients still false.
        if (this.getSession() == null || this.getSession().getUser() == null) {
            return result;
        }
        try {
            // Every document owned by the current user, matched on owner_id equal to the local
            // user id.
            List<OrderDocumentModel> documents = this.getDao(OrderDocumentModel.class).queryBuilder().where().eq("owner_id", this.getSession().getUser().id).query();
            for (OrderDocumentModel document : documents) {
                // Once the flag is set no further patient needs a refresh.
                if (!result.patients && document.patient != null) {
                    // ormlite caches the relations in the order object, we need to refresh it to get valid values
                    this.getDao(PatientModel.class).refresh(document.patient);
                    // A patient still lacking a remote id has not reached the server yet.
                    if (document.patient.remoteId == null) {
                        result.patients = true;
                    }
                }
                // Only one flag exists, so the first hit settles the answer; for example, with
                // three documents whose second patient lacks a remote id, the third is never read.
                if (result.patients) {
                    // the loop can stop, we already have all informations we need
                    break;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This will delete all order documents from local database if they doesn't contain a patient.
     */
    public void deleteUnsyncableDocuments() {
        // Without a session user nothing is deleted.
        if (this.getSession() == null || this.getSession().getUser() == null) {
            return;
        }
        try {
            List<OrderDocumentModel> documents = this.getDao(OrderDocumentModel.class).queryBuilder().where().eq("owner_id", this.getSession().getUser().id).query();
            for (OrderDocumentModel document : documents) {
                // Only documents with no patient at all are removed; the log line names the remote
                // id when there is one, else the local id.
                if (document.patient == null) {
                    if (document.remoteId != null) {
                        Crashlytics.log("OrderDocument with remoteId = " + document.remoteId + " has no patient set");
                    } else {
                        Crashlytics.log("OrderDocument without remoteId and clientId = " + document.id + " has no patient set");
                    }
                    // The document row goes only when deleteChildren reports success, so a
                    // document whose children could not be removed stays for a later run.
                    if (document.deleteChildren(this.mDatabaseHelper)) {
                        this.getDao(OrderDocumentModel.class).delete(document);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no session user, otherwise a list, possibly empty, of remote ids
     * in ascending order; for rows with remote_id 7, 3 and null that are not deleted, have a
     * patient and belong to the user, the result is [3, 7].
     */
    private List<Long> getRemoteIdsForOrderDocument() {
        List<Long> remoteIds = null;
        if (this.getSession() != null && this.getSession().getUser() != null) {
            Long userId = this.getSession().getUser().id;

            // The table name comes from the model's ORMLite configuration so this raw SQL hits the
            // same table the DAO maps.
            String tableName = DatabaseTableConfig.extractTableName(this.getDao(OrderDocumentModel.class).getDataClass());
            // now use the database directly

            String statement = "SELECT remote_id FROM " + tableName + " WHERE remote_id IS NOT NULL AND deleted = 0 AND patient_id IS NOT NULL AND owner_id = " + userId + " ORDER BY remote_id ASC";

            // The database is opened with the session's database password.
            Cursor c = this.mDatabaseHelper.getReadableDatabase(this.getSession().getDBPassword()).rawQuery(statement, null);

            // creating a big array of all found ids, theoretically we can have thousands of items here
            remoteIds = new ArrayList<>(c.getCount());

            // moveToFirst on an empty cursor has no row, and the do-while would read column 0
            // regardless, so the count check guards the loop.
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    remoteIds.add(c.getLong(0));
                } while (c.moveToNext());
            }

            // The cursor is closed after all ids are copied into the list.
            c.close();
        }
        return remoteIds;
    }

    /**
     * Starts the sync for "orderDocument" with action "syncDocuments", handing the API the
     * collected remote ids (null without a session user), the document and file model classes, the
     * upload serializer and the response handler; the returned promise is the one the API call
     * yields.
     */
    public Promise<Boolean, Throwable, Void> syncOrderDocuments() {
        List<Long> remoteIds = this.getRemoteIdsForOrderDocument();

        return this.getApi().syncDocumentWithFileForOrmLite("orderDocument",
                "syncDocuments",
                remoteIds,
                OrderDocumentModel.class,
                AdlOrderDocumentFileModel.class,
                new BaseDocumentWithFileApiJsonSerializerHandler<OrderDocumentModel, AdlOrderDocumentFileModel>(AdlOrderDocumentFileModel.class, mSession) {

                    // Each case writes exactly one JSON value for the field and returns true to
                    // mark it handled; any other field falls through to the base serializer.
                    @Override
                    public boolean serializeField(JsonWriter writer, OrderDocumentModel instance, Object value, Field field, AoeApiField apiField, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, IllegalAccessException {
                        switch (field.getName()) {
                            // Worker mappings go out as an array of user remote ids; mappings to
                            // users without a remote id are left out, and a mapping whose refresh
                            // throws is skipped. For users with remote ids 12 and null the output
                            // is [12].
                            case "workerMappings": {
                                List<Long> result = new ArrayList<>();
                                for (OrderDocumentUserMapping mapping : instance.workerMappings) {
                                    try {
                                        // ormlite caches the relations in the order object, we need to refresh it to get valid values
                                        OrderDocumentSync.this.getDao(OrderDocumentUserMapping.class).refresh(mapping);
                                        UserModel user = mapping.user;
                                        OrderDocumentSync.this.getDao(UserModel.class).refresh(user);
                                        if (user != null && user.remoteId != null) {
                                            result.add(user.remoteId);
                                        }
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                                ApiJsonSerializer.writeSimpleArray(writer, Long.class, result);
                                return true;
                            }
                            case "destination": {
                                // The enum goes out as its toString text, which the deserializer
                                // turns back with valueOf; a null value writes JSON null.
                                writer.value(instance.destination != null ? instance.destination.toString() : null);
                                return true;
                            }
                            case "prescriptionStatus": {
                                writer.value(instance.prescriptionStatus != null ? instance.prescriptionStatus.toString() : null);
                                return true;
                            }
                            // Items are written as a nested array through a second serializer
                            // handler, copied into an ArrayList and sharing the same
                            // changeCheckValueMap.
                            case "items": {
                                ApiJsonSerializer.writeArray(writer, new ArrayList<>(instance.items), new ApiJsonSerializer.ApiJsonSerializerHandler<OrderItemModel>(OrderDocumentSync.this.getSession()) {

                                    @Override
                                    public boolean serializeField(JsonWriter writer, OrderItemModel instance, Object value, Field field, AoeApiField apiField, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, IllegalAccessException {

                                        switch (field.getName()) {
                                            // An item's document field becomes the parent
                                            // document's remote id, which is null for a document
                                            // not yet on the server.
                                            case "document": {
                                                // ormlite caches the relations in the order object, we need to refresh it to get valid values
                                                OrderDocumentModel orderDocumentModel = (OrderDocumentModel) value;
                                                try {
                                                    OrderDocumentSync.this.getDao(OrderDocumentModel.class).refresh(orderDocumentModel);
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                                writer.value(orderDocumentModel.remoteId != null ? orderDocumentModel.remoteId : null);
                                                return true;
                                            }
                                            // A missing unit, or one whose refresh throws, is
                                            // written as JSON null; otherwise its remote id,
                                            // possibly null.
                                            case "unit": {
                                                UnitModel unitModel = (UnitModel) value;
                                                if (unitModel != null) {
                                                    try {
                                                        OrderDocumentSync.this.getDao(UnitModel.class).refresh(unitModel);
                                                        writer.value(unitModel.remoteId != null ? unitModel.remoteId : null);
                                                        return true;
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                writer.nullValue();
                                                return true;
                                            }
                                            // Same handling as unit: the product's remote id, or
                                            // JSON null when there is no product or its refresh
                                            // throws.
                                            case "product": {
                                                ProductModel productModel = (ProductModel) value;
                                                if (productModel != null) {
                                                    try {
                                                        OrderDocumentSync.this.getDao(ProductModel.class).refresh(productModel);
                                                        writer.value(productModel.remoteId != null ? productModel.remoteId : null);
                                                        return true;
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                writer.nullValue();
                                                return true;
                                            }
                                        }
                                        // Every other item field is left to the base serializer.
                                        return super.serializeField(writer, instance, value, field, apiField, changeCheckValueMap);
                                    }
                                }, changeCheckValueMap);
                                return true;
                            }
                            // The doctor is written as its remote id after a refresh, or null.
                            case "doctor": {
                                // ormlite caches the relations in the order object, we need to refresh it to get valid values
                                DoctorModel doctorModel = (DoctorModel) value;
                                try {
                                    OrderDocumentSync.this.getDao(DoctorModel.class).refresh(doctorModel);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                writer.value(doctorModel != null ? (doctorModel.remoteId != null ? doctorModel.remoteId : null) : null);
                                return true;
                            }
                            // The patient is refreshed and written as its remote id, null if the
                            // patient has not been uploaded.
                            case "patient": {
                                // ormlite caches the relations in the order object, we need to refresh it to get valid values
                                PatientModel patientModel = (PatientModel) value;
                                try {
                                    OrderDocumentSync.this.getDao(PatientModel.class).refresh(patientModel);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                writer.value(patientModel.remoteId != null ? patientModel.remoteId : null);
                                return true;
                            }
                        }
                        return super.serializeField(writer, instance, value, field, apiField, changeCheckValueMap);
                    }
                },
                new SyncDocumentWithFileResponseHandler<OrderDocumentModel, AdlOrderDocumentFileModel>(OrderDocumentModel.class, AdlOrderDocumentFileModel.class, this.getSession().getUser(), this.createOrderDocumentDeserializerHandler()) {

                    @Override
                    public void deleteInvalidModel(OrderDocumentModel model) throws SQLException {
                        // Children are removed first; the document itself is deleted through the
                        // base handler only if that succeeded.
                        if (model.deleteChildren(OrderDocumentSync.this.mDatabaseHelper)) {
                            super.deleteInvalidModel(model);
                        }
                    }

                    @Override
                    public void createOrUpdateChilds(OrderDocumentModel model, ApiJsonDeserializer.ReadContext context) {
                        if (model != null) {
                            for (ApiJsonDeserializer.ReadContext childContext : context.childContexts.values()) {
                                if (childContext.instance instanceof OrderItemModel) {
                                    OrderItemModel item = (OrderItemModel) childContext.instance;
                                    item.owner_id = OrderDocumentSync.this.mSession.getUser().id;
                                    item.document = model;
                                    try {
                                        if (item.id == null) {
                                            item.id = SequenceModel.requestNextValue(this.getDao(SequenceModel.class), OrderItemModel.class);
                                        }
                                        this.getDao(OrderItemModel.class).createOrUpdate(item);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                } else if (childContext.instance instanceof OrderDocumentUserMapping) {
                                    // A mapping is tied to the received document and stored only
                                    // if its user was resolved locally.
                                    OrderDocumentUserMapping mapping = (OrderDocumentUserMapping) childContext.instance;
                                    mapping.document = model;
                                    try {
                                        // One mapping per document and user, as OrderActivity keeps it.
                                        if (mapping.user != null && this.getDao(OrderDocumentUserMapping.class).queryBuilder().where()
                                                .eq("document_id", model.id).and().eq("user_id", mapping.user.id).countOf() == 0)
                                            this.getDao(OrderDocumentUserMapping.class).createOrUpdate(mapping);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            try {
                                // After its children, the document is flagged synced and saved;
                                // child save errors are only printed, so the flag is set even
                                // then.
                                model.synced = true;
                                this.getDao(OrderDocumentModel.class).createOrUpdate(model);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        // The base handler runs for every call, including a null model.
                        super.createOrUpdateChilds(model, context);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Each failure is recorded as a non-fatal exception before the base
                        // handler deals with it.
                        Crashlytics.logException(throwable);
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSyncDownloadSuccess(List<OrderDocumentModel> result, List<Long> invalidIds, List<ChangedData> changedDatas, List<SyncError> errors, HashMap<Object, ApiJsonDeserializer.ReadContext> dataContextMap, List<OrderDocumentModel> additionalDatas, Set<Long> notSavedClientIds) throws SQLException {
                        // The base handler processes the downloaded data first; afterwards
                        // documents still flagged unsynced are flagged synced unless the server
                        // reported an error for them.
                        super.onSyncDownloadSuccess(result, invalidIds, changedDatas, errors, dataContextMap, additionalDatas, notSavedClientIds);
                        List<Long> notSyncedDocuments = new ArrayList<>();
                        // Each sync error carries the local client id of the document that failed.
                        for (SyncError syncError : errors) {
                            notSyncedDocuments.add(syncError.clientId);
                        }
                        Dao<OrderDocumentModel, Long> orderDocumentDao = this.getDao(OrderDocumentModel.class);
                        List<OrderDocumentModel> documents;
                        // The notIn filter is added only when there are error ids; for unsynced
                        // documents 4, 5 and 9 with errors for 4 and 9, only document 5 is flagged
                        // synced.
                        if (notSyncedDocuments.size() > 0) {
                            documents = orderDocumentDao
                                    .queryBuilder().where()
                                    .eq("owner_id", OrderDocumentSync.this.getSession().getUser().id)
                                    .and()
                                    .eq("synced", false)
                                    .and()
                                    .notIn("_id", notSyncedDocuments)
                                    .query();
                        } else {
                            documents = orderDocumentDao
                                    .queryBuilder().where()
                                    .eq("owner_id", OrderDocumentSync.this.getSession().getUser().id)
                                    .and()
                                    .eq("synced", false)
                                    .query();
                        }
                        // Each matching document is updated one at a time through the DAO.
                        for (OrderDocumentModel model : documents) {
                            model.synced = true;
                            orderDocumentDao.update(model);
                        }
                    }
                }
        );
    }

    /**
     * The handler is an inner class of the API instance, hence the qualified new; requireNonNull
     * fails at once if no API was injected.
     */
    protected AbstractApi.BaseDocumentWithFileApiJsonDeserializerHandler createOrderDocumentDeserializerHandler() {
        return Objects.requireNonNull(this.getApi()).new BaseDocumentWithFileApiJsonDeserializerHandler<OrderDocumentModel, AdlOrderDocumentFileModel, UserModel>(AdlOrderDocumentFileModel.class, this.mSession, this.mSession.getUser()) {

            @Override
            public OrderDocumentModel findExisting(Object remotePrimaryKey) {
                return Api.ormLiteModelByRemoteId(
                        OrderDocumentSync.this.getDao(OrderDocumentModel.class),
                        (Long) remotePrimaryKey,
                        this.mSession.getUser().id
                );
            }

            @Override
            public OrderDocumentModel createNewInstance(Object remotePrimaryKey) {
                // A new document gets only its remote id here; the other fields come from
                // deserialization.
                OrderDocumentModel model = new OrderDocumentModel();
                model.remoteId = ((Long) remotePrimaryKey).longValue();
                return model;
            }

            @Override
            public OrderDocumentModel findExistingByClientId(long clientId) {
                return Api.ormLiteModelByClientId(
                        OrderDocumentSync.this.getDao(OrderDocumentModel.class),
                        clientId
                );
            }

            @Override
            public Object deserializeField(JsonReader reader, Field field, AoeApiField apiField, ApiJsonDeserializer.ReadContext context, List<ChangedData> changedDataList) throws IOException {
                switch (field.getName()) {
                    // Patient and doctor arrive as remote ids and are turned into local models
                    // owned by the current user.
                    case "patient": {
                        return Api.getObjectByParseRemoteId(
                                OrderDocumentSync.this.getDao(PatientModel.class),
                                reader,
                                reader.peek(),
                                this.getSession().getUser().id
                        );
                    }
                    case "doctor": {
                        return Api.getObjectByParseRemoteId(
                                OrderDocumentSync.this.getDao(DoctorModel.class),
                                reader,
                                reader.peek(),
                                this.getSession().getUser().id
                        );
                    }
                    case "destination": {
                        // When parsing yields null the token is skipped explicitly and the field
                        // stays null; otherwise the text must match an enum constant name for
                        // valueOf.
                        String destination = Api.parseString(reader, reader.peek(), null);
                        if (destination == null) reader.skipValue();
                        return destination != null ? OrderDocumentModel.AddressType.valueOf(destination) : null;
                    }
                    case "prescriptionStatus": {
                        String prescriptionStatus = Api.parseString(reader, reader.peek(), null);
                        if (prescriptionStatus == null) reader.skipValue();
                        return prescriptionStatus != null ? OrderDocumentModel.PrescriptionStatus.valueOf(prescriptionStatus) : null;
                    }
                    // Any exception from the base deserializer is printed and the field becomes
                    // null, so one bad field does not stop the document.
                    default: {
                        Object deserialiezedField = null;
                        try {
                            deserialiezedField = super.deserializeField(reader, field, apiField, context, changedDataList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return deserialiezedField;
                    }
                }
            }

            @Override
            public void deserializeChilds(JsonReader reader, Field field, AoeApiField apiField, ApiJsonDeserializer.ReadContext context, List<ChangedData> changedDataList, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException {
                // Each child field name is written to the error log before it is handled.
                Log.e(TAG, field.getName());
                switch (field.getName()) {
                    // Items are read with the item handler into a separate map whose contexts are
                    // then merged into the document's context, where createOrUpdateChilds picks
                    // them up.
                    case "items": {
                        try {
                            Class c = OrderItemModel.class;
                            HashMap<Object, ApiJsonDeserializer.ReadContext> childContexts = new HashMap<>();
                            ApiJsonDeserializer.readArray(reader, c, OrderDocumentSync.this.createOrderItemDeserializerHandler(mSession), changedDataList, childContexts, changeCheckValueMap, null);
                            context.childContexts.putAll(childContexts);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case "workerMappings": {
                        // Worker ids arrive as remote user ids; each becomes a new, unsaved
                        // mapping to the local user with that remote id, looked up without an
                        // owner filter and null if unknown. For [12, 99] two child contexts are
                        // added, keyed by the mapping instances.
                        List<Long> workerIds = ApiJsonDeserializer.readSimpleArray(reader, Long.class);
                        UserModel user;
                        OrderDocumentUserMapping mapping;
                        ApiJsonDeserializer.ReadContext childContext;
                        for (Long workerId : workerIds) {
                            user = Api.ormLiteModelByRemoteId(OrderDocumentSync.this.getDao(UserModel.class), workerId, null);
                            mapping = new OrderDocumentUserMapping();
                            mapping.user = user;
                            childContext = new ApiJsonDeserializer.ReadContext(mapping);
                            context.childContexts.put(childContext.instance, childContext);
                        }
                        break;
                    }
                }
                // The base handler still runs for every child field, including the two handled
                // above; its exceptions are printed.
                try {
                    super.deserializeChilds(reader, field, apiField, context, changedDataList, changeCheckValueMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The given session goes to the base handler, while findExisting below filters by the user of
     * the injected mSession.
     */
    protected ApiJsonDeserializer.ApiJsonDeserializerHandler<OrderItemModel> createOrderItemDeserializerHandler(AbstractSession session) {
        return new ApiJsonDeserializer.ApiJsonDeserializerHandler<OrderItemModel>(session) {

            @Override
            public OrderItemModel findExisting(Object remotePrimaryKey) {
                return Api.ormLiteModelByRemoteId(
                        OrderDocumentSync.this.getDao(OrderItemModel.class),
                        (Long) remotePrimaryKey,
                        mSession.getUser().id
                );
            }

            @Override
            public OrderItemModel createNewInstance(Object remotePrimaryKey) {
                // A new item gets only its remote id; owner, parent and local id are set later in
                // createOrUpdateChilds.
                OrderItemModel model = new OrderItemModel();
                model.remoteId = ((Long) remotePrimaryKey).longValue();
                return model;
            }

            @Override
            public OrderItemModel findExistingByClientId(long clientId) {
                return Api.ormLiteModelByClientId(
                        OrderDocumentSync.this.getDao(OrderItemModel.class),
                        clientId
                );
            }

            @Override
            public Object deserializeField(JsonReader reader, Field field, AoeApiField apiField, ApiJsonDeserializer.ReadContext context, List<ChangedData> changedDataList) throws IOException {
                Object deserialiezedField = null;
                switch (field.getName()) {
                    // Unit and product are resolved from their remote ids without an owner filter,
                    // since this overload takes no user id.
                    case "unit": {
                        deserialiezedField = Api.getObjectByParseRemoteId(
                                OrderDocumentSync.this.getDao(UnitModel.class),
                                reader,
                                reader.peek()
                        );
                        break;
                    }
                    case "product": {
                        deserialiezedField = Api.getObjectByParseRemoteId(
                                OrderDocumentSync.this.getDao(ProductModel.class),
                                reader,
                                reader.peek()
                        );
                        break;
                    }
                    // Other fields use the base deserializer; an exception is printed and yields
                    // null.
                    default: {
                        try {
                            deserialiezedField = super.deserializeField(reader, field, apiField, context, changedDataList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                return deserialiezedField;
            }
        };
    }

}
