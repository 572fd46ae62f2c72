/*
 * Shows one patient's order and wound documents in a single list, newest first, and lets each be
 * opened or deleted. The patient id travels from the fragment arguments through getLoaderBundle
 * into onCreateLoader. There a background ArrayLoader queries both document tables for non-deleted
 * rows, reloads the products of the order items, and sorts the combined list. A tapped row opens
 * the editor activity that matches its type. The delete button asks for confirmation and then
 * either marks a synced document deleted and starts a sync, or removes an unsynced one together
 * with its children. onAfterViewsWithSession assigns six DAOs, and canStartLoader waits for all of
 * them.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import de.ralvono.android.aoe.adapter.ModelRecyclerViewAdapter;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.OrderActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.SyncActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.WoundDocumentEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.db.AdlDatabaseHelper;
import de.ralvono.android.aoe.adl.wundhaus.item.DocumentItem;
import de.ralvono.android.aoe.adl.wundhaus.item.DocumentItem_;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderItemModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractRecyclerListArrayLoaderFragment;
import de.ralvono.android.aoe.loader.ArrayLoader;
import de.ralvono.android.aoe.model.AbstractApiDocumentModelWithFile;
import de.ralvono.android.common.DividerItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_recycler_list)
public class PatientDocumentListFragment extends AbstractRecyclerListArrayLoaderFragment<AbstractApiDocumentModelWithFile, DocumentItem, Session> {

    /**
     * Returned by getLoaderId to identify this list's loader.
     */
    public static final int PATIENT_LOADER_DOCUMENT = 6200;

    @Bean
    Session mSession;

    /**
     * All six DAOs come from the session in onAfterViewsWithSession and stay null until then,
     * which canStartLoader checks.
     */
    Dao<ProductModel, Long> mProductDao;
    Dao<PatientModel, Long> mPatientDao;
    Dao<WoundDocumentModel, Long> mWoundDocumentDao;
    Dao<OrderDocumentModel, Long> mOrderDocumentDao;
    Dao<OrderItemModel, Long> mOrderItemDao;
    Dao<WoundModel, Long> mWoundDao;

    @Override
    protected EmptyViewData getEmptyViewData() {
        return new EmptyViewData(
                R.string.adl_patient_document_list_empty_headline,
                R.string.adl_patient_document_list_empty_text,
                null,
                null );
    }

    @Override
    protected Session getSession() {
        return mSession;
    }

    @Override
    protected boolean needSession() {
        return true;
    }

    @Override
    protected void onAfterViewsWithSession() {
        mOrderDocumentDao = mSession.getDao(OrderDocumentModel.class, getActivity());
        mOrderItemDao = mSession.getDao(OrderItemModel.class, getActivity());
        mWoundDocumentDao = mSession.getDao(WoundDocumentModel.class, getActivity());
        mPatientDao = mSession.getDao(PatientModel.class, getActivity());
        mProductDao = mSession.getDao(ProductModel.class, getActivity());
        mWoundDao = mSession.getDao(WoundModel.class, getActivity());

        super.onAfterViewsWithSession();

        mAdapter.setOnItemClickListener(new ModelRecyclerViewAdapter.OnItemClickListener<AbstractApiDocumentModelWithFile, DocumentItem>() {
            @Override
            public void onItemClick(DocumentItem documentItem, AbstractApiDocumentModelWithFile model, int position) {
                // Wound documents open the wound editor with their id under "modelId", order
                // documents open OrderActivity with their id, and any other type does nothing.
                if( model instanceof WoundDocumentModel){
                    Intent editOrderIntent = WoundDocumentEditActivity_.intent(getActivity()).get();
                    editOrderIntent.putExtra("modelId", model.id);
                    startActivityForResult(editOrderIntent, 4000);
                }
                if(model instanceof OrderDocumentModel){
                    Intent editOrderIntent = OrderActivity_.intent(getActivity()).get();
                    editOrderIntent.putExtra(OrderActivity_.INTENT_EXTRA_DATA_ORDER_DOCUMENT_ID, model.id);
                    startActivityForResult(editOrderIntent, 4001);
                }
            }
        });
        addItemDecorator(new DividerItemDecoration( getActivity(), null));
    }

    @Override
    protected boolean canStartLoader() {
        return super.canStartLoader() && mOrderDocumentDao != null && mOrderItemDao != null
                && mWoundDocumentDao != null && mPatientDao != null
                && mProductDao != null && mWoundDao != null;
    }

    @Override
    protected DocumentItem createItemView(ViewGroup parent, int viewType) {
        DocumentItem documentItem = DocumentItem_.build(getActivity());
        documentItem.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return documentItem;
    }

    @Override
    protected int getLoaderId() {
        return PATIENT_LOADER_DOCUMENT;
    }

    @Override
    protected Bundle getLoaderBundle() {
        Bundle bundle = new Bundle();
        // A missing argument becomes -1, and the loader then queries for patient_id -1.
        bundle.putLong("patientModelId", getArguments().getLong("patientModelId", -1));
        return bundle;
    }

    @Override
    public Loader<List<AbstractApiDocumentModelWithFile>> onCreateLoader(int id, Bundle args) {
        // Kept final so the anonymous loader can capture it for its background queries.
        final long patientId = args.getLong("patientModelId", -1);
        ArrayLoader<AbstractApiDocumentModelWithFile, AdlDatabaseHelper> loader = new ArrayLoader<AbstractApiDocumentModelWithFile, AdlDatabaseHelper>(getActivity()) {
            @Override
            protected Class<AdlDatabaseHelper> getDatabaseHelperClass() {
                return AdlDatabaseHelper.class;
            }

            @Override
            protected List<AbstractApiDocumentModelWithFile> internalLoadInBackground() {
                List<AbstractApiDocumentModelWithFile> documents = new ArrayList<>();
                // Starts empty so the product refresh loop below simply skips work if the first
                // query throws.
                List<OrderDocumentModel> orderDocuments = new ArrayList<>();
                try {
                    QueryBuilder<OrderDocumentModel, Long> orderQB = mOrderDocumentDao.queryBuilder();
                    // Only documents of this patient that are not flagged deleted are loaded.
                    orderQB.where().eq("patient_id", patientId).and().eq("deleted", false);
                    orderDocuments = orderQB.query();
                    documents.addAll(orderDocuments);

                    QueryBuilder<WoundDocumentModel, Long> woundDocumentQB = mWoundDocumentDao.queryBuilder();
                    woundDocumentQB.where().eq("patient_id", patientId).and().eq("deleted", false);
                    List<WoundDocumentModel> woundDocuments = woundDocumentQB.query();
                    // If the wound query throws, the order documents already added are still
                    // returned.
                    documents.addAll(woundDocuments);


                } catch (SQLException e) {
                    e.printStackTrace();
                }

                try {
                    // refresh reloads each product's columns by its id; an exception stops the
                    // remaining refreshes, but the documents are still sorted and returned.
                    for (OrderDocumentModel orderDocumentModel : orderDocuments) {
                        for (OrderItemModel orderItem : orderDocumentModel.items) {
                            ProductModel productModel = orderItem.product;
                            mProductDao.refresh(productModel);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                Collections.sort(documents, new Comparator<AbstractApiDocumentModelWithFile>() {
                    @Override
                    public int compare(AbstractApiDocumentModelWithFile lhs, AbstractApiDocumentModelWithFile rhs) {
                        // Newest first: with lhs.created 100 and rhs.created 200 it returns 1, so
                        // lhs sorts after rhs; equal times return 0.
                        return (rhs.created .equals( lhs.created) ? 0 : (rhs.created > lhs.created ? 1 : -1));
                    }
                });


                return documents;
            }

            @Override
            protected boolean needDatabaseHelper() {
                return true;
            }
        };
        return loader;
    }

    @Override
    protected void onItemBindModel(DocumentItem view, final AbstractApiDocumentModelWithFile model, int position) {
        super.onItemBindModel(view, model, position);
        // Set again on every bind, so the listener captures the model currently shown in this row.
        view.setDocumentDeleteListener(new DocumentItem.OnDocumentDeleteListener() {
            @Override
            public void onDocumentDelete() {
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.adl_document_delete_title)
                        .content(R.string.adl_document_delete_content)
                        .positiveText(R.string.aoe_btn_yes)
                        .negativeText(R.string.aoe_btn_no)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Deletion runs only on the positive button; the negative button
                                // just closes the dialog.
                                deleteDocument(model);
                            }
                        }).show();
            }
        });
    }

    private void deleteDocument(AbstractApiDocumentModelWithFile document) {
        boolean isOrderDocument = document instanceof OrderDocumentModel;
        boolean isWoundDocument = document instanceof WoundDocumentModel;
        // A document counts as synced when remoteId is set, and only synced documents trigger a
        // sync activity after the local change.
        boolean isSynced = document.remoteId != null;
        try {
            if (isOrderDocument) {
                deleteOrderDocument((OrderDocumentModel) document);

            } else if (isWoundDocument) {
                deleteWoundDocument((WoundDocumentModel) document);

            }
            // Reloads the list after a local delete. If an SQLException occurs, it is reloaded in the catch.
            refreshData();
        } catch (SQLException e) {
            e.printStackTrace();
            // After a failed delete the list is still reloaded, and the early return means no sync
            // is started.
            refreshData();
            return;
        }
        if (isSynced) {
            // The sync type sent in "syncLoaderType" matches the document type, so only that kind
            // of document is synchronized.
            if (isOrderDocument) {
                Intent syncOrderIntent = SyncActivity_.intent(getActivity()).get();
                syncOrderIntent.putExtra("syncLoaderType", SynchronizationLoader.SyncType.ORDER_DOCUMENT_SYNC);
                startActivity(syncOrderIntent);
            } else if (isWoundDocument) {
                Intent syncWoundIntent = SyncActivity_.intent(getActivity()).get();
                syncWoundIntent.putExtra("syncLoaderType", SynchronizationLoader.SyncType.WOUND_DOCUMENT_SYNC);
                startActivity(syncWoundIntent);
            }
        }
    }

    /**
     * For a synced document, the document and each of its items get deleted set and a shared
     * modified time, then are saved, with the items saved first. An unsynced document instead has
     * its children removed and its row deleted.
     */
    private void deleteOrderDocument(OrderDocumentModel orderDocumentModel) throws SQLException {
        boolean isSynced = orderDocumentModel.remoteId != null;
        // One timestamp is taken so the document and all its items carry the same modified value.
        long now = new Date().getTime();
        if (isSynced) {
            orderDocumentModel.deleted = true;
            orderDocumentModel.modified = now;
            for (OrderItemModel orderItemModel : orderDocumentModel.items) {
                orderItemModel.deleted = true;
                orderItemModel.modified = now;
                mOrderItemDao.createOrUpdate(orderItemModel);
            }
            mOrderDocumentDao.createOrUpdate(orderDocumentModel);
        } else {
            orderDocumentModel.deleteChildren(getSession().getDatabaseHelper());
            mOrderDocumentDao.delete(orderDocumentModel);
        }

    }

    private void deleteWoundDocument(WoundDocumentModel woundDocumentModel) throws SQLException {
        boolean isSynced = woundDocumentModel.remoteId != null;
        long now = new Date().getTime();
        // the wound is marked deleted together with its last remaining document
        if (mWoundDocumentDao.queryBuilder().where().eq("owner_id", getSession().getUser().id).and().eq("wound_id", woundDocumentModel.wound.id).and().eq("deleted", false).countOf() <= 1) {
            woundDocumentModel.wound.deleted = true;
            woundDocumentModel.wound.modified = now;
            mWoundDao.createOrUpdate(woundDocumentModel.wound);
        }
        // Synced wound documents are only flagged deleted and saved with the new modified time,
        // while unsynced ones lose their children and their row.
        if (isSynced) {
            woundDocumentModel.deleted = true;
            woundDocumentModel.modified = now;
            mWoundDocumentDao.createOrUpdate(woundDocumentModel);
        } else {
            woundDocumentModel.deleteChildren(getSession().getDatabaseHelper());
            mWoundDocumentDao.delete(woundDocumentModel);
        }
    }
}
