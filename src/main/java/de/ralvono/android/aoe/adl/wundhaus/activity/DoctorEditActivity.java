/*
 * Edits one doctor record for the session's user. The doctor is loaded or created once and kept in
 * a retained fragment, so recreating the activity does not reload it, while a DoctorEditFragment
 * fills the content area. Leaving by back or home runs createOrUpdateDoctor, which can discard,
 * refuse, confirm or save and sync; the sync result then finishes the activity. onPause writes
 * pending edits and remembers the stored id in instance state, so a later load still finds the
 * record when the intent carries no id.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.app.Activity;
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
import de.ralvono.android.aoe.adl.wundhaus.fragment.DoctorEditFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.DoctorEditFragment_;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.util.Model;

import java.sql.SQLException;
import java.util.Date;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;

@EActivity(value = R.layout.activity_toolbar)
public class DoctorEditActivity extends AbstractToolbarActivity<Session> {

	public static final String INTENT_EXTRA_DOCTOR_MODEL_ID = "doctorModelId";
	public static final String TAG = "DoctorEditActivity";
	/**
	 * setRetainInstance keeps this instance across activity recreation, so the doctor it holds
	 * survives rotation; it is found again by the tag "data".
	 */
	public static class RetainedFragment extends Fragment {
		private DoctorModel doctor;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		public DoctorModel getDoctor() {
			return doctor;
		}

		public void setDoctor(DoctorModel doctor) {
			this.doctor = doctor;
		}
	}

	@Bean
	Session mSession;
	Dao<DoctorModel, Long> mDoctorDao;
	Dao<SequenceModel, Long> mSequenceDao;

	RetainedFragment mDataFragment;
	DoctorEditFragment mDoctorEditFragment;

	/**
	 * True when the intent carried no doctor id or no matching doctor was found. It decides
	 * whether leaving asks for confirmation and whether cleanUpDoctor deletes anything.
	 */
	@InstanceState
	Boolean mNewObject;
	/**
	 * Id of a doctor written by onPause. loadOrCreateDoctor uses it when the intent has no id, and
	 * createOrUpdateDoctor treats it as a reason to save and sync.
	 */
	@InstanceState
	Long mFallbackDoctorId;

	@OptionsItem(android.R.id.home)
	public void homeSelected() {
		boolean shouldFinish = createOrUpdateDoctor();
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
	 * Reuses the retained fragment after recreation and only loads a doctor when none is held.
	 */
	private void createOrUpdateRetainFragment() {
		FragmentManager fm = getSupportFragmentManager();
		mDataFragment = (RetainedFragment) fm.findFragmentByTag("data");
		if (mDataFragment == null)
		{
			mDataFragment = new RetainedFragment();
			mDataFragment.setDoctor(loadOrCreateDoctor());
			fm.beginTransaction().add(mDataFragment, "data").commit();
		}
		else
		{
			if (mDataFragment.getDoctor() == null)
				mDataFragment.setDoctor(loadOrCreateDoctor());
		}
	}

	@Override
	protected void onAfterViews() {
		super.onAfterViews();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onAfterViewsWithSession() {
		mDoctorDao = mSession.getDao(
				DoctorModel.class, this);
		mSequenceDao = mSession.getDao(
				SequenceModel.class, this);

		super.onAfterViewsWithSession();

		// Must run after the DAOs are assigned above, because loadOrCreateDoctor queries
		// mDoctorDao.
		createOrUpdateRetainFragment();

		FragmentManager fm = getSupportFragmentManager();
		mDoctorEditFragment = DoctorEditFragment_.builder().build();
		fm.beginTransaction().replace(R.id.m_content, mDoctorEditFragment)
				.commit();
	}

	@Override
	public void onBackPressed() {
		boolean shouldFinish = createOrUpdateDoctor();
		if (shouldFinish) {
			super.onBackPressed();
		}
	}

	/**
	 * Looks up a non-deleted doctor owned by the current user, with an intent id taking precedence
	 * over mFallbackDoctorId. With neither, the query uses -1, and when no row matches, a blank
	 * doctor owned by the user is returned. A query error is only printed and also yields a new
	 * doctor.
	 */
	private DoctorModel loadOrCreateDoctor() {
		DoctorModel doctor = null;
		long doctorId = getIntent().getLongExtra(
				INTENT_EXTRA_DOCTOR_MODEL_ID, -1);

		if (doctorId != -1)
			mNewObject = false;
		else
			mNewObject = true;

		// Example: the intent has no id but mFallbackDoctorId restored as 12, so id 12 is queried
		// while mNewObject stays true, and leaving still asks for confirmation.
		if (doctorId == -1 && mFallbackDoctorId != null) {
			doctorId = mFallbackDoctorId;
		}

		try {
			doctor = mDoctorDao
					.queryBuilder().where()
					.eq("owner_id", getSession().getUser().id)
					.and().eq("deleted", false).and()
					.eq("_id", doctorId).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Forces mNewObject true even when the intent named an id, since that id matched no usable
		// row.
		if (doctor == null) {
			doctor = new DoctorModel();
			doctor.deleted = false;
			doctor.owner_id = getSession().getUser().id;
			mNewObject = true;
		}

		return doctor;
	}

	/**
	 * Writes pending edits so they persist if the activity is killed, and records the stored id
	 * for the next load.
	 */
	@Override
	protected void onPause() {
		if (mDataFragment != null
				&& mDataFragment.getDoctor() != null
				&& hasChanges()) {
			createOrUpdateDoctorDB();
			mFallbackDoctorId = mDataFragment.getDoctor().id;
		} else if (mDataFragment != null && mDataFragment.getDoctor() != null && mNewObject
				&& mDataFragment.getDoctor().id != null) {
			// a new doctor that is already stored keeps its id in case the task is destroyed
			mFallbackDoctorId = mDataFragment.getDoctor().id;
		}
		super.onPause();
	}

	/**
	 * Returns true only when the caller may finish at once. Example: all eight fields empty gives
	 * cleanUpDoctor and true; an empty name with a phone set shows a toast and gives false; a new
	 * named doctor shows the dialog and gives false; an existing unchanged doctor with no fallback
	 * id saves nothing and gives true.
	 */
	private boolean createOrUpdateDoctor() {
		boolean shouldFinish = true;
		DoctorModel doctor = mDataFragment.getDoctor();

		boolean emptyName = (doctor.name == null || doctor.name.isEmpty());
		boolean emptyStreet = (doctor.street == null || doctor.street.isEmpty());
		boolean emptyZipcode = (doctor.zipcode == null || doctor.zipcode.isEmpty());
		boolean emptyCity = (doctor.city == null || doctor.city.isEmpty());
		boolean emptyPhone = (doctor.phone == null || doctor.phone.isEmpty());
		boolean emptyFax = (doctor.fax == null || doctor.fax.isEmpty());
		boolean emptyEmail = (doctor.email == null || doctor.email.isEmpty());
		boolean emptyAdditionalSpecification = (doctor.additionalSpecification == null || doctor.additionalSpecification.isEmpty());
		boolean isAllEmpty = (emptyName && emptyStreet && emptyZipcode && emptyCity && emptyPhone && emptyFax && emptyEmail && emptyAdditionalSpecification);

		if (isAllEmpty) {
			cleanUpDoctor();
		} else if (doctor.name != null && !doctor.name.isEmpty()) {
			// A new doctor may already be stored by onPause. Yes saves and syncs; No deletes it
			// through cleanUpDoctor and finishes with RESULT_CANCELED.
			if (mNewObject) {

				MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(R.string.adl_doctor_edit_create_new_title)
						.content(R.string.adl_doctor_edit_create_new_content)
						.positiveText(R.string.aoe_btn_yes)
						.negativeText(R.string.aoe_btn_no)
						.callback(new MaterialDialog.ButtonCallback() {

							@Override
							public void onNegative(MaterialDialog materialDialog) {
								cleanUpDoctor();
								finishDoctorEditActivity();
							}

							@Override
							public void onPositive(MaterialDialog materialDialog) {
								createOrUpdateDoctorDB();
								sync();
							}
						}).build();

				dialog.show();
				shouldFinish = false;
			} else if (mFallbackDoctorId != null || hasChanges()) {
				// A non-null mFallbackDoctorId means onPause already wrote the edits, which
				// hasChanges can no longer detect, so saving and syncing still happen.
				createOrUpdateDoctorDB();
				sync();
				// The sync result finishes the activity.
				shouldFinish = false;
			}
		} else {
			Toast.makeText(this, R.string.adl_name_empty_toast,
					Toast.LENGTH_SHORT).show();
			shouldFinish = false;
		}

		return shouldFinish;
	}

	/**
	 * Stamps the owner, the modification time and an unsynced flag, then upserts the row. A new
	 * doctor takes its id from the sequence table before the write, so the id can be returned in
	 * the result. Errors are only printed.
	 */
	private void createOrUpdateDoctorDB() {
		DoctorModel doctor = mDataFragment.getDoctor();
		doctor.owner_id = mSession.getUser().id;
		doctor.modified = new Date().getTime();
		doctor.synced = false;
		if (doctor.id == null) {
			doctor.id = SequenceModel.requestNextValue(mSequenceDao,
					DoctorModel.class);
		}
		try {
			mDoctorDao.createOrUpdate(doctor);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A doctor without an id counts as changed. Otherwise it is compared with the stored row of
	 * the same id and owner, and a missing row or a query error gives false.
	 */
	private boolean hasChanges() {
		boolean hasChanges = false;

		if (mDataFragment != null) {
			DoctorModel p = mDataFragment.getDoctor();

			if (p.id == null) {
				hasChanges = true;
			} else {
				// have to query the old, unchanged entity form db
				DoctorModel doctor_old = null;
				try {

					doctor_old = mDoctorDao
							.queryBuilder()
							.where()
							.eq("owner_id",
									mSession.getUser().id)
							.and().eq("_id", p.id)
							.queryForFirst();

				} catch (SQLException e) {
					e.printStackTrace();
				}

				if (doctor_old != null) {
					// use Model.isEqual method to compare entries
					hasChanges = !Model.isEqual(p, doctor_old, false, false);
				}
			}
		}

		return hasChanges;
	}

	//
	// CASCADED SYNC ACTIVITY
	//

	private void sync() {
		// Starts SyncActivity with the doctor sync type; its result comes back to
		// onActivitySyncFinishResult.
		Intent intent = SyncActivity_.intent(this).get();
		intent.putExtra("syncLoaderType", SynchronizationLoader.SyncType.DOCTOR_SYNC);
		startActivityForResult(intent, SyncActivity.SYNC_REQUEST_CODE);
	}

	/**
	 * resultCode is ignored: the doctor is already saved locally, so the editor finishes with its
	 * id either way.
	 */
	@OnActivityResult(SyncActivity.SYNC_REQUEST_CODE)
	protected void onActivitySyncFinishResult(int resultCode, Intent data) {
		finishDoctorEditActivity();
	}

	//
	// UTIL
	//

	private void cleanUpDoctor() {
		// Existing doctors are left alone. A new doctor's row is deleted only if it already has an
		// id, and the reference is cleared either way, so finishDoctorEditActivity reports
		// RESULT_CANCELED.
		if (mNewObject) {
			if (mDataFragment.getDoctor() != null && mDataFragment.getDoctor().id != null) {
				try {
					mDoctorDao.delete(mDataFragment.getDoctor());
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			mDataFragment.setDoctor(null);
		}
	}

	/**
	 * The id goes under the key DoctorSelectionActivity reads in its add result. With no doctor or
	 * no id, the activity finishes cancelled.
	 */
	private void finishDoctorEditActivity() {
		if (mDataFragment.getDoctor() != null && mDataFragment.getDoctor().id != null) {
			Intent intent = new Intent();
			intent.putExtra(DoctorSelectionActivity.EXTRA_DOCTOR_ID_NAME, mDataFragment.getDoctor().id);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
}
