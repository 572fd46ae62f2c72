/*
 * Edits one patient on a form and writes it back through ORMLite DAOs. onAfterViewsWithSession
 * gets the DAOs from the session, takes the patient, its main, delivery and invoice locations and
 * its custodian from the activity's "data" RetainedFragment, wires taps to the selection
 * activities, and fills the views. From then on, each text or checkbox handler copies its view's
 * value into those shared model objects, and each checkbox section stores its state in the data
 * fragment. checkPatientModel validates the input when the screen is left. It then saves and
 * finishes, asks for confirmation first, or discards an empty new patient. saveOnPause stores
 * changes without finishing, and both paths write the rows through savePatient.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.DistrictSelectionActivity;
import de.ralvono.android.aoe.adl.wundhaus.activity.DistrictSelectionActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.DoctorSelectionActivity;
import de.ralvono.android.aoe.adl.wundhaus.activity.DoctorSelectionActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.InstituteSelectionActivity;
import de.ralvono.android.aoe.adl.wundhaus.activity.InstituteSelectionActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientEditActivity;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientProfileSelectionActivity;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientProfileSelectionActivity_;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader;
import de.ralvono.android.aoe.adl.wundhaus.model.CompanyModel;
import de.ralvono.android.aoe.adl.wundhaus.model.CustodianModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientLocationModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientProfileModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.util.Dialog;
import de.ralvono.android.aoe.util.Model;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_patient_page_1)
public class PatientEditFragment extends AbstractBaseFragment<Session> {
    /**
     * Log tag used when savePatient catches an SQLException.
     */
    public static final String TAG = "PatientEditFragment";
    /**
     * Stays true until onAfterViewsWithSession has run fillFields. While it is true,
     * onCheckedChangeFreedFromAdditionalPayment ignores the checkbox, so restoring a stored "true"
     * does not open the confirmation dialog.
     */
    private boolean isInitializing = true;
    @ViewById
    EditText mPatientEditFirstnameEditText;
    @ViewById
    EditText mPatientEditLastnameEditText;
    @ViewById
    TextView mPatientEditBirthdayTextView;
    @ViewById
    EditText mPatientEditPhoneEditText;
    @ViewById
    EditText mPatientEditFaxEditText;
    @ViewById
    EditText mPatientEditEmailEditText;
    /**
     * A checked state reaches the model only after the user confirms it in
     * onCheckedChangeFreedFromAdditionalPayment; unchecking is stored at once.
     */
    @ViewById
    CheckBox mPatientEditFreedFromAdditionalPaymentCheckBox;
    @ViewById
    EditText mPatientEditStreetEditText;
    @ViewById
    EditText mPatientEditZipcodeEditText;
    @ViewById
    EditText mPatientEditCityEditText;

    /**
     * Builds the date picker that opens when the birthday text is tapped.
     */
    @Bean
    protected Dialog mDialog;

    @ViewById
    EditText mPatientEditAdditionalEditText;
    /**
     * Shows the selected doctor's name; updateDoctor sets it and clears it to an empty string.
     */
    @ViewById
    TextView mDoctorName;
    /**
     * Tapping it starts the doctor selection activity.
     */
    @ViewById
    LinearLayout mDoctorLayout;
    @ViewById
    TextView mInstituteName;
    @ViewById
    LinearLayout mInstituteLayout;
    /**
     * Shows the selected district; updateDistrict sets or clears it.
     */
    @ViewById
    TextView mDistrictName;
    /**
     * Clickable only while the patient has an institute, because the district picker is given the
     * institute id; updateInstitute switches this on and off.
     */
    @ViewById
    LinearLayout mDistrictLayout;
    /**
     * Shows the selected profile's name; it is filled from a refreshed profile in fillFields.
     */
    @ViewById
    TextView mPatientProfileName;
    /**
     * Replaced with R.string.adl_patient_profile when no company exists or the company does not
     * require a profile; otherwise it keeps the layout's text.
     */
    @ViewById
    TextView mPatientProfileLabel;
    /**
     * Whole profile row, hidden when the user owns no non-deleted profile.
     */
    @ViewById
    TableRow mPatientProfileTableRow;
    @ViewById
    LinearLayout mPatientProfileLayout;
    @ViewById
    EditText mPatientEditProviderNumberEditText;
    @ViewById
    EditText mPatientEditDeliveryAddressNameEditText;
    @ViewById
    EditText mPatientEditDeliveryAddressStreetEditText;
    @ViewById
    EditText mPatientEditDeliveryAddressZipcodeEditText;
    @ViewById
    EditText mPatientEditDeliveryAddressCityEditText;
    @ViewById
    EditText mPatientEditDeliveryAddressCommentEditText;
    @ViewById
    EditText mPatientEditInvoiceAddressNameEditText;
    @ViewById
    EditText mPatientEditInvoiceAddressStreetEditText;
    @ViewById
    EditText mPatientEditInvoiceAddressZipcodeEditText;
    @ViewById
    EditText mPatientEditInvoiceAddressCityEditText;
    @ViewById
    EditText mPatientEditInvoiceAddressPhoneEditText;
    @ViewById
    EditText mPatientEditInvoiceAddressCommentEditText;
    @ViewById
    EditText mPatientEditCustodianNameEditText;
    @ViewById
    EditText mPatientEditCustodianStreetEditText;
    @ViewById
    EditText mPatientEditCustodianZipcodeEditText;
    @ViewById
    EditText mPatientEditCustodianCityEditText;
    @ViewById
    EditText mPatientEditCustodianPhoneEditText;
    @ViewById
    EditText mPatientEditCustodianFaxEditText;
    @ViewById
    EditText mPatientEditCustodianEmailEditText;
    @ViewById
    EditText mPatientEditCustodianCommentEditText;
    /**
     * Card with the delivery address fields, shown only while its checkbox is checked.
     */
    @ViewById
    CardView mFragmentPatientEditDeliveryAddress;
    /**
     * Card with the invoice address fields, shown only while its checkbox is checked.
     */
    @ViewById
    CardView mFragmentPatientEditInvoiceAddress;
    /**
     * Card with the custodian fields, shown only while the custodian checkbox is checked.
     */
    @ViewById
    CardView mFragmentPatientEditCustodian;

    /**
     * The checked state is not stored on a model; it is kept in mDataFragment, and savePatient and
     * hasChanges read it from there.
     */
    @ViewById
    CheckBox mPatientEditInvoiceAddressCheckBox;
    @ViewById
    CheckBox mPatientEditDeliveryAddressCheckBox;
    @ViewById
    CheckBox mPatientEditHasCustodianCheckBox;
    @ViewById
    CheckBox mPatientEditDpsCheckBox;
    @ViewById
    CheckBox mPatientEditPhotoDpsCheckBox;
    @ViewById
    CheckBox mPatientEditPatientCloudCheckBox;

    /**
     * Source of the patient, the three locations and the custodian, and the store for the three
     * section checkbox states and the institute-selected flag. It is null until
     * onAfterViewsWithSession looks it up, which is why the checkbox handlers test it.
     */
    PatientEditActivity.RetainedFragment mDataFragment;

    /**
     * True when the current user owns at least one non-deleted patient profile. It decides whether
     * the profile row is shown and whether the profile-required rule in checkPatientModel applies
     * at all.
     */
    Boolean mHasPatientProfiles = false;

    /**
     * All DAOs are obtained from the session at the start of onAfterViewsWithSession and stay null
     * before that.
     */
    Dao<PatientModel, Long> mPatientDao;
    Dao<PatientLocationModel, Long> mPatientLocationDao;
    Dao<SequenceModel, Long> mSequenceDao;
    Dao<DoctorModel, Long> mDoctorDao;
    Dao<InstituteModel, Long> mInstituteDao;
    Dao<DistrictModel, Long> mDistrictDao;
    Dao<CustodianModel, Long> mCustodianDao;
    Dao<PatientProfileModel, Long> mPatientProfileDao;
    Dao<CompanyModel, Long> mCompanyDao;

    /**
     * First non-deleted company owned by the current user. It is null when there is none or the
     * query failed, and then no profile is required.
     */
    CompanyModel mCompany = null;

    @Bean
    Session mSession;

    /**
     * The patient object taken from the data fragment. Handlers write into it directly, so it
     * always holds the latest input.
     */
    private PatientModel mPatient;

    /**
     * Main address of the patient. setPatientLocationName derives its name from the patient's
     * first and last name.
     */
    private PatientLocationModel mPatientLocation;
    /**
     * Must be non-null for savePatient and hasChanges, which read its id and deleted flag without
     * a null check.
     */
    private PatientLocationModel mPatientDeliveryLocation;
    /**
     * Must be non-null for savePatient and hasChanges. Unlike the delivery address, it gets no
     * sequence id in savePatient itself; createOrUpdateLocation assigns one.
     */
    private PatientLocationModel mPatientInvoiceLocation;
    /**
     * Replaced by the result of removeEmptyCustodian when savePatient finishes the activity, so it
     * can become null at that point.
     */
    private CustodianModel mCustodian;

    /**
     * Hands the injected session to AbstractBaseFragment.
     */
    @Override
    protected Session getSession() {
        return mSession;
    }

    /**
     * Declares to the base class that this fragment needs a session.
     */
    @Override
    protected boolean needSession() {
        return true;
    }

    /**
     * Runs once views and session are available. The DAOs are assigned before
     * super.onAfterViewsWithSession is called, so they are already set for anything that call
     * triggers. Every later step needs mDataFragment and the models it holds.
     */
    @Override
    protected void onAfterViewsWithSession() {
        mPatientDao = mSession.getDao(PatientModel.class, getActivity());
        mPatientLocationDao = mSession.getDao(PatientLocationModel.class, getActivity());
        mDoctorDao = mSession.getDao(DoctorModel.class, getActivity());
        mInstituteDao = mSession.getDao(InstituteModel.class, getActivity());
        mDistrictDao = mSession.getDao(DistrictModel.class, getActivity());
        mSequenceDao = mSession.getDao(SequenceModel.class, getActivity());
        mCustodianDao = mSession.getDao(CustodianModel.class, getActivity());
        mPatientProfileDao = mSession.getDao(PatientProfileModel.class, getActivity());
        mCompanyDao = mSession.getDao(CompanyModel.class, getActivity());
        super.onAfterViewsWithSession();

        // Assumes the hosting activity has already added a RetainedFragment under the tag "data";
        // all model fields below are read from it.
        mDataFragment = (PatientEditActivity.RetainedFragment) getActivity().getSupportFragmentManager().findFragmentByTag("data");

        mPatient = mDataFragment.getPatient();

        mPatientLocation = mDataFragment.getLocation();
        mPatientDeliveryLocation = mDataFragment.getDeliveryLocation();
        mPatientInvoiceLocation = mDataFragment.getInvoiceLocation();
        mCustodian = mDataFragment.getCustodian();

        // Counts the user's non-deleted profiles and turns the count into a flag by comparing it
        // with 0. If either query throws, the defaults stay (false and null), which hides the
        // profile row and skips the profile requirement.
        try {
            mHasPatientProfiles = mPatientProfileDao.queryBuilder()
                    .where().eq("deleted", false)
                    .and().eq("owner_id", mSession.getUser().id)
                    .countOf() != 0l;

            // queryForFirst returns null when the user has no non-deleted company.
            mCompany = mCompanyDao.queryBuilder()
                    .where().eq("deleted", false)
                    .and().eq("owner_id", mSession.getUser().id)
                    .queryForFirst();

            Log.e("test", "mCompany: " + mCompany);
            Log.e("test", "patientProfileRequired: " + (mCompany != null ? mCompany.patientProfileRequired : null));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Each selection activity is started from the hosting activity, so its result arrives
        // there. The public on...Selection methods below are how a chosen id reaches this
        // fragment.
        mDoctorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoctorSelectionActivity_.intent(PatientEditFragment.this.getActivity()).startForResult(DoctorSelectionActivity.DOCTOR_SELECTION_REQUEST_CODE);
            }
        });

        mInstituteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstituteSelectionActivity_.intent(PatientEditFragment.this.getActivity()).startForResult(InstituteSelectionActivity.INSTITUTE_SELECTION_REQUEST_CODE);
            }
        });

        // The profile row is only interactive when there is something to choose; otherwise it is
        // hidden entirely.
        if (mHasPatientProfiles) {
            mPatientProfileTableRow.setVisibility(View.VISIBLE);
            mPatientProfileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PatientProfileSelectionActivity_.intent(PatientEditFragment.this.getActivity()).startForResult(PatientProfileSelectionActivity.PATIENT_PROFILE_SELECTION_REQUEST_CODE);
                }
            });

            // The default label is kept only when the company demands a profile. With no company
            // or no requirement, the label text is switched to R.string.adl_patient_profile.
            if (mCompany == null || !mCompany.patientProfileRequired) {
                mPatientProfileLabel.setText(R.string.adl_patient_profile);
            }
        } else {
            mPatientProfileTableRow.setVisibility(View.GONE);
        }

        // Passes the current institute's id to the district picker, or -1 when the patient has no
        // institute.
        mDistrictLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DistrictSelectionActivity_.intent(PatientEditFragment.this.getActivity())
                        .mInstituteId(mPatient.institute != null ? mPatient.institute.id : -1)
                        .startForResult(DistrictSelectionActivity.DISTRICT_SELECTION_REQUEST_CODE);
            }
        });
        // Must come after setOnClickListener, since setting a click listener makes a view
        // clickable. Without an institute the layout stays unresponsive until updateInstitute
        // enables it.
        mDistrictLayout.setClickable(mPatient.institute != null);

        // Opens a date picker seeded with the current birthday, which may be null for a new
        // patient. The listener stores the picked milliseconds on the patient before fillBirthday
        // formats them, so fillBirthday never sees null from this path.
        mPatientEditBirthdayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dpd = mDialog.date(mPatient.birthday, new Dialog.OnTimestampListener() {
                    @Override
                    public void onTimestampChanged(Long milliseconds) {
                        mPatient.birthday = milliseconds;
                        fillBirthday();
                    }
                });

                // getFragmentManager returns null when the fragment is not attached; the dialog is
                // then simply not shown.
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    dpd.show(fm, "date_picker_dialog");
                }
            }
        });


        // setText in fillFields fires the @AfterTextChange handlers, which copy the same values
        // straight back into the models. Only the freed-from-payment dialog is held back, by
        // isInitializing.
        fillFields();

        // From here on, checking the freed-from-payment box asks for confirmation.
        isInitializing = false;
    }

    /**
     * Formats the birthday milliseconds as day.month.year in the device's default time zone, for
     * example 0 gives "01.01.1970" in a UTC zone. The birthday must be non-null, because it is
     * unboxed into the Date constructor.
     */
    protected void fillBirthday() {
        Date date = new Date(mPatient.birthday);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String dateText = sdf.format(date);
        mPatientEditBirthdayTextView.setText(dateText);
    }

    /**
     * Copies the models into the views. A view is only set when its value is non-null, so null
     * values leave the layout defaults. Foreign objects are refreshed from their DAO first so
     * their name is loaded; if a refresh throws, the name already held by the object is shown.
     */
    protected void fillFields() {
        if (mPatient.firstname != null) {
            mPatientEditFirstnameEditText.setText(mPatient.firstname);
        }

        if (mPatient.lastname != null) {
            mPatientEditLastnameEditText.setText(mPatient.lastname);
        }

        // New patients without a birthday show a placeholder text instead of a formatted date.
        if (mPatient.birthday != null) {
            fillBirthday();
        } else {
            mPatientEditBirthdayTextView.setText(R.string.adl_patient_empty_birthday);
        }

        if (mPatient.doctor != null && mPatient.doctor.id != null) {
            try {
                mDoctorDao.refresh(mPatient.doctor);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            mDoctorName.setText(mPatient.doctor.name);
        }

        if (mPatient.providerNumber != null) {
            mPatientEditProviderNumberEditText.setText(mPatient.providerNumber);
        }

        // A patient that already has an id but no institute shows the "none" text; a new patient
        // keeps the layout's default text.
        if (mPatient.institute != null && mPatient.institute.id != null) {
            try {
                mInstituteDao.refresh(mPatient.institute);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            mInstituteName.setText(mPatient.institute.name);
        } else if (mPatient.id != null) {
            mInstituteName.setText(R.string.adl_institute_none);
        }
        if (mPatient.district != null && mPatient.district.id != null) {
            try {
                mDistrictDao.refresh(mPatient.district);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            mDistrictName.setText(mPatient.district.name);
        }

        if (mPatient.patientProfile != null && mPatient.patientProfile.id != null) {
            try {
                mPatientProfileDao.refresh(mPatient.patientProfile);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            mPatientProfileName.setText(mPatient.patientProfile.name);
        }

        if (mPatient.additionalSpecification != null) {
            mPatientEditAdditionalEditText.setText(mPatient.additionalSpecification);
        }

        if (mPatient.phone != null) {
            mPatientEditPhoneEditText.setText(mPatient.phone);
        }

        if (mPatient.fax != null) {
            mPatientEditFaxEditText.setText(mPatient.fax);
        }

        if (mPatient.email != null) {
            mPatientEditEmailEditText.setText(mPatient.email);
        }

        if (mPatient.freedFromAdditionalPayment != null) {
            mPatientEditFreedFromAdditionalPaymentCheckBox.setChecked(mPatient.freedFromAdditionalPayment);
        }

        if (mPatientLocation != null) {
            if (mPatientLocation.street != null) {
                mPatientEditStreetEditText.setText(mPatientLocation.street);
            }

            if (mPatientLocation.zipcode != null) {
                mPatientEditZipcodeEditText.setText(mPatientLocation.zipcode);
            }

            if (mPatientLocation.city != null) {
                mPatientEditCityEditText.setText(mPatientLocation.city);
            }
        }

        // setChecked only notifies listeners when the state actually changes. The handler is
        // therefore called directly, so the card visibility and the stored flag match the restored
        // state even when the box was already in that state.
        if (mPatientDeliveryLocation != null) {
            mPatientEditDeliveryAddressCheckBox.setChecked(mDataFragment.getDeliveryAddressChecked());
            onCheckedChangeDeliveryAddress();

            if (mPatientDeliveryLocation.name != null) {
                mPatientEditDeliveryAddressNameEditText.setText(mPatientDeliveryLocation.name);
            }

            if (mPatientDeliveryLocation.street != null) {
                mPatientEditDeliveryAddressStreetEditText.setText(mPatientDeliveryLocation.street);
            }

            if (mPatientDeliveryLocation.zipcode != null) {
                mPatientEditDeliveryAddressZipcodeEditText.setText(mPatientDeliveryLocation.zipcode);
            }

            if (mPatientDeliveryLocation.city != null) {
                mPatientEditDeliveryAddressCityEditText.setText(mPatientDeliveryLocation.city);
            }

            if (mPatientDeliveryLocation.comment != null) {
                mPatientEditDeliveryAddressCommentEditText.setText(mPatientDeliveryLocation.comment);
            }
        }

        // Restores the invoice section the same way as the delivery section: checkbox state from
        // the data fragment, then an explicit handler call for the card visibility.
        if (mPatientInvoiceLocation != null) {
            mPatientEditInvoiceAddressCheckBox.setChecked(mDataFragment.getInvoiceAddressChecked());
            onCheckedChangeInvoiceAddress();

            if (mPatientInvoiceLocation.name != null) {
                mPatientEditInvoiceAddressNameEditText.setText(mPatientInvoiceLocation.name);
            }

            if (mPatientInvoiceLocation.street != null) {
                mPatientEditInvoiceAddressStreetEditText.setText(mPatientInvoiceLocation.street);
            }

            if (mPatientInvoiceLocation.zipcode != null) {
                mPatientEditInvoiceAddressZipcodeEditText.setText(mPatientInvoiceLocation.zipcode);
            }

            if (mPatientInvoiceLocation.city != null) {
                mPatientEditInvoiceAddressCityEditText.setText(mPatientInvoiceLocation.city);
            }

            if (mPatientInvoiceLocation.phone != null) {
                mPatientEditInvoiceAddressPhoneEditText.setText(mPatientInvoiceLocation.phone);
            }

            if (mPatientInvoiceLocation.comment != null) {
                mPatientEditInvoiceAddressCommentEditText.setText(mPatientInvoiceLocation.comment);
            }
        }

        // Restores the custodian section the same way; the card is shown only when the stored flag
        // says so, even if custodian fields hold text.
        if (mCustodian != null) {
            mPatientEditHasCustodianCheckBox.setChecked(mDataFragment.getHasCustodianChecked());
            onCheckedChangeHasCustodian();

            if (mCustodian.name != null) {
                mPatientEditCustodianNameEditText.setText(mCustodian.name);
            }

            if (mCustodian.street != null) {
                mPatientEditCustodianStreetEditText.setText(mCustodian.street);
            }

            if (mCustodian.zipcode != null) {
                mPatientEditCustodianZipcodeEditText.setText(mCustodian.zipcode);
            }

            if (mCustodian.city != null) {
                mPatientEditCustodianCityEditText.setText(mCustodian.city);
            }

            if (mCustodian.phone != null) {
                mPatientEditCustodianPhoneEditText.setText(mCustodian.phone);
            }

            if (mCustodian.fax != null) {
                mPatientEditCustodianFaxEditText.setText(mCustodian.fax);
            }

            if (mCustodian.email != null) {
                mPatientEditCustodianEmailEditText.setText(mCustodian.email);
            }

            if (mCustodian.comment != null) {
                mPatientEditCustodianCommentEditText.setText(mCustodian.comment);
            }
        }

        // Each setChecked call here fires its @CheckedChange handler, which writes the same value
        // back to the patient.
        if (mPatient.dps != null) {
            mPatientEditDpsCheckBox.setChecked(mPatient.dps);
        }

        if (mPatient.photoDps != null) {
            mPatientEditPhotoDpsCheckBox.setChecked(mPatient.photoDps);
        }

        if (mPatient.patientCloud != null) {
            mPatientEditPatientCloudCheckBox.setChecked(mPatient.patientCloud);
        }
    }

    /**
     * Each handler copies the full text into the model. A cleared field therefore becomes an empty
     * string, not null, and isEmptyString treats both alike. The null check skips the copy when
     * there is no invoice location.
     */
    @AfterTextChange(R.id.m_patient_edit_invoice_address_name_edit_text)
    public void onAfterInvoiceAddressNameChange() {
        if (mPatientInvoiceLocation != null) {
            mPatientInvoiceLocation.name = mPatientEditInvoiceAddressNameEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_invoice_address_comment_edit_text)
    public void onAfterInvoiceAddressCommentChange() {
        if (mPatientInvoiceLocation != null) {
            mPatientInvoiceLocation.comment = mPatientEditInvoiceAddressCommentEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_invoice_address_street_edit_text)
    public void onAfterInvoiceAddressStreetChange() {
        if (mPatientInvoiceLocation != null) {
            mPatientInvoiceLocation.street = mPatientEditInvoiceAddressStreetEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_invoice_address_city_edit_text)
    public void onAfterInvoiceAddressCityChange() {
        if (mPatientInvoiceLocation != null) {
            mPatientInvoiceLocation.city = mPatientEditInvoiceAddressCityEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_invoice_address_zipcode_edit_text)
    public void onAfterInvoiceAddressZipcodeChange() {
        if (mPatientInvoiceLocation != null) {
            mPatientInvoiceLocation.zipcode = mPatientEditInvoiceAddressZipcodeEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_invoice_address_phone_edit_text)
    public void onAfterInvoiceAddressPhoneChange() {
        if (mPatientInvoiceLocation != null) {
            mPatientInvoiceLocation.phone = mPatientEditInvoiceAddressPhoneEditText.getText().toString();
        }
    }

    /**
     * Copies the delivery comment. The comment is not part of isEmptyLocation, so a delivery
     * address with only a comment still counts as empty.
     */
    @AfterTextChange(R.id.m_patient_edit_delivery_address_comment_edit_text)
    public void onAfterDeliveryAddressCommentChange() {
        if (mPatientDeliveryLocation != null) {
            mPatientDeliveryLocation.comment = mPatientEditDeliveryAddressCommentEditText.getText().toString();
        }
    }

    /**
     * Besides the first name, rebuilds the main location's name, which is derived from both name
     * parts.
     */
    @AfterTextChange(R.id.m_patient_edit_firstname_edit_text)
    public void onAfterFirstnameChange() {
        if (mPatient != null) {
            this.mPatient.firstname = mPatientEditFirstnameEditText.getText().toString();
            setPatientLocationName();
        }
    }

    /**
     * Like the first-name handler, also refreshes the main location name so it always matches the
     * current name pair.
     */
    @AfterTextChange(R.id.m_patient_edit_lastname_edit_text)
    public void onAfterLastnameChange() {
        if (mPatient != null) {
            mPatient.lastname = mPatientEditLastnameEditText.getText().toString();
            setPatientLocationName();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_provider_number_edit_text)
    public void onAfterProviderNumberChange() {
        if (mPatient != null) {
            mPatient.providerNumber = mPatientEditProviderNumberEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_additional_edit_text)
    public void onAfterAdditionalChange() {
        if (mPatient != null) {
            mPatient.additionalSpecification = mPatientEditAdditionalEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_phone_edit_text)
    public void onAfterPhoneChange() {
        if (mPatient != null) {
            mPatient.phone = mPatientEditPhoneEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_fax_edit_text)
    public void onAfterFaxChange() {
        if (mPatient != null) {
            mPatient.fax = mPatientEditFaxEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_email_edit_text)
    public void onAfterEmailChange() {
        if (mPatient != null) {
            mPatient.email = mPatientEditEmailEditText.getText().toString();
        }
    }

    /**
     * When the user checks the box, a non-cancelable dialog asks for confirmation. "Yes" stores
     * true. "No" unchecks the box, which re-enters this handler through the else branch, and
     * stores false. Until a button is pressed, the model keeps its previous value. During
     * initialization nothing happens, so a restored value is kept as it is.
     */
    @CheckedChange(R.id.m_patient_edit_freed_from_additional_payment_check_box)
    public void onCheckedChangeFreedFromAdditionalPayment() {
        if (mPatient != null && !isInitializing) {
            if (mPatientEditFreedFromAdditionalPaymentCheckBox.isChecked()) {
                new MaterialDialog.Builder(getActivity())
                        .content(R.string.edit_patient_freed_additional_payment_seen)
                        .positiveText(R.string.adl_patient_freed_from_additional_payment_yes)
                        .negativeText(R.string.adl_patient_freed_from_additional_payment_no)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                mPatientEditFreedFromAdditionalPaymentCheckBox.setChecked(false);
                                mPatient.freedFromAdditionalPayment = false;
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                mPatient.freedFromAdditionalPayment = true;
                            }
                        })
                        .cancelable(false)
                        .autoDismiss(true).show();
            } else {
                mPatient.freedFromAdditionalPayment = false;
            }
        }
    }

    /**
     * Copies the street of the main address; zip code and city below work the same way.
     */
    @AfterTextChange(R.id.m_patient_edit_street_edit_text)
    public void onAfterStreetChange() {
        if (mPatientLocation != null) {
            mPatientLocation.street = mPatientEditStreetEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_zipcode_edit_text)
    public void onAfterZipcodeChange() {
        if (mPatientLocation != null) {
            mPatientLocation.zipcode = mPatientEditZipcodeEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_city_edit_text)
    public void onAfterCityChange() {
        if (mPatientLocation != null) {
            mPatientLocation.city = mPatientEditCityEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_delivery_address_name_edit_text)
    public void onAfterDeliveryAddressNameChange() {
        if (mPatientDeliveryLocation != null) {
            mPatientDeliveryLocation.name = mPatientEditDeliveryAddressNameEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_delivery_address_street_edit_text)
    public void onAfterDeliveryAddressStreetChange() {
        if (mPatientDeliveryLocation != null) {
            mPatientDeliveryLocation.street = mPatientEditDeliveryAddressStreetEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_delivery_address_zipcode_edit_text)
    public void onAfterDeliveryAddressZipcodeChange() {
        if (mPatientDeliveryLocation != null) {
            mPatientDeliveryLocation.zipcode = mPatientEditDeliveryAddressZipcodeEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_delivery_address_city_edit_text)
    public void onAfterDeliveryAddressCityChange() {
        if (mPatientDeliveryLocation != null) {
            mPatientDeliveryLocation.city = mPatientEditDeliveryAddressCityEditText.getText().toString();
        }
    }

    /**
     * The custodian handlers fill fields even while the custodian card is hidden. Whether the
     * custodian is kept is decided later by removeEmptyCustodian, which looks only at the field
     * contents.
     */
    @AfterTextChange(R.id.m_patient_edit_custodian_name_edit_text)
    public void onAfterCustodianNameChange() {
        if (mCustodian != null) {
            mCustodian.name = mPatientEditCustodianNameEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_custodian_street_edit_text)
    public void onAfterCustodianStreetChange() {
        if (mCustodian != null) {
            mCustodian.street = mPatientEditCustodianStreetEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_custodian_zipcode_edit_text)
    public void onAfterCustodianZipcodeChange() {
        if (mCustodian != null) {
            mCustodian.zipcode = mPatientEditCustodianZipcodeEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_custodian_city_edit_text)
    public void onAfterCustodianCityChange() {
        if (mCustodian != null) {
            mCustodian.city = mPatientEditCustodianCityEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_custodian_phone_edit_text)
    public void onAfterCustodianPhoneChange() {
        if (mCustodian != null) {
            mCustodian.phone = mPatientEditCustodianPhoneEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_custodian_fax_edit_text)
    public void onAfterCustodianFaxChange() {
        if (mCustodian != null) {
            mCustodian.fax = mPatientEditCustodianFaxEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_custodian_email_edit_text)
    public void onAfterCustodianEmailChange() {
        if (mCustodian != null) {
            mCustodian.email = mPatientEditCustodianEmailEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_patient_edit_custodian_comment_edit_text)
    public void onAfterCustodianCommentChange() {
        if (mCustodian != null) {
            mCustodian.comment = mPatientEditCustodianCommentEditText.getText().toString();
        }
    }

    /**
     * Shows or hides the delivery card and records the state in the data fragment, where
     * savePatient and hasChanges read it. Changes that arrive before mDataFragment has been looked
     * up are ignored.
     */
    @CheckedChange(R.id.m_patient_edit_delivery_address_check_box)
    public void onCheckedChangeDeliveryAddress() {
        if (mDataFragment != null) {
            boolean isChecked = mPatientEditDeliveryAddressCheckBox.isChecked();
            int visibility = isChecked ? View.VISIBLE : View.GONE;
            mFragmentPatientEditDeliveryAddress.setVisibility(visibility);
            mDataFragment.setDeliveryAddressChecked(isChecked);
        }
    }

    /**
     * Same as the delivery handler, for the invoice card and its stored flag.
     */
    @CheckedChange(R.id.m_patient_edit_invoice_address_check_box)
    public void onCheckedChangeInvoiceAddress() {
        if (mDataFragment != null) {
            boolean isChecked = mPatientEditInvoiceAddressCheckBox.isChecked();
            int visibility = isChecked ? View.VISIBLE : View.GONE;
            mFragmentPatientEditInvoiceAddress.setVisibility(visibility);
            mDataFragment.setInvoiceAddressChecked(isChecked);
        }
    }

    /**
     * Same pattern for the custodian card. The stored flag is only used to restore visibility;
     * saving the custodian depends on its fields, not on this flag.
     */
    @CheckedChange(R.id.m_patient_edit_has_custodian_check_box)
    public void onCheckedChangeHasCustodian() {
        if (mDataFragment != null) {
            boolean isChecked = mPatientEditHasCustodianCheckBox.isChecked();
            int visibility = isChecked ? View.VISIBLE : View.GONE;
            mFragmentPatientEditCustodian.setVisibility(visibility);
            mDataFragment.setHasCustodianChecked(isChecked);
        }
    }

    /**
     * Stores the checkbox state on the patient; the same direct copy is used for photoDps and
     * patientCloud below.
     */
    @CheckedChange(R.id.m_patient_edit_dps_check_box)
    public void onCheckedChangeDps() {
        if (mPatient != null) {
            mPatient.dps = mPatientEditDpsCheckBox.isChecked();
        }
    }

    @CheckedChange(R.id.m_patient_edit_photo_dps_check_box)
    public void onCheckedChangePhotoDps() {
        if (mPatient != null) {
            mPatient.photoDps = mPatientEditPhotoDpsCheckBox.isChecked();
        }
    }

    @CheckedChange(R.id.m_patient_edit_patient_cloud_check_box)
    public void onCheckedChangePatientCloud() {
        if (mPatient != null) {
            mPatient.patientCloud = mPatientEditPatientCloudCheckBox.isChecked();
        }
    }

    /**
     * Writes the patient, then the locations, and, only when finishActivity is set, the custodian
     * before closing the screen. The patient is marked unsynced and stamped with the current time.
     * The first SQLException aborts the remaining steps and is logged, and rows already written
     * stay.
     */
    private void savePatient(boolean finishActivity, boolean sync) {
        try {
            mPatient.owner_id = mSession.getUser().id;
            mPatient.modified = new Date().getTime();
            mPatient.synced = false;

            if (mPatient.id == null) {
                // New rows get their id from SequenceModel for their class before the first write,
                // so createOrUpdate always receives an id.
                mPatient.id = SequenceModel.requestNextValue(mSequenceDao, PatientModel.class);
            }
            Dao.CreateOrUpdateStatus status = mPatientDao.createOrUpdate(mPatient);

            // A sync is only requested when the caller asks for one and the write actually created
            // or updated a row; saveOnPause never requests one.
            if (sync && (status.isCreated() || status.isUpdated())) {
                mSession.setShouldSync(SynchronizationLoader.SyncType.PATIENT_SYNC);
            }

            // delivery and invoice addresses are stored as patient locations as well
            createOrUpdateLocation(mPatientLocation);

            // A checked delivery address is written with its deleted flag cleared. An unchecked
            // one is flagged deleted only when it was stored before, and one that was never stored
            // is skipped. createOrUpdateLocation may still drop or delete an empty address.
            if (mDataFragment.getDeliveryAddressChecked()) {
                if (mPatientDeliveryLocation.id == null) {
                    mPatientDeliveryLocation.id = SequenceModel.requestNextValue(mSequenceDao, PatientLocationModel.class);
                }
                mPatientDeliveryLocation.deleted = false;
                createOrUpdateLocation(mPatientDeliveryLocation);
            } else {
                if (mPatientDeliveryLocation.id != null) {
                    mPatientDeliveryLocation.deleted = true;
                    createOrUpdateLocation(mPatientDeliveryLocation);
                }
            }

            // Follows the same checked, unchecked and stored rules as the delivery address. A
            // missing id is assigned later in createOrUpdateLocation.
            if (mDataFragment.getInvoiceAddressChecked()) {
                mPatientInvoiceLocation.deleted = false;
                createOrUpdateLocation(mPatientInvoiceLocation);
            } else {
                if (mPatientInvoiceLocation.id != null) {
                    mPatientInvoiceLocation.deleted = true;
                    createOrUpdateLocation(mPatientInvoiceLocation);
                }
            }

            // The custodian is only handled when leaving the screen. When one remains after
            // removeEmptyCustodian, it is written, and then the patient is written a second time
            // with a fresh modified time.
            if (finishActivity) {
                mCustodian = removeEmptyCustodian();
                if (mCustodian != null) {
                    if (mCustodian.id == null) {
                        mCustodian.id = SequenceModel.requestNextValue(mSequenceDao, CustodianModel.class);
                    }
                    mCustodian.modified = new Date().getTime();
                    mCustodianDao.createOrUpdate(mCustodian);

                    mPatient.modified = new Date().getTime();
                    mPatientDao.createOrUpdate(mPatient);
                }

                // A new patient is opened in PatientActivity with its id passed as the
                // "patientModelId" extra before this activity finishes; an existing patient just
                // finishes. Nothing happens when the fragment is detached.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    if (mDataFragment.isNewPatient()) {
                        Intent intent = PatientActivity_.intent(activity).get();
                        intent.putExtra("patientModelId", mPatient.id);
                        startActivity(intent);
                    }
                    activity.finish();
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Validates the entered patient data. If everything is empty, the new patient is removed.
     *
     * @return true if the screen can be left right away, false if input is missing or a confirmation dialog is shown
     */
    public boolean checkPatientModel() {
        // Rules are checked in order, and only the first failing one is reported. For example, a
        // patient with both names but no doctor and no institute only gets the doctor toast.
        boolean result = false;

        boolean firstnameIsEmpty = isEmptyString(mPatient.firstname);
        boolean lastnameIsEmpty = isEmptyString(mPatient.lastname);
        // Either missing name part blocks saving, for example a first name without a last name.
        boolean personDataIsEmpty = firstnameIsEmpty || lastnameIsEmpty;

        // All-empty means: the patient, the custodian and the main location are empty, and each
        // address section is either unchecked or empty. Model.isEmpty is given "country" for the
        // address and custodian objects. In that case a new patient is discarded and the screen
        // may be left.
        if (Model.isEmpty(mPatient) && Model.isEmpty(mCustodian, "country") &&
                Model.isEmpty(mPatientLocation, "country") &&
                (!mDataFragment.getDeliveryAddressChecked() || Model.isEmpty(mPatientDeliveryLocation, "country")) &&
                (!mDataFragment.getInvoiceAddressChecked() || Model.isEmpty(mPatientInvoiceLocation, "country"))) {
            cleanUpPatient();
            result = true;
        } else if (personDataIsEmpty) {
            Toast.makeText(getActivity(), R.string.adl_patient_empty_name, Toast.LENGTH_SHORT).show();
            return false;
        } else if (mPatient.doctor == null) {
            Toast.makeText(getActivity(), R.string.adl_wound_document_doctor_required_toast, Toast.LENGTH_SHORT).show();
            return false;
        } else if (mDataFragment.isNewPatient() && mPatient.institute == null && !mDataFragment.isInstituteSelected()) {
            Toast.makeText(getActivity(), R.string.adl_patient_institute_required_toast, Toast.LENGTH_SHORT).show();
            return false;
        } else if (mHasPatientProfiles && mCompany != null && mCompany.patientProfileRequired && mPatient.patientProfile == null) {
            Toast.makeText(getActivity(), R.string.adl_patient_profile_required_message, Toast.LENGTH_SHORT).show();
            return false;
        } else if (mDataFragment.isNewPatient()) {
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.adl_patient_create_new_title)
                    .content(R.string.adl_patient_create_new_content)
                    .positiveText(R.string.aoe_btn_yes)
                    .negativeText(R.string.aoe_btn_no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            savePatient(true, true);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            cleanUpPatient();
                            getActivity().finish();
                        }
                    })
                    .build();
            dialog.show();
        } else {
            // Writes only when something differs from the stored row. savePatient(true, true)
            // finishes the activity itself, and true is returned either way.
            if (hasChanges()) {
                savePatient(true, true);
            }
            result = true;
        }
        return result;
    }

    /**
     * Acts only on new patients. It deletes the row if saveOnPause already inserted it, then
     * clears the patient in the data fragment. Existing patients are never touched.
     */
    private void cleanUpPatient() {
        if (mDataFragment != null && mDataFragment.isNewPatient()) {
            if (mDataFragment.getPatient() != null && mDataFragment.getPatient().id != null) {
                try {
                    mPatientDao.delete(mDataFragment.getPatient());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            mDataFragment.setPatient(null);
        }
    }

    /**
     * Saves without finishing and without requesting a sync. A new patient is saved once both
     * names are non-null; they become empty strings as soon as the user has typed in and cleared a
     * field. After that first save the patient has an id, and later pauses rely on hasChanges.
     */
    public void saveOnPause() {
        if (mPatient != null) {
            if ((mPatient.id == null && mPatient.firstname != null && mPatient.lastname != null) || hasChanges()) {
                savePatient(false, false);
            }
        }
    }

    /**
     * Compares the edited state with the stored row of this user and id. It returns false when no
     * row is found, which covers unsaved patients and failed queries. The stored foreign objects
     * are refreshed first so that the comparison sees their loaded columns.
     */
    private boolean hasChanges() {
        boolean result = false;
        PatientModel editedPatient = mPatient;

        PatientModel dbPatient = null;
        try {
            dbPatient = mPatientDao.queryBuilder().where()
                    .eq("owner_id", mSession.getUser().id).and()
                    .eq("_id", mPatient.id).queryForFirst();

            if (dbPatient != null) {
                mDistrictDao.refresh(dbPatient.district);
                mInstituteDao.refresh(dbPatient.institute);
                mCustodianDao.refresh(dbPatient.custodian);
                mDoctorDao.refresh(dbPatient.doctor);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (dbPatient != null) {
            // editedPatient is the same object as mPatient, so this also sets the patient's
            // custodian reference: null when the custodian is empty, otherwise mCustodian.
            editedPatient.custodian = Model.isEmpty(mCustodian, "country") ? null : mCustodian;

            boolean patientLocationEquals;
            // A stored main address is compared with the matching entry in the stored locations;
            // an unstored one counts as unchanged only while it is empty.
            if (mPatientLocation.id != null) {
                patientLocationEquals = Model.isEqualInForeignCollection(mPatientLocation, dbPatient.locations, false, false);
            } else {
                patientLocationEquals = isEmptyLocation(mPatientLocation);
            }

            boolean deliveryAddressEquals;
            // A stored delivery address also counts as changed once its checkbox is cleared, since
            // saving would then flag it deleted, and while it is checked but still flagged deleted.
            if (mPatientDeliveryLocation.id != null) {
                deliveryAddressEquals = Model.isEqualInForeignCollection(mPatientDeliveryLocation, dbPatient.locations, false, false)
                        && mDataFragment.getDeliveryAddressChecked() && !mPatientDeliveryLocation.deleted;
            } else {
                deliveryAddressEquals = isEmptyLocation(mPatientDeliveryLocation) || !mDataFragment.getDeliveryAddressChecked();
            }

            boolean invoiceAddressEquals;
            // Follows the same rule as the delivery address: a stored invoice address is unchanged
            // only if it matches, is checked and is not flagged deleted. An unstored one is
            // unchanged when it is empty or its section is unchecked.
            if (mPatientInvoiceLocation.id != null) {
                invoiceAddressEquals = Model.isEqualInForeignCollection(mPatientInvoiceLocation, dbPatient.locations, false, false)
                        && mDataFragment.getInvoiceAddressChecked() && !mPatientInvoiceLocation.deleted;
            } else {
                invoiceAddressEquals = isEmptyLocation(mPatientInvoiceLocation) || !mDataFragment.getInvoiceAddressChecked();
            }

            // True as soon as any part differs: the patient fields (compared by Model.isEqual with
            // the given flags), the main address, the delivery address or the invoice address.
            result = !(Model.isEqual(editedPatient, dbPatient, false, false, 1)
                    && patientLocationEquals
                    && deliveryAddressEquals
                    && invoiceAddressEquals);
        }

        return result;
    }

    /**
     * Decides what happens to a location before it is written. Null, or empty and without an id,
     * gives null, and nothing is written. Empty with an id but no remoteId deletes the row and
     * gives null. Empty with a remoteId reloads the stored values, flags the location deleted and
     * returns it for writing. A non-empty location is returned unchanged.
     */
    private PatientLocationModel removeEmptyLocation(PatientLocationModel location) throws SQLException {
        PatientLocationModel result;
        if (location == null) {
            result = null;
        } else {
            boolean isEmpty = isEmptyLocation(location);

            if (isEmpty && location.id == null) {
                result = null;
            } else if (isEmpty && location.remoteId == null) {
                mPatientLocationDao.delete(location);
                result = null;
            } else if (isEmpty) {
                // The refresh overwrites the cleared fields with the stored ones, so the row keeps
                // its last content and only its deleted flag changes.
                mPatientLocationDao.refresh(location);
                location.deleted = true;
                result = location;
            } else {
                result = location;
            }
        }
        return result;
    }

    /**
     * Only name, street, zip code and city count; phone and comment are ignored. A physical
     * location counts as nameless even when its derived name is filled. For example, a physical
     * location with name "A B" and all address fields empty is empty.
     */
    private boolean isEmptyLocation(PatientLocationModel location) {
        // the name of a physical location is derived from the patient name and not counted
        boolean nameIsEmpty = isEmptyString(location.name) || location.type == PatientLocationModel.LocationType.PHYSICAL;
        boolean streetIsEmpty = isEmptyString(location.street);
        boolean zipcodeIsEmpty = isEmptyString(location.zipcode);
        boolean cityIsEmpty = isEmptyString(location.city);
        return nameIsEmpty && streetIsEmpty && zipcodeIsEmpty && cityIsEmpty;
    }

    /**
     * Keeps the custodian unless it is empty. An empty custodian that was never stored gives null.
     * One stored without a remoteId is deleted and gives null. One with a remoteId is reloaded,
     * flagged deleted and returned.
     */
    private CustodianModel removeEmptyCustodian() throws SQLException {
        CustodianModel result = null;
        if (mCustodian != null) {
            boolean isEmpty = Model.isEmpty(mCustodian, "country");

            if (!isEmpty || mCustodian.id != null) {
                if (isEmpty && mCustodian.remoteId == null) {
                    mCustodianDao.delete(mCustodian);
                } else {
                    if (isEmpty) {
                        mCustodianDao.refresh(mCustodian);
                        mCustodian.deleted = true;
                    }
                    result = mCustodian;
                }
            }
        }
        return result;
    }

    /**
     * Treats null and "" the same, since text handlers store "" where a field was never filled and
     * null remains.
     */
    private boolean isEmptyString(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Filters the location through removeEmptyLocation, then writes it with owner, timestamp and,
     * if needed, a new sequence id. A location whose name is null is not written at all.
     * Reassigning the parameter does not touch the caller's field, so the field keeps its object
     * even when the location was dropped.
     */
    private void createOrUpdateLocation(PatientLocationModel location) throws SQLException {
        location = removeEmptyLocation(location);
        if (location != null && location.name != null) {
            location.owner_id = mSession.getUser().id;
            location.modified = new Date().getTime();

            if (location.id == null) {
                location.id = SequenceModel.requestNextValue(mSequenceDao, PatientLocationModel.class);
            }
            mPatientLocationDao.createOrUpdate(location);
        }
    }

    /**
     * Joins the non-empty name parts with one space: "A" and "B" give "A B", "A" and "" give "A",
     * and two empty or null parts give "". mPatientLocation must be non-null, because the result
     * is assigned to it without a check.
     */
    private void setPatientLocationName() {
        String patientLocationName = "";
        if (mPatient.firstname != null && !mPatient.firstname.isEmpty()) {
            patientLocationName += mPatient.firstname;
        }
        if (mPatient.lastname != null && !mPatient.lastname.isEmpty()) {
            if (!patientLocationName.isEmpty()) {
                patientLocationName += " ";
            }
            patientLocationName += mPatient.lastname;
        }
        mPatientLocation.name = patientLocationName;
    }

    /**
     * Ids of zero or below clear the doctor. A positive id that matches no row makes queryForId
     * return null, which also clears it through updateDoctor. A query exception leaves the doctor
     * as it was.
     */
    public void onDoctorSelection(final Long doctorId) {
        if (doctorId > 0) {
            try {
                DoctorModel doctor = mDoctorDao.queryForId(doctorId);
                updateDoctor(doctor);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            updateDoctor(null);
        }
    }

    /**
     * Assigns the doctor only when it differs by id from the current one, so choosing the same
     * doctor again changes nothing. Null clears both the model and the displayed name.
     */
    private void updateDoctor(DoctorModel doctorModel) {
        if (doctorModel != null) {
            if (mPatient.doctor == null || !mPatient.doctor.id.equals(doctorModel.id)) {
                mPatient.doctor = doctorModel;
                mDoctorName.setText(doctorModel.name);
            }
        } else {
            mPatient.doctor = null;
            mDoctorName.setText("");
        }
    }

    /**
     * Same id handling as onDoctorSelection: zero, negative or unknown ids lead to
     * updateInstitute(null).
     */
    public void onInstituteSelection(final Long instituteId) {
        if (instituteId > 0) {
            try {
                InstituteModel institute = mInstituteDao.queryForId(instituteId);
                updateInstitute(institute);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            updateInstitute(null);
        }
    }

    /**
     * "None" is detected by a null model or by a name equal to the localized "none" string. The
     * data fragment is always told that a selection happened. A different institute resets the
     * district and enables the district picker; "none" clears institute and district and disables
     * the picker. Picking the current institute again leaves the district as it is.
     */
    private void updateInstitute(InstituteModel instituteModel) {
        boolean instituteNameEqualsNone = (instituteModel == null || instituteModel.name.equals(getResources().getString(R.string.adl_institute_none)));
        mDataFragment.instituteSelected();

        if (!instituteNameEqualsNone && (mPatient.institute == null || !mPatient.institute.id.equals(instituteModel.id))) {
            mPatient.institute = instituteModel;
            mInstituteName.setText(instituteModel.name);
            updateDistrict(null);
            mDistrictLayout.setClickable(true);
        } else if (instituteNameEqualsNone) {
            mPatient.institute = null;
            updateDistrict(null);
            mInstituteName.setText(R.string.adl_institute_none);
            mDistrictLayout.setClickable(false);
        }
    }

    /**
     * Same id handling as onDoctorSelection, leading to updateDistrict.
     */
    public void onDistrictSelection(final Long districtId) {
        if (districtId > 0) {
            try {
                DistrictModel district = mDistrictDao.queryForId(districtId);
                updateDistrict(district);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            updateDistrict(null);
        }
    }

    /**
     * Assigns the district only when its id differs from the current one. Null clears the model
     * and the displayed name; updateInstitute uses this to drop a district that belonged to the
     * previous institute.
     */
    private void updateDistrict(DistrictModel districtModel) {
        if (districtModel != null) {
            if (mPatient.district == null || !mPatient.district.id.equals(districtModel.id)) {
                mPatient.district = districtModel;
                mDistrictName.setText(districtModel.name);
            }
        } else {
            mPatient.district = null;
            mDistrictName.setText("");
        }
    }

    /**
     * Same id handling as the other selection methods, leading to updatePatientProfile.
     */
    public void onPatientProfileSelection(final Long patientProfileId) {
        if (patientProfileId > 0) {
            try {
                PatientProfileModel patientProfile = mPatientProfileDao.queryForId(patientProfileId);
                updatePatientProfile(patientProfile);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            updatePatientProfile(null);
        }
    }

    /**
     * Assigns the profile and its displayed name only when the id differs. Null clears the model
     * reference, and checkPatientModel then treats the profile as missing.
     */
    private void updatePatientProfile(PatientProfileModel patientProfileModel) {
        if (patientProfileModel != null) {
            if (mPatient.patientProfile == null || !mPatient.patientProfile.id.equals(patientProfileModel.id)) {
                mPatient.patientProfile = patientProfileModel;
                mPatientProfileName.setText(patientProfileModel.name);
            }
        } else {
            mPatient.patientProfile = null;
        }
    }
}
