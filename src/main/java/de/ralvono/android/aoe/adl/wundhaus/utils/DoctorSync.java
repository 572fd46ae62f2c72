/*
 * Synchronises doctors with the server's "doctor" domain through AdlApi and stores them locally
 * with ORMLite. sync pairs a default serializer with a response handler that saves each received
 * doctor as synced. The deserializer from createDoctorDeserializer matches incoming records to
 * stored rows. When the server drops a doctor, the row is kept with a delete flag while the
 * current user's wound or order documents still point to it, and is deleted otherwise.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.api.SyncDomainResponseHandler;
import de.ralvono.android.aoe.util.Api;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;
import de.ralvono.android.aoe.util.ApiJsonSerializer;

import java.sql.SQLException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.jdeferred.Promise;

@EBean
public class DoctorSync extends Sync {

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

    public Promise<Boolean, Throwable, Void> sync() {
      // The response handler is built with the user who is signed in at the time of this call.
      return getApi().<DoctorModel>syncSyncableDomainForOrmLite("doctor", "syncDomain", null, DoctorModel.class, new ApiJsonSerializer.ApiJsonSerializerHandler<DoctorModel>(getSession()) {},
                  new SyncDomainResponseHandler<DoctorModel>(DoctorModel.class, getSession().getUser(), createDoctorDeserializer(getSession())) {
                      @Override
                      public void createOrUpdateChilds(DoctorModel model, ApiJsonDeserializer.ReadContext context) {
                          super.createOrUpdateChilds(model, context);

                          if (model != null) {
                              try {
                                  // Each doctor returned by the server is marked synced before it
                                  // is written.
                                  model.synced = true;
                                  getDao(DoctorModel.class).createOrUpdate(model);
                              } catch (SQLException e) {
                                  e.printStackTrace();
                              }
                          }
                      }

                      @Override
                      public void deleteInvalidModel(DoctorModel model) throws SQLException {
                          long userId = DoctorSync.this.getSession().getUser().id;
                          boolean referenced;
                          // and(2) joins the two preceding eq clauses, so only this user's
                          // documents that name this doctor are counted.
                          referenced = getDao(WoundDocumentModel.class).queryBuilder().where().eq("owner_id", userId).eq("doctor_id", model.id).and(2).countOf() > 0;
                          // The order-document query runs only when no wound document already
                          // references the doctor.
                          if (!referenced) {
                              referenced = getDao(OrderDocumentModel.class).queryBuilder().where().eq("owner_id", userId).eq("doctor_id", model.id).and(2).countOf() > 0;
                          }

                          // Example: doctor 5 with one wound document of this user gives a count
                          // of 1, so the row is only flagged deleted. With no references at all it
                          // is removed outright.
                          if (referenced) {
                              deleteByDeleteFlag(model);
                          } else {
                              delete(model);
                          }
                      }
                  }
        );
    }
    
    private ApiJsonDeserializer.ApiJsonDeserializerHandler<DoctorModel> createDoctorDeserializer(Session session) {
        return new ApiJsonDeserializer.ApiJsonDeserializerHandler<DoctorModel>(session) {
            @Override
            public DoctorModel findExisting(Object remotePrimaryKey) {
                // Remote ids are matched only among the signed-in user's rows.
                return Api.ormLiteModelByRemoteId(DoctorSync.this.getDao(DoctorModel.class), (Long) remotePrimaryKey, mSession.getUser().id);
            }

            @Override
            public DoctorModel findExistingByClientId(long clientId) {
                return Api.ormLiteModelByClientId(DoctorSync.this.getDao(DoctorModel.class), clientId);
            }

            @Override
            public DoctorModel createNewInstance(Object remotePrimaryKey) {
                DoctorModel model = new DoctorModel();
                model.remoteId = (Long) remotePrimaryKey;
                return model;
            }
        };
    }
}
