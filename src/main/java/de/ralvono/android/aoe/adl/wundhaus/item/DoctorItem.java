/*
 * Fills a doctor row with the name as headline, the assembled address as subline and a color that
 * depends on sync state. The base class then adds the dial button for the doctor's phone number.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.item_multiline)
public class DoctorItem extends AbstractPhoneItem<DoctorModel>
{

    public DoctorItem(Context context)
    {
        super(context);
    }

    public DoctorItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DoctorItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public DoctorItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    String getPhoneNumber(DoctorModel model) {
        // Assumes a non-null model; it is reached only through super.bind inside the null check
        // below.
        return model.phone;
    }

    @Override
    public void bind(DoctorModel doctorModel)
    {
        if (doctorModel != null)
        {
            // Both colors are set on every bind so that a reused row never keeps the sync color of
            // an earlier doctor.
            if (!doctorModel.synced)
            {
                mItemHeadline.setTextColor(getResources().getColor(R.color.adl_not_synced_color));
                mItemSubline.setTextColor(getResources().getColor(R.color.adl_not_synced_color));
            }
            else
            {
                mItemHeadline.setTextColor(getResources().getColor(R.color.adl_default_color));
                mItemSubline.setTextColor(getResources().getColor(R.color.adl_default_color));
            }

            mItemHeadline.setText(doctorModel.name);

            String address = "";
            // Each part is added only if it is non-null, together with its separator. For example,
            // street "S", zipcode "Z" and city "C" give "S, Z C". With a null zipcode the result
            // is "S, C", and all three null give "".
            address += doctorModel.street != null ? doctorModel.street + ", " : "";
            address += doctorModel.zipcode != null ? doctorModel.zipcode + " " : "";
            address += doctorModel.city != null ? doctorModel.city : "";
            mItemSubline.setText(address);

            // Called after the texts are set. With a null model neither the texts nor the dial
            // button change.
            super.bind(doctorModel);
        }
    }
}
