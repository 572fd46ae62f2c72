/*
 * Lets the user edit and finish one order document for a patient, on two tabs: the item list and
 * the finish page. Once a session exists it fetches the DAOs, then loads the document (or builds a
 * new one) and its items into a retained fragment that keeps them across configuration changes.
 * Back and up go through checkOrderDocument, which saves or asks first, and onPause saves
 * documents that already have an id. Finishing needs a signature: the document is marked finished
 * and a loader builds the PDF. On success the file is stored, linked, the fields are locked and a
 * sync screen runs whose return closes this activity; on failure the finished state is undone and
 * an out-of-space dialog is shown.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractTabHostActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.OrderFinishFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.OrderFinishFragment_;
import de.ralvono.android.aoe.adl.wundhaus.fragment.OrderItemListFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.OrderItemListFragment_;
import de.ralvono.android.aoe.adl.wundhaus.loader.OrderDocumentPdfLoader;
import de.ralvono.android.aoe.adl.wundhaus.loader.OrderDocumentPdfLoader_;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlImageFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlOrderDocumentFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.CustodianModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentUserMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderItemModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientLocationModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UnitModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.adl.wundhaus.utils.OrderDocumentPdf;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.view.SignatureView;
import de.ralvono.aoe.pdf.util.PdfDrawPoint;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;

/**
 * Acts as the loader callbacks for the PDF loader and as the finish tab's click listener; the
 * layout is the tab host from the base class.
 */
@EActivity(R.layout.activity_tab_host)
public class OrderActivity extends AbstractTabHostActivity<Session>
        implements LoaderManager.LoaderCallbacks, OrderFinishFragment.OnFinishedClickListener {

    public static final String TAG = "OrderDocumentActivity";
    /**
     * Intent extra holding the patient id; used only when no stored document is found, to create a
     * new one.
     */
    public final static String INTENT_EXTRA_DATA_PATIENT_ID = "patientModelId";
    /**
     * Intent extra holding the order document id; read with a default of -1, which together with
     * mFallbackOrderDocumentId decides whether an existing document is loaded.
     */
    public final static String INTENT_EXTRA_DATA_ORDER_DOCUMENT_ID = " modelId";
    /**
     * Intent extra with a long array of product ids; for a document without an id it replaces the
     * prefilled items with one empty-amount item per product.
     */
    public final static String INTENT_EXTRA_DATA_PRODUCT_IDS = "productIds";
    /**
     * Used both as the intent extra naming the doctor of a new document and as the result extra
     * read back from the doctor selection.
     */
    public final static String INTENT_EXTRA_DATA_DOCTOR_ID = "doctorId";
    /**
     * Unit name looked up for items built from the product-id extra; the first non-deleted unit
     * with this name is used, or null if none exists.
     */
    public final static String HARDCODED_UNIT_NAME = "OP";
    /**
     * Supplies the current user and every DAO this activity uses.
     */
    @Bean
    Session mSession;
    /**
     * Gives the target file for a finished document's PDF in onCreateLoader.
     */
    @Bean
    OrderDocumentPdf mPdf;
    /**
     * Instance-state flag; when true onStart shows the progress dialog again.
     */
    @InstanceState
    Boolean finishedOrderDocument = false;
    /**
     * Id of the document saved in onPause, kept in the instance state so that after the activity
     * is recreated without a document id in the intent, loadOrCreateOrderDocument reloads this
     * saved document instead of building a second new one.
     */
    @InstanceState
    Long mFallbackOrderDocumentId;
    /**
     * Both tab fragments are built in onAfterViewsWithSession after the document is restored; the
     * pager adapter hands them out for positions 0 and 1.
     */
    OrderItemListFragment mOrderItemListFragment;
    OrderFinishFragment mOrderFinishFragment;
    /**
     * Shown while the PDF is built; dismissed in onPause and in onLoadFinished, and set back to
     * null each time.
     */
    ProgressDialog mProgressDialog;
    /**
     * Typed view of the base class adapter, set after setup and used to reach the finish tab from
     * the doctor selection result.
     */
    OrderFragmentPagerAdapter mOrderPagerAdapter;
    /**
     * All DAOs stay null until onAfterViewsWithSession fetches them, so nothing that queries may
     * run before that.
     */
    Dao<AdlOrderDocumentFileModel, Long> mFileDao;
    Dao<OrderDocumentModel, Long> mOrderDocumentDao;
    Dao<OrderItemModel, Long> mOrderItemDao;
    Dao<UnitModel, Long> mUnitDao;
    Dao<OrderDocumentUserMapping, Long> mOrderDocumentUserMappingDao;
    Dao<SequenceModel, Long> mSequenceDao;
    Dao<InstituteModel, Long> mInstituteDao;
    Dao<CustodianModel, Long> mCustodianDao;
    Dao<ProductModel, Long> mProductDao;
    Dao<PatientModel, Long> mPatientDao;
    Dao<PatientLocationModel, Long> mPatientLocationDao;
    Dao<DoctorModel, Long> mDoctorDao;
    /**
     * Headless fragment registered under the tag "data" that holds the document, its items, the
     * signature and the used product ids.
     */
    private RetainedFragment mDataFragment;

    /**
     * Creates a new ProgressDialog with preset values.
     *
     * @return the new dialog.
     */
    ProgressDialog newProgressDialog() {
        // ProgressDialog.show already displays the dialog; the title comes from the resource, the
        // message is empty and the indeterminate flag is false.
        return ProgressDialog.show(this, getResources().getString(R.string.adl_pdf_create_progress), "", false);
    }

    /**
     * Handles home (up) clicks to finish the activity correctly.
     */
    @OptionsItem(android.R.id.home)
    public void homeSelected() {
        // A false result means a save dialog is now open; its buttons set the result and finish
        // the activity themselves, so nothing more happens here.
        if (checkOrderDocument()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Handles the backButton clicks to finish the activity correctly.
     */
    @Override
    public void onBackPressed() {
        // Same contract as homeSelected: the default back handling only runs when
        // checkOrderDocument allows leaving right away.
        if (checkOrderDocument()) {
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    /**
     * Provides a session{@link Session}.
     *
     * @return the session
     */
    @Override
    protected Session getSession() {
        return mSession;
    }

    /**
     * we need a session to work with the user model which is our owner.
     *
     * @return true if we need a session, false otherwise
     */
    @Override
    protected boolean needSession() {
        return true;
    }

    /**
     * If the session is invalid we have to re-authenticate the user and get a session again.
     *
     * @return the activity class for re-authenticate
     */
    @Override
    protected Class<? extends AbstractAuthenticationActivity> getReAuthenticationActivityClass() {
        return AuthenticationActivity_.class;
    }

    /**
     * Loads the order document and its items into the retained fragment.
     * If no fragment is existing, create a new one. Add it to the current state
     * if it was just created.
     */
    private void createOrUpdateRetainFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // The tag must match the one used when the fragment is added below, otherwise a retained
        // fragment would not be found after a rotation.
        mDataFragment = (RetainedFragment) fm.findFragmentByTag("data");
        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (mDataFragment == null) {
            // The new fragment is assigned before the document is loaded because
            // createDefaultDocument adds the items it copies straight into mDataFragment.
            mDataFragment = new RetainedFragment();
            OrderDocumentModel orderDocument = loadOrCreateOrderDocument();

            // Stored even when null, so a later pass lands in the else branch below and tries the
            // load again.
            mDataFragment.setOrderDocument(orderDocument);

            // no document could be loaded or created, the activity is already finishing
            if (orderDocument == null) {
                return;
            }

            // A non-null id means the document came from the database, since createDefaultDocument
            // never sets one; refresh reads the patient, institute and custodian rows into the
            // referenced objects.
            if (orderDocument.id != null) {
                try {
                    mPatientDao.refresh(orderDocument.patient);
                    mInstituteDao.refresh(orderDocument.patient.institute);
                    mCustodianDao.refresh(orderDocument.patient.custodian);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Deleted items are left out of orderItems, so they are neither shown nor written
                // again by saveOrderData; the product of each kept item is recorded in
                // usedProductIds.
                for (OrderItemModel orderItem : orderDocument.items) {
                    if (!orderItem.deleted) {
                        try {
                            mProductDao.refresh(orderItem.product);
                            mUnitDao.refresh(orderItem.unit);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        if (orderItem.product != null) {
                            mDataFragment.usedProductIds.add(orderItem.product.id);
                        }
                        mDataFragment.addOrderItem(orderItem);
                    }
                }
            } else {
                // New document: when product ids were passed, the item list is cleared first, so
                // the items copied from the last finished document are replaced; for ids 5 and 7
                // the list ends with exactly two items, each with unit "OP" and amount 0.
                long[] productIds = getIntent().getLongArrayExtra(INTENT_EXTRA_DATA_PRODUCT_IDS);
                if (productIds != null) {
                    mDataFragment.removeAllOrderItem();
                    for (long productId : productIds) {
                        OrderItemModel model = new OrderItemModel();
                        try {
                            model.product = mProductDao.queryForId(productId);
                            // Each item gets the first non-deleted unit named HARDCODED_UNIT_NAME;
                            // a SQL error is only printed and leaves product or unit null.
                            model.unit = mUnitDao.queryBuilder().where()
                                    .eq("deleted", false).and()
                                    .eq("name", HARDCODED_UNIT_NAME).queryForFirst();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        model.deleted = false;
                        // Items belong to the logged-in user and point at the unsaved document;
                        // their ids are assigned later by saveOrderData.
                        model.owner_id = mSession.getUser().id;
                        model.document = orderDocument;
                        model.amount = 0d;

                        mDataFragment.usedProductIds.add(model.product.id);
                        mDataFragment.addOrderItem(model);
                    }
                }
            }

            // Add the fragment
            fm.beginTransaction().add(mDataFragment, "data").commit();
        } else {
            // The fragment survived but holds no document, as when the previous load returned
            // null; the same load-and-fill steps as above then run on the retained fragment and
            // its item list.
            if (mDataFragment.getOrderDocument() == null) {
                OrderDocumentModel orderDocument = loadOrCreateOrderDocument();

                mDataFragment.setOrderDocument(orderDocument);

                // no document could be loaded or created, the activity is already finishing
                if (orderDocument == null) {
                    return;
                }

                if (orderDocument.id != null) {
                    try {
                        mPatientDao.refresh(orderDocument.patient);
                        mInstituteDao.refresh(orderDocument.patient.institute);
                        mCustodianDao.refresh(orderDocument.patient.custodian);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    for (OrderItemModel orderItem : orderDocument.items) {
                        if (!orderItem.deleted) {
                            try {
                                mProductDao.refresh(orderItem.product);
                                mUnitDao.refresh(orderItem.unit);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            if (orderItem.product != null) {
                                mDataFragment.usedProductIds.add(orderItem.product.id);
                            }
                            mDataFragment.addOrderItem(orderItem);
                        }
                    }
                } else {
                    long[] productIds = getIntent().getLongArrayExtra(INTENT_EXTRA_DATA_PRODUCT_IDS);
                    if (productIds != null) {
                        mDataFragment.removeAllOrderItem();
                        for (long productId : productIds) {
                            OrderItemModel model = new OrderItemModel();
                            try {
                                model.product = mProductDao.queryForId(productId);
                                model.unit = mUnitDao.queryBuilder().where()
                                        .eq("deleted", false).and()
                                        .eq("name", HARDCODED_UNIT_NAME).queryForFirst();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            model.deleted = false;
                            model.owner_id = mSession.getUser().id;
                            model.document = orderDocument;
                            model.amount = 0d;

                            mDataFragment.usedProductIds.add(model.product.id);
                            mDataFragment.addOrderItem(model);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows the PDF progress dialog again after a restart while the flag is set.
        if (finishedOrderDocument) {
            mProgressDialog = newProgressDialog();
        }
    }

    /**
     * Called after the views have been set; enables the up navigation.
     */
    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        // Shows the up arrow; its click arrives in homeSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Called after the views have been set if a session exists; sets up the daos, the order data
     * and the tab fragments.
     */
    @Override
    protected void onAfterViewsWithSession() {
        // Every DAO is fetched before createOrUpdateRetainFragment, because loading the document,
        // the patient and the default items queries through them.
        mDoctorDao = mSession.getDao(DoctorModel.class, this);
        mInstituteDao = mSession.getDao(InstituteModel.class, this);
        mPatientDao = mSession.getDao(PatientModel.class, this);
        mPatientLocationDao = mSession.getDao(PatientLocationModel.class, this);
        mProductDao = mSession.getDao(ProductModel.class, this);
        mOrderDocumentDao = mSession.getDao(OrderDocumentModel.class, this);
        mOrderItemDao = mSession.getDao(OrderItemModel.class, this);
        mUnitDao = mSession.getDao(UnitModel.class, this);
        mFileDao = mSession.getDao(AdlOrderDocumentFileModel.class, this);
        mOrderDocumentUserMappingDao = mSession.getDao(OrderDocumentUserMapping.class, this);
        mSequenceDao = mSession.getDao(SequenceModel.class, this);
        mCustodianDao = mSession.getDao(CustodianModel.class, this);
        super.onAfterViewsWithSession();

        // Must run before the PDF loader is restarted below, since onCreateLoader reads the
        // document and signature from mDataFragment.
        createOrUpdateRetainFragment();

        //all the following things needs to be initialized after we restored the orderItems and orderDocument
        mOrderItemListFragment = OrderItemListFragment_.builder().build();
        mOrderFinishFragment = OrderFinishFragment_.builder().build();

        // A LOADER_PDF loader that survives a configuration change still holds the old callbacks
        // and data. It is destroyed and started again, so onCreateLoader builds the PDF from the
        // current document and signature, and the dialog comes back because onPause dismissed it.
        Loader<OrderDocumentPdfLoader> loader = getSupportLoaderManager().getLoader(OrderDocumentPdfLoader.LOADER_PDF);
        if (loader != null) {
            getSupportLoaderManager().destroyLoader(OrderDocumentPdfLoader.LOADER_PDF);
            getSupportLoaderManager().initLoader(OrderDocumentPdfLoader.LOADER_PDF, null, this);
            mProgressDialog = newProgressDialog();
        }


        // The cast holds because createPageAdapter always returns an OrderFragmentPagerAdapter.
        if (mPageAdapter != null) {
            mOrderPagerAdapter = (OrderFragmentPagerAdapter) mPageAdapter;
        }
    }

    /**
     * Called if the activity pauses, we save the order data if finished is false.
     */
    @Override
    protected void onPause() {
        // Only documents that already have an id and whose finished flag is exactly false are
        // saved; a new document is first stored through the dialog in checkOrderDocument, and a
        // finished one is not rewritten.
        if (mDataFragment != null && mDataFragment.orderDocument != null
                && mDataFragment.orderDocument.id != null
                && mDataFragment.orderDocument.finished != null
                && mDataFragment.orderDocument.finished == false) {
            try {
                saveOrderData();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Lets loadOrCreateOrderDocument find this document again if the activity is rebuilt
            // from its saved state.
            mFallbackOrderDocumentId = mDataFragment.getOrderDocument().id;
        }
        super.onPause();
        // The dialog is dropped on every pause so no window outlives the activity;
        // onAfterViewsWithSession creates a new one if the PDF loader is still alive.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Provides a OrderFragmentPagerAdapter.
     *
     * @return OrderFragmentPagerAdapter
     */
    @Override
    protected PagerAdapter createPageAdapter() {
        return new OrderFragmentPagerAdapter(getSupportFragmentManager());
    }

    /**
     * Called if someone creates a loader with the id {@code id}.
     *
     * @param id   the loaders id
     * @param args the bundle a loader might need
     * @return a new loader
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; every loader created here is the PDF loader, fed with the
        // current document, its target file and the converted signature.
        OrderDocumentPdfLoader loader = OrderDocumentPdfLoader_.getInstance_(this);

        OrderDocumentModel document = mDataFragment.getOrderDocument();

        File file = mPdf.finishedFile(document);
        loader.setData(file, document, convertToPdf(mDataFragment.signature));

        return loader;
    }

    /**
     * Converts a list of SignaturePoints to a list of PdfDrawPoint.
     *
     * @param signature the signature to convert
     * @return a list of PdfDrawPoint
     * @see PdfDrawPoint
     * @see de.ralvono.android.aoe.view.SignatureView.Point
     */
    List<PdfDrawPoint> convertToPdf(List<SignatureView.Point> signature) {
        // An ACTION_DOWN point starts a new stroke (Move) and every other point extends it
        // (LineTo); down(1,1), move(2,2), up(3,3), down(5,5) gives Move, LineTo, LineTo, Move,
        // i.e. two strokes. A null signature gives an empty list.
        List<PdfDrawPoint> pdfDrawPoints = new ArrayList<>();

        if (signature != null) {
            for (SignatureView.Point point : signature) {
                if (point.action == MotionEvent.ACTION_DOWN) {
                    pdfDrawPoints.add(new PdfDrawPoint(point.x, point.y, PdfDrawPoint.PointType.Move));
                } else {
                    pdfDrawPoints.add(new PdfDrawPoint(point.x, point.y, PdfDrawPoint.PointType.LineTo));
                }
            }
        }

        return pdfDrawPoints;
    }

    /**
     * Called when a previously created loader has finished its load.
     *
     * @param objectLoader The Loader that has finished.
     * @param data         The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(Loader objectLoader, Object data) {
        OrderDocumentPdfLoader.Result result = (OrderDocumentPdfLoader.Result) data;
        // The loader is destroyed at once so that getLoader returns null afterwards and
        // onAfterViewsWithSession does not build the PDF a second time after a rotation.
        getSupportLoaderManager().destroyLoader(OrderDocumentPdfLoader.LOADER_PDF);

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        final File file = result.getFile();
        if (result.isSuccess()) {
            OrderDocumentModel document = mDataFragment.getOrderDocument();
            // Only a document marked finished by finishDocument gets a file record; its finished
            // flag and date are persisted here for the first time.
            if (document.finished) {
                try {
                    AdlOrderDocumentFileModel fileModel = new AdlOrderDocumentFileModel();

                    fileModel.deleted = false;
                    fileModel.name = file.getName();
                    // The extension is taken from the file name and the MIME type from the
                    // extension, e.g. a name ending in ".pdf" gives "pdf" and "application/pdf".
                    fileModel.fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    fileModel.mimeType = mime.getMimeTypeFromExtension(fileModel.fileExtension);
                    fileModel.owner_id = mSession.getUser().id;
                    fileModel.modified = new Date().getTime();

                    fileModel.path = file.getAbsolutePath();

                    // The file record is new, so it gets its id from the sequence table before
                    // being written.
                    if (fileModel.id == null) {
                        fileModel.id = SequenceModel.requestNextValue(mSequenceDao, AdlImageFileModel.class);
                    }

                    mFileDao.createOrUpdate(fileModel);

                    // The document is linked to the stored file, given an id if it still has none,
                    // and written with the file reference.
                    document.file = fileModel;

                    if (document.id == null) {
                        document.id = SequenceModel.requestNextValue(mSequenceDao, OrderDocumentModel.class);
                    }

                    mOrderDocumentDao.createOrUpdate(document);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // The fields are locked only when the result belongs to the document still shown.
            if (result.getDocumentId().equals(mDataFragment.getOrderDocument().id)) {
                //Disable all edit fields and make the document readonly.
                mOrderFinishFragment.disableFields();
                mOrderItemListFragment.disableFields();
            }

            // Starts the order-document sync; onActivitySyncFinishResult closes this activity once
            // it returns.
            Intent intent = SyncActivity_.intent(this).get();
            intent.putExtra("syncLoaderType", SynchronizationLoader.SyncType.ORDER_DOCUMENT_SYNC);
            startActivityForResult(intent, SyncActivity.SYNC_REQUEST_CODE);
        } else {
            OrderDocumentModel documentModel = mDataFragment.getOrderDocument();

            // On failure the finished flag and date are reset and stored, so the document stays
            // editable and can be finished again; the dialog only reports lack of space.
            documentModel.finished = false;
            documentModel.finishedDate = null;

            try {
                mOrderDocumentDao.createOrUpdate(documentModel);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            MaterialDialog dialog = new MaterialDialog.Builder(this)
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
                    }).cancelable(true)
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    })
                    .build();
            dialog.show();
        }

    }

    /**
     * Called if a previously created loader is reset.
     *
     * @param loader The loader that has been reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Called if a OnFinishedClickListener received an onFinishedClick event.
     *
     * @see OrderFinishFragment.OnFinishedClickListener
     */
    @Override
    public void onFinishedClick() {
        // Only the positive button runs finishDocument; the negative one just closes the dialog.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.adl_order_finish_title)
                .content(R.string.adl_order_finish_content)
                .positiveText(R.string.aoe_btn_yes)
                .negativeText(R.string.aoe_btn_no)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        finishDocument();
                    }
                }).build();
        dialog.show();
    }

    @OnActivityResult(SyncActivity.SYNC_REQUEST_CODE)
    protected void onActivitySyncFinishResult(int resultCode, Intent data) {
        // The activity closes whatever the sync returned.
        finish();
    }

    /**
     * Called if the doctor selection returns a result.
     *
     * @param resultCode Result of the request.
     * @param data       Data from the request.
     */
    @OnActivityResult(DoctorSelectionActivity.DOCTOR_SELECTION_REQUEST_CODE)
    protected void onDoctorSelectionResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // A missing extra yields -1, which is still passed on; the finish tab only receives it
            // when the adapter and the fragment exist.
            long doctorId = data.getLongExtra(INTENT_EXTRA_DATA_DOCTOR_ID, -1);
            if (mOrderPagerAdapter != null) {
                OrderFinishFragment fragment = mOrderPagerAdapter.getFinishFragment();
                if (fragment != null) {
                    fragment.onDoctorSelection(doctorId);
                }
            }
        }
    }

    /**
     * Finished the order document and create a new pdf
     */
    public void finishDocument() {
        // Fills the receiver address from the chosen destination: null gives empty fields,
        // PHYSICAL and DELIVERY use the patient's first non-deleted location of that type,
        // INSTITUTE and CUSTODIAN the refreshed patient records, CARETAKER the logged-in user. A
        // missing location, institute or custodian leaves the address as it was.
        OrderDocumentModel document = mDataFragment.getOrderDocument();
        PatientModel patient = document.patient;

        if (mDataFragment.getOrderDocument().destination == null) {
            fillAddress("", "", "", "", "");
        } else {
            switch (mDataFragment.getOrderDocument().destination) {
                case PHYSICAL: {
                    PatientLocationModel location = findPatientLocation(PatientLocationModel.LocationType.PHYSICAL);

                    if (location != null) {
                        fillAddress(location.name, location.street,
                                location.zipcode, location.city,
                                location.country);
                    }
                    break;
                }
                case DELIVERY: {
                    PatientLocationModel location = findPatientLocation(PatientLocationModel.LocationType.DELIVERY);

                    if (location != null) {
                        fillAddress(location.name, location.street,
                                location.zipcode, location.city,
                                location.country);
                    }
                    break;
                }
                case INSTITUTE:
                    if (patient.institute != null) {
                        try {
                            mInstituteDao.refresh(patient.institute);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        fillAddress(patient.institute.name, patient.institute.street,
                                patient.institute.zipcode, patient.institute.city,
                                patient.institute.country);
                    }
                    break;
                case CARETAKER: {
                    UserModel user = mSession.getUser();
                    fillAddress(user.name, user.street,
                            user.zipcode, user.city, user.country);
                    break;
                }
                case CUSTODIAN: {
                    CustodianModel custodian = patient.custodian;

                    if (custodian != null) {
                        try {
                            mCustodianDao.refresh(custodian);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        fillAddress(custodian.name, custodian.street,
                                custodian.zipcode, custodian.city,
                                custodian.country);
                    }
                    break;
                }
            }
        }

        // The invoice address is copied only when the patient has a non-deleted invoice location;
        // otherwise the invoice fields are kept.
        PatientLocationModel invoice = findPatientLocation(PatientLocationModel.LocationType.INVOICE);
        if (invoice != null) {
            document.invoiceReceiverName = invoice.name;
            document.invoiceCity = invoice.city;
            document.invoiceCountry = invoice.country;
            document.invoiceZipcode = invoice.zipcode;
            document.invoiceStreet = invoice.street;
        }

        try {
            // Both branches save the edits, but only a signed document is marked finished; the
            // flag and date are set after saveOrderData, so they are stored only by
            // onLoadFinished, which also resets them if the PDF fails.
            if (mDataFragment.signature != null && mDataFragment.signature.size() > 0) {
                saveOrderData();

                document.finished = true;
                document.finishedDate = new Date().getTime();

                // initLoader creates the loader through onCreateLoader, which reads the document
                // and signature as they are at this point.
                mProgressDialog = newProgressDialog();
                mProgressDialog.show();
                //createPdf
                getSupportLoaderManager().initLoader(OrderDocumentPdfLoader.LOADER_PDF, null, this).startLoading();
            } else {
                saveOrderData();
                Toast.makeText(this, R.string.adl_can_not_finish_an_unsigned_document, Toast.LENGTH_SHORT).show();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the order document given by the intent (or the fallback id). If it does not exist,
     * a default document is created for the patient given by the intent. If no patient is found
     * the activity is finished.
     *
     * @return an order document if there is a valid patient id
     */
    private OrderDocumentModel loadOrCreateOrderDocument() {
        PatientModel patient = null;

        // The id comes from the intent, otherwise from the id saved in onPause; -1 is queried as
        // well, and deleted documents are never returned.
        long orderDocumentId = getIntent().getLongExtra(INTENT_EXTRA_DATA_ORDER_DOCUMENT_ID, -1);

        if (orderDocumentId == -1 && mFallbackOrderDocumentId != null) {
            orderDocumentId = mFallbackOrderDocumentId;
        }

        OrderDocumentModel orderDocument = null;
        try {
            orderDocument = mOrderDocumentDao.queryBuilder().where().eq("_id", orderDocumentId)
                    .and()
                    .eq("deleted", false)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // No stored document: the patient from the intent is loaded, with custodian and institute
        // refreshed, to build a new document.
        if (orderDocument == null) {
            try {
                patient = mPatientDao.queryBuilder().where().eq("_id", getIntent().getLongExtra(INTENT_EXTRA_DATA_PATIENT_ID, -1))
                        .and()
                        .eq("deleted", false)
                        .queryForFirst();
                if (patient != null) {
                    mCustodianDao.refresh(patient.custodian);
                    mInstituteDao.refresh(patient.institute);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Without a patient the activity is cancelled and null is returned; both callers store
            // the null and stop.
            if (patient == null) {
                setResult(RESULT_CANCELED);
                finish();
                return null;
            } else {
                // Besides returning the document, this adds the copied items to mDataFragment.
                orderDocument = createDefaultDocument(patient);
            }
        }

        return orderDocument;
    }

    /**
     * Creates a default document if no document id was provided in the intent.
     *
     * @param patient the patient for the document
     * @return the default document
     */
    private OrderDocumentModel createDefaultDocument(PatientModel patient) {
        OrderDocumentModel lastDocument = null;
        DoctorModel doctor = null;

        try {
            // Finds this user's newest finished, non-deleted document for the patient (ordered by
            // finishedDate descending) to serve as a template.
            lastDocument = mOrderDocumentDao.queryBuilder().orderBy("finishedDate", false)
                    .where().eq("patient_id", patient.id).and()
                    .eq("finished", true).and()
                    .eq("owner_id", mSession.getUser().id).and()
                    .eq("deleted", false)
                    .queryForFirst();
            // The doctor from the intent wins; only when it is missing is the last document's
            // doctor reused.
            doctor = mDoctorDao.queryForId(getIntent().getLongExtra(INTENT_EXTRA_DATA_DOCTOR_ID, -1));

            if (doctor == null && lastDocument != null) {
                doctor = lastDocument.doctor;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        final OrderDocumentModel orderDocument = new OrderDocumentModel();
        orderDocument.doctor = doctor;
        orderDocument.patient = patient;
        orderDocument.deleted = false;
        orderDocument.owner_id = mSession.getUser().id;
        orderDocument.finished = false;
        // Copies the destination and every non-deleted item into fresh items without ids, so
        // saving creates new rows; items are refreshed first because the deleted flag, product and
        // unit are read from them. Example: items A (amount 2), B deleted and free text "X" yield
        // new items A with amount 2 and "X".
        if (lastDocument != null) {
            orderDocument.destination = lastDocument.destination;
            for (OrderItemModel item : lastDocument.items) {

                try {
                    mOrderItemDao.refresh(item);
                    mProductDao.refresh(item.product);
                    mUnitDao.refresh(item.unit);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (!item.deleted) {
                    OrderItemModel newItem = new OrderItemModel();

                    newItem.product = item.product;
                    newItem.deleted = item.deleted;
                    newItem.unit = item.unit;
                    newItem.amount = item.amount;
                    newItem.isFreeText = item.isFreeText;
                    newItem.freeText = item.freeText;
                    newItem.owner_id = mSession.getUser().id;
                    newItem.document = orderDocument;

                    mDataFragment.addOrderItem(newItem);
                }
            }
        }
        return orderDocument;
    }

    /**
     * Sets the receiver address of the current order document.
     */
    private void fillAddress(String name, String street, String zipcode, String city, String country) {
        // Only sets fields on the in-memory document; they are stored by the next saveOrderData or
        // createOrUpdate.
        OrderDocumentModel document = mDataFragment.getOrderDocument();
        document.receiverName = name;
        document.street = street;
        document.zipcode = zipcode;
        document.city = city;
        document.country = country;
    }

    /**
     * Returns the first non-deleted location of the patient with the given type, or null.
     */
    private PatientLocationModel findPatientLocation(PatientLocationModel.LocationType type) {
        // Returns null when the patient has no locations; otherwise the first matching location in
        // collection order.
        if (mDataFragment.getOrderDocument().patient.locations == null) {
            return null;
        }
        for (PatientLocationModel model : mDataFragment.getOrderDocument().patient.locations) {
            if (!model.deleted && model.type == type) {
                return model;
            }
        }
        return null;
    }

    /**
     * Saves the order document with its items and flags it for synchronization.
     */
    private void saveOrderData() throws SQLException {
        // Every save marks the document modified and unsynced and gives it a sequence id if it has
        // none, so the same document is updated on later saves.
        OrderDocumentModel orderDocument = mDataFragment.getOrderDocument();
        orderDocument.modified = new Date().getTime();
        orderDocument.synced = false;
        if (orderDocument.id == null) {
            orderDocument.id = SequenceModel.requestNextValue(mSequenceDao, OrderDocumentModel.class);
        }

        Dao.CreateOrUpdateStatus status = mOrderDocumentDao.createOrUpdate(orderDocument);
        // Requests an order-document sync whenever the row was created or changed.
        if (status.isCreated() || status.isUpdated()) {
            mSession.setShouldSync(SynchronizationLoader.SyncType.ORDER_DOCUMENT_SYNC);
        }

        mDataFragment.setOrderDocument(orderDocument);

        // Links the document to the current user once; the count check prevents a second mapping
        // on repeated saves.
        if (mOrderDocumentUserMappingDao.queryBuilder().where().eq("document_id", orderDocument.id)
                .and().eq("user_id", mSession.getUser().id).countOf() <= 0) {
            OrderDocumentUserMapping mapping = new OrderDocumentUserMapping();

            mapping.document = orderDocument;
            mapping.user = mSession.getUser();

            mOrderDocumentUserMappingDao.createOrUpdate(mapping);
        }

        // Items that count as empty are not written at all; the rest get a timestamp and an id,
        // and only one side is kept: free-text items lose product and unit, product items lose
        // their text.
        for (OrderItemModel item : mDataFragment.orderItems) {
            if (!isEmptyOrderItem(item)) {
                item.modified = new Date().getTime();
                if (item.id == null) {
                    item.id = SequenceModel.requestNextValue(mSequenceDao, OrderItemModel.class);
                }

                if (item.isFreeText) {
                    item.product = null;
                    item.unit = null;
                } else {
                    item.freeText = null;
                }

                mOrderItemDao.createOrUpdate(item);
            }
        }

        // Removed items are written with the deleted flag and an id even if they were never stored
        // before.
        for (OrderItemModel item : mDataFragment.deletedOrderItems) {
            item.deleted = true;
            item.modified = new Date().getTime();
            if (item.id == null) {
                item.id = SequenceModel.requestNextValue(mSequenceDao, OrderItemModel.class);
            }
            mOrderItemDao.createOrUpdate(item);
        }
    }

    /**
     * Saves the order document if there is a need for it, asking the user first for a new one.
     *
     * @return true if the activity may be left now, false if the user is asked first
     */
    private boolean checkOrderDocument() {
        // Returns true without saving when every item is empty (an empty list counts too) or the
        // document is finished; e.g. a new document with one item lacking a product is left
        // without any question.
        OrderDocumentModel document = mDataFragment.getOrderDocument();

        // if there are only empty orderItems we don't check them for the user
        // because this OrderItem model does not count as added otherwise
        if (containsOnlyEmptyItems() || (document.finished != null && document.finished)) {
            // we don't need to save any data so return true
            return true;

        } else {
            // a new order document! So ask if we should save it
            if (mDataFragment.getOrderDocument().id == null) {
                // A document without an id is new, so the user decides: yes saves it, no discards
                // it, and both finish the activity; false tells the caller not to leave itself.
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .title(R.string.adl_order_create_new_title)
                        .content(R.string.adl_order_create_new_content)
                        .positiveText(R.string.aoe_btn_yes)
                        .negativeText(R.string.aoe_btn_no)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                try {
                                    saveOrderData();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                setResult(RESULT_OK);
                                finish();
                            }
                        }).build();
                dialog.show();

                return false;
            } else {
                // the document is already created so save it
                try {
                    // An existing document is saved silently; errors are ignored and leaving is
                    // allowed.
                    saveOrderData();
                } catch (Exception ignored) {
                }
                return true;
            }
        }
    }

    /**
     * Returns if {@param item} is empty.
     *
     * @param item the order item to check
     * @return true if {@param item} is empty, false otherwise
     */
    private boolean isEmptyOrderItem(OrderItemModel item) {
        // An item is empty when it is a product item without a product, or a free-text item whose
        // text is null or ""; a free-text item with "" is empty, a product item with a product is
        // not.
        return (item.product == null && !item.isFreeText)
                || (item.isFreeText && (item.freeText == null || item.freeText.isEmpty()));
    }

    /**
     * Returns true if the order document is empty.
     *
     * @return true if the order document is empty.
     */
    private boolean containsOnlyEmptyItems() {
        // Checks every item; any non-empty item makes the result false.
        boolean res = true;
        for (OrderItemModel item : mDataFragment.orderItems) {
            if (!isEmptyOrderItem(item)) {
                res = false;
            }
        }
        return res;
    }

    /**
     * This class simply provide a fragment so we can save an instance state.
     */
    public static class RetainedFragment extends Fragment {
        private OrderDocumentModel orderDocument;
        /**
         * Items shown and saved; deletedOrderItems holds the ones saveOrderData writes back with
         * the deleted flag.
         */
        public List<OrderItemModel> orderItems = new ArrayList<>();
        public List<OrderItemModel> deletedOrderItems = new ArrayList<>();
        public List<SignatureView.Point> signature;
        /**
         * Ids of products already on the document.
         */
        public List<Long> usedProductIds = new ArrayList<>();

        public void setSignature(List<SignatureView.Point> signature) {
            this.signature = signature;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        public void setOrderDocument(OrderDocumentModel orderDocument) {
            this.orderDocument = orderDocument;
        }

        public OrderDocumentModel getOrderDocument() {
            return orderDocument;
        }

        public void addOrderItem(OrderItemModel item) {
            orderItems.add(item);
        }

        public void removeAllOrderItem() {
            // Replaces the list with a new empty one instead of clearing the old one.
            orderItems = new ArrayList<>();
        }
    }

    /**
     * The pager adapter provides us with the fragments which are inside our viewpager.
     */
    private class OrderFragmentPagerAdapter extends FragmentPagerAdapter {

        public OrderFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates the tab content for {@param position}.
         *
         * @param position the index of the tabs
         * @return a suitable fragment for {@param position}.
         */
        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 return the fragments built by the activity; any other position
            // returns null.
            AbstractBaseFragment fragment;
            switch (position) {
                case 0:
                    fragment = mOrderItemListFragment;
                    break;
                case 1:
                    fragment = mOrderFinishFragment;
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        /**
         * Returns the number of pages (=tabs) we have.
         *
         * @return the number of pages we have
         */
        @Override
        public int getCount() {
            // Exactly two tabs: the item list and the finish page.
            return 2;
        }

        /**
         * Generates a title for {@param position}.
         *
         * @param position index of the tab
         * @return a title for {@param position}.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles for the two tabs; any other position gets the fallback resource.
            String title;
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.adl_order);
                    break;
                case 1:
                    title = getResources().getString(R.string.adl_order_finish);
                    break;
                default:
                    title = getResources().getString(R.string.adl_wound_doucment_patient_not_set);
                    break;
            }
            return title;
        }

        /**
         * Returns the final fragment if it exists.
         *
         * @return a finish fragment
         */
        public OrderFinishFragment getFinishFragment() {
            // Reaches the finish tab through getItem(1), so the result is null until
            // mOrderFinishFragment has been built.
            Fragment fragment = getItem(1);
            if (fragment != null && fragment instanceof OrderFinishFragment) {
                fragment = (OrderFinishFragment) fragment;
            } else {
                fragment = null;
            }
            return (OrderFinishFragment) fragment;
        }
    }
}
