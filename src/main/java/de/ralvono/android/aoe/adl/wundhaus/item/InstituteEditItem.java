/*
 * Edit form for one institute: bind fills eight text fields and a type spinner from the model and
 * keeps a reference to it. From then on, each edit is written straight back into that same object.
 * Each text-change handler copies its field's current text into one model field. The spinner
 * handler maps the selected position to the enum constant with the same index. The handlers do
 * nothing until a non-null model has been bound, and the form keeps no copy, so the caller sees
 * edits in the object it passed in.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Spinner;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_institute_edit)
public class InstituteEditItem extends AbstractItem<InstituteModel>
{
    /**
     * The model edited in place; null until the first bind with a non-null model, and kept
     * unchanged by a later bind(null).
     */
    InstituteModel mInstitute;

    @ViewById
    EditText mNameEditText;
    @ViewById
    EditText mStreetEditText;
    @ViewById
    EditText mZipcodeEditText;
    @ViewById
    EditText mCityEditText;
    @ViewById
    EditText mPhoneEditText;
    @ViewById
    EditText mFaxEditText;
    @ViewById
    EditText mEmailEditText;
    @ViewById
    EditText mAdditionalSpecEditText;
    @ViewById
    Spinner mInstituteTypeSpinner;

    public InstituteEditItem(Context context)
    {
        super(context);
    }

    public InstituteEditItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public InstituteEditItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public InstituteEditItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Fires after every change to the name field, including the setText calls in fillFields, so it
     * also runs while the form is being filled.
     */
    @AfterTextChange(R.id.m_name_edit_text)
    public void onAfterNameEditTextChange()
    {
        if (mInstitute != null)
        {
            mInstitute.name = mNameEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_street_edit_text)
    public void onAfterStreetEditTextChange()
    {
        if (mInstitute != null)
        {
            mInstitute.street = mStreetEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_zipcode_edit_text)
    public void onAfterZipcodeEditTextChange()
    {
        if (mInstitute != null)
        {
            mInstitute.zipcode = mZipcodeEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_city_edit_text)
    public void onAfterCityEditTextChange()
    {
        if (mInstitute != null)
        {
            mInstitute.city = mCityEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_phone_edit_text)
    public void onAfterPhoneEditTextChange()
    {
        if (mInstitute != null)
        {
            mInstitute.phone = mPhoneEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_fax_edit_text)
    public void onAfterFaxEditTextChange()
    {
        if (mInstitute != null)
        {
            mInstitute.fax = mFaxEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_email_edit_text)
    public void onAfterEmailEditTextChange()
    {
        if (mInstitute != null)
        {
            mInstitute.email = mEmailEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_additional_spec_edit_text)
    public void onAfterAdditionalSpecEditTextChange()
    {
        if (mInstitute != null)
        {
            mInstitute.additionalSpecification = mAdditionalSpecEditText.getText().toString();
        }
    }

    /**
     * The position indexes InstituteType.values(), so the spinner entries must follow enum
     * declaration order; the entry at position 2 stores the third declared constant. A position
     * past the last constant throws ArrayIndexOutOfBoundsException. The selected flag is not read.
     */
    @ItemSelect(R.id.m_institute_type_spinner)
    public void onInstituteTypeSelect(boolean selected, int position)
    {
        if (mInstitute != null)
        {
            mInstitute.type = InstituteModel.InstituteType.values()[position];
        }
    }

    @Override
    public void bind(InstituteModel instituteModel)
    {
        if (instituteModel != null)
        {
            // The model is stored before the fields are filled, so the text handlers fired by
            // setText write each value back into this model and not into an earlier one.
            mInstitute = instituteModel;
            fillFields();
        }
    }

    /**
     * A null text field clears its view and stays null in the model. A null type leaves the
     * spinner at whatever it already showed.
     */
    private void fillFields()
    {
        if (mInstitute.name != null)
        {
            mNameEditText.setText(mInstitute.name);
        }
        else
        {
            mNameEditText.setText(null);
            // setText(null) shows empty text, and the name handler then stores an empty string;
            // this assignment puts the null back after it, and each field below repeats the same
            // step.
            mInstitute.name = null;
        }
        if (mInstitute.street != null)
        {
            mStreetEditText.setText(mInstitute.street);
        }
        else
        {
            mStreetEditText.setText(null);
            mInstitute.street = null;
        }
        if (mInstitute.zipcode != null)
        {
            mZipcodeEditText.setText(mInstitute.zipcode);
        }
        else
        {
            mZipcodeEditText.setText(null);
            mInstitute.zipcode = null;
        }
        if (mInstitute.city != null)
        {
            mCityEditText.setText(mInstitute.city);
        }
        else
        {
            mCityEditText.setText(null);
            mInstitute.city = null;
        }
        if (mInstitute.phone != null)
        {
            mPhoneEditText.setText(mInstitute.phone);
        }
        else
        {
            mPhoneEditText.setText(null);
            mInstitute.phone = null;
        }
        if (mInstitute.fax != null)
        {
            mFaxEditText.setText(mInstitute.fax);
        }
        else
        {
            mFaxEditText.setText(null);
            mInstitute.fax = null;
        }
        if (mInstitute.email != null)
        {
            mEmailEditText.setText(mInstitute.email);
        }
        else
        {
            mEmailEditText.setText(null);
            mInstitute.email = null;
        }
        if (mInstitute.additionalSpecification != null)
        {
            mAdditionalSpecEditText.setText(mInstitute.additionalSpecification);
        }
        else
        {
            mAdditionalSpecEditText.setText(null);
            mInstitute.additionalSpecification = null;
        }
        if (mInstitute.type != null)
        {
            // valueOf on the type's own toString maps it back to its constant, which needs
            // toString to return the constant name, otherwise it throws IllegalArgumentException.
            // The ordinal then selects the spinner row with the same index that
            // onInstituteTypeSelect reads back.
            mInstituteTypeSpinner.setSelection(InstituteModel.InstituteType.valueOf(mInstitute.type.toString()).ordinal());
        }
    }
}
