/*
 * Shows one patient, looked up by the id in the patientModelId extra among rows not marked
 * deleted, and finishes at once if none is found. When the session is ready, it puts an info
 * fragment and a document-list fragment into their containers, both given the patient id as
 * argument, and adds a view-less card fragment under the tag "BRAMETRO". Menu items open patient
 * editing, order creation or wound documentation. The wound path requires the dps flag, and when
 * the patient already has wounds it first offers a dialog to pick one or start a new wound. A
 * successful wound-document result refreshes the document list.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractToolbarActivity;
import de.ralvono.android.aoe.adapter.ModelRecyclerViewAdapter;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.BrametroCardFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.BrametroCardFragment_;
import de.ralvono.android.aoe.adl.wundhaus.fragment.PatientDocumentListFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.PatientDocumentListFragment_;
import de.ralvono.android.aoe.adl.wundhaus.fragment.PatientInfoFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.PatientInfoFragment_;
import de.ralvono.android.aoe.adl.wundhaus.item.WoundItem;
import de.ralvono.android.aoe.adl.wundhaus.item.WoundItem_;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;

import java.sql.SQLException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;

/**
 * this is the activity that shows a patient with its info and documents
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_patient)
@OptionsMenu(R.menu.menu_patient)
public class PatientActivity extends AbstractToolbarActivity<Session> {

    public static final String TAG = "de.ralvono.android.aoe.adl.wundhaus.activity.PatientActivity";
    public static final int ADD_WOUND_DOCUMENT_REQUEST_CODE = 4000;
    public static final int ADD_ORDER_DOCUMENT_REQUEST_CODE = 4001;
    public static final int EDIT_PATIENT_REQUEST_CODE = 4002;
    /**
     * Key shared by the incoming intent, the fragment arguments and every intent started from this
     * activity.
     */
    public static final String INTENT_EXTRA_PATIENT_MODEL_ID = "patientModelId";
    /**
     * the session
     */
    @Bean
    Session mSession;
    /**
     * the patient data access object
     */
    Dao<PatientModel, Long> mPatientDao;
    Dao<WoundModel, Long> mWoundDao;
    /**
     * the patient that represents this activity
     */
    PatientModel mPatient;
    PatientDocumentListFragment mDocumentListFragment;
    PatientInfoFragment mPatientInfoFragment;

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

    @Override
    protected void onResume() {
        super.onResume();
        mSession.handleShouldSync();
        // Reloads the patient from the database whenever the activity comes back to the
        // foreground, for example after PatientEditActivity, which is started without a result.
        // This is skipped until onAfterViewsWithSession has set the DAO.
        if (mPatientDao != null)
            try {
                mPatientDao.refresh(mPatient);
            } catch (SQLException e) {
                e.printStackTrace();
            }
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onAfterViewsWithSession() {
        // The DAOs must be obtained before the patient query below.
        mPatientDao = mSession.getDao(PatientModel.class, this);
        mWoundDao = mSession.getDao(WoundModel.class, this);
        super.onAfterViewsWithSession();

        try {
            // A missing extra defaults to -1. A SQL error is only printed and leaves mPatient
            // null, which finishes the activity.
            mPatient = mPatientDao.queryBuilder().where().eq("_id", getIntent().getLongExtra(INTENT_EXTRA_PATIENT_MODEL_ID, -1)).and().eq("deleted", false).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (mPatient == null) {
            finish();
        } else {
            // Both fragments read the patient id from this one Bundle.
            final Bundle args = new Bundle();
            args.putLong(INTENT_EXTRA_PATIENT_MODEL_ID, mPatient.id);
            final FragmentManager fm = getSupportFragmentManager();

            mPatientInfoFragment = PatientInfoFragment_.builder().build();
            mPatientInfoFragment.setArguments(args);
            // Added without a container under the tag "BRAMETRO".
            final BrametroCardFragment brametroCardFragment = BrametroCardFragment_.builder().finishPreviousActivity(true).build();
            // The info fragment replacement and the card fragment addition are committed in a
            // single transaction.
            fm.beginTransaction().replace(R.id.m_patient_info, mPatientInfoFragment).add(brametroCardFragment, "BRAMETRO").commit();

            mDocumentListFragment = PatientDocumentListFragment_.builder().build();
            mDocumentListFragment.setArguments(args);
            fm.beginTransaction().replace(R.id.m_patient_document_list, mDocumentListFragment).commit();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Leaves the menu items unchanged and returns true so the menu is displayed.
        return true;
    }

    /**
     * Lists this user's wounds for the patient, newest first by created. Tapping one opens wound
     * documentation for that wound; the positive button starts a new wound instead.
     */
    private void showWoundCreationDialog() {
        final ModelRecyclerViewAdapter<WoundModel, WoundItem> adapter = new ModelRecyclerViewAdapter<WoundModel, WoundItem>(this) {
            @Override
            protected WoundItem onCreateItemView(ViewGroup parent, int viewType) {
                return WoundItem_.build(getContext());
            }
        };
        //noinspection unchecked
        try {
            // Lists only wounds whose owner_id is the current session user.
            adapter.changeIterator(mWoundDao.queryBuilder().orderBy("created", false).where().eq("patient_id", mPatient.id).and().eq("owner_id", mSession.getUser().id).iterator());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The dialog is built before the item listener is attached, because that listener has to
        // dismiss it.
        final MaterialDialog dialog = new MaterialDialog.Builder(PatientActivity.this)
                .title(R.string.adl_wound_document_existing_wounds)
                .adapter(adapter, null)
                .positiveText(R.string.adl_new_wound)
                .negativeText(R.string.aoe_btn_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialogOkClicked();
                    }
                })
                .autoDismiss(true)
                .cancelable(true)
                .build();

        adapter.setOnItemClickListener(new ModelRecyclerViewAdapter.OnItemClickListener<WoundModel, WoundItem>() {
            @Override
            public void onItemClick(WoundItem woundItem, WoundModel model, int position) {
                dialog.dismiss();
                // Passing woundId makes the edit activity work on the chosen wound;
                // dialogOkClicked sends no woundId and so starts a new wound.
                final Intent intent = WoundDocumentEditActivity_.intent(woundItem.getContext()).get();
                intent.putExtra("woundId", model.id);
                intent.putExtra(INTENT_EXTRA_PATIENT_MODEL_ID, mPatient.id);
                startActivityForResult(intent, ADD_WOUND_DOCUMENT_REQUEST_CODE);
            }
        });

        dialog.show();
    }

    private void dialogOkClicked() {
        // we want to create a new wound
        final Intent intent = WoundDocumentEditActivity_.intent(PatientActivity.this).get();
        intent.putExtra(INTENT_EXTRA_PATIENT_MODEL_ID, mPatient.id);
        startActivityForResult(intent, ADD_WOUND_DOCUMENT_REQUEST_CODE);
    }

    // android annotations handler that are used like event clicks etc
    @OptionsItem(android.R.id.home)
    void onHomeButtonSelected() {
        // Home only finishes the activity; no result is set.
        finish();
    }

    @OptionsItem(R.id.menu_item_edit_patient)
    void onEditPatientButtonSelected() {
        // Started without a request code; onResume then refreshes mPatient when this activity
        // returns.
        final Intent intent = PatientEditActivity_.intent(this).get();
        intent.putExtra(INTENT_EXTRA_PATIENT_MODEL_ID, mPatient.id);
        startActivity(intent);
    }

    @OptionsItem(R.id.menu_item_create_wound_document)
    void onEditWoundDocumentButtonSelected() {
        // dps is a Boolean, and null counts as false, so the toast is shown in that case.
        if (mPatient.dps != null && mPatient.dps) {
            long woundCount = 0;
            try {
                // Counts all wounds of the patient, whatever their owner, to choose between the
                // selection dialog and creating a wound directly.
                woundCount = mWoundDao.queryBuilder().where().eq("patient_id", mPatient.id).countOf();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (woundCount > 0) {
                showWoundCreationDialog();
            } else {
                // we want to create a new wound
                final Intent intent = WoundDocumentEditActivity_.intent(PatientActivity.this).get();
                intent.putExtra(INTENT_EXTRA_PATIENT_MODEL_ID, mPatient.id);
                startActivityForResult(intent, ADD_WOUND_DOCUMENT_REQUEST_CODE);
            }
        } else {
            Toast.makeText(this, R.string.adl_error_no_dps, Toast.LENGTH_SHORT).show();
        }
    }

    @OptionsItem(R.id.menu_item_create_order_document)
    void onAddOrderSelected() {
        // No @OnActivityResult handler exists for this request code, so an order result does not
        // refresh the document list.
        final Intent intent = OrderActivity_.intent(this).get();
        intent.putExtra(INTENT_EXTRA_PATIENT_MODEL_ID, mPatient.id);
        startActivityForResult(intent, ADD_ORDER_DOCUMENT_REQUEST_CODE);
    }

    @OnActivityResult(ADD_WOUND_DOCUMENT_REQUEST_CODE)
    void onResult(int resultCode) {
        // The document list is refreshed only when the wound activity reports RESULT_OK.
        if (resultCode == RESULT_OK) {
            // update the data
            mDocumentListFragment.refreshData();
        }
    }

}
