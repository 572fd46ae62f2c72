/*
 * Screen for editing one patient record together with its physical, delivery and invoice addresses
 * and its custodian. Once the session is available it gets the DAOs, loads those records from the
 * database or builds new unsaved ones (prefilled from a health card passed in the intent), and
 * stores them in a retained headless fragment before showing the edit fragment. Records are loaded
 * only while that retained fragment holds no patient, so a configuration change reuses them.
 * Leaving through home or back is gated by the edit fragment's check, pausing asks it to save, and
 * results from the doctor, district, institute and patient-profile pickers are forwarded to it.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;

import com.brametro.android.id100.library.card.germanhealth.GermanHealthCard;
import com.brametro.android.id100.library.card.germanhealth.PersonalData;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractToolbarActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.BrametroCardFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.PatientEditFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.PatientEditFragment_;
import de.ralvono.android.aoe.adl.wundhaus.model.CustodianModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientLocationModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;

import java.sql.SQLException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;

@SuppressLint("Registered")
@EActivity(R.layout.activity_toolbar)
public class PatientEditActivity extends AbstractToolbarActivity<Session> {
    public static final String TAG = "PatientEditActivity";

    /**
     * Set by loadOrCreatePatient and copied into the retained fragment; true when the intent
     * carried no patient id or no undeleted patient matched.
     */
    @InstanceState
    Boolean mNewObject;
    /**
     * Patient id captured at the last pause and kept in instance state; loadOrCreatePatient uses
     * it only when the intent has no "patientModelId".
     */
    @InstanceState
    Long mFallbackPatientId;

    @Bean
    Session mSession;

    /**
     * These DAOs come from the session in onAfterViewsWithSession and must be set before
     * createOrUpdateRetainFragment runs its queries.
     */
    Dao<PatientModel, Long> mPatientDao;
    Dao<PatientLocationModel, Long> mPatientLocationDao;
    Dao<CustodianModel, Long> mCustodianDao;
    Dao<DoctorModel, Long> mDoctorDao;
    Dao<DistrictModel, Long> mDistrictDao;
    Dao<InstituteModel, Long> mInstituteDao;

    private PatientEditFragment mPatientFragment;
    /**
     * Headless fragment found under the tag "data"; it holds the records being edited and the
     * checkbox flags the loaders below set.
     */
    RetainedFragment mDataFragment;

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

    @OptionsItem(android.R.id.home)
    public void homeSelected() {
        // When checkPatientModel returns false the activity stays open; the back handler below
        // uses the same gate.
        boolean shouldFinish = mPatientFragment.checkPatientModel();
        if(shouldFinish)
            finish();
    }

    @Override
    public void onBackPressed() {
        boolean shouldFinish = mPatientFragment.checkPatientModel();
        if(shouldFinish)
            super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The fragments are only created once the session is ready, and a patient exists only
        // after loading, so saving is skipped before then.
        if(mPatientFragment != null && mDataFragment != null && mDataFragment.getPatient() != null) {
            mPatientFragment.saveOnPause();
            // Read after saveOnPause so the captured id reflects any id the save gave a new
            // patient.
            mFallbackPatientId = mDataFragment.getPatient().id;
        }

        super.onPause();
    }

    /**
     * Reuses the retained fragment if one is attached, loads records into it only when it has no
     * patient, and attaches it only when it was just created. mDataFragment is assigned first
     * because the location and custodian loaders write flags into it.
     */
    private void createOrUpdateRetainFragment() {
        FragmentManager fm = getSupportFragmentManager();
        boolean newDataFragment = false;
        mDataFragment = (RetainedFragment)fm.findFragmentByTag("data");
        if(mDataFragment == null) {
            newDataFragment = true;
            mDataFragment = new RetainedFragment();
        }
        if(mDataFragment.getPatient() == null) {
            // Without the "CARD_DATA" extra personalData stays null and nothing is prefilled.
            GermanHealthCard germanHealthCard = getIntent().getParcelableExtra("CARD_DATA");
            PersonalData personalData = null;
            if(germanHealthCard != null)
                personalData = germanHealthCard.getPersonalData();

            // The patient is loaded first: it sets mNewObject, read at the end of this block, and
            // the location and custodian lookups need its id.
            PatientModel patient = loadOrCreatePatient(personalData);
            // Only the physical address gets card data; delivery and invoice addresses start empty
            // when none is stored.
            PatientLocationModel location = loadOrCreatePatientLocation(patient, PatientLocationModel.LocationType.PHYSICAL, personalData);
            PatientLocationModel deliveryLocation = loadOrCreatePatientLocation(patient, PatientLocationModel.LocationType.DELIVERY, null);
            PatientLocationModel invoiceLocation = loadOrCreatePatientLocation(patient, PatientLocationModel.LocationType.INVOICE, null);
            // In the found case loadOrCreateCustodian already stores the custodian in the
            // fragment; the setter below stores the same object again.
            CustodianModel custodian = loadOrCreateCustodian(patient);

            mDataFragment.setPatient(patient);
            mDataFragment.setLocation(location);
            mDataFragment.setDeliveryLocation(deliveryLocation);
            mDataFragment.setInvoiceLocation(invoiceLocation);
            mDataFragment.setCustodian(custodian);
            mDataFragment.setNewPatient(mNewObject);
        }

        if(newDataFragment) {
            // A fragment found by tag is already attached, so adding it again is skipped.
            fm.beginTransaction().add(mDataFragment, "data").commit();
        }
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onAfterViewsWithSession() {
        super.onAfterViewsWithSession();
        // Runs only after the session exists; the DAOs must be in place before the retained
        // fragment loads data.
        mPatientDao = mSession.getDao(PatientModel.class, this);
        mPatientLocationDao = mSession.getDao(PatientLocationModel.class, this);
        mCustodianDao = mSession.getDao(CustodianModel.class, this);

        mDoctorDao = mSession.getDao(DoctorModel.class, this);
        mInstituteDao = mSession.getDao(InstituteModel.class, this);
        mDistrictDao = mSession.getDao(DistrictModel.class, this);

        createOrUpdateRetainFragment();

        FragmentManager fm = getSupportFragmentManager();
        // A new edit fragment replaces the content each time this runs, while the data it edits
        // stays in the retained fragment.
        mPatientFragment = PatientEditFragment_.builder().build();
        fm.beginTransaction().replace(R.id.m_content, mPatientFragment).commit();
    }

    /**
     * Resolves the patient id from the intent, falling back to the paused id. Example: no
     * "patientModelId" extra gives -1, so mNewObject becomes true; with a fallback of 42 the query
     * looks for patient 42, and even if it is found mNewObject stays true because it was fixed
     * from the intent value.
     */
    private PatientModel loadOrCreatePatient(PersonalData personalData) {
        PatientModel patient = null;
        long patientId = getIntent().getLongExtra("patientModelId", -1);
        mNewObject = patientId == -1;

        if(patientId == -1 && mFallbackPatientId != null) {
            patientId = mFallbackPatientId;
        }
        try {
            // Matches only undeleted rows; a failed query is printed and treated like no match.
            patient = mPatientDao.queryBuilder().where().eq("_id", patientId).and().eq("deleted", false).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A new patient is marked undeleted and owned by the session user, and is prefilled with
        // names, insurant id and parsed birthday when card data exists.
        if(patient == null) {
            mNewObject = true;
            patient = new PatientModel();
            if(personalData != null) {
                patient.lastname = personalData.getLastName();
                patient.firstname = personalData.getFirstName();
                patient.providerNumber = personalData.getInsurantId();
                patient.birthday = BrametroCardFragment.BrametroValueUtil.parseBirthday(personalData.getBirthdate());
            }
            patient.deleted = false;
            patient.owner_id = mSession.getUser().id;
        }
        else {
            try {
                // Loads the referenced doctor, district and institute; a failure on one is printed
                // and skips the remaining refreshes.
                mDoctorDao.refresh(patient.doctor);
                mDistrictDao.refresh(patient.district);
                mInstituteDao.refresh(patient.institute);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return patient;
    }

    /**
     * For a saved patient, looks up the undeleted address of the given type owned by the session
     * user. A patient without an id skips the query and always gets a new address.
     */
    private PatientLocationModel loadOrCreatePatientLocation(PatientModel patient, PatientLocationModel.LocationType type, PersonalData personalData) {
        PatientLocationModel location = null;
        if(patient.id != null) {
            try {
                location = mPatientLocationDao.queryBuilder().where()
                        .eq("type", type).and()
                        .eq("deleted", false).and()
                        .eq("patient_id", patient.id).and()
                        .eq("owner_id", mSession.getUser().id).queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if(location == null) {
            // A missing delivery or invoice address clears its checkbox flag, which the retained
            // fragment otherwise starts as true.
            if(type == PatientLocationModel.LocationType.DELIVERY) {
                mDataFragment.setDeliveryAddressChecked(false);
            }
            if(type == PatientLocationModel.LocationType.INVOICE) {
                mDataFragment.setInvoiceAddressChecked(false);
            }
            location = new PatientLocationModel();
            location.deleted = false;
            location.owner_id = mSession.getUser().id;
            location.patient = patient;
            location.type = type;
            if(personalData != null) {
                PersonalData.Address personalAddress = personalData.getStreetAddress();
                if(personalAddress != null) {
                    // With card data and a street address the name is firstname, a space, then
                    // lastname, and street, postal code and city come from the card.
                    location.name = patient.firstname + " " + patient.lastname;
                    location.street = BrametroCardFragment.BrametroValueUtil.parseStreet(personalAddress);
                    location.zipcode = personalAddress.postalCode;
                    location.city = personalAddress.city;
                }
            }
        }
        return location;
    }

    /**
     * For a saved patient, refreshes the linked custodian; a refresh failure is printed and leaves
     * custodian null.
     */
    private CustodianModel loadOrCreateCustodian(PatientModel patient) {
        CustodianModel custodian = null;
        if(patient.id != null) {
            try {
                mCustodianDao.refresh(patient.custodian);
                custodian = patient.custodian;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // An absent or deleted custodian is replaced by a new one owned by the session user and
        // linked both ways, and the custodian flag is cleared; a live one sets the flag.
        if(custodian == null || custodian.deleted)  {
            mDataFragment.setHasCustodianChecked(false);
            custodian = new CustodianModel();
            custodian.owner_id = mSession.getUser().id;
            custodian.patient = patient;
            patient.custodian = custodian;
        }
        else {
            mDataFragment.setHasCustodianChecked(true);
            mDataFragment.setCustodian(custodian);
        }
        return custodian;
    }

    /**
     * Each picker result is forwarded only on RESULT_OK; a missing id extra reaches the edit
     * fragment as -1.
     */
    @OnActivityResult(DoctorSelectionActivity.DOCTOR_SELECTION_REQUEST_CODE)
    void onDoctorSelectionResult(int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            Long doctorId = data.getLongExtra("doctorId", -1L);
            mPatientFragment.onDoctorSelection(doctorId);
        }
    }

    @OnActivityResult(DistrictSelectionActivity.DISTRICT_SELECTION_REQUEST_CODE)
    void onDistrictSelectionResult(int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            Long districtId = data.getLongExtra("districtId", -1L);
            mPatientFragment.onDistrictSelection(districtId);
        }
    }

    @OnActivityResult(InstituteSelectionActivity.INSTITUTE_SELECTION_REQUEST_CODE)
    void onInstituteSelectionResult(int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            Long instituteId = data.getLongExtra("instituteId", -1L);
            mPatientFragment.onInstituteSelection(instituteId);
        }
    }

    /**
     * The patient-profile picker returns its id under this same "patientProfileId" key.
     */
    @OnActivityResult(PatientProfileSelectionActivity.PATIENT_PROFILE_SELECTION_REQUEST_CODE)
    void onPatientProfileSelectionResult(int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            Long patientProfileId = data.getLongExtra("patientProfileId", -1L);
            mPatientFragment.onPatientProfileSelection(patientProfileId);
        }
    }

    /**
     * Retained state shared across configuration changes. Delivery and invoice flags start true
     * and custodian false; the loaders above change them when no address or a live custodian is
     * found.
     */
    public static class RetainedFragment extends Fragment {
        private PatientModel patient;
        private PatientLocationModel location;
        private PatientLocationModel deliveryLocation;
        private PatientLocationModel invoiceLocation;
        private boolean deliveryAddressChecked = true;
        private boolean invoiceAddressChecked = true;
        private boolean hasCustodianChecked = false;
        private CustodianModel custodian;
        private boolean newPatient = false;
        private boolean instituteSelected = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance across configuration changes, so createOrUpdateRetainFragment
            // finds a patient already set and skips reloading.
            setRetainInstance(true);
        }

        public PatientModel getPatient() {
            return patient;
        }

        public void setPatient(PatientModel patient) {
            this.patient = patient;
        }

        public PatientLocationModel getLocation() {
            return location;
        }

        public void setLocation(PatientLocationModel location) {
            this.location = location;
        }

        public PatientLocationModel getDeliveryLocation() {
            return deliveryLocation;
        }

        public void setDeliveryLocation(PatientLocationModel deliveryLocation) {
            this.deliveryLocation = deliveryLocation;
        }

        public PatientLocationModel getInvoiceLocation() {
            return invoiceLocation;
        }

        public void setInvoiceLocation(PatientLocationModel invoiceLocation) {
            this.invoiceLocation = invoiceLocation;
        }

        public boolean getDeliveryAddressChecked() {
            return deliveryAddressChecked;
        }

        public void setDeliveryAddressChecked(boolean deliveryAddressChecked) {
            this.deliveryAddressChecked = deliveryAddressChecked;
        }

        public boolean getInvoiceAddressChecked() {
            return invoiceAddressChecked;
        }

        public void setInvoiceAddressChecked(boolean invoiceAddressChecked) {
            this.invoiceAddressChecked = invoiceAddressChecked;
        }

        public boolean getHasCustodianChecked() {
            return hasCustodianChecked;
        }

        public void setHasCustodianChecked(boolean hasCustodianChecked) {
            this.hasCustodianChecked = hasCustodianChecked;
        }

        public CustodianModel getCustodian() {
            return custodian;
        }

        public void setCustodian(CustodianModel custodian) {
            this.custodian = custodian;
        }

        public boolean isNewPatient() {
            return newPatient;
        }

        public void setNewPatient(boolean newPatient) {
            this.newPatient = newPatient;
        }

        /**
         * An existing patient always counts as having an institute; a new one only after
         * instituteSelected. Example: newPatient false returns true whatever the flag holds.
         */
        public boolean isInstituteSelected() {
            return !newPatient || instituteSelected;
        }

        public void instituteSelected() {
            // The flag is only ever set here and nothing in this class resets it.
            this.instituteSelected = true;
        }
    }
}
