/*
 * Syncs the signed-in user's patients with the server and offers helpers to check or clean local
 * patient data before a sync. sync() runs syncPatients(). That method gathers the user's known
 * remote ids with a raw SQL query and passes them to AdlApi for the "patient" domain, together
 * with a serializer handler for outgoing rows and a response handler for incoming ones. Outgoing
 * related records are sent as their remote ids, while locations and the custodian are nested.
 * Incoming JSON is turned back into models by the three create*Deserializer factories, and
 * createOrUpdateChilds then saves the location and custodian children that were collected.
 * Patient, location, custodian and related-record lookups by remote id use the session user's id
 * as owner.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.database.Cursor;
import android.util.Log;
import android.util.LongSparseArray;

import com.crashlytics.android.Crashlytics;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;

import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi;
import de.ralvono.android.aoe.adl.wundhaus.model.CustodianModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientLocationModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientProfileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.ChangedData;
import de.ralvono.android.aoe.api.SyncDomainResponseHandler;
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

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

@EBean
public class PatientSync extends Sync {

    public static final String TAG = "PatientSync";

    @Bean
    AdlApi mApi;

    @Bean
    Session mSession;

    /**
     * Overridable accessors for the injected beans. syncPatients and the serializer handlers go
     * through them, while several deserializer and response-handler methods read mSession
     * directly.
     */
    protected AdlApi getApi() {
        return mApi;
    }

    protected Session getSession() {
        return mSession;
    }

    /**
     * Blocks until syncPatients() settles, then returns a promise that is already resolved with
     * true. A thrown exception is only sent to Crashlytics and printed, so the returned value
     * never carries the outcome of the sync.
     */
    public Promise<Boolean, Throwable, Void> sync() {
        try {
            Promise<Boolean, Throwable, Void> promise = syncPatients();
            // waitSafely holds the calling thread until the inner promise leaves the pending
            // state, whether it was resolved or rejected.
            promise.waitSafely();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

        return new DeferredObject<Boolean, Throwable, Void>().resolve(true).promise();
    }

    /**
     * Scans every patient of the current user and reports whether a referenced institute, district
     * or doctor has no remote id yet. With no session or user it returns both flags false.
     * Example: if the first patient's doctor has remoteId null, doctors becomes true, and later
     * patients only have their institute and district checked.
     */
    public PatientNotSyncedResult requestNotSyncedResult() {
        PatientNotSyncedResult result = new PatientNotSyncedResult();
        if (getSession() == null || getSession().getUser() == null) {
            return result;
        }

        try {
            // Loads the full patient list at once, filtered on owner_id only.
            List<PatientModel> patients = getDao(PatientModel.class).queryBuilder().where().eq("owner_id", getSession().getUser().id).query();
            for (PatientModel model : patients) {
                if (!result.institutes && model.institute != null) {
                    // The foreign object is refreshed before remoteId is read, so the check uses
                    // the stored row's values and not only what the patient row carried.
                    getDao(InstituteModel.class).refresh(model.institute);
                    if (model.institute.remoteId == null) {
                        result.institutes = true;
                    }
                }

                // A district without a remote id also sets the institutes flag; there is no
                // separate district flag. Once institutes is true, later districts are no longer
                // refreshed.
                if (!result.institutes && model.district != null) {
                    getDao(DistrictModel.class).refresh(model.district);
                    if (model.district.remoteId == null) {
                        result.institutes = true;
                    }
                }

                if (!result.doctors && model.doctor != null) {
                    getDao(DoctorModel.class).refresh(model.doctor);
                    if (model.doctor.remoteId == null) {
                        result.doctors = true;
                    }
                }

                // Stops early once both flags are set, because further patients cannot change the
                // result.
                if (result.doctors && result.institutes) {
                    break;
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * delete all patient models in database that are unsyncable due to an empty firstname and lastname and have no remoteId (new data).
     */
    public void deleteUnsyncablePatients() {
        if (getSession() == null || getSession().getUser() == null) {
            return;
        }

        try {
            // eq("", ...) matches only empty strings, so patients whose names are SQL NULL are not
            // selected here.
            List<PatientModel> patients = getDao(PatientModel.class).queryBuilder().where().eq("owner_id", getSession().getUser().id).
                    and().eq("firstname", "").and().eq("lastname", "").query();

            for (PatientModel patient : patients) {
                // Patients that already have a remote id are known to the server and are kept,
                // even with empty names.
                if (patient != null && patient.remoteId == null) {
                    Crashlytics.log("Patient without remoteId and clientId = " + patient.id + " has no valid values");

                    Log.i(getClass().getName(), "Delete patient with clientId = " + patient.id);
                    // The patient row is removed only when deleteChildren reports success, so a
                    // failed child cleanup leaves the patient in place for a later run.
                    if (patient.deleteChildren(mDatabaseHelper)) {
                        getDao(PatientModel.class).delete(patient);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no session or user. Otherwise it returns the remote ids, in
     * ascending order, of the user's patients that have a remote id, are not flagged deleted and
     * have a doctor. The table name is taken from the DAO's data class, so the raw query follows
     * the model's table mapping.
     */
    private List<Long> getRemoteIdsForPatient() {
        List<Long> remoteIds = null;
        if (getSession() != null && getSession().getUser() != null) {
            Long ownerId = getSession().getUser().id;
            String tableName = DatabaseTableConfig.extractTableName(getDao(PatientModel.class).getDataClass());
            String query = "SELECT remote_id FROM " + tableName + " WHERE remote_id IS NOT NULL AND deleted = 0 AND doctor_id IS NOT NULL AND owner_id = " + ownerId + " ORDER BY remote_id ASC";
            // The readable database is opened with the session's database password.
            Cursor c = mDatabaseHelper.getReadableDatabase(getSession().getDBPassword()).rawQuery(query, null);
            remoteIds = new ArrayList<>(c.getCount());
            // The cursor starts before the first row, so moveToFirst must run before the do-while
            // reads column 0. The count check keeps an empty result from reading a row that does
            // not exist.
            if (c.getCount() > 0) {
                c.moveToFirst();

                do {
                    remoteIds.add(c.getLong(0));
                } while (c.moveToNext());
            }

            c.close();
        }
        return remoteIds;
    }

    /**
     * Hands the remote-id list (which may be null) to the API with two handlers. The serializer
     * decides how each local patient is written, and the response handler stores or deletes models
     * according to the server's answer.
     */
    protected Promise<Boolean, Throwable, Void> syncPatients() {
        List<Long> remoteIds = getRemoteIdsForPatient();
        return getApi().syncSyncableDomainForOrmLite("patient", "syncDomain", remoteIds, PatientModel.class, new ApiJsonSerializer.ApiJsonSerializerHandler<PatientModel>(getSession()) {

            // Returning true means this handler wrote the field itself, and any other field name
            // falls through to the default serializer. Reference fields are refreshed from their
            // DAO and written as the referenced row's remote id, so the server receives its own
            // ids and never local ones.
            @Override
            public boolean serializeField(JsonWriter writer, PatientModel instance, Object value, java.lang.reflect.Field field, AoeApiField aoeApiField, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, IllegalAccessException {
                switch (field.getName()) {
                case "institute":
                    InstituteModel institute = (InstituteModel) value;
                    try {
                        PatientSync.this.getDao(InstituteModel.class).refresh(institute);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if (institute != null) {
                        // A referenced institute that has not been synced has remoteId null, and
                        // JsonWriter writes a null Number as JSON null. requestNotSyncedResult
                        // detects this case ahead of time.
                        writer.value(institute.remoteId);
                    } else {
                        writer.nullValue();
                    }
                    return true;
                case "district":
                    DistrictModel district = (DistrictModel) value;
                    try {
                        PatientSync.this.getDao(DistrictModel.class).refresh(district);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if (district != null) {
                        writer.value(district.remoteId);
                    } else {
                        writer.nullValue();
                    }
                    return true;
                case "doctor":
                    DoctorModel doctor = (DoctorModel) value;
                    try {
                        PatientSync.this.getDao(DoctorModel.class).refresh(doctor);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if (doctor != null) {
                        writer.value(doctor.remoteId);
                    } else {
                        writer.nullValue();
                    }
                    return true;
                case "patientProfile":
                    PatientProfileModel profile = (PatientProfileModel) value;
                    try {
                        PatientSync.this.getDao(PatientProfileModel.class).refresh(profile);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if (profile != null) {
                        writer.value(profile.remoteId);
                    } else {
                        writer.nullValue();
                    }
                    return true;
                case "locations":
                    // The locations collection is copied into an ArrayList for writeArray. Each
                    // location is then written by the nested handler below.
                    ArrayList<PatientLocationModel> locations = new ArrayList<>(instance.locations);
                    ApiJsonSerializer.writeArray(writer, locations, new ApiJsonSerializer.ApiJsonSerializerHandler<PatientLocationModel>(PatientSync.this.getSession()) {

                        @Override
                        public boolean serializeField(JsonWriter writer, PatientLocationModel instance, Object value, java.lang.reflect.Field field, AoeApiField aoeApiField, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, IllegalAccessException {
                            switch (field.getName()) {
                            // The location type is written through toString, and null becomes JSON
                            // null.
                            case "type":
                                if (value == null) {
                                    writer.nullValue();
                                } else {
                                    writer.value(value.toString());
                                }
                                return true;
                            // A location's back-reference to its patient is written as the
                            // patient's remote id, so the patient is not nested a second time
                            // inside its own locations.
                            case "patient":
                                PatientModel patient = (PatientModel) value;
                                try {
                                    PatientSync.this.getDao(PatientModel.class).refresh(patient);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                if (patient != null) {
                                    Long remoteId = patient.remoteId != null ? patient.remoteId : null;
                                    writer.value(remoteId);
                                } else {
                                    writer.nullValue();
                                }
                                return true;
                            }
                            return super.serializeField(writer, instance, value, field, aoeApiField, changeCheckValueMap);
                        }
                    }, changeCheckValueMap);
                    return true;
                // The custodian is written as a nested object whose patient back-reference is
                // reduced to a remote id, in the same way as for locations. A missing custodian
                // becomes JSON null.
                case "custodian":
                    CustodianModel custodian = (CustodianModel) value;
                    try {
                        PatientSync.this.getDao(CustodianModel.class).refresh(custodian);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if (custodian != null) {
                        ApiJsonSerializer.writeObject(writer, custodian, new ApiJsonSerializer.ApiJsonSerializerHandler<CustodianModel>(PatientSync.this.getSession()) {
                            @Override
                            public boolean serializeField(JsonWriter writer, CustodianModel instance, Object value, java.lang.reflect.Field field, AoeApiField aoeApiField, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, IllegalAccessException {
                                switch (field.getName()) {
                                case "patient":
                                    PatientModel patient = (PatientModel) value;
                                    try {
                                        PatientSync.this.getDao(PatientModel.class).refresh(patient);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }

                                    if (patient != null) {
                                        Long remoteId = patient.remoteId != null ? patient.remoteId : null;
                                        writer.value(remoteId);
                                    } else {
                                        writer.nullValue();
                                    }
                                    return true;
                                }
                                return super.serializeField(writer, instance, value, field, aoeApiField, changeCheckValueMap);
                            }
                        }, changeCheckValueMap);
                    } else {
                        writer.nullValue();
                    }
                    return true;
                }
                return super.serializeField(writer, instance, value, field, aoeApiField, changeCheckValueMap);
            }
        }, new SyncDomainResponseHandler<PatientModel>(PatientModel.class, getSession().getUser(), createPatientDeserializer(mSession)) {

            // Runs for each patient saved from the response and walks the child contexts that the
            // deserializer collected for it. Each location and custodian is linked to the patient
            // and to the current user, gets a local id from SequenceModel if it has none, and is
            // saved. Finally the patient is marked synced and saved again. A SQLException on one
            // child is printed and the loop moves on to the next child.
            @Override
            public void createOrUpdateChilds(PatientModel model, ApiJsonDeserializer.ReadContext readContext) {
                if (model != null) {
                    for (ApiJsonDeserializer.ReadContext child : readContext.childContexts.values()) {
                        if (child.instance instanceof PatientLocationModel) {
                            PatientLocationModel location = (PatientLocationModel) child.instance;
                            location.patient = model;
                            location.owner_id = PatientSync.this.mSession.getUser().id;
                            try {
                                // Local ids come from SequenceModel, not from the database.
                                // Children that are new from the server arrive with a null id and
                                // receive the next value for their class.
                                if (location.id == null) {
                                    location.id = SequenceModel.requestNextValue(getDao(SequenceModel.class), PatientLocationModel.class);
                                }
                                getDao(PatientLocationModel.class).createOrUpdate(location);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        } else if (child.instance instanceof CustodianModel) {
                            CustodianModel custodian = (CustodianModel) child.instance;
                            custodian.patient = model;
                            custodian.owner_id = PatientSync.this.mSession.getUser().id;

                            // Setting patient.custodian before the patient save lets the patient
                            // row store the custodian's key. The custodian is saved first so that
                            // key already exists.
                            model.custodian = custodian;

                            try {
                                if (custodian.id == null) {
                                    custodian.id = SequenceModel.requestNextValue(getDao(SequenceModel.class), CustodianModel.class);
                                }
                                getDao(CustodianModel.class).createOrUpdate(custodian);
                                getDao(PatientModel.class).createOrUpdate(model);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        // synced is set and saved even when a child save failed earlier in the
                        // loop.
                        model.synced = true;
                        getDao(PatientModel.class).createOrUpdate(model);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void deleteInvalidModel(PatientModel model) throws SQLException {
                /*
                    Only set the delete flag while order documents or wound documents
                    still reference the patient, otherwise delete it.
                 */
                Dao<OrderDocumentModel, Long> orderDao = getDao(OrderDocumentModel.class);

                // Both counts are limited to the current user's rows for this patient id. Wound
                // documents are only counted when there are no orders.
                long countOfOrders = orderDao.queryBuilder().where().eq("owner_id", PatientSync.this.getSession().getUser().id).
                        and().eq("patient_id", model.id).countOf();

                if (countOfOrders > 0) {
                    deleteByDeleteFlag(model);
                } else {
                    Dao<WoundDocumentModel, Long> woundDocumentsDao = getDao(WoundDocumentModel.class);

                    long countOfWoundDocuments = woundDocumentsDao.queryBuilder().where().eq("owner_id", PatientSync.this.getSession().getUser().id).
                            and().eq("patient_id", model.id).countOf();

                    if (countOfWoundDocuments > 0) {
                        deleteByDeleteFlag(model);
                    } else {
                        delete(model);
                    }
                }
            }
        });
    }

    /**
     * Deserializer for patient JSON. Remote-id lookups are limited to the current user, while
     * client-id lookups go by local id only. The key passed to findExisting and createNewInstance
     * must be a non-null Long: any other type fails the cast, and null fails the unboxing at
     * longValue().
     */
    private ApiJsonDeserializer.ApiJsonDeserializerHandler<PatientModel> createPatientDeserializer(AbstractSession session) {
        return new ApiJsonDeserializer.ApiJsonDeserializerHandler<PatientModel>(session) {
            @Override
            public PatientModel findExisting(Object key) {
                Dao<PatientModel, Long> dao = PatientSync.this.getDao(PatientModel.class);
                return Api.ormLiteModelByRemoteId(dao, (Long) key, mSession.getUser().id);
            }

            @Override
            public PatientModel createNewInstance(Object key) {
                PatientModel model = new PatientModel();
                model.remoteId = ((Long) key).longValue();
                return model;
            }

            @Override
            public PatientModel findExistingByClientId(long localId) {
                Dao<PatientModel, Long> dao = PatientSync.this.getDao(PatientModel.class);
                return Api.ormLiteModelByClientId(dao, localId);
            }

            // Handles only the "locations" field and ignores other child fields. The array is read
            // into a fresh map that is merged into readContext.childContexts only if reading
            // finished without an exception, so a failed read adds no children.
            // createOrUpdateChilds later consumes these contexts.
            @Override
            public void deserializeChilds(JsonReader reader, java.lang.reflect.Field field, AoeApiField aoeApiField, ApiJsonDeserializer.ReadContext readContext, List<ChangedData> changedDataList, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) {
                switch (field.getName()) {
                case "locations":
                    try {
                        HashMap<Object, ApiJsonDeserializer.ReadContext> childContexts = new HashMap<>();
                        ApiJsonDeserializer.readArray(reader, PatientLocationModel.class, PatientSync.this.createPatientLocationDeserializer(mSession), changedDataList, childContexts, changeCheckValueMap, null);
                        readContext.childContexts.putAll(childContexts);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reference fields are resolved to local rows by the remote id found in the JSON,
            // limited to the current user. The custodian is read as a nested object into its own
            // ReadContext, which is registered under the custodian instance so
            // createOrUpdateChilds can find it. Any other field uses the default reader, and an
            // exception there leaves the field null.
            @Override
            public Object deserializeField(JsonReader reader, java.lang.reflect.Field field, AoeApiField aoeApiField, ApiJsonDeserializer.ReadContext readContext, List<ChangedData> changedDataList) throws IOException {
                Object result;
                switch (field.getName()) {
                case "institute":
                    // IOException from these lookups is not caught here and reaches the caller,
                    // unlike the custodian and default branches.
                    result = Api.getObjectByParseRemoteId(PatientSync.this.getDao(InstituteModel.class), reader, reader.peek(), getSession().getUser().id);
                    break;
                case "district":
                    result = Api.getObjectByParseRemoteId(PatientSync.this.getDao(DistrictModel.class), reader, reader.peek(), getSession().getUser().id);
                    break;
                case "doctor":
                    result = Api.getObjectByParseRemoteId(PatientSync.this.getDao(DoctorModel.class), reader, reader.peek(), getSession().getUser().id);
                    break;
                case "patientProfile":
                    result = Api.getObjectByParseRemoteId(PatientSync.this.getDao(PatientProfileModel.class), reader, reader.peek(), getSession().getUser().id);
                    break;
                case "custodian":
                    // Each failure type below is printed and turns the custodian field into null,
                    // and the child context is then not registered.
                    ApiJsonDeserializer.ReadContext childContext = new ApiJsonDeserializer.ReadContext("custodian");
                    try {
                        result = ApiJsonDeserializer.readObject(reader, CustodianModel.class, PatientSync.this.createCustodianDeserializer(mSession), changedDataList, childContext, null, null);
                        readContext.childContexts.put(childContext.instance, childContext);
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = null;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        result = null;
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                        result = null;
                    } catch (ParseException e) {
                        e.printStackTrace();
                        result = null;
                    }
                    break;
                default:
                    try {
                        result = super.deserializeField(reader, field, aoeApiField, readContext, changedDataList);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = null;
                    }
                }

                return result;
            }
        };
    }

    /**
     * Deserializer for the items of a patient's locations array. Its lookups follow the same rules
     * as the patient deserializer, and only the location type needs special parsing.
     */
    private ApiJsonDeserializer.ApiJsonDeserializerHandler<PatientLocationModel> createPatientLocationDeserializer(AbstractSession session) {
        return new ApiJsonDeserializer.ApiJsonDeserializerHandler<PatientLocationModel>(session) {
            @Override
            public PatientLocationModel findExisting(Object key) {
                Dao<PatientLocationModel, Long> dao = PatientSync.this.getDao(PatientLocationModel.class);
                return Api.ormLiteModelByRemoteId(dao, (Long) key, mSession.getUser().id);
            }

            @Override
            public PatientLocationModel createNewInstance(Object key) {
                PatientLocationModel model = new PatientLocationModel();
                model.remoteId = ((Long) key).longValue();
                return model;
            }

            @Override
            public PatientLocationModel findExistingByClientId(long localId) {
                Dao<PatientLocationModel, Long> dao = PatientSync.this.getDao(PatientLocationModel.class);
                return Api.ormLiteModelByClientId(dao, localId);
            }

            @Override
            public Object deserializeField(JsonReader reader, java.lang.reflect.Field field, AoeApiField aoeApiField, ApiJsonDeserializer.ReadContext readContext, List<ChangedData> changedDataList) throws IOException {
                Object result = null;
                switch (field.getName()) {
                case "type":
                    // valueOf needs an exact constant name. A null or unknown name leaves the
                    // type null.
                    String typeName = Api.parseString(reader, reader.peek(), null);
                    if (typeName == null) reader.skipValue();
                    try {
                        result = typeName == null ? null : PatientLocationModel.LocationType.valueOf(typeName);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    try {
                        // An exception from the default reader is printed, and the field is
                        // returned as null.
                        result = super.deserializeField(reader, field, aoeApiField, readContext, changedDataList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return result;
            }
        };
    }

    /**
     * Deserializer for the nested custodian object. It overrides only lookup by remote id (limited
     * to the current user) and creation, so lookup by client id keeps the base handler's behavior.
     * The key must be a non-null Long.
     */
    private ApiJsonDeserializer.ApiJsonDeserializerHandler<CustodianModel> createCustodianDeserializer(AbstractSession session) {
        return new ApiJsonDeserializer.ApiJsonDeserializerHandler<CustodianModel>(session) {
            @Override
            public CustodianModel findExisting(Object key) {
                Dao<CustodianModel, Long> dao = PatientSync.this.getDao(CustodianModel.class);
                return Api.ormLiteModelByRemoteId(dao, (Long) key, mSession.getUser().id);
            }

            @Override
            public CustodianModel createNewInstance(Object key) {
                CustodianModel model = new CustodianModel();
                model.remoteId = ((Long) key).longValue();
                return model;
            }
        };
    }

    /**
     * A non-static inner class, so each result is tied to a PatientSync instance. A true flag
     * means at least one patient refers to a record without a remote id, and institutes covers
     * districts as well.
     */
    public class PatientNotSyncedResult {
        public boolean doctors = false;
        public boolean institutes = false;
    }
}
