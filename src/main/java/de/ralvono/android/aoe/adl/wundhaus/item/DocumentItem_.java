/*
 * Sets DocumentItem up for use: it supplies the session, inflates the document row layout into the
 * view once, and then looks up the headline, date and delete button views. Each constructor
 * registers the instance on its own notifier and fills mSession. onFinishInflate inflates the
 * layout and fires the notifier, which calls onViewChanged. The build methods construct the view
 * and call onFinishInflate at once, for views made in code.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DocumentItem_ extends DocumentItem
        implements HasViews, OnViewChangedListener {

    /**
     * Prevents a second inflation when build and the framework both call onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DocumentItem_(Context context) {
        super(context);
        init_();
    }

    public DocumentItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public DocumentItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public DocumentItem_(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init_();
    }

    /**
     * A view built in code gets no onFinishInflate call from the framework, so build makes that
     * call itself.
     */
    public static DocumentItem build(Context context) {
        DocumentItem_ instance_ = new DocumentItem_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // With this view as the root, the row's children become children of this view.
            inflate(getContext(), R.layout.item_document, this);
            // Runs onViewChanged only now, once the children it looks up exist.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Keeps this instance's notifier current only while registering, then restores the
        // previous one.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Set inside the constructor, so the session is available before any bind runs.
        mSession = Session_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a mismatched view type fails at the caller's assignment.
        return (T) findViewById(id);
    }

    public static DocumentItem build(Context context, AttributeSet attrs) {
        DocumentItem_ instance_ = new DocumentItem_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static DocumentItem build(Context context, AttributeSet attrs, int defStyle) {
        DocumentItem_ instance_ = new DocumentItem_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    public static DocumentItem build(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        DocumentItem_ instance_ = new DocumentItem_(context, attrs, defStyle, defStyleRes);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id that is absent from the layout leaves its field null, and bind would then fail on
        // it.
        mDocumentItemHeadline = (TextView) hasViews.internalFindViewById(R.id.m_document_item_headline);
        mDocumentItemDate = (TextView) hasViews.internalFindViewById(R.id.m_document_item_date);
        mDocumentDeleteButton = (ImageButton) hasViews.internalFindViewById(R.id.m_document_delete_button);
    }

}
