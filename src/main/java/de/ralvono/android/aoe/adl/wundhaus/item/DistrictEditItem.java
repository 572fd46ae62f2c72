/*
 * Shows a district name in a row with one action button, whose icon depends on the row's position.
 * A click on the button is passed to an optional delete listener. bindPosition shows a plus icon
 * on the last row and a minus icon on every other row.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

import de.ralvono.android.aoe.adapter.PositionBind;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_edit)
public class DistrictEditItem extends AbstractItem<DistrictModel> implements PositionBind {

    public interface OnDeleteClickListener
    {
        void onDeleteClicked();
    }


    /**
     * Filled by view lookup after inflation, and null before that.
     */
    @ViewById TextView mText;
    @ViewById ImageButton mButton;

    /**
     * Optional; when null, button clicks do nothing.
     */
    OnDeleteClickListener mOnDeleteClickListener;

    public DistrictEditItem(Context context) {
        super(context);
    }

    public DistrictEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DistrictEditItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DistrictEditItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Click
    public void mButtonClicked()
    {
        if (mOnDeleteClickListener != null)
        {
            mOnDeleteClickListener.onDeleteClicked();
        }
    }

    @Override
    public void bind(DistrictModel districtModel)
    {
        // A null model leaves the previous text in place, so a reused row keeps the old name.
        if (districtModel != null)
        {
            mText.setText(districtModel.name);
        }
    }

    @Override
    public void updateView() {
        super.updateView();
        // The button is disabled after each superclass update and stays that way unless other code
        // enables it again.
        mButton.setEnabled(false);
    }

    /**
     * Only one listener is held. A new call replaces the old one, and passing null clears it.
     */
    public void setOnDeleteClickListener(OnDeleteClickListener listener)
    {
        mOnDeleteClickListener = listener;
    }

    @Override
    public void bindPosition(int position, int firstPosition, int lastPostion) {
        // Only the last position gets the plus icon. For example, with rows 0 to 2 and lastPostion
        // 2, rows 0 and 1 show minus and row 2 shows plus.
        if (position == lastPostion)
        {
            mButton.setImageResource(R.drawable.ic_plus_green);
        }
        else
        {
            mButton.setImageResource(R.drawable.ic_minus);
        }
    }
}
