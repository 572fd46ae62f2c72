/*
 * Row view for one exudate smell option; it shows the model's name in the text1 view of the
 * spinner dropdown layout.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateSmellModel;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * Wundexudat-Geruch
 */
@EViewGroup(R.layout.support_simple_spinner_dropdown_item)
public class ExudateSmellItem extends AbstractItem<ExudateSmellModel> {

    /**
     * Looked up by the platform's text1 id, as provided by the dropdown layout.
     */
    @ViewById(android.R.id.text1)
    TextView text1;

    public ExudateSmellItem(Context context) {
        super(context);
    }

    public ExudateSmellItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExudateSmellItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExudateSmellItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void bind(ExudateSmellModel model) {
        // A null model writes nothing, leaving whatever text an earlier bind set.
        if (model != null) {
            text1.setText(model.name);
        }
    }

}
