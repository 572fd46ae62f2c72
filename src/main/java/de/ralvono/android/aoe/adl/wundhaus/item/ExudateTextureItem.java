/*
 * Shows one exudate texture as a single line of text in a spinner dropdown row, by writing the
 * model's name into the row's text view.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateTextureModel;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.support_simple_spinner_dropdown_item)
public class ExudateTextureItem extends AbstractItem<ExudateTextureModel>
{
    /**
     * Assigned by the subclass once its layout is inflated, and null until then, so bind must not
     * run before the row is built.
     */
    @ViewById
    TextView text1;

    public ExudateTextureItem(Context context)
    {
        super(context);
    }

    public ExudateTextureItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ExudateTextureItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public ExudateTextureItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void bind(ExudateTextureModel exudateTextureModel)
    {
        // A null model leaves the text unchanged, so a reused row keeps the name it showed before.
        if (exudateTextureModel != null)
        {
            text1.setText(exudateTextureModel.name);
        }
    }
}
