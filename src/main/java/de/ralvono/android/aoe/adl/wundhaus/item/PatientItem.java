/*
 * List row for a patient: the headline holds the first and last name, and the subline holds an
 * address taken from the patient's locations. Both lines are coloured by sync state. The phone
 * number reaches the base row type through getPhoneNumber.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientLocationModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.item_multiline)
public class PatientItem extends AbstractPhoneItem<PatientModel>
{
    public PatientItem(Context context)
    {
        super(context);
    }

    public PatientItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PatientItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public PatientItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    String getPhoneNumber(PatientModel model)
    {
        return model.phone;
    }

    @Override
    public void bind(PatientModel patientModel)
    {
        if (patientModel != null)
        {
            mItemHeadline.setText(patientModel.firstname + " " + patientModel.lastname);
            // Both branches set the colour, so a row bound again to another patient never keeps
            // the previous one's colour.
            if (!patientModel.synced)
            {
                mItemHeadline.setTextColor(getResources().getColor(R.color.adl_not_synced_color));
                mItemSubline.setTextColor(getResources().getColor(R.color.adl_not_synced_color));
            }
            else
            {
                mItemHeadline.setTextColor(getResources().getColor(R.color.adl_default_color));
                mItemSubline.setTextColor(getResources().getColor(R.color.adl_default_color));
            }

            String address = "";

            // Show the first non-deleted physical address
            for (PatientLocationModel locationModel : patientModel.locations)
            {
                // A location qualifies only when deleted is explicitly false and the type is
                // PHYSICAL. A null deleted flag is skipped, and calling equals on the constant
                // copes with a null type. The parts join as "Main 1, 12345 Town", and the break
                // stops at the first match.
                if (locationModel.deleted != null && !locationModel.deleted && PatientLocationModel.LocationType.PHYSICAL.equals(locationModel.type))
                {
                    address += (locationModel.street != null) ? locationModel.street + ", " : "";
                    address += (locationModel.zipcode != null) ? locationModel.zipcode + " " : "";
                    address += (locationModel.city != null) ? locationModel.city : "";
                    break;
                }
            }

            // With no qualifying location the address stays empty, so the subline is cleared
            // instead of keeping an earlier patient's address.
            mItemSubline.setText(address);

            super.bind(patientModel);
        }
    }
}
