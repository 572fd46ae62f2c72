/*
 * Runs one kind of synchronization by building a chain of jdeferred promises and blocking until
 * the chain settles. setSyncType picks the kind, and createSyncPipe turns it into steps. These
 * steps call the injected doctor, institute, patient, wound document and order document sync
 * helpers, download lists of units, exudate values, products and patient profiles plus the company
 * data through the API, and fetch image and logo files for rows whose path is still null.
 * setupDaos gives every helper the loader's database helper, and the session user's id scopes the
 * company, logo and file queries. Each chained step starts only after the step before it has
 * resolved.
 */
package de.ralvono.android.aoe.adl.wundhaus.loader;

import android.content.Context;
import android.util.Log;
import android.util.LongSparseArray;

import com.crashlytics.android.Crashlytics;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi;
import de.ralvono.android.aoe.adl.wundhaus.db.AdlDatabaseHelper;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlImageFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlLogoFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.CompanyModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateAmountModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateColorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateSmellModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateTextureModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientProfileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductUnitMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.UnitModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.adl.wundhaus.utils.DoctorSync;
import de.ralvono.android.aoe.adl.wundhaus.utils.InstituteSync;
import de.ralvono.android.aoe.adl.wundhaus.utils.OrderDocumentSync;
import de.ralvono.android.aoe.adl.wundhaus.utils.PatientSync;
import de.ralvono.android.aoe.adl.wundhaus.utils.WoundDocumentSync;
import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.ChangedData;
import de.ralvono.android.aoe.api.OrmLiteDownloadListResponseHandler;
import de.ralvono.android.aoe.api.OrmLiteDownloadSimpleObjectResponseHandler;
import de.ralvono.android.aoe.api.PromiseResult;
import de.ralvono.android.aoe.api.SyncError;
import de.ralvono.android.aoe.exception.SyncException;
import de.ralvono.android.aoe.loader.AbstractSynchronizationLoader;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.Api;
import de.ralvono.android.aoe.util.FileUtil;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

@EBean
public class SynchronizationLoader extends AbstractSynchronizationLoader<AdlApi, Session, AdlDatabaseHelper> {

    /**
     * Round size for image downloads. The outer loop of downloadImageFiles() runs ceil(count /
     * FILE_MAX_OFFSET) rounds, and the recursive overload keeps going while its counter is at most
     * this value.
     */
    private static final Long FILE_MAX_OFFSET = 50L;

    /**
     * Chooses the branch of createSyncPipe. INITIAL_FULL_SYNC runs the same steps as FULL_SYNC and
     * differs only in the first timeout value. The other kinds run a shorter chain for one area,
     * in some cases preceded by the doctor, institute or patient sync that the relevant helper
     * reports as needed.
     */
    public enum SyncType {
        FULL_SYNC,
        DOCTOR_SYNC,
        ORDER_DOCUMENT_SYNC,
        INSTITUTE_SYNC,
        PATIENT_SYNC,
        WOUND_DOCUMENT_SYNC,
        INITIAL_FULL_SYNC
    }

    public SynchronizationLoader(Context context) {
        super(context);
    }

    /**
     * Tells the base loader which database helper type to use. needDatabaseHelper returns true, so
     * a helper is always required.
     */
    @Override
    protected Class<AdlDatabaseHelper> getDatabaseHelperClass() {
        return AdlDatabaseHelper.class;
    }

    /**
     * Session whose current user supplies the owner id for company and logo lookups and for
     * picking the image and logo rows to download.
     */
    @Bean
    Session mSession;

    /**
     * API client that performs every download; each sync kind sets its timeouts before building
     * its chain.
     */
    @Bean
    AdlApi mApi;

    /**
     * Sync helpers for the five record areas. Each gets the database helper in setupDaos, and each
     * sync method returns a promise that can be chained.
     */
    @Bean
    DoctorSync mDoctorSync;
    @Bean
    InstituteSync mInstituteSync;
    @Bean
    PatientSync mPatientSync;
    @Bean
    WoundDocumentSync mWoundDocumentSync;
    @Bean
    OrderDocumentSync mOrderDocumentSync;

    /**
     * Kind of sync to run. It stays null until setSyncType is called.
     */
    private SyncType type;

    /**
     * Must be called before the loader runs, because createSyncPipe switches on this value and a
     * switch on a null enum throws NullPointerException.
     */
    public void setSyncType(SyncType type) {
        this.type = type;
    }

    /**
     * Builds the chain, forwards its final value or error into a PromiseResult, and blocks until
     * the chain settles, so the returned result is already decided when this method returns.
     */
    @Override
    public PromiseResult internalLoadInBackground() {
        // Raw construction; the declared type parameters give a Boolean result or a Throwable
        // failure.
        final PromiseResult<Boolean, Throwable> promiseResult = new PromiseResult();

        // The chain is built here. See createSyncPipe for the timeouts each kind sets before its
        // steps are created.
        Promise<Boolean, Throwable, Void> promise = createSyncPipe();

        // The chain's success value and its error are both copied into promiseResult, which is the
        // only thing the caller receives.
        promise.done(new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                promiseResult.onDone(result);
            }
        });

        promise.fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                promiseResult.onFail(result);
            }
        });

        try {
            // Called after createSyncPipe has set its timeouts, right before waiting.
            getApi().resetTimeouts();

            // Blocks this thread until the chain is resolved or rejected.
            promise.waitSafely();
        } catch (InterruptedException e) {
            Log.e("AbstractSyncLoader", e.getLocalizedMessage(), e);

            // The failure is reported as a new InterruptedException; the caught exception is only
            // logged.
            promiseResult.onFail(new InterruptedException());
        }

        return promiseResult;
    }

    @Override
    protected boolean needDatabaseHelper() {
        return true;
    }

    @Override
    protected void setupDaos() {
        super.setupDaos();

        // All five sync helpers are given this loader's own database helper instance.
        mOrderDocumentSync.setDatabaseHelper(mDatabaseHelper);
        mDoctorSync.setDatabaseHelper(mDatabaseHelper);
        mInstituteSync.setDatabaseHelper(mDatabaseHelper);
        mPatientSync.setDatabaseHelper(mDatabaseHelper);
        mWoundDocumentSync.setDatabaseHelper(mDatabaseHelper);
    }

    /**
     * Returns the promise for the chosen kind. The suppressed warning covers the fallthrough from
     * INITIAL_FULL_SYNC into FULL_SYNC. Steps are joined with then and a DonePipe, so a step
     * starts only once the step before it resolves, and a rejection goes to DEFAULT_FAIL_PIPE
     * instead. The delete calls outside a pipe run on this thread while the chain is being built.
     */
    @SuppressWarnings("fallthrough")
    @Override
    protected Promise<Boolean, Throwable, Void> createSyncPipe() {
        // Both API preparations run on this thread before any branch picks its steps, for every
        // sync kind.
        getApi().prepareLooper();

        getApi().requestDeviceUuidAndWait();

        Promise<Boolean, Throwable, Void> promise;
        switch (type) {
            case INITIAL_FULL_SYNC:
                // There is no break here. Control continues into FULL_SYNC, whose guard skips its
                // own setTimeouts, so an initial sync keeps 1200000 as the first value instead of
                // 600000. The second value is 120000 in both cases.
                getApi().setTimeouts(1200000, 120000);
            case FULL_SYNC:
                if (type == SyncType.FULL_SYNC)
                    getApi().setTimeouts(600000, 120000);

                // Full order: doctors, units, institutes, the four exudate lists, products,
                // company data, patient profiles, patients, wound documents, order documents,
                // image files, then logo files. Units must come before products, because a
                // product's unit mappings look units up in the local table by remote id. Company
                // data must come before logo files, because it stores new logos with a null path,
                // which is what downloadLogoFiles searches for.
                promise = mDoctorSync.sync()
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "syncDoctors success");

                                return downloadUnits();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "downloadUnits success");

                                return mInstituteSync.sync();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "syncInstitutes success");

                                return downloadExudateAmount();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "downloadExudateAmount success");

                                return downloadExudateColor();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "downloadExudateColor success");

                                return downloadExudateSmell();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "downloadExudateSmell success");

                                return downloadExudateTexture();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "downloadExudateTexture success");

                                return downloadProducts();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "downloadProducts success");

                                return downloadCompanyData();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "downloadCompanyData success");

                                return downloadPatientProfiles();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "downloadPatientProfiles success");

                                // Unsyncable patients are removed synchronously when this step
                                // runs, before the patient sync starts.
                                mPatientSync.deleteUnsyncablePatients();
                                return mPatientSync.sync();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "syncPatients success");

                                return mWoundDocumentSync.sync();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "syncWoundDocuments success");

                                // Same pattern as for patients: order documents that cannot be
                                // synced are deleted right before the order document sync starts.
                                mOrderDocumentSync.deleteUnsyncableDocuments();
                                return mOrderDocumentSync.syncOrderDocuments();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "syncOrderDocuments success");

                                // Image files are fetched after all record syncs.
                                // downloadImageFiles blocks on each file and returns a promise
                                // that is already settled.
                                return downloadImageFiles();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                Log.e("AbstractSyncLoader", "downloadImageFiles success");

                                // Logos come last. This step resolves once no non-deleted logo of
                                // the current user has a null path.
                                return downloadLogoFiles();
                            }
                        }, DEFAULT_FAIL_PIPE)
                        .then(DEFAULT_DONE_PIPE, DEFAULT_FAIL_PIPE);

                break;
            case DOCTOR_SYNC:
                // Single-area kinds use short timeouts: 10000 and 5000 for doctors, institutes and
                // patients, and 20000 and 10000 for order and wound documents.
                getApi().setTimeouts(10000, 5000);

                promise = mDoctorSync.sync();
                break;
            case ORDER_DOCUMENT_SYNC:
                getApi().setTimeouts(20000, 10000);

                // The delete runs on this thread before requestNotSyncedResult is asked, not as a
                // chain step.
                mOrderDocumentSync.deleteUnsyncableDocuments();
                OrderDocumentSync.OrderDocumentNotSyncedResult orderDocumentNotSyncedResult = mOrderDocumentSync.requestNotSyncedResult();
                // If the helper reports patients among the unsynced data, patients are synced
                // first and the order documents only after that resolves. Otherwise only the order
                // documents are synced.
                if (orderDocumentNotSyncedResult.patients) {
                    mPatientSync.deleteUnsyncablePatients();
                    promise = mPatientSync.sync()
                            .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                                @Override
                                public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                    return mOrderDocumentSync.syncOrderDocuments();
                                }
                            }, DEFAULT_FAIL_PIPE);
                } else {
                    promise = mOrderDocumentSync.syncOrderDocuments();
                }
                break;
            case INSTITUTE_SYNC:
                getApi().setTimeouts(10000, 5000);

                promise = mInstituteSync.sync();
                break;
            case PATIENT_SYNC:
                getApi().setTimeouts(10000, 5000);

                // The promise stays null until a step is added, and each flag then either starts
                // the chain or appends to it. With doctors false and institutes true, the
                // institute sync runs and then the patient sync. With both flags true, the order
                // is doctors, institutes, patients. With neither flag, only the patient sync runs.
                promise = null;
                PatientSync.PatientNotSyncedResult patientNotSyncedResult = mPatientSync.requestNotSyncedResult();
                if (patientNotSyncedResult.doctors)
                    promise = mDoctorSync.sync();

                if (patientNotSyncedResult.institutes) {
                    if (promise != null)
                        promise = promise.then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                            @Override
                            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                return mInstituteSync.sync();
                            }
                        }, DEFAULT_FAIL_PIPE);
                    else
                        promise = mInstituteSync.sync();
                }

                // Patients always come last. When an earlier step exists, the unsyncable patients
                // are deleted only after that step has resolved.
                if (promise != null) {
                    promise = promise.then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                        @Override
                        public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                            mPatientSync.deleteUnsyncablePatients();
                            return mPatientSync.sync();
                        }
                    }, DEFAULT_FAIL_PIPE);
                } else {
                    mPatientSync.deleteUnsyncablePatients();
                    promise = mPatientSync.sync();
                }

                mPatientSync.deleteUnsyncablePatients();
                break;
            case WOUND_DOCUMENT_SYNC:
                getApi().setTimeouts(20000, 10000);

                // Institutes are not considered here. Only the doctor and patient flags choose one
                // of four chains, each ending with the wound document sync. For example, doctors
                // true and patients false gives the doctor sync followed by the wound document
                // sync.
                WoundDocumentSync.WoundDocumentNotSyncedResult woundDocumentNotSyncedResult = mWoundDocumentSync.requestNotSyncedResult();
                // Both flags set: doctors, then patients with their unsyncable rows deleted first,
                // then wound documents.
                if (woundDocumentNotSyncedResult.doctors && woundDocumentNotSyncedResult.patients) {
                    promise = mDoctorSync.sync()
                            .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                                @Override
                                public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                    mPatientSync.deleteUnsyncablePatients();
                                    return mPatientSync.sync();
                                }
                            }, DEFAULT_FAIL_PIPE)
                            .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                                @Override
                                public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                    return mWoundDocumentSync.sync();
                                }
                            }, DEFAULT_FAIL_PIPE);
                } else if (woundDocumentNotSyncedResult.doctors) {
                    promise = mDoctorSync.sync()
                            .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                                @Override
                                public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                    return mWoundDocumentSync.sync();
                                }
                            }, DEFAULT_FAIL_PIPE);
                } else if (woundDocumentNotSyncedResult.patients) {
                    // Here the patient delete runs immediately on this thread, because the patient
                    // sync is the first step of this chain.
                    mPatientSync.deleteUnsyncablePatients();
                    promise = mPatientSync.sync()
                            .then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                                @Override
                                public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                                    return mWoundDocumentSync.sync();
                                }
                            }, DEFAULT_FAIL_PIPE);
                } else {
                    promise = mWoundDocumentSync.sync();
                }
                break;
            // Every SyncType constant has its own case above; from this branch the method would
            // return null.
            default:
                promise = null;
                break;
        }

        return promise;
    }

    /**
     * The base loader reaches the injected API and session beans through these two accessors.
     */
    @Override
    protected AdlApi getApi() {
        return mApi;
    }

    @Override
    protected Session getSession() {
        return mSession;
    }

    /**
     * Downloads the unit list. The handler maps each remote id to the stored row, or to a new
     * UnitModel with only that id set. These list lookups pass null as the third argument, while
     * the company and logo lookups pass the current user's id.
     */
    private Promise<Boolean, Throwable, Void> downloadUnits() {
        return getApi().downloadListForOrmLite("web", "downloadUnits", UnitModel.class,
                new ApiJsonDeserializer.ApiJsonDeserializerHandler<UnitModel>(mSession) {
                    @Override
                    public UnitModel findExisting(Object remotePrimaryKey) {
                        // The cast unboxes, so the remote key must arrive as a Long; any other
                        // boxed type throws ClassCastException.
                        return Api.ormLiteModelByRemoteId(SynchronizationLoader.this.getDao(UnitModel.class), (long) remotePrimaryKey, null);
                    }

                    @Override
                    public UnitModel createNewInstance(Object remotePrimaryKey) {
                        UnitModel u = new UnitModel();
                        u.remoteId = (long) remotePrimaryKey;
                        return u;
                    }
                });
    }

    /**
     * Patient profiles use the same find-or-create pattern as units, keyed by remote id.
     */
    private Promise<Boolean, Throwable, Void> downloadPatientProfiles() {
        return getApi().downloadListForOrmLite("web", "downloadPatientProfiles", PatientProfileModel.class,
                new ApiJsonDeserializer.ApiJsonDeserializerHandler<PatientProfileModel>(mSession) {
                    @Override
                    public PatientProfileModel findExisting(Object remotePrimaryKey) {
                        return Api.ormLiteModelByRemoteId(SynchronizationLoader.this.getDao(PatientProfileModel.class), (long) remotePrimaryKey, null);
                    }

                    @Override
                    public PatientProfileModel createNewInstance(Object remotePrimaryKey) {
                        PatientProfileModel pp = new PatientProfileModel();
                        pp.remoteId = (long) remotePrimaryKey;
                        return pp;
                    }
                });
    }

    /**
     * The exudate amount, color, smell and texture lists each repeat this pattern against their
     * own table and endpoint.
     */
    private Promise<Boolean, Throwable, Void> downloadExudateAmount() {
        return getApi().downloadListForOrmLite("web", "downloadExudateAmounts", ExudateAmountModel.class,
                new ApiJsonDeserializer.ApiJsonDeserializerHandler<ExudateAmountModel>(mSession) {
                    @Override
                    public ExudateAmountModel findExisting(Object remotePrimaryKey) {
                        return Api.ormLiteModelByRemoteId(SynchronizationLoader.this.getDao(ExudateAmountModel.class), (long) remotePrimaryKey, null);
                    }

                    @Override
                    public ExudateAmountModel createNewInstance(Object remotePrimaryKey) {
                        ExudateAmountModel ea = new ExudateAmountModel();
                        ea.remoteId = (long) remotePrimaryKey;
                        return ea;
                    }
                });
    }

    private Promise<Boolean, Throwable, Void> downloadExudateColor() {
        return getApi().downloadListForOrmLite("web", "downloadExudateColors", ExudateColorModel.class,
                new ApiJsonDeserializer.ApiJsonDeserializerHandler<ExudateColorModel>(mSession) {
                    @Override
                    public ExudateColorModel findExisting(Object remotePrimaryKey) {
                        return Api.ormLiteModelByRemoteId(SynchronizationLoader.this.getDao(ExudateColorModel.class), (long) remotePrimaryKey, null);
                    }

                    @Override
                    public ExudateColorModel createNewInstance(Object remotePrimaryKey) {
                        ExudateColorModel ec = new ExudateColorModel();
                        ec.remoteId = (long) remotePrimaryKey;
                        return ec;
                    }
                });
    }

    private Promise<Boolean, Throwable, Void> downloadExudateSmell() {
        return getApi().downloadListForOrmLite("web", "downloadExudateSmells", ExudateSmellModel.class,
                new ApiJsonDeserializer.ApiJsonDeserializerHandler<ExudateSmellModel>(mSession) {
                    @Override
                    public ExudateSmellModel findExisting(Object remotePrimaryKey) {
                        return Api.ormLiteModelByRemoteId(SynchronizationLoader.this.getDao(ExudateSmellModel.class), (long) remotePrimaryKey, null);
                    }

                    @Override
                    public ExudateSmellModel createNewInstance(Object remotePrimaryKey) {
                        ExudateSmellModel es = new ExudateSmellModel();
                        es.remoteId = (long) remotePrimaryKey;
                        return es;
                    }
                });
    }

    private Promise<Boolean, Throwable, Void> downloadExudateTexture() {
        return getApi().downloadListForOrmLite("web", "downloadExudateTextures", ExudateTextureModel.class,
                new ApiJsonDeserializer.ApiJsonDeserializerHandler<ExudateTextureModel>(mSession) {
                    @Override
                    public ExudateTextureModel findExisting(Object remotePrimaryKey) {
                        return Api.ormLiteModelByRemoteId(SynchronizationLoader.this.getDao(ExudateTextureModel.class), (long) remotePrimaryKey, null);
                    }

                    @Override
                    public ExudateTextureModel createNewInstance(Object remotePrimaryKey) {
                        ExudateTextureModel et = new ExudateTextureModel();
                        et.remoteId = (long) remotePrimaryKey;
                        return et;
                    }
                });
    }

    /**
     * Products go through an explicit list response handler. The unit mappings collected while
     * reading a product are stored in createOrUpdateChilds using the product's local id.
     */
    private Promise<Boolean, Throwable, Void> downloadProducts() {
        return getApi().downloadListForOrmLite("web", "downloadProducts", ProductModel.class,
                new OrmLiteDownloadListResponseHandler<ProductModel>(mSession, ProductModel.class,
                        createProductApiJsonDeserializerHandler(mSession)) {
                    // Failures reported by the server are not acted on by this handler.
                    @Override
                    public void onApiFailure(JsonReader reader, List<SyncError> failures) {

                    }

                    @Override
                    public void createOrUpdateChilds(ProductModel instance, ApiJsonDeserializer.ReadContext context) {
                        // A mapping is created only when its (product_id, unit_id) pair is not
                        // stored yet, so a product downloaded again keeps one mapping per unit.
                        // Stored mappings for units that are no longer listed are left in place.
                        if (instance != null) {
                            // Store the product's unit mappings that don't exist yet
                            for (ApiJsonDeserializer.ReadContext r : context.childContexts.values()) {
                                if (r.instance instanceof ProductUnitMapping) {
                                    try {
                                        ProductUnitMapping pum = (ProductUnitMapping) r.instance;

                                        // The query uses the local ids of the product and of the
                                        // unit resolved in deserializeChilds, so the units must
                                        // already be in the local table.
                                        ProductUnitMapping query = getDao(ProductUnitMapping.class).queryBuilder()
                                                .where()
                                                .eq("product_id", instance.id)
                                                .and()
                                                .eq("unit_id", pum.unit.id)
                                                .queryForFirst();

                                        if (query == null) {
                                            // The product is attached only now; deserializeChilds
                                            // built the mapping with just its unit.
                                            pum.product = instance;

                                            getDao(ProductUnitMapping.class).createOrUpdate(pum);
                                        }
                                    } catch (SQLException e) {
                                        // A database error skips only this mapping, and the loop
                                        // goes on with the next child.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Reads product JSON with two special fields. productGroup is turned from a string into a
     * ProductGroup value, and unitMapping, an array of unit remote ids, becomes unsaved
     * ProductUnitMapping children.
     */
    private ApiJsonDeserializer.ApiJsonDeserializerHandler<ProductModel> createProductApiJsonDeserializerHandler(Session session) {
        return new ApiJsonDeserializer.ApiJsonDeserializerHandler<ProductModel>(session) {
            @Override
            public ProductModel findExisting(Object remotePrimaryKey) {
                return Api.ormLiteModelByRemoteId(SynchronizationLoader.this.getDao(ProductModel.class), (long) remotePrimaryKey, null);
            }

            @Override
            public ProductModel createNewInstance(Object remotePrimaryKey) {
                ProductModel p = new ProductModel();
                p.remoteId = (long) remotePrimaryKey;
                return p;
            }

            @Override
            public Object deserializeField(JsonReader reader, Field field, AoeApiField aoeApiField, ApiJsonDeserializer.ReadContext context, List<ChangedData> changedData) throws IOException,
                    IllegalAccessException, ParseException {
                switch (field.getName()) {
                    case "productGroup":
                        // The string is read with Api.parseString and passed to
                        // getProductGroupByString. All other fields use the default
                        // deserialization.
                        return ProductModel.ProductGroup.getProductGroupByString(Api.parseString(reader, reader.peek(), null));

                    default:
                        return super.deserializeField(reader, field, aoeApiField, context, changedData);
                }
            }

            @Override
            public void deserializeChilds(JsonReader reader, Field field, AoeApiField aoeApiField, ApiJsonDeserializer.ReadContext context, List<ChangedData> changedData, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException {
                // Only unitMapping is handled. For any other child field, this override neither
                // reads the value nor calls the base method.
                switch (field.getName()) {
                    case "unitMapping": {
                        // For example, the array [3, 7] yields two ReadContext children, each
                        // holding a mapping to the local unit whose remote id is 3 or 7.
                        List<Long> units = ApiJsonDeserializer.readSimpleArray(reader, Long.class);

                        for (Long unitId : units) {
                            // Looks the unit up with a null third argument, as downloadUnits does.
                            // A unit missing locally leaves pum.unit null.
                            UnitModel u = Api.ormLiteModelByRemoteId(SynchronizationLoader.this.getDao(UnitModel.class), unitId, null);

                            ProductUnitMapping pum = new ProductUnitMapping();
                            pum.unit = u;

                            ApiJsonDeserializer.ReadContext mappingContext = new ApiJsonDeserializer.ReadContext(pum);
                            // The entry is keyed by the mapping object itself, and
                            // createOrUpdateChilds later walks these values.
                            context.childContexts.put(mappingContext.instance, mappingContext);
                        }
                    }
                    break;
                }
            }
        };
    }

    /**
     * Logo lookups are scoped to the current user: findExisting passes the user's id along with
     * the remote id, and findExistingByClientId matches the local client id. createNewInstance
     * again sets only the remote id.
     */
    private ApiJsonDeserializer.ApiJsonDeserializerHandler<AdlLogoFileModel> createLogoDeserializerHandler(AbstractSession session) {
        return new ApiJsonDeserializer.ApiJsonDeserializerHandler<AdlLogoFileModel>(session) {
            @Override
            public AdlLogoFileModel findExisting(Object remotePrimaryKey) {
                return Api.ormLiteModelByRemoteId(SynchronizationLoader.this.getDao(AdlLogoFileModel.class), (long) remotePrimaryKey,
                        mSession.getUser().id);
            }

            @Override
            public AdlLogoFileModel findExistingByClientId(long clientId) {
                return Api.ormLiteModelByClientId(SynchronizationLoader.this.getDao(AdlLogoFileModel.class), clientId);
            }

            @Override
            public AdlLogoFileModel createNewInstance(Object remotePrimaryKey) {
                AdlLogoFileModel logo = new AdlLogoFileModel();
                logo.remoteId = (long) remotePrimaryKey;
                return logo;
            }
        };
    }

    /**
     * Counts the current user's non-deleted images that have no stored path and downloads them in
     * rounds. The returned promise is already settled when this method returns.
     */
    private Promise<Boolean, Throwable, Void> downloadImageFiles() {
        Deferred<Boolean, Throwable, Void> promise = null;

        try {
            long count = getDao(AdlImageFileModel.class).queryBuilder().where().eq("deleted", false)
                    .and().eq("owner_id", mSession.getUser().id).and().isNull("path").countOf();

            // For example, 120 missing images give ceil(120 / 50) = 3 rounds. Each round starts
            // with a fresh deferred and a counter of 0.
            if (count != 0) {
                // Download the missing images in rounds of at most FILE_MAX_OFFSET files
                for (int i = 0, l = Double.valueOf(Math.ceil((double) count / FILE_MAX_OFFSET)).intValue(); i < l; i++) {
                    promise = downloadImageFiles(new DeferredObject<Boolean, Throwable, Void>(), 0L);

                    // The recursive overload blocks on every download, so the round's outcome is
                    // known here. A rejected round ends the loop; otherwise the last round's
                    // promise is returned.
                    if (promise.isRejected())
                        return promise;
                }
            } else {
                // With no missing image, an already resolved promise lets the chain continue.
                promise = new DeferredObject<>();
                promise.resolve(true);
            }
        } catch (SQLException e) {
            e.printStackTrace();

            // A failed count rejects with the SQLException itself.
            promise = new DeferredObject<>();
            promise.reject(e);
        }

        return promise;
    }

    /**
     * Downloads one missing image, waits for it, and then calls itself with count + 1. Each call
     * queries again for the first image with a null path, so an image whose path has been stored
     * is not picked again. The same deferred is passed down through every call. It is resolved
     * when no image is left or the counter has passed FILE_MAX_OFFSET. It is rejected on a
     * database error, an interrupt, a failed download or a failed copy.
     */
    private Deferred<Boolean, Throwable, Void> downloadImageFiles(final Deferred<Boolean, Throwable, Void> promise, final Long count) {
        try {
            final AdlImageFileModel image = getDao(AdlImageFileModel.class).queryBuilder().where().eq("deleted", false)
                    .and().eq("owner_id", mSession.getUser().id).and().isNull("path").queryForFirst();

            if (image != null) {
                // One-element array, so the anonymous callback can report a failed copy back to
                // this method.
                final boolean[] copyFailed = {false};
                Promise<Boolean, Throwable, Void> imagePromise = getApi().downloadFile("web", "downloadFile", image.remoteId,
                        Objects.requireNonNull(getApi()).new FileResponseHandler(getContext()) {
                            @Override
                            public void onFileDownloadSuccess(File response) {
                                File folder = SynchronizationLoader.this.getContext().getDir("image", Context.MODE_PRIVATE);
                                // The name is IMAGE_, then a millisecond timestamp, then the
                                // downloaded file's length in bytes, then .jpg, inside the app's
                                // private image directory.
                                File newFile = new File(folder, "IMAGE_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + "_" + response.length() + ".jpg");

                                // A failed copy removes the partial target and leaves image.path
                                // null. The flag then rejects the whole round.
                                if (!FileUtil.copyFileToPath(response, newFile)) {
                                    newFile.delete();
                                    copyFailed[0] = true;
                                    return;
                                }

                                try {
                                    image.path = newFile.getAbsolutePath();

                                    // Storing the path is what takes this image out of the
                                    // null-path query used by the next call.
                                    SynchronizationLoader.this.getDao(AdlImageFileModel.class).update(image);
                                } catch (SQLException e) {
                                    Log.e("AbstractSyncLoader", e.getLocalizedMessage(), e);
                                }
                            }
                        });

                try {
                    // Blocks until this download settles, so its outcome can be checked before the
                    // next image is queried. An interrupt rejects the round and keeps the thread's
                    // interrupt status.
                    imagePromise.waitSafely();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    promise.reject(new SyncException(SyncException.Reason.TODO_IMPLEMENT));
                    return promise;
                }

                // Either kind of failure rejects the deferred, unless an earlier call has already
                // rejected it.
                if (imagePromise.isRejected() || copyFailed[0]) {
                    if (!promise.isRejected())
                        promise.reject(new SyncException(SyncException.Reason.TODO_IMPLEMENT));
                } else {
                    // For example, the call with counter 50 still recurses with 51. The call with
                    // 51 downloads its image and then resolves the round.
                    if (count <= FILE_MAX_OFFSET)
                        downloadImageFiles(promise, count + 1);
                    else
                        promise.resolve(true);
                }
            } else {
                // No image is left, so the round succeeds even if fewer images were downloaded
                // than the counter allows.
                promise.resolve(true);
            }
        } catch (SQLException e) {
            Log.e("AbstractSyncLoader", e.getLocalizedMessage(), e);

            // Wrapped in a SyncException, unlike downloadImageFiles(), which rejects with the raw
            // SQLException.
            promise.reject(new SyncException(SyncException.Reason.TODO_IMPLEMENT));
        }

        return promise;
    }

    /**
     * Downloads the single company object for the current user. In createOrUpdateChilds, its logo
     * is stored as a separate row that the company row points to, and the file is left for
     * downloadLogoFiles.
     */
    private Promise<Boolean, Throwable, Void> downloadCompanyData() {
        return getApi().downloadSimpleObject("web", "downloadCompanyData", CompanyModel.class, true,
                new OrmLiteDownloadSimpleObjectResponseHandler<CompanyModel>(CompanyModel.class, getSession().getUser(),
                        createCompanyApiJsonDeserializerHandler(getSession())) {
                    @Override
                    public void onApiFailure(JsonReader reader, List<SyncError> failures) {

                    }

                    @Override
                    public void createOrUpdateChilds(CompanyModel instance, ApiJsonDeserializer.ReadContext context) {
                        for (ApiJsonDeserializer.ReadContext r : context.childContexts.values()) {
                            // Only children whose instance is a file model are examined here.
                            if (r.instance instanceof AdlFileModel) {
                                AdlLogoFileModel logo = (AdlLogoFileModel) r.instance;
                                try {
                                    // Reloads the stored logo the company row points to, so its
                                    // remoteId and path are current before they are compared
                                    // below.
                                    getDao(AdlLogoFileModel.class).refresh(instance.logo);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                boolean updateLogo = false;
                                // The company had no logo yet, so the new one is stored without a
                                // path.
                                if (instance.logo == null) {
                                    updateLogo = true;

                                    logo.path = null;
                                } else {
                                    // Different remote id: the old row and its file are removed,
                                    // and the new logo is stored with a null path, so its file is
                                    // downloaded. A logo with the same remote id is not stored
                                    // by this branch.
                                    if (!instance.logo.remoteId.equals(logo.remoteId)) {
                                        updateLogo = true;

                                        logo.path = null;

                                        //Remove old files if they exist
                                        try {
                                            // The old path is read before the row is deleted. The
                                            // file is removed afterwards, and only if it still
                                            // exists on disk.
                                            String path = instance.logo.path;

                                            getDao(AdlLogoFileModel.class).delete(instance.logo);

                                            if (path != null) {
                                                File file = new File(path);
                                                if (file.exists())
                                                    file.delete();
                                            }
                                        } catch (SQLException e) {
                                            Crashlytics.logException(e);
                                        }
                                    }
                                }

                                if (updateLogo) {
                                    // The new logo belongs to the current user, which is the owner
                                    // downloadLogoFiles filters on.
                                    logo.owner_id = SynchronizationLoader.this.mSession.getUser().id;

                                    try {
                                        // A logo without a local id gets the next value of the
                                        // SequenceModel sequence kept for AdlLogoFileModel.
                                        if (logo.id == null)
                                            logo.id = SequenceModel.requestNextValue(getDao(SequenceModel.class), AdlLogoFileModel.class);

                                        getDao(AdlLogoFileModel.class).createOrUpdate(logo);

                                        instance.logo = logo;

                                        // The company is saved after the logo, so its reference
                                        // points to a row that already has its id.
                                        getDao(CompanyModel.class).createOrUpdate(instance);
                                    } catch (SQLException e) {
                                        Crashlytics.logException(e);
                                    }
                                }

                                if (instance.logo != null) {
                                    try {
                                        // Reloads the logo so instance.logo carries every stored
                                        // column, not just the values set above.
                                        getDao(AdlLogoFileModel.class).refresh(instance.logo);
                                    } catch (SQLException e) {
                                        Crashlytics.logException(e);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Reads company JSON for the current user. findExisting is scoped by the user's id, and a new
     * company gets its modified time set to the current epoch milliseconds.
     */
    private ApiJsonDeserializer.ApiJsonDeserializerHandler<CompanyModel> createCompanyApiJsonDeserializerHandler(AbstractSession session) {
        return new ApiJsonDeserializer.ApiJsonDeserializerHandler<CompanyModel>(session) {
            @Override
            public CompanyModel findExisting(Object remotePrimaryKey) {
                return Api.ormLiteModelByRemoteId(SynchronizationLoader.this.getDao(CompanyModel.class), (long) remotePrimaryKey,
                        mSession.getUser().id);
            }

            @Override
            public CompanyModel createNewInstance(Object remotePrimaryKey) {
                CompanyModel c = new CompanyModel();
                c.remoteId = (long) remotePrimaryKey;
                c.modified = new Date().getTime();
                return c;
            }

            @Override
            public void deserializeChilds(JsonReader reader, Field field, AoeApiField aoeApiField, ApiJsonDeserializer.ReadContext context, List<ChangedData> changedData, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException {
                switch (field.getName()) {
                    case "logo":
                        // A JSON null logo is skipped, so no logo child is added and
                        // createOrUpdateChilds leaves the stored logo unchanged.
                        JsonToken nextToken = reader.peek();

                        if (nextToken.equals(JsonToken.NULL))
                            reader.skipValue();
                        else {
                            try {
                                ApiJsonDeserializer.ReadContext logoContext = new ApiJsonDeserializer.ReadContext("logo");

                                // Reads the nested logo with the logo handler, sharing this read's
                                // changed-data list and change-check map.
                                ApiJsonDeserializer.readObject(reader, AdlLogoFileModel.class, SynchronizationLoader.this.createLogoDeserializerHandler(mSession),
                                        changedData, logoContext, changeCheckValueMap, null);

                                // The child context is keyed by the instance that readObject
                                // leaves in logoContext.
                                context.childContexts.put(logoContext.instance, logoContext);
                            } catch (IllegalAccessException e) {
                                // If reading fails, the error is printed and the logo child is not
                                // added.
                                e.printStackTrace();
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }

                try {
                    // Runs for every child field after the switch, the logo field included. Any
                    // exception it throws is printed and not passed on.
                    super.deserializeChilds(reader, field, aoeApiField, context, changedData, changeCheckValueMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Downloads the current user's logo files one at a time, recursing until no non-deleted logo
     * without a path is left. Unlike image files, there is no round limit and nothing blocks here:
     * each next download is started from the promise chain.
     */
    private Promise<Boolean, Throwable, Void> downloadLogoFiles() {
        DeferredObject<Boolean, Throwable, Void> deferred = new DeferredObject<>();
        // Returned as is when no download is started: resolved when there is nothing to fetch,
        // rejected on a query error.
        Promise<Boolean, Throwable, Void> promise = deferred;

        try {
            final AdlLogoFileModel logo = getDao(AdlLogoFileModel.class).queryBuilder().where().eq("deleted", false)
                    .and().eq("owner_id", mSession.getUser().id).and().isNull("path").queryForFirst();

            if (logo != null) {
                // Set by the callback when copying fails, and read by the pipe below.
                final boolean[] copyFailed = {false};
                // Download this logo, then continue with the next one still missing its file
                promise = getApi().downloadFile("web", "downloadFile", logo.remoteId,
                        Objects.requireNonNull(getApi()).new FileResponseHandler(getContext()) {
                            @Override
                            public void onFileDownloadSuccess(File response) {
                                File folder = SynchronizationLoader.this.getContext().getDir("logo", Context.MODE_PRIVATE);
                                // Uses the same naming as images, with a LOGO_ prefix and the
                                // private logo directory.
                                File newFile = new File(folder, "LOGO_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + "_" + response.length() + ".jpg");

                                if (!FileUtil.copyFileToPath(response, newFile)) {
                                    newFile.delete();
                                    copyFailed[0] = true;
                                    return;
                                }

                                try {
                                    // Storing the path removes this logo from the null-path query
                                    // made by the next call.
                                    logo.path = newFile.getAbsolutePath();

                                    SynchronizationLoader.this.getDao(AdlLogoFileModel.class).update(logo);
                                } catch (SQLException e) {
                                    Log.e("AbstractSyncLoader", e.getLocalizedMessage(), e);
                                }
                            }
                        }).then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
                    @Override
                    public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                        // The callback above has set this logo's path, so the next query picks the
                        // following logo. A failed copy ends the chain as a failure.
                        if (copyFailed[0])
                            return new DeferredObject<Boolean, Throwable, Void>().reject(new SyncException(SyncException.Reason.TODO_IMPLEMENT));
                        return downloadLogoFiles();
                    }
                }, DEFAULT_FAIL_PIPE);
            } else {
                // This resolution ends the recursion, and with it the logo step.
                deferred.resolve(true);
            }
        } catch (SQLException e) {
            Log.e("AbstractSyncLoader", e.getLocalizedMessage(), e);

            // Rejected with the raw SQLException.
            deferred.reject(e);
        }

        return promise;
    }
}
