/*
 * Prepares ExudateSmellItem by inflating the spinner dropdown layout into the view a single time
 * and then locating its text1 view. Each constructor registers the instance on its own notifier.
 * onFinishInflate inflates the layout and fires that notifier, which triggers onViewChanged. The
 * build methods do both, so a view made in code can be bound straight away.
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

public final class ExudateSmellItem_ extends ExudateSmellItem
        implements HasViews, OnViewChangedListener {

    /**
     * Skips inflation on any onFinishInflate call after the first.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ExudateSmellItem_(Context context) {
        super(context);
        init_();
    }

    public ExudateSmellItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ExudateSmellItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public ExudateSmellItem_(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init_();
    }

    /**
     * build calls onFinishInflate itself, since the framework does not for views made in code.
     */
    public static ExudateSmellItem build(Context context) {
        ExudateSmellItem_ instance_ = new ExudateSmellItem_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Attaches the layout's children to this view, where the text1 lookup then searches.
            inflate(getContext(), R.layout.support_simple_spinner_dropdown_item, this);
            // Placed after inflate so that onViewChanged finds the freshly added text1.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This notifier is current only during the registration; the earlier one is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a mismatched type surfaces as an exception at the caller's assignment.
        return (T) findViewById(id);
    }

    public static ExudateSmellItem build(Context context, AttributeSet attrs) {
        ExudateSmellItem_ instance_ = new ExudateSmellItem_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static ExudateSmellItem build(Context context, AttributeSet attrs, int defStyle) {
        ExudateSmellItem_ instance_ = new ExudateSmellItem_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    public static ExudateSmellItem build(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        ExudateSmellItem_ instance_ = new ExudateSmellItem_(context, attrs, defStyle, defStyleRes);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Remains null if no text1 view exists in the layout.
        text1 = (TextView) hasViews.internalFindViewById(android.R.id.text1);
    }

}
