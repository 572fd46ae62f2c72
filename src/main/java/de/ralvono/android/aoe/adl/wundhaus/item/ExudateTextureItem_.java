/*
 * Concrete spinner-row view that inflates the dropdown layout into itself and stores the layout's
 * text view in the inherited field that bind writes to. Each constructor registers the instance
 * with its own notifier. Inflation then fires that notifier, which calls onViewChanged to look up
 * the view. Inflation happens in onFinishInflate, which the framework calls after XML inflation
 * and each static build method calls directly. Rows created in code should come from build, since
 * a bare constructor leaves the layout uninflated and text1 null.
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

public final class ExudateTextureItem_ extends ExudateTextureItem
        implements HasViews, OnViewChangedListener {

    /**
     * Keeps the layout from being inflated twice when both a build method and the framework reach
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ExudateTextureItem_(Context context) {
        super(context);
        init_();
    }

    public ExudateTextureItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ExudateTextureItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public ExudateTextureItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    /**
     * Views made in code get no framework onFinishInflate call, so build calls it to inflate the
     * layout and wire text1 before returning.
     */
    public static ExudateTextureItem build(Context context) {
        ExudateTextureItem_ instance_ = new ExudateTextureItem_(context);
        instance_.onFinishInflate();
        return instance_;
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
     * Puts this instance's notifier into the static slot only long enough to register itself, then
     * restores the previous notifier so other views under construction keep theirs.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static ExudateTextureItem build(Context context, AttributeSet attrs) {
        ExudateTextureItem_ instance_ = new ExudateTextureItem_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static ExudateTextureItem build(Context context, AttributeSet attrs, int defStyle) {
        ExudateTextureItem_ instance_ = new ExudateTextureItem_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    public static ExudateTextureItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        ExudateTextureItem_ instance_ = new ExudateTextureItem_(context, attrs, defStyleAttr, defStyleRes);
        instance_.onFinishInflate();
        return instance_;
    }

    /**
     * Looks the view up by the platform id text1, the id the dropdown layout gives its text view;
     * a layout without that id leaves text1 null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        text1 = hasViews.internalFindViewById(android.R.id.text1);
    }
}
