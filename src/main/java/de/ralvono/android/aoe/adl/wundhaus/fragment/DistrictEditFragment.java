package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.widget.EditText;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.DistrictEditActivity;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Edits the district held by DistrictEditActivity's retained "data" fragment. Every text change is
 * written straight into that shared model; the activity saves it when the screen is left.
 */
@EFragment(R.layout.fragment_district_edit)
public class DistrictEditFragment extends AbstractBaseFragment<Session> {
    public static final String TAG = "DistrictEditFragment";

    @ViewById
    EditText mDistrictEditNameEditText;
    @ViewById
    EditText mDistrictEditPhoneEditText;
    @ViewById
    EditText mDistrictEditFaxEditText;
    @ViewById
    EditText mDistrictEditEmailEditText;
    @ViewById
    EditText mDistrictEditAdditionalEditText;

    @Bean
    Session mSession;

    DistrictEditActivity.RetainedFragment mDataFragment;

    /**
     * Shared with the retained fragment, not copied. Null until onAfterViewsWithSession, so edits
     * reported before that are dropped by the null checks.
     */
    private DistrictModel mDistrict;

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
        super.onAfterViewsWithSession();

        // The activity adds the retained fragment tagged "data" before it adds this fragment.
        mDataFragment = (DistrictEditActivity.RetainedFragment) getActivity().getSupportFragmentManager().findFragmentByTag("data");

        mDistrict = mDataFragment.getDistrict();

        fillFields();
    }

    /**
     * Only non-null fields are written, so an untouched field stays null in the model and does
     * not count as a change.
     */
    protected void fillFields() {
        if (mDistrict.name != null) {
            mDistrictEditNameEditText.setText(mDistrict.name);
        }

        if (mDistrict.phone != null) {
            mDistrictEditPhoneEditText.setText(mDistrict.phone);
        }

        if (mDistrict.fax != null) {
            mDistrictEditFaxEditText.setText(mDistrict.fax);
        }

        if (mDistrict.email != null) {
            mDistrictEditEmailEditText.setText(mDistrict.email);
        }

        if (mDistrict.additionalSpecification != null) {
            mDistrictEditAdditionalEditText.setText(mDistrict.additionalSpecification);
        }
    }

    @AfterTextChange(R.id.m_district_edit_name_edit_text)
    public void onAfterNameChange() {
        if (mDistrict != null) {
            mDistrict.name = mDistrictEditNameEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_district_edit_phone_edit_text)
    public void onAfterPhoneChange() {
        if (mDistrict != null) {
            mDistrict.phone = mDistrictEditPhoneEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_district_edit_fax_edit_text)
    public void onAfterFaxChange() {
        if (mDistrict != null) {
            mDistrict.fax = mDistrictEditFaxEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_district_edit_email_edit_text)
    public void onAfterEmailChange() {
        if (mDistrict != null) {
            mDistrict.email = mDistrictEditEmailEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_district_edit_additional_edit_text)
    public void onAfterAdditionalChange() {
        if (mDistrict != null) {
            mDistrict.additionalSpecification = mDistrictEditAdditionalEditText.getText().toString();
        }
    }
}
