/*
 * Builds the multiline list row for a doctor entry by inflating its layout into itself and then
 * filling the headline, subline and button fields of DoctorItem. Each constructor registers the
 * instance as a listener on its own notifier. onFinishInflate inflates the layout once and fires
 * that notifier, which runs onViewChanged to look up the child views. The static build methods run
 * a constructor and onFinishInflate together, so a view created from code comes back with its
 * fields already set.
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

public final class DoctorItem_ extends DoctorItem
        implements HasViews, OnViewChangedListener {

    /**
     * Guards onFinishInflate so the layout is added only once, even when both build and the
     * framework call it.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DoctorItem_(Context context) {
        super(context);
        init_();
    }

    public DoctorItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public DoctorItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public DoctorItem_(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init_();
    }

    /**
     * The framework calls onFinishInflate only after inflating a view from XML, so a view created
     * in code has it called here instead.
     */
    public static DoctorItem build(Context context) {
        DoctorItem_ instance_ = new DoctorItem_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as the root attaches the layout's children directly to this view, so
            // the id lookups in onViewChanged find them here.
            inflate(getContext(), R.layout.item_multiline, this);
            // Must come after inflate, because onViewChanged searches the children that were just
            // added.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier current for a moment so that the registration below lands
        // on it and not on another view's notifier; the previous notifier is restored right after.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a view of a different type fails only where the caller assigns the
        // result.
        return (T) findViewById(id);
    }

    public static DoctorItem build(Context context, AttributeSet attrs) {
        DoctorItem_ instance_ = new DoctorItem_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static DoctorItem build(Context context, AttributeSet attrs, int defStyle) {
        DoctorItem_ instance_ = new DoctorItem_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    public static DoctorItem build(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        DoctorItem_ instance_ = new DoctorItem_(context, attrs, defStyle, defStyleRes);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id that is absent from the layout leaves its field null.
        mItemHeadline = (TextView) hasViews.internalFindViewById(R.id.m_item_headline);
        mItemSubline = (TextView) hasViews.internalFindViewById(R.id.m_item_subline);
        mItemButton = (ImageButton) hasViews.internalFindViewById(R.id.m_item_button);
    }

}
