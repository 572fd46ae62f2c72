/*
 * Row view for one order line that shows a product description and an amount, plus a button whose
 * click goes to a single registered listener. bind fills the texts from either a free-text entry
 * or a product with its unit. For product lines it also enables the button unless the order
 * document is finished. bindPosition receives the row's place in the list and swaps the button
 * icon: plus on the last row, minus on the others. The click path is the same in both cases.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import de.ralvono.android.aoe.adapter.PositionBind;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderItemModel;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_order)
public class OrderItemItem extends AbstractItem<OrderItemModel> implements PositionBind
{
    public static final String TAG = OrderItemItem.class.getName();

    @ViewById
    TextView mProductName;
    @ViewById
    TextView mAmount;
    @ViewById
    ImageButton mOrderUnitDeleteButton;
    /**
     * Null means button clicks are ignored; setting a listener replaces any earlier one.
     */
    private OnDeleteClickListener mOnDeleteClickListener;

    public OrderItemItem(Context context)
    {
        super(context);
    }

    public OrderItemItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public OrderItemItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public OrderItemItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Click
    public void mOrderUnitDeleteButtonClicked()
    {
        if (mOnDeleteClickListener != null)
        {
            mOnDeleteClickListener.onDeleteClicked();
        }
    }

    @Override
    public void bind(OrderItemModel orderItemModel)
    {
        if (orderItemModel != null)
        {
            // Free-text lines show the amount with a fixed OP suffix, so amount 3 gives "3 OP",
            // and do not change whether the button is enabled.
            if (orderItemModel.isFreeText)
            {
                mProductName.setText(orderItemModel.freeText);
                mAmount.setVisibility(View.VISIBLE);
                mAmount.setText(orderItemModel.amount.toString() + " OP");
            }
            else
            {
                if (orderItemModel.product != null)
                {
                    // Name Gauze, size 10x10 cm and quantity 5 give "Gauze - 10x10 cm - 5 Stk/OP".
                    mProductName.setText(orderItemModel.product.name + " - "
                            + orderItemModel.product.size
                            + " - "
                            + orderItemModel.product.quantity
                            + " Stk/OP");
                }
                Boolean finished = orderItemModel.document.finished;

                // A null finished flag counts as not finished, so the button is enabled for null
                // and false and disabled only for true.
                mOrderUnitDeleteButton.setEnabled(finished == null || !finished);

                mAmount.setVisibility(View.VISIBLE);
                if (orderItemModel.unit != null)
                {
                    mAmount.setText(orderItemModel.amount.toString() + " " + orderItemModel.unit.name);
                }
            }
        }
    }

    @Override
    public void updateView()
    {
        super.updateView();

        // Disabled after the base update, whatever the bound model says.
        mOrderUnitDeleteButton.setEnabled(false);
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener)
    {
        mOnDeleteClickListener = listener;
    }

    @Override
    public void bindPosition(int position, int firstPosition, int lastPostion)
    {
        // Only the position equal to lastPostion gets the plus icon; firstPosition is not read.
        if (position == lastPostion)
        {
            mOrderUnitDeleteButton.setImageResource(R.drawable.ic_plus_green);
        }
        else
        {
            mOrderUnitDeleteButton.setImageResource(R.drawable.ic_minus);
        }
    }

    public interface OnDeleteClickListener
    {
        void onDeleteClicked();
    }
}
