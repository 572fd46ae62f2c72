/*
 * Edit screen for one district of an institute. Once a session exists it fetches the DAOs, fills a
 * retained fragment with the institute, the district and the sync flag, and shows
 * DistrictEditFragment in the content container. Leaving by back or home goes through
 * createOrUpdateDistrict: an empty new district is deleted, an unnamed one is refused, a new one
 * is saved after confirmation and a changed existing one is saved directly. A save may launch
 * SyncActivity with INSTITUTE_SYNC, and the activity finally returns the district id as its
 * result. onPause stores pending changes and keeps the id in instance state.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractToolbarActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.DistrictEditFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.DistrictEditFragment_;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.util.Model;

import java.sql.SQLException;
import java.util.Date;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;

@EActivity(R.layout.activity_toolbar)
public class DistrictEditActivity extends AbstractToolbarActivity<Session> {

    public static final int REQUEST_CODE_DISTRICT = 9250;
    /**
     * Extra keys callers put on the launching intent; the district id is optional, and without it
     * a new district is edited.
     */
    public static final String INTENT_EXTRA_DISTRICT_MODEL_ID = "districtModelId";
    public static final String INTENT_EXTRA_DISTRICT_INSTITUTE_MODEL_ID = "instituteModelId";
    public static final String INTENT_EXTRA_DISTRICT_SHOULD_SYNC = "districtShouldSync";
    @Extra(INTENT_EXTRA_DISTRICT_MODEL_ID)
    Long mDistrictModelId;
    /**
     * Id of a district already written by onPause, kept in instance state so a recreated activity
     * reloads that row instead of a blank district; a non-null value also forces a save on
     * leaving.
     */
    @InstanceState
    Long mFallbackDistrictId;
    @Extra(INTENT_EXTRA_DISTRICT_INSTITUTE_MODEL_ID)
    Long mInstituteModelId;
    @Extra(INTENT_EXTRA_DISTRICT_SHOULD_SYNC)
    Boolean mShouldSync;
    @Bean
    Session mSession;
    private DistrictEditFragment mDistrictEditFragment;
    private RetainedFragment mDataFragment;

    /**
     * True when the edited district was not found on load, and also for a district reloaded
     * through the fallback id; it chooses between the confirmation dialog and a direct save.
     */
    @InstanceState
    Boolean mNewObject;

    /**
     * Set in onAfterViewsWithSession; every load and save method queries them, so none of those
     * methods may run before a session exists.
     */
    Dao<DistrictModel, Long> mDistrictDao;
    Dao<InstituteModel, Long> mInstituteDao;
    Dao<SequenceModel, Long> mSequenceDao;

    @OptionsItem(android.R.id.home)
    public void homeSelected() {
        // False means a dialog or toast is showing, so the screen stays open.
        boolean shouldFinish = createOrUpdateDistrict();
        if (shouldFinish) {
            finish();
        }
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
    protected Class<? extends AbstractAuthenticationActivity> getReAuthenticationActivityClass() {
        return AuthenticationActivity_.class;
    }

    /**
     * The retained fragment tagged data outlives configuration changes, so the database is read
     * only when it is missing or holds no district, as after cleanUpDistrict set it to null.
     */
    private void createOrUpdateRetainFragment() {
        FragmentManager fm = getSupportFragmentManager();
        mDataFragment = (RetainedFragment) fm.findFragmentByTag("data");

        // create the fragment and data the first time
        if (mDataFragment == null) {
            mDataFragment = new RetainedFragment();
            // load the data from the database
            mDataFragment.shouldSync = mShouldSync;
            // The institute must be set before loadOrCreateDistrict, which attaches
            // mDataFragment's institute to a new district; mDataFragment is assigned above for the
            // same reason.
            mDataFragment.setInstitute(loadInstitute());
            mDataFragment.setDistrict(loadOrCreateDistrict());

            // add the fragment
            fm.beginTransaction().add(mDataFragment, "data").commit();
        } else if (mDataFragment.getDistrict() == null) {
            mDataFragment.shouldSync = mShouldSync;
            mDataFragment.setInstitute(loadInstitute());
            mDataFragment.setDistrict(loadOrCreateDistrict());
        }
    }

    @Override
    protected void onAfterViews() {
        // call this in onAfterViews(), so we can override it in subclasses without any trouble
        super.onAfterViews();

        // add back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onAfterViewsWithSession() {
        // The DAOs are fetched before createOrUpdateRetainFragment, whose load methods query them.
        mDistrictDao = mSession.getDao(DistrictModel.class, DistrictEditActivity.this);
        mInstituteDao = mSession.getDao(InstituteModel.class, DistrictEditActivity.this);
        mSequenceDao = mSession.getDao(SequenceModel.class, DistrictEditActivity.this);

        super.onAfterViewsWithSession();
        // retain retained fragment
        createOrUpdateRetainFragment();

        //load a fragment into the container
        FragmentManager fm = getSupportFragmentManager();
        // A new edit fragment replaces the container content each time this callback runs, while
        // the district being edited lives in the retained fragment.
        mDistrictEditFragment = DistrictEditFragment_.builder()
                .build();
        fm.beginTransaction().replace(R.id.m_content, mDistrictEditFragment).commit();
    }

    @Override
    public void onBackPressed() {
        boolean shouldFinish = createOrUpdateDistrict();
        if (shouldFinish) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // when activity pauses save changed data and remember its id
        if (mDataFragment != null && mDataFragment.getDistrict() != null && hasChanges()) {
            createOrUpdateDistrictDB();
            mFallbackDistrictId = mDataFragment.getDistrict().id;
        } else if (mDataFragment != null && mDataFragment.getDistrict() != null && mNewObject
                && mDataFragment.getDistrict().id != null) {
            // a new district that is already stored keeps its id in case the task is destroyed
            mFallbackDistrictId = mDataFragment.getDistrict().id;
        }
        super.onPause();
    }

    private DistrictModel loadOrCreateDistrict() {
        // try to load district with given id
        DistrictModel district = null;
        long districtId;

        if (mDistrictModelId != null) {
            districtId = mDistrictModelId;
        } else {
            districtId = -1l;
        }

        // if districtId is -1 create new object
        if (districtId == -1l) {
            mNewObject = true;
        } else {
            mNewObject = false;
        }

        // try loading with fallback id, in case active task was destroyed for sync activity
        if (districtId == -1 && mFallbackDistrictId != null) {
            districtId = mFallbackDistrictId;
        }

        // Filtering by owner and the deleted flag means that the id of another user's district or
        // of a deleted one yields null, and a blank district is created below; a query error is
        // only logged and has the same effect.
        try {
            // only load a district of the current user that is not deleted
            district = mDistrictDao.queryBuilder()
                    .where()
                    .eq("owner_id", getSession().getUser().id)
                    .and()
                    .eq("deleted", false)
                    .and()
                    .eq("_id", districtId)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Reached for a new district and also when a given id was not found, so mNewObject is
        // forced to true in both cases.
        if (district == null) {
            mNewObject = true;
            district = new DistrictModel();
            district.deleted = false;
            // new district object needs to have an institute.
            district.institute = mDataFragment.getInstitute();
            // also we need the owner
            district.owner_id = getSession().getUser().id;
        }

        return district;
    }

    /**
     * Returns null when no matching institute of the current user exists or the query fails;
     * createOrUpdateDistrictDB then skips the institute update.
     */
    private InstituteModel loadInstitute() {
        InstituteModel institute = null;

        try {
            institute = mInstituteDao.queryBuilder()
                    .where()
                    .eq("owner_id", getSession().getUser().id)
                    .and()
                    .eq("deleted", false)
                    .and()
                    .eq("_id", mInstituteModelId)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return institute;
    }

    /**
     * @return true if activity should finish
     */
    private boolean createOrUpdateDistrict() {
        boolean shouldFinish = true;

        DistrictModel district = mDataFragment.getDistrict();

        // For an existing district cleanUpDistrict deletes nothing, and the method still returns
        // true, so the caller finishes without setting a result.
        if (Model.isEmpty(district)) {
            // delete empty + new district
            cleanUpDistrict();
        } else if (district.name != null && !district.name.isEmpty()) {
            // The dialog answers asynchronously, so its callbacks finish the activity themselves
            // and this call returns false.
            if (mNewObject) {
                // show dialog if it is a new district
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .title(R.string.adl_district_edit_create_new_title)
                        .content(R.string.adl_district_edit_create_new_content)
                        .positiveText(R.string.aoe_btn_yes)
                        .negativeText(R.string.aoe_btn_no)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog materialDialog) {
                                // on negative delete district and finish activity
                                cleanUpDistrict();
                                finishDistrictEditActivity();
                            }

                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                // on positive save district, then sync or finish activity
                                createOrUpdateDistrictDB();
                                if (mDataFragment.shouldSync) {
                                    sync();
                                } else {
                                    finishDistrictEditActivity();
                                }
                            }
                        }).build();
                dialog.show();
                shouldFinish = false;
            } else {
                // An unchanged existing district without a fallback id is neither saved nor given
                // a result; the method returns true and the caller finishes.
                if (mFallbackDistrictId != null || hasChanges()) {
                    createOrUpdateDistrictDB();
                    if (mDataFragment.shouldSync) {
                        sync();
                    } else {
                        // finish activity to return to main activity
                        finishDistrictEditActivity();
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.adl_name_empty_toast, Toast.LENGTH_SHORT).show();
            shouldFinish = false;
        }

        return shouldFinish;
    }

    private void cleanUpDistrict() {
        // Only new districts are removed: a row written by onPause is deleted, and clearing the
        // district makes finishDistrictEditActivity report RESULT_CANCELED.
        if (mNewObject) {
            if (mDataFragment.getDistrict() != null && mDataFragment.getDistrict().id != null) {
                try {
                    mDistrictDao.delete(mDataFragment.getDistrict());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            mDataFragment.setDistrict(null);
        }
    }

    /**
     * Owner and modification time are set on every save, and a missing id is taken from the
     * sequence table before createOrUpdate inserts or updates the row by that id.
     */
    private void createOrUpdateDistrictDB() {
        DistrictModel district = mDataFragment.getDistrict();
        district.owner_id = mSession.getUser().id;
        district.modified = new Date().getTime();
        // if object is new, get new id from sequence and set it
        boolean idRequested = false;
        if (district.id == null) {
            district.id = SequenceModel.requestNextValue(mSequenceDao, DistrictModel.class);
            idRequested = true;
        }

        boolean stored = false;
        try {
            district.modified = new Date().getTime();
            mDistrictDao.createOrUpdate(district);
            stored = true;
            // districts are uploaded inside their institute, so the institute counts as changed
            if (mDataFragment.getInstitute() != null) {
                mDataFragment.getInstitute().modified = district.modified;
                mInstituteDao.update(mDataFragment.getInstitute());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // If the district row was written but the institute update failed, stored is true and
            // the newly requested id is kept.
            if (!stored && idRequested) {
                // the row was not written, so the district keeps no id
                district.id = null;
            }
        }
    }

    /**
     * Compares the edited district with the stored row of the same owner and id, without filtering
     * on deleted; with no stored row or a query error it reports no changes.
     */
    private boolean hasChanges() {
        DistrictModel editedDistrict = mDataFragment.getDistrict();
        DistrictModel dbDistrict = null;
        try {
            dbDistrict = mDistrictDao.queryBuilder()
                    .where()
                    .eq("owner_id", mSession.getUser().id)
                    .and()
                    .eq("_id", editedDistrict.id)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        boolean hasChanges = false;
        if (dbDistrict != null) {
            hasChanges = !Model.isEqual(editedDistrict, dbDistrict, false, false);
        }
        return hasChanges;
    }

    private void sync() {
        // call sync loader
        Intent intent = SyncActivity_.intent(this).get();
        intent.putExtra("syncLoaderType", SynchronizationLoader.SyncType.INSTITUTE_SYNC);
        // The request code must match the @OnActivityResult(SyncActivity.SYNC_REQUEST_CODE) handler below.
        startActivityForResult(intent, SyncActivity.SYNC_REQUEST_CODE);
    }

    /**
     * Any sync result, including a cancelled one, ends this screen with the district result.
     */
    @OnActivityResult(SyncActivity.SYNC_REQUEST_CODE)
    protected void onActivitySyncFinishResult(int resultCode, Intent data) {
        // exit activity
        finishDistrictEditActivity();
    }

    private void finishDistrictEditActivity() {
        // On RESULT_OK the id goes into the districtId extra, the same key
        // DistrictSelectionActivity reads in its add result.
        if (mDataFragment.getDistrict() != null && mDataFragment.getDistrict().id != null) {
            Intent intent = new Intent();
            intent.putExtra("districtId", mDataFragment.getDistrict().id);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * create fragment that keeps the data if the device changes its orientation
     */
    public static class RetainedFragment extends Fragment {

        private DistrictModel district;
        private InstituteModel institute;
        /**
         * shouldSync starts as true and is overwritten from the launching extra whenever data is
         * loaded.
         */
        public boolean shouldSync = true;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // keep fragment in case of device rotation
            setRetainInstance(true);
        }

        // store some information/data here
        public DistrictModel getDistrict() {
            return district;
        }

        public void setDistrict(DistrictModel district) {
            this.district = district;
        }

        public InstituteModel getInstitute() {
            return institute;
        }

        public void setInstitute(InstituteModel institute) {
            this.institute = institute;
        }
    }

}
