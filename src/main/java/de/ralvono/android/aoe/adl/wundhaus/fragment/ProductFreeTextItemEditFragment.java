/*
 * Edit form for one entry that is either free text or a product picked from a list. The values
 * live in the activity's retained "data" fragment rather than in this fragment. onCreate finds
 * that retained fragment, onAfterViewsWithSession copies its text, flag and product into the
 * views, and the two listeners write edits back into it. The checkbox decides which of the
 * free-text layout and the product layout is visible, and tapping the product row asks the host
 * activity through Listener to show the product list.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.ProductFreeTextActivity;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_product_free_text_edit)
public class ProductFreeTextItemEditFragment extends AbstractBaseFragment<Session> {

    public static final String TAG = "ProductFreeTextItemEditFragment";

    /**
     * The session instance for this fragment.
     */
    @Bean
    Session mSession;

    @ViewById
    TextView mProductText;

    @ViewById
    EditText mFreeTextEditText;

    @ViewById
    CheckBox mIsFreeTextCheckBox;

    @ViewById
    LinearLayout mFreeTextLayout;

    @ViewById
    LinearLayout mProductLayout;

    /**
     * Host activity, cast in onAttach. It stays null when the activity does not implement
     * Listener, so the click handler checks for null.
     */
    Listener mListener;

    /**
     * Retained fragment holding mFreeText, mIsFreeText and mProductModel. It is null when no
     * fragment is tagged "data", and both listeners check for that.
     */
    private ProductFreeTextActivity.RetainedFragment mDataFragment;

    /*
     * fragment interface
     ************************************************************************************************/

    public interface Listener {

        void onProductListRequested();

    }

    /*
     * fragment life cycle callbacks
     ************************************************************************************************/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failed cast is only logged, so the form still works, just without opening the
            // product list.
            mListener = (Listener) activity;

        } catch (Exception e) {
            Log.e("ERROR", e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up in onCreate so that it is already set when onAfterViewsWithSession reads from
        // it.
        mDataFragment = (ProductFreeTextActivity.RetainedFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag("data");
    }


    /*
     * instance methods
     *************************************************************************************************/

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

        mFreeTextEditText.setText(mDataFragment.mFreeText);

        mIsFreeTextCheckBox.setChecked(mDataFragment.mIsFreeText);
        // Called directly because setChecked notifies the checked-change listener only when the
        // state actually changes. This makes the layout visibility match the stored flag even if
        // the box already had that state.
        onAfterFreeTextChecked(mIsFreeTextCheckBox, mIsFreeTextCheckBox.isChecked());

        if(!mDataFragment.mIsFreeText && mDataFragment.mProductModel != null) {
            ProductModel p = mDataFragment.mProductModel;
            // Shown only when the entry is not free text and a product is set. For example, name
            // "Gauze", size "10x10" and quantity 5 give "Gauze - 10x10 - 5 Stk/OP".
            mProductText.setText(p.name + " - " + p.size + " - " + p.quantity + " Stk/OP");
        }
        mProductLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onProductListRequested();
                }
            }
        });
    }

    /*
     * listeners
     ************************************************************************************************/

    @AfterTextChange(R.id.m_free_text_edit_text)
    void onAfterFreeTextChanged() {
        if(mDataFragment != null) {
            // Every text change is copied into the retained fragment, so the text outlives this
            // fragment's views.
            mDataFragment.mFreeText = mFreeTextEditText.getText().toString();
        }
    }

    @CheckedChange(R.id.m_is_free_text_check_box)
    void onAfterFreeTextChecked(CompoundButton dummy, boolean isChecked) {
        if(mDataFragment != null) {
            // The state is read from the checkbox itself; the dummy and isChecked parameters are
            // not used.
            mDataFragment.mIsFreeText = mIsFreeTextCheckBox.isChecked();

            // update layout
            if(mDataFragment.mIsFreeText) {
                mFreeTextLayout.setVisibility(View.VISIBLE);
                mProductLayout.setVisibility(View.GONE);

            } else {
                mFreeTextLayout.setVisibility(View.GONE);
                mProductLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
