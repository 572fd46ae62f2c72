/*
 * Concrete ProductItem that inflates item_multiline into itself and fills mItemHeadline and
 * mItemSubline. The four constructors mirror the superclass, and each ends in init_, which
 * registers this view with a notifier owned by the instance. onFinishInflate inflates the layout
 * once and fires that notifier, whose callback onViewChanged looks up both views. The static build
 * methods construct and run onFinishInflate in one step.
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

public final class ProductItem_
    extends ProductItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Once true, repeated onFinishInflate calls neither re-inflate the layout nor re-run the view
     * lookups.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ProductItem_(Context context) {
        super(context);
        init_();
    }

    public ProductItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ProductItem_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public ProductItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static ProductItem build(Context context) {
        ProductItem_ instance = new ProductItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.item_multiline, this);
            // Fires only after inflate has added the children, so the lookups in onViewChanged can
            // find them.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swapping the static current notifier is what routes the static registration to this
        // instance's notifier. Restoring it keeps an outer view's construction unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static ProductItem build(Context context, AttributeSet attrs) {
        ProductItem_ instance = new ProductItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ProductItem build(Context context, AttributeSet attrs, int defStyleAttr) {
        ProductItem_ instance = new ProductItem_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static ProductItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        ProductItem_ instance = new ProductItem_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Fields whose id is missing from the layout end up null, and that only shows when bind
     * touches them.
     */
    public void onViewChanged(HasViews hasViews) {
        mItemHeadline = ((TextView) hasViews.internalFindViewById(R.id.m_item_headline));
        mItemSubline = ((TextView) hasViews.internalFindViewById(R.id.m_item_subline));
    }

}
