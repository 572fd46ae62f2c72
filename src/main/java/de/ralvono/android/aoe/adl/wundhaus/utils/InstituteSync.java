/*
 * Synchronises institutes and their nested districts with the server's "institute" domain.
 * Outgoing institutes are serialized with their type as text and their districts as an inline
 * array, and each district names its institute by server id. For incoming data, deserializeChilds
 * collects the district read contexts into the institute's context. The response handler's
 * createOrUpdateChilds then walks those contexts, links and stores each district, and finally
 * stores the institute as synced.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.util.Log;
import android.util.LongSparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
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

@EBean
public class InstituteSync extends Sync {

    @Bean
    AdlApi mApi;

    @Bean
    Session mSession;

    protected AdlApi getApi() {
        return mApi;
    }

    protected Session getSession() {
        return mSession;
    }

    /**
     * Each call builds fresh serializer and deserializer handlers around the current session and
     * its user.
     */
    public Promise<Boolean, Throwable, Void> sync() {

        Log.i("InstiuteSync", "" + getApi());
        Log.i("InstiuteSync", "" + getDao(InstituteModel.class));
        return getApi().<InstituteModel>syncSyncableDomainForOrmLite("institute", "syncDomain", null, InstituteModel.class, new ApiJsonSerializer.ApiJsonSerializerHandler<InstituteModel>(getSession()) {
                    @Override
                    public boolean serializeField(JsonWriter writer, InstituteModel instance, Object value, Field field, AoeApiField aoeApiField, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, IllegalAccessException {
                        // Only type and districts are written here; every other field falls
                        // through to the base serializer.
                        switch (field.getName()) {
                            case "type":
                                // The enum goes out through toString and a null type becomes a
                                // JSON null. The reading side rebuilds it with valueOf, which
                                // matches constant names.
                                writer.value(instance.type != null ? instance.type.toString() : null);
                                break;
                            case "districts":
                                // The districts collection is copied into an ArrayList for
                                // writeArray. Each district is written by the district serializer,
                                // which replaces its institute link with a server id.
                                ArrayList<DistrictModel> districtList = new ArrayList<>(instance.districts);
                                ApiJsonSerializer.writeArray(writer, districtList, InstituteSync.this.createDistrictSerializer(InstituteSync.this.getSession()), changeCheckValueMap);
                                break;
                            default:
                                return super.serializeField(writer, instance, value, field, aoeApiField, changeCheckValueMap);
                        }
                        return true;
                    }
                },
                new SyncDomainResponseHandler<InstituteModel>(InstituteModel.class, getSession().getUser(), createInstituteDeserializer(getSession())) {
                    @Override
                    public void createOrUpdateChilds(InstituteModel model, ApiJsonDeserializer.ReadContext context) {
                        super.createOrUpdateChilds(model, context);

                        if (model != null) {
                            // deserializeChilds filled childContexts while reading the "districts"
                            // field, so the districts received with this institute are handled
                            // here.
                            for (ApiJsonDeserializer.ReadContext childContext : context.childContexts.values()) {
                                if (childContext.instance instanceof DistrictModel) {
                                    Log.i("InstituteSync", "createOrUpdateChilds");
                                    DistrictModel district = (DistrictModel) childContext.instance;
                                    // The back link and owner id are set before writing, so every
                                    // stored district belongs to this institute and to the
                                    // signed-in user.
                                    district.institute = model;
                                    district.owner_id = InstituteSync.this.mSession.getUser().id;

                                    try {
                                        // A district without a local id gets the next value from
                                        // the DistrictModel sequence, so createOrUpdate inserts it
                                        // under a fresh key.
                                        if (district.id == null) {
                                            district.id = SequenceModel.requestNextValue(getDao(SequenceModel.class), DistrictModel.class);
                                        }
                                        getDao(DistrictModel.class).createOrUpdate(district);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            try {
                                // The institute is written after its districts and is marked
                                // synced.
                                model.synced = true;
                                getDao(InstituteModel.class).createOrUpdate(model);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Provides lookups of stored institutes by server id or client id, a factory for new
     * instances, and custom reading of the districts and type fields.
     */
    private ApiJsonDeserializer.ApiJsonDeserializerHandler<InstituteModel> createInstituteDeserializer(Session session) {
        return new ApiJsonDeserializer.ApiJsonDeserializerHandler<InstituteModel>(getSession()) {
            @Override
            public InstituteModel findExisting(Object remotePrimaryKey) {
                // Remote ids are matched only among rows owned by the signed-in user.
                return Api.ormLiteModelByRemoteId(InstituteSync.this.getDao(InstituteModel.class), (Long) remotePrimaryKey, mSession.getUser().id);
            }

            @Override
            public InstituteModel findExistingByClientId(long clientId) {
                return Api.ormLiteModelByClientId(InstituteSync.this.getDao(InstituteModel.class), clientId);
            }

            @Override
            public InstituteModel createNewInstance(Object remotePrimaryKey) {
                InstituteModel model = new InstituteModel();
                model.remoteId = (Long) remotePrimaryKey;
                return model;
            }

            @Override
            public void deserializeChilds(JsonReader reader, Field field, AoeApiField aoeApiField, ApiJsonDeserializer.ReadContext context, List<ChangedData> changedDataList, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, IllegalAccessException, ParseException {
                switch (field.getName()) {
                    case "districts":
                        try {
                            Class<DistrictModel> c = DistrictModel.class;

                            HashMap<Object, ApiJsonDeserializer.ReadContext> contexts = new HashMap<>();
                            // Districts are read into a separate map and then merged into the
                            // institute's context, where createOrUpdateChilds later finds them.
                            ApiJsonDeserializer.readArray(reader, c, InstituteSync.this.createDistrictDeserializer(mSession), changedDataList, contexts, changeCheckValueMap, null);

                            context.childContexts.putAll(contexts);
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        }
                        // Returning here keeps the districts field away from the base class
                        // handling.
                        return;
                    default:
                        super.deserializeChilds(reader, field, aoeApiField, context, changedDataList, changeCheckValueMap);
                }
            }

            @Override
            public Object deserializeField(JsonReader reader, Field field, AoeApiField aoeApiField, ApiJsonDeserializer.ReadContext context, List<ChangedData> changedDataList) throws IOException, IllegalAccessException, ParseException {
                switch (field.getName()) {
                    case "type":
                        // A JSON null is read as an unset type; valueOf throws on a name that
                        // matches no InstituteType constant.
                        String str = Api.parseString(reader, reader.peek(), null);
                        if (str == null) reader.skipValue();
                        return str != null ? InstituteModel.InstituteType.valueOf(str) : null;
                    default:
                        return super.deserializeField(reader, field, aoeApiField, context, changedDataList);
                }
            }
        };
    }

    /**
     * Writes districts inside the outgoing institute payload. Only the institute field differs
     * from default serialization.
     */
    private ApiJsonSerializer.ApiJsonSerializerHandler<DistrictModel> createDistrictSerializer(AbstractSession session) {
        return new ApiJsonSerializer.ApiJsonSerializerHandler<DistrictModel>(session) {
            @Override
            public boolean serializeField(JsonWriter writer, DistrictModel instance, Object value, Field field, AoeApiField aoeApiField, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, IllegalAccessException {
                switch (field.getName()) {
                    case "institute":
                        InstituteModel institute = (InstituteModel) value;

                        try {
                            // refresh reloads the linked institute from the database so that its
                            // remoteId can be written.
                            InstituteSync.this.getDao(InstituteModel.class).refresh(institute);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        if (institute != null) {
                            // The institute is sent by its server id, and a missing remoteId goes
                            // out as null.
                            writer.value(institute.remoteId != null ? institute.remoteId : null);
                        } else {
                            writer.nullValue();
                        }
                        break;
                    default:
                        return super.serializeField(writer, instance, value, field, aoeApiField, changeCheckValueMap);
                }
                return true;
            }
        };
    }

    /**
     * Supplies district lookups and creation for the nested array read in deserializeChilds.
     */
    private ApiJsonDeserializer.ApiJsonDeserializerHandler<DistrictModel> createDistrictDeserializer(AbstractSession session) {
        return new ApiJsonDeserializer.ApiJsonDeserializerHandler<DistrictModel>(session) {
            @Override
            public DistrictModel findExisting(Object remotePrimaryKey) {
                // This uses the same user-scoped remote-id lookup as for institutes.
                return Api.ormLiteModelByRemoteId(InstituteSync.this.getDao(DistrictModel.class), (Long) remotePrimaryKey, mSession.getUser().id);
            }

            @Override
            public DistrictModel findExistingByClientId(long clientId) {
                return Api.ormLiteModelByClientId(InstituteSync.this.getDao(DistrictModel.class), clientId);
            }

            @Override
            public DistrictModel createNewInstance(Object remotePrimaryKey) {
                DistrictModel district = new DistrictModel();
                // A new district carries only its server id here. Its institute link and owner are
                // set later in createOrUpdateChilds.
                district.remoteId = (Long) remotePrimaryKey;
                return district;
            }
        };
    }


}
