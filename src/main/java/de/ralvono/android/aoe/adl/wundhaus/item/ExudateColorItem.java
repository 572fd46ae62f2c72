/*
 * Row view for one exudate colour option; it puts the model's name into the text1 view of the
 * spinner dropdown layout.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateColorModel;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * Wundexudat-Farbe
 */
@EViewGroup(R.layout.support_simple_spinner_dropdown_item)
public class ExudateColorItem extends AbstractItem<ExudateColorModel> {

    /**
     * Uses the platform's text1 id, which is the only text view in that dropdown layout.
     */
    @ViewById(android.R.id.text1)
    TextView text1;

    public ExudateColorItem(Context context) {
        super(context);
    }

    public ExudateColorItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExudateColorItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExudateColorItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void bind(ExudateColorModel model) {
        // With a null model nothing is written, so the row keeps its previous text.
        if (model != null) {
            text1.setText(model.name);
        }
    }
}
