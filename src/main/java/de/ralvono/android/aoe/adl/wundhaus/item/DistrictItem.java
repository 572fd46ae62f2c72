/*
 * Shows a district's name in the text view of the support library's spinner dropdown layout, for
 * use as a spinner row.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.support_simple_spinner_dropdown_item)
public class DistrictItem extends AbstractItem<DistrictModel>
{
    /**
     * Found by the platform id text1, which that dropdown layout uses for its text.
     */
    @ViewById(android.R.id.text1) TextView text1;

    public DistrictItem(Context context)
    {
        super(context);
    }

    public DistrictItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DistrictItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public DistrictItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void bind(DistrictModel districtModel)
    {
        // A null model leaves the old text on a reused row; otherwise the name is set unchanged.
        if (districtModel != null)
        {
            text1.setText(districtModel.name);
        }
    }
}
