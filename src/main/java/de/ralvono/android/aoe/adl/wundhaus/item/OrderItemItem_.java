/*
 * Concrete order row view that inflates the order layout into itself and stores the product name,
 * amount and button in the inherited fields. It also connects button clicks to the delete handler.
 * Each constructor registers the instance with its own notifier. Inflation in onFinishInflate,
 * called by the framework after XML inflation or directly by each static build method, fires that
 * notifier, and the notifier calls onViewChanged to find the views and attach the listener. Rows
 * created in code should come from build, since a bare constructor leaves the fields null and the
 * button unwired.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.ralvono.android.aoe.adl.wundhaus.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderItemItem_ extends OrderItemItem
        implements HasViews, OnViewChangedListener {

    /**
     * Keeps the layout from being inflated twice, and the button from being wired twice, when both
     * a build method and the framework reach onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OrderItemItem_(Context context) {
        super(context);
        init_();
    }

    public OrderItemItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public OrderItemItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public OrderItemItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    /**
     * Views made in code get no framework onFinishInflate call, so build calls it to inflate and
     * wire the row before returning.
     */
    public static OrderItemItem build(Context context) {
        OrderItemItem_ instance_ = new OrderItemItem_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.item_order, this);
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

    public static OrderItemItem build(Context context, AttributeSet attrs) {
        OrderItemItem_ instance_ = new OrderItemItem_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static OrderItemItem build(Context context, AttributeSet attrs, int defStyle) {
        OrderItemItem_ instance_ = new OrderItemItem_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    public static OrderItemItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        OrderItemItem_ instance_ = new OrderItemItem_(context, attrs, defStyleAttr, defStyleRes);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mProductName = hasViews.internalFindViewById(R.id.m_product_name);
        mAmount = hasViews.internalFindViewById(R.id.m_amount);
        mOrderUnitDeleteButton = hasViews.internalFindViewById(R.id.m_order_unit_delete_button);
        // The click listener is attached only when the layout contains the button; a click calls
        // mOrderUnitDeleteButtonClicked, which passes it on only if a delete listener is set.
        if (mOrderUnitDeleteButton != null) {
            mOrderUnitDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOrderUnitDeleteButtonClicked();
                }
            });
        }
    }
}
