/*
 * Hosts the tabbed editor for one wound documentation record and drives its life cycle from load
 * to finished PDF. At startup a retained fragment receives a document model: a stored record, a
 * clone of the wound's newest finished record, or a new default record for a patient. The six
 * pager pages and this activity share that fragment's model, photo, product lists and signature.
 * Saving through ORMLite happens on pause, back and up navigation, and before finishing. Finishing
 * validates the record, saves it, builds a PDF in a loader, stores the file, locks the pages,
 * syncs, and may offer an order.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soundcloud.android.crop.Crop;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractTabHostActivity;
import de.ralvono.android.aoe.adapter.DefaultFragmentPagerAdapter;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentPainFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentPainFragment_;
import de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundDataFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundDataFragment_;
import de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundDescriptionFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundDescriptionFragment_;
import de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundFinishFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundFinishFragment_;
import de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundPhotoFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundPhotoFragment_;
import de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundTherapyFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundTherapyFragment_;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader;
import de.ralvono.android.aoe.adl.wundhaus.loader.WoundDocumentPdfLoader;
import de.ralvono.android.aoe.adl.wundhaus.loader.WoundDocumentPdfLoader_;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlImageFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlWoundDocumentFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateAmountModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateColorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateSmellModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateTextureModel;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentProductMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentUserMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.adl.wundhaus.utils.WoundDocumentPdf;
import de.ralvono.android.aoe.fragment.dialog.ImageDialogFragment;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.util.Image;
import de.ralvono.android.aoe.view.SignatureView;
import de.ralvono.aoe.pdf.util.PdfDrawPoint;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;

/**
 * Tab host activity for editing a wound document. It also serves as the PDF loader callback, the
 * finish button listener of the last page, and the receiver of images picked in the image dialog.
 * ORMLite DAOs come from the session, and AndroidAnnotations generates the subclass that wires the
 * annotated fields and handlers.
 */
@EActivity(R.layout.activity_tab_host)
@OptionsMenu(R.menu.menu_wound_document_edit)
public class WoundDocumentEditActivity extends AbstractTabHostActivity<Session>
        implements LoaderManager.LoaderCallbacks, WoundDocumentWoundFinishFragment.OnFinishedClickListener, ImageDialogFragment.OnActivityImageSelectedListener {

    /**
     * Intent extra key for a wound id. It is used when no document can be loaded, and it selects
     * the wound whose finished documents may be cloned or that a new document is attached to.
     */
    public final static String INTENT_EXTRA_DATA_WOUND_ID = "woundId";
    /**
     * Intent extra key for the id of an existing document. A missing extra reads as -1, and in
     * that case the id saved in mFallbackWoundDocumentId is tried instead.
     */
    public final static String INTENT_EXTRA_DATA_WOUND_DOCUMENT_ID = "modelId";
    public final static String TAG = "WoundDocumentEdit";
    public final static int WOUND_DOCUMENT_SYNC_REQUEST_CODE = 4100;
    /**
     * Same object as the inherited mPageAdapter, cast so the typed page getters can be used. It
     * stays null until onAfterViewsWithSession assigns it, so every use checks for null first.
     */
    WoundDocumentEditFragmentPagerAdapter mWoundDocumentPagerAdapter;
    /**
     * Dialog shown while the PDF loader runs. It is dismissed and nulled in onPause and in
     * onLoadFinished, and onStart and onAfterViews show it again.
     */
    ProgressDialog mProgressDialog;
    /**
     * Data holder that survives configuration changes. It is null when loading found no patient
     * and the activity is finishing, so onPause, onCreateLoader and onSyncResult check for null
     * before using it.
     */
    private RetainedFragment mDataFragment;
    /**
     * Set by saveWoundDocument(true, ...) when finishing starts, and read back in onLoadFinished
     * to mark the document finished once the PDF succeeds. Because it is instance state, onStart
     * still shows the progress dialog after a restart.
     */
    @InstanceState
    Boolean finishedWoundDocument = false;
    @InstanceState
    String mImageFilePath = null;
    /**
     * Document id captured in onPause and kept in instance state. When the restarted intent
     * carries no document id, loadOrCreateWoundDocumentModel reloads the saved record by this id,
     * so it does not create a second new record.
     */
    @InstanceState
    Long mFallbackWoundDocumentId;
    Dao<WoundModel, Long> mWoundDao;
    @Bean
    Session mSession;
    Dao<PatientModel, Long> mPatientDao;
    Dao<DoctorModel, Long> mDoctorDao;
    Dao<InstituteModel, Long> mInstituteDao;
    Dao<WoundDocumentModel, Long> mWoundDocumentDao;
    Dao<ExudateAmountModel, Long> mExudateAmountDao;
    Dao<ExudateColorModel, Long> mExudateColorDao;
    Dao<ExudateSmellModel, Long> mExudateSmellDao;
    Dao<ExudateTextureModel, Long> mExudateTextureDao;
    Dao<ProductModel, Long> mProductDao;
    Dao<WoundDocumentProductMapping, Long> mWoundDocumentProductMappingDao;
    Dao<WoundDocumentUserMapping, Long> mWoundDocumentUserMappingDao;
    Dao<AdlImageFileModel, Long> mAdlFileDao;
    Dao<AdlWoundDocumentFileModel, Long> mFileDao;
    Dao<SequenceModel, Long> mSequenceDao;
    /**
     * Text field of the rename dialog. It is assigned after the dialog is built and read later by
     * the dialog's positive callback.
     */
    EditText mWoundName;

    @Bean
    WoundDocumentPdf mPdf;

    @Override
    protected Session getSession() {
        return mSession;
    }

    @Override
    protected boolean needSession() {
        return true;
    }

    @Override
    protected Class<? extends AbstractAuthenticationActivity> getReAuthenticationActivityClass() {
        return AuthenticationActivity_.class;
    }

    /**
     * Every call creates and shows a new dialog. Callers store the result in mProgressDialog, so
     * an earlier dialog that was not dismissed is no longer referenced.
     */
    ProgressDialog newProgressDialog() {
        return ProgressDialog.show(this, getResources().getString(R.string.adl_pdf_create_progress), "", false);
    }

    /**
     * Handles three cases. No retained fragment yet (first start): a new one is created, loaded
     * and added under the tag "data". A fragment exists but has no model: it is loaded in place. A
     * fragment with a model, as after rotation, is reused unchanged, so edits and bitmaps are
     * kept.
     */
    protected void createOrUpdateRetainFragment() {
        // find the retained fragment on activity restarts
        FragmentManager fm = getSupportFragmentManager();
        // The tag "data" must match the tag used when the fragment is added below, or a new
        // fragment would be created on every restart.
        mDataFragment = (RetainedFragment) fm.findFragmentByTag("data");

        // create the fragment and data the first time
        if (mDataFragment == null) {
            // Assigned before loading because loadOrCreateWoundDocumentModel,
            // createDefaultDocument and updateDataFragmentProducts all write to or read from
            // mDataFragment.
            mDataFragment = new RetainedFragment();
            mDataFragment.setDocumentModel(loadOrCreateWoundDocumentModel());
            // A null model means no patient was found. The activity has already been told to
            // finish, so the fragment is dropped and never added.
            if (mDataFragment.getDocumentModel() == null) {
                // no patient: loadOrCreateWoundDocumentModel has already finished the activity
                mDataFragment = null;
                return;
            }
            // Seeds the editable custom name from the stored wound, so a later save through
            // createWoundModel writes the same name back.
            if (mDataFragment.getDocumentModel().wound != null) {
                mDataFragment.setWoundCustomName(mDataFragment.getDocumentModel().wound.customName);
            }
            // Decodes an attached photo into the fragment. A new default document has no image, so
            // nothing is decoded for it.
            createBitmapFromImage();
            updateDataFragmentProducts(mDataFragment.getDocumentModel());

            // add the fragment
            fm.beginTransaction().add(mDataFragment, "data").commit();
        } else if (mDataFragment.getDocumentModel() == null) {
            // This branch reuses a fragment that survived without a model. It is not added again
            // because the FragmentManager already holds it.
            mDataFragment.setDocumentModel(loadOrCreateWoundDocumentModel());
            if (mDataFragment.getDocumentModel() == null) {
                // no patient: loadOrCreateWoundDocumentModel has already finished the activity
                mDataFragment = null;
                return;
            }
            if (mDataFragment.getDocumentModel().wound != null) {
                mDataFragment.setWoundCustomName(mDataFragment.getDocumentModel().wound.customName);
            }
            createBitmapFromImage();

            updateDataFragmentProducts(mDataFragment.getDocumentModel());
        }
    }

    /**
     * Fills the fragment's four product lists and four free-text lists from the stored record. The
     * work is skipped when the model has no id, which is the case for new default documents and
     * for clones after clearWoundDocumentModelForClone. A clone's products are therefore loaded
     * earlier, inside loadOrCreateWoundDocumentModel, before its id is cleared.
     */
    private void updateDataFragmentProducts(WoundDocumentModel woundDocumentModel) {
        // select products for documentModel
        QueryBuilder<WoundDocumentProductMapping, Long> privateMappingQB = mWoundDocumentProductMappingDao.queryBuilder();
        // Each category runs the same query: the mapping table is filtered to rows whose category
        // column points at this document, then joined to products, and deleted products are left
        // out.
        if (woundDocumentModel.id != null) {
			 /* Get Cleaning Product */
            try {
                privateMappingQB.where().eq(
                        "therapy_cleaning_wound_document",
                        woundDocumentModel);
                // addCleaningProduct skips duplicates, so running this again on the same fragment
                // does not list a product twice.
                List<ProductModel> cleaningProductList = mProductDao.queryBuilder().join(privateMappingQB).where().eq("deleted", false).query();
                for (ProductModel cleaningProduct : cleaningProductList) {
                    mDataFragment.addCleaningProduct(cleaningProduct);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // reset() clears the previous where clause so the next category's filter does not pile
            // onto it on the shared builder.
            privateMappingQB.reset();

			/* Get Filling Product */
            try {
                privateMappingQB.where().eq(
                        "therapy_filling_wound_document",
                        woundDocumentModel);
                List<ProductModel> fillingProductList = mProductDao.queryBuilder().join(privateMappingQB).where().eq("deleted", false).query();
                for (ProductModel fillingProduct : fillingProductList) {
                    mDataFragment.addFillingProduct(fillingProduct);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            privateMappingQB.reset();

			/* Get Covering Product */
            try {
                privateMappingQB.where().eq(
                        "therapy_covering_wound_document",
                        woundDocumentModel);
                List<ProductModel> coveringProductList = mProductDao.queryBuilder().join(privateMappingQB).where().eq("deleted", false).query();
                for (ProductModel coveringProduct : coveringProductList) {
                    mDataFragment.addCoveringProduct(coveringProduct);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            privateMappingQB.reset();

			/* Get Fixing Product */
            try {
                privateMappingQB.where().eq(
                        "therapy_fixing_wound_document",
                        woundDocumentModel);
                List<ProductModel> fixingProductList = mProductDao.queryBuilder().join(privateMappingQB).where().eq("deleted", false).query();
                for (ProductModel fixingProduct : fixingProductList) {
                    mDataFragment.addFixingProduct(fixingProduct);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // The free texts are copied into new lists, so edits on the pages change only the
            // fragment's copies until saveWoundDocument copies them back.
            mDataFragment.woundDocumentCleaningProductFreeTexts = new ArrayList<>(woundDocumentModel.therapyCleaningProductFreeTexts);
            mDataFragment.woundDocumentFillingProductFreeTexts = new ArrayList<>(woundDocumentModel.therapyFillingProductFreeTexts);
            mDataFragment.woundDocumentCoveringProductFreeTexts = new ArrayList<>(woundDocumentModel.therapyCoveringProductFreeTexts);
            mDataFragment.woundDocumentFixingProductFreeTexts = new ArrayList<>(woundDocumentModel.therapyFixingProductFreeTexts);

        }
    }

    /**
     * Resolves the document to edit, and returns null after finishing the activity when no patient
     * can be found. Order of attempts: the document id from the intent (or the fallback id) for a
     * non-deleted record; otherwise the wound from the intent, whose newest finished document is
     * cloned; otherwise a default document for the patient in "patientModelId", attached to that
     * wound or to a new one.
     */
    private WoundDocumentModel loadOrCreateWoundDocumentModel() {
        WoundDocumentModel model = null;
        WoundModel wound = null;

        // An absent extra gives -1L. No document is expected to have that _id, so the query below
        // returns null.
        long woundDocumentId = getIntent().getLongExtra(
                INTENT_EXTRA_DATA_WOUND_DOCUMENT_ID, -1L);

        // After a restart of a new document, the intent still holds -1, but onPause has saved the
        // record and stored its id here.
        if (woundDocumentId == -1L && mFallbackWoundDocumentId != null) {
            woundDocumentId = mFallbackWoundDocumentId;
        }

        try {
            model = mWoundDocumentDao
                    .queryBuilder()
                    .where()
                    .eq("_id", woundDocumentId)
                    .and().eq("deleted", false)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // A loaded document's wound reference may hold only its id, and refresh loads its fields
        // such as customName, which the caller reads.
        if (model != null) {
            try {
                mWoundDao.refresh(model.wound);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            // Reached when the document was not found, for example when it is new or marked
            // deleted.
            try {
                wound = mWoundDao
                        .queryBuilder()
                        .where()
                        .eq("_id", getIntent()
                                .getLongExtra(INTENT_EXTRA_DATA_WOUND_ID, -1L))
                        .queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // The loop picks the clone source. Only non-deleted, finished documents count, and the
            // one with the largest finishedDate wins. Example: finished documents with
            // finishedDate 100 and 250, plus an unfinished one, select the 250 record.
            if (wound != null) {
                WoundDocumentModel useWoundDocumentModel = null;
                for (Iterator<WoundDocumentModel> iterator = wound.documents
                        .iterator(); iterator.hasNext(); ) {
                    WoundDocumentModel woundDocumentModel = iterator.next();

                    if (woundDocumentModel.deleted != null
                            && woundDocumentModel.deleted.equals(false)) {

                        if (woundDocumentModel.finished != null
                                && woundDocumentModel.finished.equals(true)) {
                            if (useWoundDocumentModel == null
                                    || woundDocumentModel.finishedDate > useWoundDocumentModel.finishedDate) {
                                useWoundDocumentModel = woundDocumentModel;
                            }
                        }
                    }
                }
                // Continuing a wound starts from its latest finished record. Products are read
                // while the record still has its id, and then the id and the other identity fields
                // are cleared, so saving creates a new record with the copied data.
                if (useWoundDocumentModel != null) {
                    updateDataFragmentProducts(useWoundDocumentModel);
                    clearWoundDocumentModelForClone(useWoundDocumentModel);
                    model = useWoundDocumentModel;
                } else {
                    // No finished document exists for this wound, so a fresh default document is
                    // built for the patient and the found wound.
                    PatientModel patient = null;
					/* load patient */
                    try {
                        // The patient's doctor is refreshed because createDefaultDocument copies
                        // it into the document and fillSendingInformations reads its email and
                        // fax.
                        patient = mPatientDao
                                .queryBuilder()
                                .where()
                                .eq("_id",
                                        getIntent().getLongExtra(
                                                "patientModelId",
                                                -1L)).and()
                                .eq("deleted", false)
                                .queryForFirst();
                        if (patient != null) {
                            mDoctorDao.refresh(patient.doctor);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // Without a patient no document can be built. The activity finishes with
                    // RESULT_CANCELED and null goes back to createOrUpdateRetainFragment, which
                    // then skips all further setup.
                    if (patient == null) {
                        Log.e(WoundDocumentEditActivity.TAG,
                                "Patient is not set so close the activity");
                        setResult(RESULT_CANCELED);
                        finish();
                        model = null;
                    } else {
                        model = createDefaultDocument(patient, wound);
                    }
                }
            } else {
                // No wound matched the intent, so the default document gets a new WoundModel that
                // createDefaultDocument builds.
                PatientModel patient = null;
				/* load patient */
                try {
                    patient = mPatientDao
                            .queryBuilder()
                            .where()
                            .eq("_id",
                                    getIntent().getLongExtra(
                                            "patientModelId",
                                            -1L)).and()
                            .eq("deleted", false).queryForFirst();
                    if (patient != null) {
                        mDoctorDao.refresh(patient.doctor);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (patient == null) {
                    Log.e(WoundDocumentEditActivity.TAG,
                            "Patient is not set so close the activity");
                    setResult(RESULT_CANCELED);
                    finish();
                    model = null;
                } else {
                    model = createDefaultDocument(patient, wound);
                }
            }
        }
        return model;
    }

    /**
     * Setting ID fields and image to null, setting finished to false, generating the created date, setting deleted to false
     * and setting the emailDoctor and faxDoctor fields
     * @param model The {@link WoundDocumentModel} you want clear
     */
    private void clearWoundDocumentModelForClone(WoundDocumentModel model) {
        // With id and remoteId null, saveWoundDocument requests a new id from the sequence, and
        // the clone is stored as a new row rather than overwriting the source record.
        model.id = null;
        model.remoteId = null;

        model.image = null;
        model.file = null;
        model.finished = false;
        model.finishedDate = null;
        // The clone counts as newly created now. The image and PDF file belong to the source
        // record and are not carried over.
        model.created = new Date().getTime();
        model.deleted = false;

        // The contact data is refreshed from the current doctor and care home, since they may have
        // changed since the source record was written.
        fillSendingInformations(model);
    }

    /**
     * Fill default inforamtion for wound document sending process
     */
    private void fillSendingInformations(WoundDocumentModel documentModel) {
        // if there is a doctor set default email and fax
        if (documentModel.doctor != null) {
            // The doctor reference may hold only its id, so refresh loads its email and fax. A
            // failed refresh is logged, and the possibly empty object is still read.
            try {
                mDoctorDao.refresh(documentModel.doctor);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Only non-null contact values overwrite a field, so a null email or fax leaves the
            // document's existing value unchanged.
            if (documentModel.doctor.email != null) {
                documentModel.emailDoctor = documentModel.doctor.email;
            }
            if (documentModel.doctor.fax != null) {
                documentModel.faxDoctor = documentModel.doctor.fax;
            }
        }

        // if there is patient with institute set default email and fax for institute
        if (documentModel.patient != null) {
            PatientModel pm = documentModel.patient;
            try {
                // The patient is refreshed first so that pm.institute is populated before it is
                // checked.
                mPatientDao.refresh(pm);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (pm.institute != null) {
                try {
                    mInstituteDao.refresh(pm.institute);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (pm.institute.email != null) {
                    documentModel.emailCareHome = pm.institute.email;
                }
                if (pm.institute.fax != null) {
                    documentModel.faxCareHome = pm.institute.fax;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onPause dismissed the dialog. If finishing is still pending, as when the flag was
        // restored from instance state, it is shown again.
        if (finishedWoundDocument) {
            mProgressDialog = newProgressDialog();
        }
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //Enable back button
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // An existing PDF loader means a build started before the activity was recreated. It is
        // destroyed and started again with this activity as its callback, and a progress dialog is
        // shown until onLoadFinished.
        Loader<WoundDocumentPdfLoader> loader = getSupportLoaderManager().getLoader(WoundDocumentPdfLoader.LOADER_PDF);

        if (loader != null) {
            getSupportLoaderManager().destroyLoader(WoundDocumentPdfLoader.LOADER_PDF);
            getSupportLoaderManager().initLoader(WoundDocumentPdfLoader.LOADER_PDF, null, this);

            mProgressDialog = newProgressDialog();
        }

    }

    @Override
    protected void onAfterViewsWithSession() {
        // All DAOs are fetched before createOrUpdateRetainFragment at the end, which queries
        // through them.
        mWoundDao = mSession.getDao(WoundModel.class, this);
        mPatientDao = mSession.getDao(PatientModel.class, this);
        mDoctorDao = mSession.getDao(DoctorModel.class, this);
        mInstituteDao = mSession.getDao(InstituteModel.class, this);
        mExudateAmountDao = mSession.getDao(ExudateAmountModel.class, this);
        mExudateColorDao = mSession.getDao(ExudateColorModel.class, this);
        mExudateSmellDao = mSession.getDao(ExudateSmellModel.class, this);
        mExudateTextureDao = mSession.getDao(ExudateTextureModel.class, this);
        mWoundDocumentDao = mSession.getDao(WoundDocumentModel.class, this);
        mWoundDocumentProductMappingDao = mSession.getDao(
                WoundDocumentProductMapping.class, this);
        mProductDao = mSession.getDao(ProductModel.class, this);
        mWoundDocumentUserMappingDao = mSession.getDao(
                WoundDocumentUserMapping.class, this);
        mFileDao = mSession.getDao(AdlWoundDocumentFileModel.class, this);
        mAdlFileDao = mSession.getDao(AdlImageFileModel.class, this);
        mSequenceDao = mSession.getDao(SequenceModel.class, this);

        super.onAfterViewsWithSession();

        // createPageAdapter returns a WoundDocumentEditFragmentPagerAdapter, which is what makes
        // this cast valid.
        if (mPageAdapter != null) {
            mWoundDocumentPagerAdapter = (WoundDocumentEditFragmentPagerAdapter) mPageAdapter;
        }
        // The retained fragment is set up only after the session and its DAOs exist, because
        // loading the model needs the database.
        createOrUpdateRetainFragment();
    }

    /**
     * Builds an unsaved document with the defaults: wound type Dekubitus, classification None,
     * location Sacrum, the first row of each exudate table, and the doctor and care-home contact
     * data. The id stays null until the first save.
     */
    private WoundDocumentModel createDefaultDocument(PatientModel patientModel,
                                                     WoundModel woundModel) {

        WoundDocumentModel documentModel = new WoundDocumentModel();
        documentModel.patient = patientModel;
        try {
            mPatientDao.refresh(patientModel);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The patient is refreshed just above, so its doctor reference is current when it is
        // copied.
        documentModel.doctor = patientModel.doctor;

        /* Default is set Wount Type to Dekubitus */
        documentModel.woundType = WoundDocumentModel.WoundType.Dekubitus;

        /* Default is set Dekubitus classification to None */
        documentModel.dekubitusClassification = WoundDocumentModel.DekubitusClassification.None;

        /* Default is set Wound Location to Sacrum */
        documentModel.woundLocation = WoundDocumentModel.WoundLocation.Sacrum;

        fillSendingInformations(documentModel);

        documentModel.created = new Date().getTime();
        documentModel.deleted = false;

        // Picks the first stored row of each exudate table as the preselected value.
        setExudates(documentModel);

        // Without a wound a new WoundModel is created, and setWoundName gives it a name built from
        // the default type and location. Example: Dekubitus with classification None at Sacrum
        // yields "<type text> - <location text>".
        if (woundModel == null) {
            documentModel.wound = new WoundModel();
            documentModel.wound.patient = patientModel;
            documentModel.wound.customName = mDataFragment.getWoundCustomName();

            setWoundName(documentModel.wound, documentModel);
        } else {
            documentModel.wound = woundModel;
        }

        return documentModel;
    }

    /**
     * The page order and tags come from WoundDocumentEditFragmentPagerAdapter, and its getters
     * later find the pages by those tags.
     */
    @Override
    protected PagerAdapter createPageAdapter() {
        return new WoundDocumentEditFragmentPagerAdapter(this,
                getSupportFragmentManager());
    }

    @Override
    public void onFinishedClick() {
        // A confirmation dialog. Only the positive button goes on to finishDocument, and the
        // negative button only closes the dialog.
        new MaterialDialog.Builder(this)
                .title(R.string.adl_wound_document_finish_title)
                .content(R.string.adl_wound_document_finish_content)
                .positiveText(R.string.aoe_btn_yes)
                .negativeText(R.string.aoe_btn_no)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        finishDocument();
                    }
                })
                .show();

    }

    /**
     * Checks the preconditions in order, and each failure shows its toast and stops: a doctor, a
     * fresh patient record, a data-protection consent flag (dps), a photo flag when an image is
     * attached, and at least one signature point. Then it saves with the finish flag and starts
     * the PDF loader. The document is marked finished only later, in onLoadFinished, after the PDF
     * succeeds.
     */
    public void finishDocument() {
        // before we create the finish PDF we have to save the document
        WoundDocumentModel wdm = mDataFragment.getDocumentModel();
        PatientModel patient = wdm.patient;
        if (wdm.doctor == null) {
            Toast.makeText(this, R.string.adl_wound_document_doctor_required_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        // Unlike the other refresh calls in this class, any failure here aborts finishing, because
        // the consent checks below depend on current patient data.
        try {
            // we would like always have the newest data of patient
            mPatientDao.refresh(patient);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Toast.makeText(this, R.string.error_no_pdf_created, Toast.LENGTH_SHORT).show();
            return;
        }

        // A null flag counts as no consent, the same as false.
        if (patient.dps == null || !patient.dps) {
            Toast.makeText(this, R.string.adl_error_no_dps, Toast.LENGTH_SHORT).show();
            return;
        }

        // the following is only necessary if we have a photo
        if (wdm.image != null && (patient.photoDps == null || !patient.photoDps)) {
            Toast.makeText(this, R.string.adl_error_no_photo_dps, Toast.LENGTH_SHORT).show();
            return;
        }

        // there must be also a signature
        if (mDataFragment.signatur == null || mDataFragment.signatur.size() == 0) {
            // A null or empty signature list blocks finishing. convertToPdf would otherwise
            // produce no drawing points.
            Toast.makeText(this, R.string.adl_can_not_finish_an_unsigned_document, Toast.LENGTH_SHORT).show();
            return;
        }

        // finished=true sets finishedWoundDocument and finishedDate and skips the sync started in
        // saveWoundDocument. The sync for a finished document starts in onLoadFinished, after the
        // PDF has been stored.
        saveWoundDocument(true, true);

        // initLoader calls onCreateLoader, which reads the saved model and the signature from
        // mDataFragment.
        mProgressDialog = newProgressDialog();
        // LOADER_PDF is the PDF loader's id. onAfterViews and onLoadFinished use the same id.
        getSupportLoaderManager().initLoader(
                WoundDocumentPdfLoader.LOADER_PDF, null,
                WoundDocumentEditActivity.this).startLoading();

    }

    @Override
    protected void onPause() {
        // A null fragment means loading failed and the activity is finishing, so there is nothing
        // to save. The draft is saved without a sync and its id is kept for a restart.
        if (mDataFragment != null) {
            saveWoundDocument(false, false);
            // After saveWoundDocument the model has an id, even when it was new. For a finished
            // document the save is skipped and the stored id is kept.
            mFallbackWoundDocumentId = mDataFragment.getDocumentModel().id;
        }

        super.onPause();

        // The dialog is tied to this activity window, so it is dismissed here. onStart or
        // onAfterViews show a new one if the work is still running.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The document is saved with a sync for as long as it is not finished. A missing doctor blocks
     * leaving the screen with a toast. A finished document is left without saving.
     */
    @Override
    public void onBackPressed() {
        // strore wound documen informations and then exit the activity
        WoundDocumentModel model = mDataFragment.getDocumentModel();

        if (model.finished == null || !model.finished) {
            if (model.doctor == null) {
                Toast.makeText(this, R.string.adl_wound_document_doctor_required_toast, Toast.LENGTH_SHORT).show();
                return;
            } else {
                saveWoundDocument(false, true);
            }
        }

        // recycling bitmap
        if (mDataFragment.woundPhoto != null) {
            // The photo is recycled before leaving. The retained fragment's onDestroy recycles any
            // bitmaps that remain.
            mDataFragment.woundPhoto.recycle();
        }
        super.onBackPressed();
    }

    /**
     * Builds the PDF loader with the target file from mPdf.finishedFile, the current model and the
     * converted signature. With no retained fragment it returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        WoundDocumentPdfLoader pdfLoader = null;
        if (mDataFragment != null) {
            pdfLoader = WoundDocumentPdfLoader_.getInstance_(this);
            WoundDocumentModel document = mDataFragment.getDocumentModel();
            File file = mPdf.finishedFile(document);
            pdfLoader.setData(file, document, convertToPdf(mDataFragment.signatur));
        }
        return pdfLoader;
    }

    /**
     * Converts the signature points into PDF path commands. An ACTION_DOWN point starts a new
     * stroke (Move), and every other point draws a line from the previous one. Example: DOWN(1,1),
     * MOVE(2,2), UP(3,3) gives Move, LineTo, LineTo. A null list gives an empty list.
     */
    List<PdfDrawPoint> convertToPdf(List<SignatureView.Point> signatur) {
        List<PdfDrawPoint> list = new ArrayList<>();

        if (signatur != null) {
            for (SignatureView.Point sp : signatur) {
                if (sp.action == MotionEvent.ACTION_DOWN) {
                    list.add(new PdfDrawPoint(sp.x, sp.y, PdfDrawPoint.PointType.Move));
                } else {
                    list.add(new PdfDrawPoint(sp.x, sp.y, PdfDrawPoint.PointType.LineTo));
                }
            }
        }

        return list;
    }

    /**
     * On success: the document is marked finished when finishing is pending, the PDF is stored as
     * a file record and linked, the pages are locked and a sync starts. On failure a dialog shows
     * the not-enough-space message, and the document stays unfinished.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        WoundDocumentPdfLoader.Result result = (WoundDocumentPdfLoader.Result) data;

        // The loader is destroyed so that a later initLoader(LOADER_PDF) builds a new loader instead of
        // delivering this result again.
        getSupportLoaderManager().destroyLoader(
                WoundDocumentPdfLoader.LOADER_PDF);
        // Progress dialog cleanup. mDataFragment.setProgress(null) also clears the progress
        // reference kept in the retained fragment.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            mDataFragment.setProgress(null);
        }

        if (result.isSuccess()) {
            // Reset first so that a later restart does not show the progress dialog again.
            // finished is then set to true and saved, which blocks later edits because
            // saveWoundDocument skips finished documents.
            if (finishedWoundDocument) {
                finishedWoundDocument = false;
                WoundDocumentModel documentModel = mDataFragment
                        .getDocumentModel();
                documentModel.finished = true;
                try {
                    mWoundDocumentDao.createOrUpdate(documentModel);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // only wound documents which are not finished only local.
            WoundDocumentModel document = mDataFragment.getDocumentModel();
            // A document that is not finished at this point only gets its PDF file kept locally;
            // no file record is created or linked to it.
            if (document.finished == null || document.finished) {
                try {

                    // The file record takes its extension from the file name, the MIME type from
                    // that extension, and its owner from the session user. Its id comes from the
                    // local sequence table, as with other new records.
                    File file = result.getFile();
                    AdlWoundDocumentFileModel fileModel = new AdlWoundDocumentFileModel();

                    fileModel.deleted = false;
                    fileModel.name = file.getName();

                    fileModel.fileExtension = MimeTypeMap
                            .getFileExtensionFromUrl(file.getName());
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    fileModel.mimeType = mime
                            .getMimeTypeFromExtension(fileModel.fileExtension);
                    fileModel.owner_id = mSession.getUser().id;
                    fileModel.modified = new Date().getTime();
                    fileModel.path = file.getAbsolutePath();

                    if (fileModel.id == null) {
                        fileModel.id = SequenceModel.requestNextValue(
                                mSequenceDao,
                                AdlWoundDocumentFileModel.class);
                    }

                    mFileDao.createOrUpdate(fileModel);

                    // Linking the file and saving again stores the PDF reference on the document.
                    // An id is assigned in case the document has none yet.
                    document.file = fileModel;
                    if (document.id == null) {
                        document.id = SequenceModel.requestNextValue(
                                mSequenceDao, WoundDocumentModel.class);
                    }

                    mWoundDocumentDao.createOrUpdate(document);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            /*
             * Disable all textFields and other InputElements. User can't
             * change datas anymore.
             */
            if (result.getDocumentId().equals(mDataFragment.getDocumentModel().id)) {
                // The result carries the id of the document it was built for. Pages are locked and
                // the sync starts only when that id matches the document currently open.
                if (mWoundDocumentPagerAdapter != null) {
                    WoundDocumentWoundDataFragment woundDataFragment = mWoundDocumentPagerAdapter.getWoundDataFragment();
                    if (woundDataFragment != null) {
                        woundDataFragment.disableFields();
                    }
                    WoundDocumentWoundPhotoFragment woundPhotoFragment = mWoundDocumentPagerAdapter.getWoundPhotoFragment();
                    if (woundPhotoFragment != null) {
                        woundPhotoFragment.disableFields();
                    }
                    WoundDocumentWoundDescriptionFragment woundDescriptionFragment = mWoundDocumentPagerAdapter.getWoundDescriptionFragment();
                    if (woundDescriptionFragment != null) {
                        woundDescriptionFragment.disableFields();
                    }
                    WoundDocumentPainFragment woundPainFragment = mWoundDocumentPagerAdapter.getWoundPainFragment();
                    if (woundPainFragment != null) {
                        woundPainFragment.disableFields();
                    }
                    WoundDocumentWoundTherapyFragment woundTherapyFragment = mWoundDocumentPagerAdapter.getWoundTherapyFragment();
                    if (woundTherapyFragment != null) {
                        woundTherapyFragment.disableFields();
                    }
                    WoundDocumentWoundFinishFragment woundFinisFragment = mWoundDocumentPagerAdapter.getWoundFinishFragment();
                    if (woundFinisFragment != null) {
                        woundFinisFragment.disableFields();
                    }
                }
                /*
                 * sync with server
                 */
                Intent intent = SyncActivity_.intent(this).get();
                // The sync activity starts for a result so that onSyncResult runs when it returns.
                intent.putExtra("syncLoaderType",
                        SynchronizationLoader.SyncType.WOUND_DOCUMENT_SYNC);

                startActivityForResult(intent, WOUND_DOCUMENT_SYNC_REQUEST_CODE);
            }

        } else {
            // The two button callbacks and the cancel listener only run the default behavior, so
            // the dialog just informs the user.
            new MaterialDialog.Builder(this)
                    .title(R.string.adl_not_enough_space_title)
                    .content(R.string.adl_not_enough_space_content)
                    .autoDismiss(true)
                    .positiveText(R.string.adl_sync_error_ok)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                        }
                    })
                    .cancelable(true)
                    .cancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    }).build().show();
        }
    }

    /**
     * Runs when the sync activity returns, whatever its result code. A healed wound closes the
     * editor. Otherwise the user may close it, or open an order prefilled with the doctor, the
     * patient and the products of this document.
     */
    @OnActivityResult(WOUND_DOCUMENT_SYNC_REQUEST_CODE)
    void onSyncResult() {
        if (mDataFragment != null) {
            final WoundDocumentModel document = mDataFragment.getDocumentModel();
            // The wound reference is expected to be loaded here, since saveWoundDocument stored
            // the full wound object on the document.
            if (document.wound.woundHealed) {
                finish();
            } else {
                new MaterialDialog.Builder(this)
                        .title(R.string.adl_create_order_document_from_wound_document)
                        .content(R.string.adl_create_order_document_from_wound_document_content)
                        .autoDismiss(true)
                        .negativeText(R.string.adl_create_order_document_from_wound_document_no)
                        .positiveText(R.string.adl_create_order_document_from_wound_document_yes)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                finish();
                            }
                        }).onPositive(new MaterialDialog.SingleButtonCallback() {
                    private final Activity activity = WoundDocumentEditActivity.this;

                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The product ids are merged without duplicates in the order cleaning,
                        // filling, covering, fixing. Example: cleaning [5, 7], filling [7],
                        // covering [], fixing [9] gives [5, 7, 9].
                        Intent intent = OrderActivity_.intent(activity).get();

                        List<Long> productIds = new ArrayList<>();

                        addNotInArrayProducts(productIds, mDataFragment.woundDocumentCleaningProducts);
                        addNotInArrayProducts(productIds, mDataFragment.woundDocumentFillingProducts);
                        addNotInArrayProducts(productIds, mDataFragment.woundDocumentCoveringProducts);
                        addNotInArrayProducts(productIds, mDataFragment.woundDocumentFixingProducts);


                        // Intent extras take a primitive long[], so the Long list is unboxed into
                        // an array of the same size.
                        long[] productIdArray = new long[productIds.size()];

                        int i = 0;
                        for (Long productId : productIds) {
                            productIdArray[i] = productId;
                            i++;
                        }

                        // The order activity gets the doctor and patient ids as well. Then this
                        // editor finishes, so going back does not return to a locked document.
                        intent.putExtra("doctorId", document.doctor.id);
                        intent.putExtra("productIds", productIdArray);
                        intent.putExtra("patientModelId", document.patient.id);

                        activity.startActivity(intent);
                        activity.finish();

                    }
                }).cancelable(true).cancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }).build().show();
            }
        }
    }

    /**
     * Appends each product id that is not yet in the list. contains compares the Long values with
     * equals, so the same id coming from two categories is added once.
     */
    private void addNotInArrayProducts(List<Long> productIds, List<ProductModel> products) {

        for (ProductModel product : products) {
            if (!productIds.contains(product.id)) {
                productIds.add(product.id);
            }
        }

    }

    /**
     * The loader hands its result straight to onLoadFinished and the activity keeps no reference
     * to it, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Copies the picked image into a square crop. A new empty target file is created first in the
     * app's private "image" directory and named "JPEG_" plus a yyyyMMdd_HHmmssSSS timestamp plus
     * ".jpg", so names differ down to the millisecond. The crop result is handled in onCropResult.
     */
    @Override
    public void onImageSelected(File file, boolean wasCreated) {
        String imageFileName;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS")
                .format(new Date());
        imageFileName = "JPEG_" + timeStamp + ".jpg";
        // mkdirs and createNewFile report failure through their return values, which are ignored
        // here. An IOException is only logged, and the crop is started in any case.
        File documentDir = new File(getFilesDir(), "image");
        File imageFile = new File(documentDir, imageFileName);

        try {
            documentDir.mkdirs();

            imageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "absoluteFile " + imageFile.getAbsoluteFile());

        Uri imageUri;
        // wasCreated chooses how the source is addressed: a FileProvider content URI, or a plain
        // file URI for an existing file.
        if (wasCreated) {
            imageUri = FileProvider.getUriForFile(WoundDocumentEditActivity.this, "de.ralvono.android.aoe.adl.wundhaus.fileprovider", file);
        } else {
            imageUri = Uri.fromFile(file);
        }

        // The target is exposed through the FileProvider, and the read and write grant flags let
        // the crop activity open both URIs.
        Uri destinationImageUri = FileProvider.getUriForFile(WoundDocumentEditActivity.this,
                "de.ralvono.android.aoe.adl.wundhaus.fileprovider", imageFile);
        Intent intent = Crop.of(imageUri, destinationImageUri).asSquare().getIntent(this)
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, Crop.REQUEST_CROP);
    }

    /**
     * Called once the crop succeeds. The cropped file is rewritten in place through
     * Image.decodeResizeBitmapToFile, any previous image file and its record are deleted, a new
     * image record is saved and attached, and the photo page is updated.
     */
    private void internalOnImageSelected(File file) {
        Image.decodeResizeBitmapToFile(file.getAbsolutePath(),
                file.getAbsolutePath(), 640, 640, 90, false);

		/* if there is already an file we replace him */
        if (mDataFragment.getDocumentModel().image != null) {

            // The old record is refreshed so that its path is known before its file is deleted. A
            // failed file delete is not checked, and the record row is deleted in any case.
            AdlImageFileModel image = mDataFragment.getDocumentModel().image;

            try {
                mAdlFileDao.refresh(image);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (image.path != null) {
                File f = new File(image.path);
                f.delete();
            }

            try {
                mAdlFileDao.delete(image);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // The new record takes its name and extension from the cropped file, the MIME type from
        // the extension, and its owner from the session user.
        AdlImageFileModel model = new AdlImageFileModel();

        model.deleted = false;
        model.name = file.getName();

        model.fileExtension = MimeTypeMap.getFileExtensionFromUrl(file
                .getName());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        model.mimeType = mime.getMimeTypeFromExtension(model.fileExtension);
        model.owner_id = mSession.getUser().id;
        model.modified = new Date().getTime();

        model.path = file.getAbsolutePath();
        try {
            // The id comes from the local sequence table. The document is saved with the new image
            // reference on the next call to saveWoundDocument.
            if (model.id == null) {
                model.id = SequenceModel.requestNextValue(mSequenceDao,
                        AdlImageFileModel.class);
            }
            mAdlFileDao.createOrUpdate(model);

            /* get current document model */
            mDataFragment.getDocumentModel().image = model;

            // Redecodes the bitmap. setWoundPhoto keeps the previous bitmap for one more swap
            // before it is recycled.
            createBitmapFromImage();

            // notifyDataSetChanged makes the pager recheck its pages after the image change.
            if (mWoundDocumentPagerAdapter != null) {
                WoundDocumentWoundPhotoFragment photoFragment = mWoundDocumentPagerAdapter.getWoundPhotoFragment();
                if (photoFragment != null) photoFragment.updateImage();

                mWoundDocumentPagerAdapter.notifyDataSetChanged();
            }

        } catch (SQLException e) {
            Log.e(getClass().getName(), e.getLocalizedMessage());
        }

    }

    /**
     * Loads the document's image file into an ARGB_8888 bitmap in the retained fragment. With no
     * image nothing changes. If the file cannot be decoded, BitmapFactory returns null, and null
     * is stored as the photo.
     */
    private void createBitmapFromImage() {
        AdlImageFileModel fileModel = mDataFragment.getDocumentModel().image;

        if (fileModel != null) {
            try {
                mAdlFileDao.refresh(fileModel);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = BitmapFactory.decodeFile(fileModel.path, options);
            mDataFragment.setWoundPhoto(bitmap);
        }

    }

    /**
     * Resolves the wound to save with the document: the document's own wound, otherwise the wound
     * given by the intent id (default -11L when absent). If that is missing or has no id, a new
     * wound for the document's patient is used. The generated name and the custom name are written
     * to it each time.
     */
    private WoundModel createWoundModel(WoundDocumentModel documentModel) {
        WoundModel wound = null;
        if (documentModel.wound == null) {
            try {
                wound = mWoundDao
                        .queryBuilder()
                        .where()
                        .eq("_id",
                                getIntent().getLongExtra(
                                        INTENT_EXTRA_DATA_WOUND_ID, -11L))
                        .queryForFirst();
            } catch (SQLException e1) {
                e1.getErrorCode();
            }
        } else {
            wound = documentModel.wound;
        }

        // A wound without an id has never been stored, so a new object is built. saveWoundDocument
        // then gives it an id from the sequence.
        if (wound == null || wound.id == null) {
            wound = new WoundModel();
            wound.patient = documentModel.patient;
        }

        setWoundName(wound, documentModel);

        wound.customName = mDataFragment.getWoundCustomName();
        return wound;
    }

    /**
     * Each exudate field gets the first row its table returns, or null when the table is empty or
     * the query fails. A failure is logged and the remaining queries still run.
     */
    private void setExudates(WoundDocumentModel documentModel) {
        ExudateAmountModel amount = null;
        ExudateSmellModel smell = null;
        ExudateColorModel color = null;
        ExudateTextureModel texture = null;

        QueryBuilder<ExudateAmountModel, Long> exudateAmountBuilder = null;
        exudateAmountBuilder = mExudateAmountDao.queryBuilder();
        try {
            amount = exudateAmountBuilder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        QueryBuilder<ExudateSmellModel, Long> exudateSmellBuilder = null;
        exudateSmellBuilder = mExudateSmellDao.queryBuilder();
        try {
            smell = exudateSmellBuilder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        QueryBuilder<ExudateColorModel, Long> exudateColorBuilder = null;
        exudateColorBuilder = mExudateColorDao.queryBuilder();
        try {
            color = exudateColorBuilder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        QueryBuilder<ExudateTextureModel, Long> exudateTextureBuilder = null;
        exudateTextureBuilder = mExudateTextureDao.queryBuilder();
        try {
            texture = exudateTextureBuilder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        documentModel.exudateAmount = amount;
        documentModel.exudateSmell = smell;
        documentModel.exudateColor = color;
        documentModel.exudateTexture = texture;
    }

    /**
     * Builds wound.name as "<type>[ <classification>] - <location>". Misc uses its free text when
     * set, and the classification appears only for Dekubitus with a value other than None.
     * Example: type Misc with text "Burn" and location Misc with text "Heel" gives "Burn - Heel".
     * customName is also copied from the retained fragment.
     */
    private void setWoundName(WoundModel wound, WoundDocumentModel documentModel) {
        /* Setting wound name ( {woundType} {dekubitusClassification} - {woundLocation}) */
        /* reset name */
        String woundName = "";

        wound.customName = mDataFragment.getWoundCustomName();

        /* append woundType-Information */
        if (WoundDocumentModel.WoundType.Misc.equals(documentModel.woundType) && documentModel.woundTypeMiscText != null) {
            woundName += documentModel.woundTypeMiscText;
        } else {
            // When the type is Misc but has no text, the resource string of the Misc value is used
            // instead of the free text.
            woundName += getResources().getString(documentModel.woundType.getResourceId());
        }

        /* apped dekubitusClassificationinformation */
        if (WoundDocumentModel.WoundType.Dekubitus.equals(documentModel.woundType) && documentModel.dekubitusClassification != null
                && !WoundDocumentModel.DekubitusClassification.None.equals(documentModel.dekubitusClassification)) {
            woundName += " " + getResources().getString(documentModel.dekubitusClassification.getResourceId());
        }

        /* appand woundLocationinformation */
        if (WoundDocumentModel.WoundLocation.Misc.equals(documentModel.woundLocation) && documentModel.woundLocationMiscText != null) {
            woundName += " - " + documentModel.woundLocationMiscText;
        } else {
            woundName += " - " + getResources().getString(documentModel.woundLocation.getResourceId());
        }

        // Overwrites any earlier name, so the name always follows the current type, classification
        // and location.
        wound.name = woundName;
    }

    /**
     * Rename dialog for the wound's custom name. Finished documents only show a toast. The field
     * is prefilled with the custom name, or with the generated name when none is set.
     */
    @OptionsItem(R.id.menu_edit_wound_title)
    public void editWoundDocumentTitleClicked() {
        Boolean finished = mDataFragment.getDocumentModel().finished;

        if (finished != null && finished) {
            Toast.makeText(WoundDocumentEditActivity.this, R.string.adl_wound_document_finished_edit_text, Toast.LENGTH_SHORT).show();
        } else {
            MaterialDialog dialog = new MaterialDialog.Builder(
                    WoundDocumentEditActivity.this)
                    .title(R.string.edit_wound)
                    .customView(R.layout.dialog_edit_text_customview, true)
                    .positiveText(R.string.aoe_btn_ok)
                    .negativeText(R.string.aoe_btn_cancel)
                    .callback(new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onNegative(MaterialDialog dialog) {

                            super.onNegative(dialog);
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {

                            super.onPositive(dialog);

                            // An empty entry leaves the custom name unchanged. Only non-empty text
                            // replaces it, and getWoundCustomName later turns text made only of
                            // spaces into null.
                            if (mWoundName.getText() == null || mWoundName.getText().toString().isEmpty()) {

                            } else {
                                mDataFragment.setWoundCustomName(mWoundName.getText().toString());
                            }

                        }
                    }).autoDismiss(true).cancelable(true).build();

            // The field can only be found once build() has inflated the custom view. It is read
            // later by the positive callback.
            mWoundName = (EditText) dialog.getCustomView().findViewById(
                    R.id.m_wound_name);

            if (mDataFragment.getWoundCustomName() != null) {
                mWoundName.setText(mDataFragment.getWoundCustomName());
            } else {
                // Builds the name just for the prefill. This writes wound.name and
                // wound.customName on the model's wound without saving them.
                setWoundName(mDataFragment.getDocumentModel().wound, mDataFragment.getDocumentModel());

                mWoundName
                        .setText(mDataFragment.getDocumentModel().wound.name);
            }
            dialog.show();
        }

    }

    /**
     * Saves an unfinished document, its wound, its product mappings and a user mapping, in that
     * order. Finished documents are never written. finished=true marks finishing as pending and
     * stamps finishedDate. startSync opens the sync activity for drafts only. SQL and reflection
     * errors are logged and set RESULT_CANCELED.
     */
    private void saveWoundDocument(boolean finished, boolean startSync) {
        try {
            WoundDocumentModel documentModel = mDataFragment.getDocumentModel();
            /* Don't save a finished WoundDocument */
            if (documentModel.finished == null || !documentModel.finished) {

                /* clear some fields */
                if (documentModel.woundHealingFactorMisc == null
                        || !documentModel.woundHealingFactorMisc) {
                    // Removes the text of options that are not selected, so text left from an
                    // earlier choice is not stored.
                    documentModel.woundHealingFactorMiscText = null;
                }

                if (!WoundDocumentModel.WoundType.Dekubitus.equals(documentModel.woundType)) {
                    documentModel.dekubitusClassification = null;
                }

                if (!WoundDocumentModel.WoundType.Misc.equals(documentModel.woundType)) {
                    documentModel.woundTypeMiscText = null;
                }

                if (!WoundDocumentModel.WoundLocation.Misc.equals(documentModel.woundLocation)) {
                    documentModel.woundLocationMiscText = null;
                }

                // A new modified time and synced=false mark the record for the next sync.
                documentModel.modified = new Date().getTime();
                documentModel.synced = false;

                // The wound is saved first so the document can point to a stored wound with an id.
                WoundModel wound = createWoundModel(documentModel);

                wound.modified = new Date().getTime();

                if (wound.owner_id == null) {
                    wound.owner_id = mSession.getUser().id;
                }

                if (wound.id == null) {
                    wound.id = SequenceModel.requestNextValue(mSequenceDao,
                            WoundModel.class);
                }

                // Reopens the database when it has been closed before writing.
                if (!mSession.getDatabaseHelper().isOpen()) {
                    mSession.openDatabase(this);
                }

                mWoundDao.createOrUpdate(wound);

                documentModel.wound = wound;

                if (documentModel.owner_id == null) {
                    documentModel.owner_id = mSession.getUser().id;
                }

                if (documentModel.id == null) {
                    documentModel.id = SequenceModel.requestNextValue(
                            mSequenceDao, WoundDocumentModel.class);
                }
                // The document is written here to get a stored row that mappings can reference.
                // refresh then reloads it from the database, and the fragment gets the refreshed
                // model back.
                mWoundDocumentDao.createOrUpdate(documentModel);
                mWoundDocumentDao.refresh(documentModel);

                mDataFragment.setDocumentModel(documentModel);

                // A wound built in memory has no foreign collection, so one is assigned before the
                // document is updated through it.
                if (wound.documents == null) {
                    mWoundDao.assignEmptyForeignCollection(wound, "documents");
                }
                wound.documents.update(documentModel);

                /* Update product mapping */
                List<WoundDocumentProductMapping> removeMappings = new ArrayList<>();
                // Each call creates mappings for products that are new in a category and collects
                // stale mappings into removeMappings, which are deleted in one call below.
                updateProductMapping(
                        documentModel,
                        mDataFragment.woundDocumentCleaningProducts,
                        "therapyCleaningWoundDocument",
                        removeMappings);
                updateProductMapping(
                        documentModel,
                        mDataFragment.woundDocumentFillingProducts,
                        "therapyFillingWoundDocument",
                        removeMappings);
                updateProductMapping(
                        documentModel,
                        mDataFragment.woundDocumentCoveringProducts,
                        "therapyCoveringWoundDocument",
                        removeMappings);
                updateProductMapping(
                        documentModel,
                        mDataFragment.woundDocumentFixingProducts,
                        "therapyFixingWoundDocument",
                        removeMappings);

                /* Copy free text products */
                documentModel.therapyCleaningProductFreeTexts = new ArrayList<>(mDataFragment.woundDocumentCleaningProductFreeTexts);
                // The free texts are copied after the refresh above so the database copy does not
                // replace them. The second createOrUpdate below stores them.
                documentModel.therapyFillingProductFreeTexts = new ArrayList<>(mDataFragment.woundDocumentFillingProductFreeTexts);
                documentModel.therapyCoveringProductFreeTexts = new ArrayList<>(mDataFragment.woundDocumentCoveringProductFreeTexts);
                documentModel.therapyFixingProductFreeTexts = new ArrayList<>(mDataFragment.woundDocumentFixingProductFreeTexts);

                mWoundDocumentProductMappingDao.delete(removeMappings);

                /* insert user-mapping for current activity */
                WoundDocumentUserMapping userMapping = new WoundDocumentUserMapping();
                // A new mapping object is written on every save, linking the session user to this
                // document.
                userMapping.user = mSession.getUser();
                userMapping.document = documentModel;

                mWoundDocumentUserMappingDao.createOrUpdate(userMapping);

                // finishedWoundDocument is instance state, so a pending finish survives a restart.
                // finishedDate is written by the createOrUpdate that follows.
                if (finished) {
                    finishedWoundDocument = true;
                    documentModel.finishedDate = new Date().getTime();
                }

                mWoundDocumentDao.createOrUpdate(documentModel);

                // A finishing save does not sync here. onLoadFinished syncs once the PDF is
                // stored.
                if (startSync && !finished) {
                    Intent intent = SyncActivity_.intent(this).get();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("syncLoaderType", SynchronizationLoader.SyncType.WOUND_DOCUMENT_SYNC);
                    startActivity(intent);
                }
            }

        } catch (SQLException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            setResult(RESULT_CANCELED);
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            setResult(RESULT_CANCELED);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            setResult(RESULT_CANCELED);
        }
    }


    /**
     * Holds the editing state shared by the pages: model, photos, product lists, free texts,
     * signature and a doctor flag. setRetainInstance keeps the same instance through configuration
     * changes, so nothing is reloaded after a rotation.
     */
    public static class RetainedFragment extends Fragment {

        private WoundDocumentModel documentModel;

        /**
         * The current photo and the one it replaced. onDestroy and setWoundPhoto recycle them.
         */
        private Bitmap woundPhoto;
        private Bitmap previousWoundPhoto;
        private String woundCustomName = null;

        /**
         * Public and set through setProgress. onLoadFinished clears it.
         */
        public ProgressDialog progress = null;

        /**
         * Products chosen per therapy category. The add methods keep each list free of duplicates
         * by equals, and saveWoundDocument turns them into mapping rows.
         */
        public List<ProductModel> woundDocumentCleaningProducts = new ArrayList<>();
        public List<ProductModel> woundDocumentFillingProducts = new ArrayList<>();
        public List<ProductModel> woundDocumentCoveringProducts = new ArrayList<>();
        public List<ProductModel> woundDocumentFixingProducts = new ArrayList<>();

        /**
         * Free-text product entries per category. Unlike the product lists, they allow duplicates,
         * and remove takes out the first equal entry.
         */
        public List<String> woundDocumentCleaningProductFreeTexts = new ArrayList<>();
        public List<String> woundDocumentFillingProductFreeTexts = new ArrayList<>();
        public List<String> woundDocumentCoveringProductFreeTexts = new ArrayList<>();
        public List<String> woundDocumentFixingProductFreeTexts = new ArrayList<>();

        /**
         * Raw signature points. finishDocument requires the list to be non-empty, and convertToPdf
         * turns it into PDF path commands.
         */
        public List<SignatureView.Point> signatur = new ArrayList<>();
        public boolean doctorUpdated = false;

        public void setProgress(ProgressDialog progress) {
            this.progress = progress;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance across activity recreation, so the fields above outlive a single
            // activity instance.
            setRetainInstance(true);
        }

        public void setSignatur(List<SignatureView.Point> signatur) {
            this.signatur = signatur;
        }

        public void setDocumentModel(WoundDocumentModel documentModel) {
            this.documentModel = documentModel;
        }

        public WoundDocumentModel getDocumentModel() {
            return documentModel;
        }

        /**
         * Recycles the bitmap from two swaps ago and keeps the one just replaced. Example: setting
         * A, then B, then C recycles A on the third call and leaves B as previous and C as
         * current.
         */
        public void setWoundPhoto(Bitmap woundPhoto) {
            if (previousWoundPhoto != null) {
                previousWoundPhoto.recycle();
            }
            previousWoundPhoto = this.woundPhoto;
            this.woundPhoto = woundPhoto;
        }

        public Bitmap getWoundPhoto() {
            return woundPhoto;
        }

        /**
         * contains relies on ProductModel.equals to spot a product that is already listed.
         */
        public void addCleaningProduct(ProductModel model) {
            if (!woundDocumentCleaningProducts.contains(model)) {
                woundDocumentCleaningProducts.add(model);
            }
        }

        /**
         * remove uses equals too and removes only the first match, which is enough since add
         * prevents duplicates.
         */
        public void removeCleaningProduct(ProductModel model) {
            woundDocumentCleaningProducts.remove(model);
        }

        public void addFillingProduct(ProductModel model) {
            if (!woundDocumentFillingProducts.contains(model)) {
                woundDocumentFillingProducts.add(model);
            }
        }

        public void removeFillingProduct(ProductModel model) {
            woundDocumentFillingProducts.remove(model);
        }

        public void addFixingProduct(ProductModel model) {
            if (!woundDocumentFixingProducts.contains(model)) {
                woundDocumentFixingProducts.add(model);
            }
        }

        public void removeFixingProduct(ProductModel model) {
            woundDocumentFixingProducts.remove(model);
        }

        public void addCoveringProduct(ProductModel model) {
            if (!woundDocumentCoveringProducts.contains(model)) {
                woundDocumentCoveringProducts.add(model);
            }
        }

        public void removeCoveringProduct(ProductModel model) {
            woundDocumentCoveringProducts.remove(model);
        }

        public void setWoundCustomName(String woundCustomName) {
            this.woundCustomName = woundCustomName;
        }

        /**
         * Text made only of spaces is stored as null and returned as null, so "  " counts as no
         * custom name and the generated name is used.
         */
        public String getWoundCustomName() {
            if (woundCustomName != null && woundCustomName.trim().equals("")) {
                woundCustomName = null;
            }
            return woundCustomName;
        }

        /**
         * No duplicate check: the same text can be added twice.
         */
        public void addCleaningProductFreeText(String model) {
            woundDocumentCleaningProductFreeTexts.add(model);
        }

        public void removeCleaningProductFreeText(String model) {
            woundDocumentCleaningProductFreeTexts.remove(model);
        }

        public void addFillingProductFreeText(String model) {
            woundDocumentFillingProductFreeTexts.add(model);
        }

        public void removeFillingProductFreeText(String model) {
            woundDocumentFillingProductFreeTexts.remove(model);
        }

        public void addFixingProductFreeText(String model) {
            woundDocumentFixingProductFreeTexts.add(model);
        }

        public void removeFixingProductFreeText(String model) {
            woundDocumentFixingProductFreeTexts.remove(model);
        }

        public void addCoveringProductFreeText(String model) {
            woundDocumentCoveringProductFreeTexts.add(model);
        }

        public void removeCoveringProductFreeText(String model) {
            woundDocumentCoveringProductFreeTexts.remove(model);
        }

        /**
         * A retained fragment is destroyed only when its activity is finally destroyed, not on
         * rotation. Both bitmaps are recycled and nulled here.
         */
        @Override
        public void onDestroy() {
            if (previousWoundPhoto != null) {
                previousWoundPhoto.recycle();
            }
            previousWoundPhoto = null;

            if (woundPhoto != null) {
                woundPhoto.recycle();
            }
            woundPhoto = null;
            super.onDestroy();
        }

        /**
         * Assigns new empty lists instead of clearing the old ones, so a reference to an old list
         * still holds its previous contents.
         */
        public void removeAllProduct() {
            woundDocumentCleaningProducts = new ArrayList<>();
            woundDocumentFillingProducts = new ArrayList<>();
            woundDocumentCoveringProducts = new ArrayList<>();
            woundDocumentFixingProducts = new ArrayList<>();

            woundDocumentCleaningProductFreeTexts = new ArrayList<>();
            woundDocumentFillingProductFreeTexts = new ArrayList<>();
            woundDocumentCoveringProductFreeTexts = new ArrayList<>();
            woundDocumentFixingProductFreeTexts = new ArrayList<>();
        }
    }

    /**
     * The six pages in tab order: data, photo, description, pain, therapy, finish. The typed
     * getters find a page by its tag and return null when it is not registered or has a different
     * type.
     */
    private static class WoundDocumentEditFragmentPagerAdapter extends
            DefaultFragmentPagerAdapter {
        /**
         * These tags are both the page identities given to DefaultFragmentPagerAdapter and the
         * keys the getters look pages up by.
         */
        private static final String WOUND_DATA_PAGE_TAG = "page_wound_data";
        private static final String WOUND_DESCRIPTION_PAGE_TAG = "page_wound_description";
        private static final String WOUND_PAIN_PAGE_TAG = "page_wound_pain";
        private static final String WOUND_THERAPY_PAGE_TAG = "page_wound_therapy";
        private static final String WOUND_PHOTO_PAGE_TAG = "page_wound_photo";
        private static final String WOUND_FINISH_PAGE_TAG = "page_wound_finish";

        /**
         * The generated AndroidAnnotations subclasses are given as page classes. The getters test
         * against the base classes, which those subclasses extend.
         */
        @SuppressWarnings("unchecked")
        public WoundDocumentEditFragmentPagerAdapter(Context context,
                                                     FragmentManager fm) {
            super(context, fm, new Page[]{
                    new Page(WoundDocumentWoundDataFragment_.class,
                            WOUND_DATA_PAGE_TAG,
                            R.string.adl_wound_document_data),
                    new Page(WoundDocumentWoundPhotoFragment_.class,
                            WOUND_PHOTO_PAGE_TAG,
                            R.string.adl_wound_doucment_photo),
                    new Page(WoundDocumentWoundDescriptionFragment_.class,
                            WOUND_DESCRIPTION_PAGE_TAG,
                            R.string.adl_wound_doucment_description),
                    new Page(WoundDocumentPainFragment_.class,
                            WOUND_PAIN_PAGE_TAG,
                            R.string.adl_wound_doucment_pain),
                    new Page(WoundDocumentWoundTherapyFragment_.class,
                            WOUND_THERAPY_PAGE_TAG,
                            R.string.adl_wound_doucment_therapy),
                    new Page(WoundDocumentWoundFinishFragment_.class,
                            WOUND_FINISH_PAGE_TAG,
                            R.string.adl_wound_doucment_finish)});
        }

        /**
         * Returns null when the page has not been created yet, so every caller checks for null.
         */
        public WoundDocumentWoundDataFragment getWoundDataFragment() {
            Fragment fragment = getRegisteredFragmentByTag(WOUND_DATA_PAGE_TAG);
            if (fragment != null
                    && fragment instanceof WoundDocumentWoundDataFragment) {
                fragment = (WoundDocumentWoundDataFragment) fragment;
            } else {
                fragment = null;
            }
            return (WoundDocumentWoundDataFragment) fragment;
        }

        public WoundDocumentWoundPhotoFragment getWoundPhotoFragment() {
            Fragment fragment = getRegisteredFragmentByTag(WOUND_PHOTO_PAGE_TAG);
            if (fragment != null && fragment instanceof WoundDocumentWoundPhotoFragment) {
                fragment = (WoundDocumentWoundPhotoFragment) fragment;
            } else {
                fragment = null;
            }
            return (WoundDocumentWoundPhotoFragment) fragment;
        }

        public WoundDocumentWoundDescriptionFragment getWoundDescriptionFragment() {
            Fragment fragment = getRegisteredFragmentByTag(WOUND_DESCRIPTION_PAGE_TAG);
            if (fragment != null && fragment instanceof WoundDocumentWoundDescriptionFragment) {
                fragment = (WoundDocumentWoundDescriptionFragment) fragment;
            } else {
                fragment = null;
            }
            return (WoundDocumentWoundDescriptionFragment) fragment;
        }

        public WoundDocumentPainFragment getWoundPainFragment() {
            Fragment fragment = getRegisteredFragmentByTag(WOUND_PAIN_PAGE_TAG);
            if (fragment != null && fragment instanceof WoundDocumentPainFragment) {
                fragment = (WoundDocumentPainFragment) fragment;
            } else {
                fragment = null;
            }
            return (WoundDocumentPainFragment) fragment;
        }

        public WoundDocumentWoundTherapyFragment getWoundTherapyFragment() {
            Fragment fragment = getRegisteredFragmentByTag(WOUND_THERAPY_PAGE_TAG);
            if (fragment != null && fragment instanceof WoundDocumentWoundTherapyFragment) {
                fragment = (WoundDocumentWoundTherapyFragment) fragment;
            } else {
                fragment = null;
            }
            return (WoundDocumentWoundTherapyFragment) fragment;
        }

        public WoundDocumentWoundFinishFragment getWoundFinishFragment() {
            Fragment fragment = getRegisteredFragmentByTag(WOUND_FINISH_PAGE_TAG);
            if (fragment != null && fragment instanceof WoundDocumentWoundFinishFragment) {
                fragment = (WoundDocumentWoundFinishFragment) fragment;
            } else {
                fragment = null;
            }
            return (WoundDocumentWoundFinishFragment) fragment;
        }

    }

    /**
     * The up button follows the same save rule as onBackPressed: a draft without a doctor stays
     * open, any other draft is saved with a sync, and a finished document is left as it is.
     */
    @OptionsItem(android.R.id.home)
    public void homeSelected() {
        WoundDocumentModel model = mDataFragment.getDocumentModel();

        if (model.finished == null || !model.finished) {
            if (mDataFragment.getDocumentModel().doctor == null) {
                Toast.makeText(this, R.string.adl_wound_document_doctor_required_toast, Toast.LENGTH_SHORT).show();
                return;
            } else {
                saveWoundDocument(false, true);
            }
        }
        // Unlike onBackPressed, the photo bitmap is not recycled here. The retained fragment's
        // onDestroy recycles it when the activity is destroyed.
        finish();
    }

    /**
     * Syncs the mappings of one category with productList. The stored mappings for the document
     * are loaded. Each product that already has a mapping removes it from that loaded list, and
     * each product without one gets a new row. Whatever is left is stale and goes into removeList.
     * Example: stored {5, 7}, list [7, 9] creates a row for 9 and marks 5 for removal.
     */
    private void updateProductMapping(WoundDocumentModel documentModel,
                                      List<ProductModel> productList, String fieldName,
                                      List<WoundDocumentProductMapping> removeList) throws SQLException, NoSuchFieldException, IllegalAccessException {
        // fieldName is camelCase. The where clause gets its converted form, while reflection below
        // uses the field name as it is.
        List<WoundDocumentProductMapping> queryMappings = mWoundDocumentProductMappingDao.queryBuilder()
                .where()
                .eq(camelCaseToUnderScore(fieldName), documentModel)
                .query();
        for (ProductModel product : productList) {
            boolean found = false;
            for (WoundDocumentProductMapping queryMap : queryMappings) {
                if (queryMap.product != null
                        && queryMap.product.id.equals(product.id)) {
                    found = true;
                    // Removing during the for-each loop is followed at once by break, so iteration
                    // never continues over the changed list.
                    queryMappings.remove(queryMap);
                    break;
                }
            }
            if (!found) {
                WoundDocumentProductMapping aktMap = new WoundDocumentProductMapping();
                aktMap.product = product;
                // Sets the document on the category's public field by name. A wrong name throws
                // NoSuchFieldException, which saveWoundDocument catches.
                WoundDocumentProductMapping.class.getField(fieldName).set(aktMap, documentModel);
                mWoundDocumentProductMappingDao.create(aktMap);
            }
        }
        removeList.addAll(queryMappings);
    }

    /**
     * Puts an underscore between a lowercase letter and the uppercase run after it, without
     * changing case. Example: "therapyCleaningWoundDocument" becomes
     * "therapy_Cleaning_Wound_Document".
     */
    private String camelCaseToUnderScore(String fieldName) {
        String regex = "([a-z])([A-Z]+)";
        String replacement = "$1_$2";
        return fieldName.replaceAll(regex, replacement);
    }

    /**
     * Passes the selected doctor to the data page. A missing extra gives -1, and when the data
     * page is not created the selection is dropped.
     */
    @OnActivityResult(DoctorSelectionActivity.DOCTOR_SELECTION_REQUEST_CODE)
    void onDoctorSelectionResult(int code, Intent data) {
        if (code == RESULT_OK) {
            Long doctorId = data.getLongExtra("doctorId", -1L);

            if (mWoundDocumentPagerAdapter != null) {
                WoundDocumentWoundDataFragment dataFragment = mWoundDocumentPagerAdapter.getWoundDataFragment();
                if (dataFragment != null) {
                    dataFragment.onDoctorSelection(doctorId);
                }
            }
        }
    }

    /**
     * Only a successful crop is used. The path part of the output URI is resolved under
     * getFilesDir() before the image is stored.
     */
    @OnActivityResult(Crop.REQUEST_CROP)
    protected void onCropResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Uri uri = Crop.getOutput(data);
            internalOnImageSelected(new File(getFilesDir(), uri.getPath()));
        }
    }

    /**
     * Forwards the healed state to the therapy page when it exists. Otherwise nothing happens.
     */
    public void woundIsHealed() {
        if (mWoundDocumentPagerAdapter != null) {
            WoundDocumentWoundTherapyFragment fragment = mWoundDocumentPagerAdapter.getWoundTherapyFragment();
            if (fragment != null) {
                mWoundDocumentPagerAdapter.getWoundTherapyFragment().woundIsHealed();
            }
        }

    }
}
