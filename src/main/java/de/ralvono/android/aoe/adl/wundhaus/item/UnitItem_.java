/*
 * Concrete UnitItem that inflates support_simple_spinner_dropdown_item into itself and assigns
 * text1. Each constructor hooks the view onto a private notifier in init_. The first
 * onFinishInflate inflates the layout and fires the notifier, which calls onViewChanged for the
 * lookup. Use a build method when creating rows in code, since it performs that onFinishInflate
 * call.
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

public final class UnitItem_
    extends UnitItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps the layout from being inflated more than once per instance.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public UnitItem_(Context context) {
        super(context);
        init_();
    }

    public UnitItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public UnitItem_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public UnitItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static UnitItem build(Context context) {
        UnitItem_ instance = new UnitItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.support_simple_spinner_dropdown_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Registration targets the static current notifier, so that notifier is temporarily replaced
     * by this instance's notifier and then restored.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Casts without checking: a wrong target type throws ClassCastException in the caller, and an
     * unknown id returns null.
     */
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static UnitItem build(Context context, AttributeSet attrs) {
        UnitItem_ instance = new UnitItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static UnitItem build(Context context, AttributeSet attrs, int defStyleAttr) {
        UnitItem_ instance = new UnitItem_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static UnitItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        UnitItem_ instance = new UnitItem_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * The id comes from the platform's android.R, not the app's R, because the dropdown layout
     * tags its text view with android.R.id.text1.
     */
    public void onViewChanged(HasViews hasViews) {
        text1 = ((TextView) hasViews.internalFindViewById(android.R.id.text1));
    }

}
