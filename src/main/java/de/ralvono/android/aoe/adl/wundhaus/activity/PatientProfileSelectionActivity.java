/*
 * Picker that shows the patient profile list in selection mode and hands the chosen profile's id
 * back to its caller. A pick from the list, or a profile returned from the list's add screen with
 * a positive id, ends the activity with RESULT_OK and the id under "patientProfileId"; home and
 * back end it with RESULT_CANCELED.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractToolbarActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.PatientProfileListFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.PatientProfileListFragment_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;

@EActivity(R.layout.activity_toolbar)
public class PatientProfileSelectionActivity extends AbstractToolbarActivity<Session> implements PatientProfileListFragment.PatientProfileSelectionListener {

    /**
     * Request code callers use to match this picker's result, as PatientEditActivity does.
     */
    public final static int PATIENT_PROFILE_SELECTION_REQUEST_CODE = 409;

    @Bean
    Session mSession;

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
        super.onAfterViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onAfterViewsWithSession() {
        super.onAfterViewsWithSession();
        FragmentManager fm = getSupportFragmentManager();
        // Builds the list with its selection flag set; picks arrive through the listener interface
        // this activity implements.
        PatientProfileListFragment listFragment = PatientProfileListFragment_.builder().mIsSelection(true).build();
        fm.beginTransaction().replace(R.id.m_content, listFragment).commit();
    }

    @OnActivityResult(PatientProfileListFragment.PATIENT_PROFILE_ADD_REQUEST_CODE)
    protected void onActivityAddDoctorResult(int resultCode, Intent intent) {
        // A missing id extra gives -1, so the picker stays open unless the add screen returned a
        // positive id.
        if(resultCode == RESULT_OK) {
            Long patientProfileId = intent.getLongExtra("patientProfileId", -1);
            if(patientProfileId > 0) {
                finishWithPatientProfileId(patientProfileId);
            }
        }
    }

    @OptionsItem(android.R.id.home)
    public void homeSelected() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The canceled result is set before super.onBackPressed finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onPatientProfileSelected(Long patientProfileId) {
        finishWithPatientProfileId(patientProfileId);
    }

    /**
     * Shared by the pick and add paths so both return the id in the same extra.
     */
    private void finishWithPatientProfileId(Long patientProfileId) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("patientProfileId", patientProfileId);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
