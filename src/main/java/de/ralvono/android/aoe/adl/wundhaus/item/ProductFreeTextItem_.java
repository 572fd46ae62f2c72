/*
 * Concrete ProductFreeTextItem that inflates item_product_free_text and assigns mTextView and
 * mImageButton from its m_text_view and m_image_button ids. Constructors only register this view
 * on its own notifier. Inflation and field assignment happen in onFinishInflate, which fires the
 * notifier and thereby onViewChanged. Instances made with build have already been through that
 * step. Instances made with a constructor have not, and bind would fail on a null mTextView until
 * it runs.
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

public final class ProductFreeTextItem_
    extends ProductFreeTextItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate so later calls skip inflation and only reach the
     * superclass.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ProductFreeTextItem_(Context context) {
        super(context);
        init_();
    }

    public ProductFreeTextItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ProductFreeTextItem_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public ProductFreeTextItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static ProductFreeTextItem build(Context context) {
        ProductFreeTextItem_ instance = new ProductFreeTextItem_(context);
        // Calls onFinishInflate by hand, since only views inflated from XML get it from the
        // framework.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.item_product_free_text, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * init_ must run after the super constructor, as only then are onViewChangedNotifier_ and the
     * flag initialised. The global notifier is put back afterwards so later registrations by other
     * views go to their own notifier.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static ProductFreeTextItem build(Context context, AttributeSet attrs) {
        ProductFreeTextItem_ instance = new ProductFreeTextItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ProductFreeTextItem build(Context context, AttributeSet attrs, int defStyleAttr) {
        ProductFreeTextItem_ instance = new ProductFreeTextItem_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static ProductFreeTextItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        ProductFreeTextItem_ instance = new ProductFreeTextItem_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    public void onViewChanged(HasViews hasViews) {
        mImageButton = ((ImageButton) hasViews.internalFindViewById(R.id.m_image_button));
        mTextView = ((TextView) hasViews.internalFindViewById(R.id.m_text_view));
    }

}
