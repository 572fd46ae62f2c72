/*
 * Row view for one exudate amount option; it shows the model's name in the single text view of the
 * spinner dropdown layout.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateAmountModel;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * Wundexudat-Menge
 */
@EViewGroup(R.layout.support_simple_spinner_dropdown_item)
public class ExudateAmountItem extends AbstractItem<ExudateAmountModel> {

    /**
     * Bound to the platform's standard text1 id, which the spinner dropdown layout provides.
     */
    @ViewById(android.R.id.text1)
    TextView text1;

    public ExudateAmountItem(Context context) {
        super(context);
    }

    public ExudateAmountItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExudateAmountItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExudateAmountItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void bind(ExudateAmountModel model) {
        // A null model leaves the text from the last bind in place, so a reused row keeps its old
        // label.
        if (model != null) {
            text1.setText(model.name);
        }
    }

}
