/*
 * Binds eight text fields to the matching fields of the doctor model shared through the retained
 * data fragment. The fields are filled once in the session step, and from then on each text change
 * copies the field's full text into the model.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.widget.EditText;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.DoctorEditActivity;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Edits the doctor held by DoctorEditActivity's retained "data" fragment. Every text change is
 * written straight into that shared model; the activity saves it when the screen is left.
 */
@EFragment(R.layout.fragment_doctor_edit)
public class DoctorEditFragment extends AbstractBaseFragment<Session> {
    public static final String TAG = "DoctorEditFragment";

    @ViewById
    EditText mDoctorEditNameEditText;
    @ViewById
    EditText mDoctorEditStreetEditText;
    @ViewById
    EditText mDoctorEditZipcodeEditText;
    @ViewById
    EditText mDoctorEditCityEditText;
    @ViewById
    EditText mDoctorEditPhoneEditText;
    @ViewById
    EditText mDoctorEditFaxEditText;
    @ViewById
    EditText mDoctorEditEmailEditText;
    @ViewById
    EditText mDoctorEditAdditionalEditText;

    @Bean
    Session mSession;

    /**
     * Looked up by tag in onAfterViewsWithSession; null before that.
     */
    DoctorEditActivity.RetainedFragment mDataFragment;

    /**
     * Shared with the retained fragment, not copied. Null until onAfterViewsWithSession, so edits
     * reported before that are dropped by the null checks.
     */
    private DoctorModel mDoctor;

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
        // The superclass step runs first; this fragment needs a session, so it only gets here once
        // one exists.
        super.onAfterViewsWithSession();

        // The activity adds the retained fragment tagged "data" before it adds this fragment.
        mDataFragment = (DoctorEditActivity.RetainedFragment) getActivity().getSupportFragmentManager().findFragmentByTag("data");

        mDoctor = mDataFragment.getDoctor();

        // setText fires the AfterTextChange handlers below while mDoctor is already set, so
        // filling copies each shown value back into the model unchanged.
        fillFields();
    }

    /**
     * Only non-null fields are written, so an untouched field stays null in the model and does
     * not count as a change.
     */
    protected void fillFields() {
        // A null name leaves the field blank and no handler fires, so the model keeps null until
        // the user types.
        if (mDoctor.name != null) {
            mDoctorEditNameEditText.setText(mDoctor.name);
        }

        if (mDoctor.street != null) {
            mDoctorEditStreetEditText.setText(mDoctor.street);
        }

        if (mDoctor.zipcode != null) {
            // The zipcode is kept as text, so a value such as 01067 keeps its leading zero.
            mDoctorEditZipcodeEditText.setText(mDoctor.zipcode);
        }

        if (mDoctor.city != null) {
            mDoctorEditCityEditText.setText(mDoctor.city);
        }

        if (mDoctor.phone != null) {
            mDoctorEditPhoneEditText.setText(mDoctor.phone);
        }

        if (mDoctor.fax != null) {
            mDoctorEditFaxEditText.setText(mDoctor.fax);
        }

        if (mDoctor.email != null) {
            mDoctorEditEmailEditText.setText(mDoctor.email);
        }

        if (mDoctor.additionalSpecification != null) {
            mDoctorEditAdditionalEditText.setText(mDoctor.additionalSpecification);
        }
    }

    /**
     * Fires on every keystroke. Clearing the field stores an empty string, not null, so a cleared
     * name differs from an untouched one.
     */
    @AfterTextChange(R.id.m_doctor_edit_name_edit_text)
    public void onAfterNameChange() {
        if (mDoctor != null) {
            // The model reference is shared, so the retained fragment sees this value at once.
            mDoctor.name = mDoctorEditNameEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_doctor_edit_street_edit_text)
    public void onAfterStreetChange() {
        if (mDoctor != null) {
            mDoctor.street = mDoctorEditStreetEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_doctor_edit_zipcode_edit_text)
    public void onAfterZipcodeChange() {
        if (mDoctor != null) {
            mDoctor.zipcode = mDoctorEditZipcodeEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_doctor_edit_city_edit_text)
    public void onAfterCityChange() {
        if (mDoctor != null) {
            mDoctor.city = mDoctorEditCityEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_doctor_edit_phone_edit_text)
    public void onAfterPhoneChange() {
        if (mDoctor != null) {
            mDoctor.phone = mDoctorEditPhoneEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_doctor_edit_fax_edit_text)
    public void onAfterFaxChange() {
        if (mDoctor != null) {
            // The fax is copied as typed, with no format check.
            mDoctor.fax = mDoctorEditFaxEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_doctor_edit_email_edit_text)
    public void onAfterEmailChange() {
        if (mDoctor != null) {
            mDoctor.email = mDoctorEditEmailEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_doctor_edit_additional_edit_text)
    public void onAfterAdditionalChange() {
        if (mDoctor != null) {
            // Like the other handlers, this writes only into the shared model; nothing is saved
            // here.
            mDoctor.additionalSpecification = mDoctorEditAdditionalEditText.getText().toString();
        }
    }
}
