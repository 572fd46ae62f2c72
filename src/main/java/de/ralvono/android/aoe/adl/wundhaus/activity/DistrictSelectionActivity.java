/*
 * Picker that shows the district list of one institute in selection mode and hands the picked
 * district id back to its caller. A picked district arrives through the DistrictSelectionListener
 * callback, and an added one arrives as the result for DistrictListFragment's add request code.
 * Both paths end in finishWithDistrictId, which returns RESULT_OK with a districtId extra, while
 * back and home return RESULT_CANCELED.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractToolbarActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.DistrictListFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.DistrictListFragment_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;

@EActivity(R.layout.activity_toolbar)
public class DistrictSelectionActivity extends AbstractToolbarActivity<Session> implements DistrictListFragment.DistrictSelectionListener {

    /**
     * Same key string as the institute extra of DistrictEditActivity.
     */
    public static final String INTENT_EXTRA_DISTRICT_INSTITUTE_MODEL_ID = "instituteModelId";

    public static final int DISTRICT_SELECTION_REQUEST_CODE = 405;

    @Bean
    Session mSession;

    @Extra(INTENT_EXTRA_DISTRICT_INSTITUTE_MODEL_ID)
    Long mInstituteId;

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
    protected void onAfterViews() {
        // call this in onAfterViews(), so we can override it in subclasses without any trouble
        super.onAfterViews();

        // add back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    protected void onAfterViewsWithSession() {
        super.onAfterViewsWithSession();

        //load a fragment into the container
        FragmentManager fm = getSupportFragmentManager();
        // Selection mode is switched on for the list fragment, and the institute id extra is
        // passed through unchanged, even when it is absent.
        DistrictListFragment listFragment = DistrictListFragment_.builder()
                .mInstituteId(mInstituteId)
                .mIsSelection(true)
                .build();
        fm.beginTransaction().replace(R.id.m_content, listFragment).commit();
    }

    @OnActivityResult(DistrictListFragment.DISTRICT_ADD_REQUEST_CODE)
    protected void onActivityAddDistrictResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // A missing extra yields the default -1, and ids of zero or below are ignored, which
            // leaves the picker open; a cancelled add also keeps it open.
            Long districtId = data.getLongExtra("districtId", -1L);
            if (districtId > 0) {
                // a newly added district counts as the selection
                finishWithDistrictId(districtId);
            }
        }
    }

    @OptionsItem(android.R.id.home)
    public void homeSelected() {
        // cancel since no selection has been made
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // cancel since no selection has been made
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Listener callback for a picked district; the id is returned as it is, with no range check,
     * unlike the add path.
     */
    @Override
    public void onDistrictSelected(Long districtId) {
        finishWithDistrictId(districtId);
    }

    /**
     * Shared exit for both paths; the districtId key has to match what the caller reads from the
     * result.
     */
    private void finishWithDistrictId(Long districtId) {
        Intent intent = new Intent();
        intent.putExtra("districtId", districtId);
        setResult(RESULT_OK, intent);
        finish();
    }

}
