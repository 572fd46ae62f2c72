/*
 * Prepares ExudateColorItem by adding the spinner dropdown layout to the view once and then
 * finding its text1 view. Each constructor registers the instance on its own notifier.
 * onFinishInflate inflates the layout and fires that notifier, which runs onViewChanged to set the
 * field. The build methods chain both steps, so callers creating the view in code get it ready for
 * bind.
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

public final class ExudateColorItem_ extends ExudateColorItem
        implements HasViews, OnViewChangedListener {

    /**
     * Ensures the layout is inflated only on the first onFinishInflate call.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ExudateColorItem_(Context context) {
        super(context);
        init_();
    }

    public ExudateColorItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ExudateColorItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public ExudateColorItem_(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init_();
    }

    /**
     * The framework skips onFinishInflate for views created in code, so build calls it.
     */
    public static ExudateColorItem build(Context context) {
        ExudateColorItem_ instance_ = new ExudateColorItem_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflating into this view makes text1 one of its own children.
            inflate(getContext(), R.layout.support_simple_spinner_dropdown_item, this);
            // Has to run after inflate, because the lookup in onViewChanged needs the new
            // children.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Switches to this instance's notifier just long enough to register, then puts back the
        // previous notifier.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a view of another type throws where the caller stores it.
        return (T) findViewById(id);
    }

    public static ExudateColorItem build(Context context, AttributeSet attrs) {
        ExudateColorItem_ instance_ = new ExudateColorItem_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static ExudateColorItem build(Context context, AttributeSet attrs, int defStyle) {
        ExudateColorItem_ instance_ = new ExudateColorItem_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    public static ExudateColorItem build(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        ExudateColorItem_ instance_ = new ExudateColorItem_(context, attrs, defStyle, defStyleRes);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Left null if the layout holds no view with this id.
        text1 = (TextView) hasViews.internalFindViewById(android.R.id.text1);
    }

}
