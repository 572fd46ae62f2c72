/*
 * List item that shows a patient profile in the two-line item_multiline layout, with the headline
 * and subline text views filled from matching ids once the view is inflated. bind writes the
 * profile name into the headline and leaves the subline alone.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientProfileModel;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_multiline)
public class PatientProfileItem extends AbstractItem<PatientProfileModel> {

    @ViewById
    TextView mItemHeadline;

    @ViewById
    TextView mItemSubline;


    public PatientProfileItem(Context context) {
        super(context);
    }

    public PatientProfileItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PatientProfileItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PatientProfileItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * <p>Bind a model to the item</p>
     *
     * @param patientProfileModel a model
     */
    public void bind(PatientProfileModel patientProfileModel) {
        // A null model changes nothing, so text from an earlier bind stays visible. The views must
        // already be bound, or mItemHeadline is null here.
        if (patientProfileModel != null) {
            mItemHeadline.setText(patientProfileModel.name);
        }
    }
}
