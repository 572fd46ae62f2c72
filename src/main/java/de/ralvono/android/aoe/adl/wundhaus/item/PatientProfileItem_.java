/*
 * Concrete PatientProfileItem that inflates item_multiline into itself and assigns mItemHeadline
 * and mItemSubline from it. Construction only registers the instance as a listener on a private
 * notifier. The layout is inflated and the fields assigned when onFinishInflate runs, which
 * notifies that listener and so reaches onViewChanged. The build methods bundle construction with
 * that call, so the objects they return are ready for bind.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PatientProfileItem_
    extends PatientProfileItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating twice. Without it, every extra onFinishInflate call would attach
     * another copy of the layout and rebind the fields to the first matching views.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public PatientProfileItem_(Context context) {
        super(context);
        init_();
    }

    public PatientProfileItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public PatientProfileItem_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public PatientProfileItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static PatientProfileItem build(Context context) {
        PatientProfileItem_ instance = new PatientProfileItem_(context);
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
        // The static register call attaches to the current global notifier, hence the swap in and
        // back out around it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Unchecked cast: a view whose type does not match the caller's target fails with
     * ClassCastException at the assignment, and an id absent from the layout yields null.
     */
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static PatientProfileItem build(Context context, AttributeSet attrs) {
        PatientProfileItem_ instance = new PatientProfileItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static PatientProfileItem build(Context context, AttributeSet attrs, int defStyleAttr) {
        PatientProfileItem_ instance = new PatientProfileItem_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static PatientProfileItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        PatientProfileItem_ instance = new PatientProfileItem_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    public void onViewChanged(HasViews hasViews) {
        mItemHeadline = ((TextView) hasViews.internalFindViewById(R.id.m_item_headline));
        mItemSubline = ((TextView) hasViews.internalFindViewById(R.id.m_item_subline));
    }

}
