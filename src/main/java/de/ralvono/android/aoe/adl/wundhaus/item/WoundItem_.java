/*
 * A concrete WoundItem view that inflates its layout once and then binds the text1 field through
 * an OnViewChangedNotifier owned by each instance. Every constructor registers the instance as a
 * listener on that notifier. onFinishInflate inflates the layout into this view, fires the
 * notifier so onViewChanged can look up text1, and then calls the superclass hook. The static
 * build methods construct an instance and call onFinishInflate right away, for views created in
 * code rather than from XML.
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

public final class WoundItem_
        extends WoundItem
        implements HasViews, OnViewChangedListener {

    /**
     * Guards onFinishInflate against repeated calls, so the layout is never inflated twice into
     * the same view and text1 is bound only once.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Owned by this instance. init_ registers the view with it, and onFinishInflate fires it after
     * inflation.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public WoundItem_(Context context) {
        super(context);
        init_();
    }

    public WoundItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public WoundItem_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public WoundItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    /**
     * Calls onFinishInflate before returning, because a bare constructor leaves text1 null until
     * that hook runs. The other build overloads follow the same pattern.
     */
    public static WoundItem build(Context context) {
        WoundItem_ instance = new WoundItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as the root adds the inflated children to this view, so findViewById
            // can reach them afterwards.
            inflate(getContext(), R.layout.support_simple_spinner_dropdown_item, this);
            // Must come after inflation, because onViewChanged looks up a child view that exists
            // only from this point on.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The superclass hook runs only after text1 has been bound.
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier the current static one just long enough to register the
        // view with it. It then restores the previous notifier, so that notifier's own
        // registrations are left untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
                .replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lets listeners such as onViewChanged search this view's hierarchy through the HasViews
        // interface.
        return (T) findViewById(id);
    }

    public static WoundItem build(Context context, AttributeSet attrs) {
        WoundItem_ instance = new WoundItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static WoundItem build(Context context, AttributeSet attrs, int defStyleAttr) {
        WoundItem_ instance = new WoundItem_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static WoundItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        WoundItem_ instance = new WoundItem_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Takes the android.R.id.text1 child from the inflated layout. If no such child exists,
        // findViewById returns null and text1 stays null.
        text1 = (TextView) hasViews.internalFindViewById(android.R.id.text1);
    }

}
