/*
 * List row for an institute: the headline shows the name and the subline a one-line address, and
 * both lines take a colour that shows whether the institute is synced. The phone number reaches
 * the base row type through getPhoneNumber.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.item_multiline)
public class InstituteItem extends AbstractPhoneItem<InstituteModel>
{
    public InstituteItem(Context context)
    {
        super(context);
    }

    public InstituteItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public InstituteItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public InstituteItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    String getPhoneNumber(InstituteModel model)
    {
        return model.phone;
    }

    @Override
    public void bind(InstituteModel instituteModel)
    {
        if (instituteModel != null)
        {
            // Both branches set the colour, so a row bound again to another institute never keeps
            // the previous one's colour.
            if (!instituteModel.synced)
            {
                mItemHeadline.setTextColor(getResources().getColor(R.color.adl_not_synced_color));
                mItemSubline.setTextColor(getResources().getColor(R.color.adl_not_synced_color));
            }
            else
            {
                mItemHeadline.setTextColor(getResources().getColor(R.color.adl_default_color));
                mItemSubline.setTextColor(getResources().getColor(R.color.adl_default_color));
            }

            mItemHeadline.setText(instituteModel.name);

            // Each present part brings its own separator: street, zipcode and city give "Main 1,
            // 12345 Town". With no city it is "Main 1, 12345 " with a trailing space, and with no
            // parts the subline is empty.
            String address = "";

            address += (instituteModel.street != null) ? instituteModel.street + ", " : "";
            address += (instituteModel.zipcode != null) ? instituteModel.zipcode + " " : "";
            address += (instituteModel.city != null) ? instituteModel.city : "";

            mItemSubline.setText(address);

            super.bind(instituteModel);
        }
    }
}
