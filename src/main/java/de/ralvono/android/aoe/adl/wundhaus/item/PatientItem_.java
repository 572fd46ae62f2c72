/*
 * Subclass of PatientItem that builds its view tree from the item_multiline layout and fills the
 * headline, subline and button fields. Each constructor registers the instance with its own
 * notifier through init_. onFinishInflate then inflates the layout once and fires that notifier,
 * which calls onViewChanged to look the views up via internalFindViewById. Views created in code
 * should go through a build method, since those call onFinishInflate themselves. Until it has run,
 * the three view fields stay unset.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PatientItem_
    extends PatientItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Makes onFinishInflate idempotent, so inflation and field lookup happen at most once per
     * instance even if it is called repeatedly. A second inflate would append another copy of the
     * layout's children.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public PatientItem_(Context context) {
        super(context);
        init_();
    }

    public PatientItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public PatientItem_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public PatientItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static PatientItem build(Context context) {
        PatientItem_ instance = new PatientItem_(context);
        // Views made in code get no onFinishInflate from the framework, so build triggers
        // inflation and field binding before handing the instance out.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.item_multiline, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to whichever notifier is current in the static slot. So this
        // instance's notifier is swapped in and used, and then the previous one is restored so
        // other views under construction keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static PatientItem build(Context context, AttributeSet attrs) {
        PatientItem_ instance = new PatientItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static PatientItem build(Context context, AttributeSet attrs, int defStyleAttr) {
        PatientItem_ instance = new PatientItem_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static PatientItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        PatientItem_ instance = new PatientItem_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    public void onViewChanged(HasViews hasViews) {
        mItemHeadline = ((TextView) hasViews.internalFindViewById(R.id.m_item_headline));
        mItemSubline = ((TextView) hasViews.internalFindViewById(R.id.m_item_subline));
        mItemButton = ((ImageButton) hasViews.internalFindViewById(R.id.m_item_button));
    }

}
