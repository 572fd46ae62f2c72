/*
 * Edits one order line held in the activity's retained fragment tagged "data", either as a catalog
 * product with an amount or as a free-text entry. Once the views and session are ready,
 * onAfterViewsWithSession reads that retained state and mirrors it into the checkbox, the visible
 * layout, the free text, the product label and the amount field. From then on the checkbox and
 * text handlers write user edits straight back into the retained object, so the state lives there
 * rather than in the views. A tap on the product field is handed to whatever
 * OnProductClickedListener the listener manager returns.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.OrderItemActivity;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;
import de.ralvono.android.aoe.util.FragmentListenerManager;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_item_edit)
public class OrderItemEditFragment extends AbstractBaseFragment<Session> {

    public static final String TAG = "OrderItemEditFragment";

    @Bean
    Session mSession;

    @ViewById
    TextView mProductText;

    @ViewById
    EditText mAmountEditText;

    @ViewById
    CheckBox adlOrderIsFreeTextCheckBox;

    @ViewById
    LinearLayout adlOrderItemProductLayout;

    @ViewById
    LinearLayout adlOrderItemAmountLayout;

    @ViewById
    EditText adlOrderItemFreeTextEditText;

    @ViewById
    LinearLayout adlOrderItemFreeTextLayout;

    /**
     * Shared edit state that stays null until onAfterViewsWithSession runs, so every handler skips
     * writing while it is null.
     */
    private OrderItemActivity.RetainedFragment mDataFragment;

    @Click(R.id.adl_order_item_product_edit_text)
    void onProductEditTextClicked() {
        // Null when no OnProductClickedListener is registered, in which case the tap does nothing.
        FragmentListenerManager.FragmentListener provider = mFragmentListenerMananger.getActivityFragmentListener(OnProductClickedListener.class);
        if (null != provider) {
            ((OnProductClickedListener) provider).onProductClicked();
        }
    }

    @CheckedChange(R.id.adl_order_is_free_text_check_box)
    public void onIsFreeTextCheckBoxChange() {
        if (mDataFragment != null) {
            // Switching to free text clears the chosen product and its label, and switching back
            // clears the free text, so only the active mode keeps its data.
            if (adlOrderIsFreeTextCheckBox.isChecked()) {
                adlOrderItemFreeTextLayout.setVisibility(View.VISIBLE);
                adlOrderItemProductLayout.setVisibility(View.GONE);
                mDataFragment.mProduct = null;
                mProductText.setText("");
            } else {
                adlOrderItemFreeTextLayout.setVisibility(View.GONE);
                adlOrderItemProductLayout.setVisibility(View.VISIBLE);
                mDataFragment.freeText = "";
                adlOrderItemFreeTextEditText.setText(mDataFragment.freeText);
            }
            // The flag is set after the clearing, so it matches the checkbox state just applied.
            mDataFragment.isFreeText = adlOrderIsFreeTextCheckBox.isChecked();
        }
    }

    @AfterTextChange(R.id.m_amount_edit_text)
    public void onAmountChanged() {
        String amount = mAmountEditText.getText().toString();
        if (mDataFragment != null) {
            // An empty field stores an amount of 0; a comma is accepted as the decimal separator,
            // e.g. "2,5" becomes 2.5.
            if (amount == null || amount.isEmpty()) {
                mDataFragment.amount = 0.;
            } else {
                try {
                    mDataFragment.amount = Double.parseDouble(amount.replace(',', '.'));
                } catch (NumberFormatException e) {
                    // Incomplete input such as "-" or "." keeps the last valid amount.
                }
            }
        }
    }

    @AfterTextChange(R.id.adl_order_item_free_text_edit_text)
    public void onFreeTextChanged() {
        if (mDataFragment != null) {
            mDataFragment.freeText = adlOrderItemFreeTextEditText.getText().toString();
        }
    }

    @Override
    protected Session getSession() {
        return mSession;
    }

    @Override
    protected boolean needSession() {
        return true;
    }

    @Override
    protected void onAfterViewsWithSession() {
        super.onAfterViewsWithSession();

        // The retained fragment is found by its "data" tag and dereferenced directly below, so it
        // must already exist when the views are ready.
        mDataFragment = (OrderItemActivity.RetainedFragment) getActivity().getSupportFragmentManager().findFragmentByTag("data");

        // If this changes the checkbox state, the checked-change handler runs now that
        // mDataFragment is set and clears the data of the mode that is not chosen.
        adlOrderIsFreeTextCheckBox.setChecked(mDataFragment.isFreeText);
        if (mDataFragment.isFreeText) {
            adlOrderItemFreeTextLayout.setVisibility(View.VISIBLE);
            adlOrderItemProductLayout.setVisibility(View.GONE);
            adlOrderItemFreeTextEditText.setText(mDataFragment.freeText);
        } else {
            adlOrderItemFreeTextLayout.setVisibility(View.GONE);
            adlOrderItemProductLayout.setVisibility(View.VISIBLE);
            if (mDataFragment.mProduct != null) {
                updateProduct(mDataFragment.mProduct);
            }
        }

        if (mDataFragment.mUnit != null) {
        }

        // A null or 0 amount shows an empty field rather than "0.0", matching onAmountChanged,
        // which reads an empty field as 0.
        if (mDataFragment.amount != null && mDataFragment.amount != 0.) {
            mAmountEditText.setText(mDataFragment.amount.toString());
        } else {
            mAmountEditText.setText("");
        }
    }

    @Override
    protected void setupActivityFragmentListener() {
        super.setupActivityFragmentListener();
        // Registers the listener type that onProductEditTextClicked later asks the manager for.
        mFragmentListenerMananger.addActivityFragmentListener(OnProductClickedListener.class);
    }

    public void updateProduct(ProductModel product) {
        // Skipped while the views are not bound yet.
        if (mProductText != null) {
            // Joins name, size and quantity, e.g. name "Gauze", size "10x10" and quantity 5 give
            // "Gauze - 10x10 - 5 Stk/OP".
            mProductText.setText(product.name + " - " + product.size + " - " + product.quantity + " Stk/OP");
        }
    }

    /**
     * Callback looked up through the activity listener registry when the product field is tapped.
     */
    public interface OnProductClickedListener extends FragmentListenerManager.FragmentListener {
        public void onProductClicked();
    }
}
