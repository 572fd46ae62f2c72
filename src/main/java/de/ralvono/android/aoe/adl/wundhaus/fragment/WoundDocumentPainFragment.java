/*
 * One page of the wound document editor, with two spinners for pain quality and pain quantity.
 * Both are bound to the document model held by the activity's retained "data" fragment. Once views
 * and session are ready, the stored values are selected in the spinners. Each later selection
 * writes the matching enum constant back into that shared model, and a finished document gets its
 * spinners disabled.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.widget.Spinner;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.WoundDocumentEditActivity;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_wound_page_4)
public class WoundDocumentPainFragment extends AbstractBaseFragment<Session> {

    /**
     * The session instance for this fragment.
     */
    @Bean
    Session mSession;

    /**
     * The spinner to choose the quality of the pain.
     */
    @ViewById
    Spinner mWoundPainQualitySpinner;

    /**
     * The spinner to choose the quantity of the pain.
     */
    @ViewById
    Spinner mWoundPainQuantitySpinner;

    /**
     * Retained fragment found by the tag "data" in onAfterViewsWithSession.
     */
    WoundDocumentEditActivity.RetainedFragment mDataFragment;

    /**
     * Shared document model. It is null until onAfterViewsWithSession, so selection events before
     * then are ignored.
     */
    WoundDocumentModel mDocument;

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

        mDataFragment = (WoundDocumentEditActivity.RetainedFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag("data");

        mDocument = mDataFragment.getDocumentModel();

        if(mDocument.painQuality != null) {
            // The spinner position equals the enum ordinal, so the spinner entries must follow the
            // enum's declaration order. For example, the third constant, ordinal 2, selects
            // position 2.
            mWoundPainQualitySpinner.setSelection(WoundDocumentModel.PainQuality.valueOf(mDocument.painQuality.toString()).ordinal());
        }

        if(mDocument.painQuantity != null) {
            mWoundPainQuantitySpinner.setSelection(WoundDocumentModel.PainQuantity.valueOf(mDocument.painQuantity.toString()).ordinal());
        }

        // finished is a Boolean, and null counts as not finished.
        if(mDocument.finished != null && mDocument.finished) {
            this.disableFields();
        }
    }

    @ItemSelect(R.id.m_wound_pain_quality_spinner)
    public void onPainQualitySelect(boolean selected, int selectedItemPosition) {
        if(mDocument != null) {
            // The reverse mapping: position n picks values()[n], so a position past the last
            // constant throws.
            mDocument.painQuality = WoundDocumentModel.PainQuality.values()[selectedItemPosition];
        }
    }

    @ItemSelect(R.id.m_wound_pain_quantity_spinner)
    public void onPainQuantitySelect(boolean selected, int selectedItemPosition) {
        if(mDocument != null) {
            mDocument.painQuantity = WoundDocumentModel.PainQuantity.values()[selectedItemPosition];
        }
    }

    public void disableFields() {
        // Does nothing before the views are bound.
        if (mWoundPainQualitySpinner != null) {
            mWoundPainQualitySpinner.setEnabled(false);
            mWoundPainQuantitySpinner.setEnabled(false);
        }
    }
}
