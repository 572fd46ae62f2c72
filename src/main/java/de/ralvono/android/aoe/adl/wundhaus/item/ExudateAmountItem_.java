/*
 * Prepares ExudateAmountItem by inflating the spinner dropdown layout into the view once and then
 * looking up its text1 view. Each constructor registers the instance on its own notifier.
 * onFinishInflate inflates the layout and fires that notifier, which runs onViewChanged. The build
 * methods call both, so a view made in code is ready to bind.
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

public final class ExudateAmountItem_ extends ExudateAmountItem
        implements HasViews, OnViewChangedListener {

    /**
     * Makes repeated onFinishInflate calls skip inflation and the view lookup.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ExudateAmountItem_(Context context) {
        super(context);
        init_();
    }

    public ExudateAmountItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ExudateAmountItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public ExudateAmountItem_(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init_();
    }

    /**
     * Calls onFinishInflate directly, because the framework does so only for views inflated from
     * XML.
     */
    public static ExudateAmountItem build(Context context) {
        ExudateAmountItem_ instance_ = new ExudateAmountItem_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // The layout's children are added to this view, so text1 is found here.
            inflate(getContext(), R.layout.support_simple_spinner_dropdown_item, this);
            // Must follow inflate, since onViewChanged looks up the children that were just added.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this notifier current only for the registration, then restores the one that was
        // current before.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a different view type fails where the result is assigned.
        return (T) findViewById(id);
    }

    public static ExudateAmountItem build(Context context, AttributeSet attrs) {
        ExudateAmountItem_ instance_ = new ExudateAmountItem_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static ExudateAmountItem build(Context context, AttributeSet attrs, int defStyle) {
        ExudateAmountItem_ instance_ = new ExudateAmountItem_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    public static ExudateAmountItem build(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        ExudateAmountItem_ instance_ = new ExudateAmountItem_(context, attrs, defStyle, defStyleRes);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Stays null if the layout has no text1 view.
        text1 = (TextView) hasViews.internalFindViewById(android.R.id.text1);
    }

}
