/*
 * Common base for item views: a LinearLayout that binds a model of type T and can be asked to
 * refresh its display, with the standard view constructors so it can be inflated from XML.
 */
package de.ralvono.android.aoe.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import de.ralvono.android.aoe.adapter.ModelBind;
import de.ralvono.android.aoe.adapter.ModelUpdateView;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup
public abstract class AbstractItem<T> extends LinearLayout implements ModelBind<T>, ModelUpdateView
{
    public AbstractItem(Context context)
    {
        super(context);
    }

    public AbstractItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AbstractItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API level 21.
     */
    @TargetApi(21)
    public AbstractItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void updateView()
    {
    }
}
