/*
 * Lets the user pick a doctor and returns the choice to the caller as a result. A
 * DoctorListFragment in selection mode reports picks through onDoctorSelected, and a doctor added
 * from the list comes back through onActivityAddDoctorResult. Both end in finishWithDoctorId with
 * RESULT_OK and the id under EXTRA_DOCTOR_ID_NAME, while back and home finish with
 * RESULT_CANCELED.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractToolbarActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.DoctorListFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.DoctorListFragment_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;

@EActivity(value = R.layout.activity_toolbar)
public class DoctorSelectionActivity extends AbstractToolbarActivity<Session> implements DoctorListFragment.DoctorSelectionListener {

	public static final int DOCTOR_SELECTION_REQUEST_CODE = 400;
	public static final String EXTRA_DOCTOR_ID_NAME = "doctorId";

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
		DoctorListFragment doctorListFragment = DoctorListFragment_.builder().mIsSelection(true).build();
		fm.beginTransaction().replace(R.id.m_content, doctorListFragment).commit();
	}

	/**
	 * data is read only on RESULT_OK. A missing extra reads as -1 and, like any id not above zero,
	 * leaves this screen open on the list.
	 */
	@OnActivityResult(DoctorListFragment.DOCTOR_ADD_REQUEST_CODE)
	protected void onActivityAddDoctorResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Long doctorId = data.getLongExtra(EXTRA_DOCTOR_ID_NAME, -1);
			if (doctorId > 0) {
				finishWithDoctorId(doctorId);
			}
		}
	}

	@OptionsItem(android.R.id.home)
	public void homeSelected() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onDoctorSelected(Long doctorId) {
		finishWithDoctorId(doctorId);
	}

	/**
	 * Shared by the selection and add paths so both return the same extra key and result code.
	 */
	private void finishWithDoctorId(Long doctorId) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DOCTOR_ID_NAME, doctorId);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
