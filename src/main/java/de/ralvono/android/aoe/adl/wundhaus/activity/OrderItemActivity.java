/*
 * Handles editing one order item by switching a single container between an edit fragment and a
 * product-list fragment. The item data lives in a view-less retained fragment so it outlives
 * activity recreation: product or free text, unit, amount, used product ids and list position.
 * onPause copies the main values into instance-state fields, and these refill the retained
 * fragment when it is found again. Once the session is ready, onAfterViewsWithSession loads the
 * DAOs, builds or updates the retained fragment, and shows whichever fragment mListWasRequested
 * selects. Leaving by back or home returns the edited values to the caller in a RESULT_OK intent.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractToolbarActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.OrderItemEditFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.OrderItemEditFragment_;
import de.ralvono.android.aoe.adl.wundhaus.fragment.OrderItemProductListFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.OrderItemProductListFragment_;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderItemModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UnitModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;

/**
 * Acts as listener for both fragments: the edit fragment asks for the product list, and the list
 * fragment reports the product the user chose.
 */
@EActivity(R.layout.activity_order_item)
public class OrderItemActivity extends AbstractToolbarActivity<Session> implements OrderItemEditFragment.OnProductClickedListener, OrderItemProductListFragment.OnProductSelectedInterface {

    public static final String TAG = "OrderItemActivity";
    // the session
    @Bean
    Session mSession;
    // database
    Dao<OrderItemModel, Long> mOrderItemDao;
    Dao<ProductModel, Long> mProductDao;
    Dao<UnitModel, Long> mUnitDao;
    // saved instance state
    @InstanceState
    Long mSaveProductId;
    @InstanceState
    String mSaveFreeText;
    @InstanceState
    boolean mSaveIsFreeText;
    @InstanceState
    boolean mSaveListWasRequested;
    @InstanceState
    Double mSaveAmount;
    /**
     * Holds the live item state; it is looked up by the tag "data" and kept as the same object
     * across recreation because it calls setRetainInstance(true).
     */
    RetainedFragment mDataFragment;
    /**
     * Both are built fresh in onAfterViewsWithSession; back handling and product selection swap
     * these same instances into R.id.m_order_item_fragment.
     */
    OrderItemEditFragment mOrderItemEditFragment;
    OrderItemProductListFragment mOrderItemProductListFragment;

    @Override
    protected Session getSession() {
        return mSession;
    }

    @Override
    protected boolean needSession() {
        return true;
    }

    @Override
    protected Class<? extends AbstractAuthenticationActivity> getReAuthenticationActivityClass() {
        return AuthenticationActivity_.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void createOrUpdateRetainFragment() {
        FragmentManager fm = getSupportFragmentManager();
        mDataFragment = (RetainedFragment) fm.findFragmentByTag("data");

        // create the retained fragment the first time we are started
        if (mDataFragment == null) {
            mDataFragment = new RetainedFragment();
            boolean isFreeText = getIntent().getBooleanExtra("isFreeText", false);
            // A free-text item carries no product, so the product lookup is skipped.
            if(isFreeText) {
                mDataFragment.freeText = getIntent().getStringExtra("freeText");
                mDataFragment.isFreeText = true;
            } else {
                // A missing productId extra defaults to -1; queryForFirst returns null when no
                // undeleted row matches, and SQL errors are only printed, so mProduct can stay
                // null.
                final long productId = getIntent().getLongExtra("productId", -1);
                try {
                    mDataFragment.mProduct = mProductDao.queryBuilder().where().eq("deleted", false).and().eq("_id", productId).queryForFirst();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // The unit is looked up the same way for both free-text and product items.
            final long unitId = getIntent().getLongExtra("unitId", -1);
            try {
                mDataFragment.mUnit = mUnitDao.queryBuilder().where().eq("deleted", false).and().eq("_id", unitId).queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            mDataFragment.amount = getIntent().getDoubleExtra("amount", 0);
            // Unchecked cast of a serializable extra; the result is null when the caller passed
            // none.
            mDataFragment.mUsedProductIds = (List<Long>) getIntent().getSerializableExtra("usedProductIds");
            mDataFragment.position = getIntent().getIntExtra("itemPosition", -1);
            // add the fragment
            fm.beginTransaction().add(mDataFragment, "data").commit();
        } else {
            // or recreate the data from the instance state
            boolean isFreeText = mSaveIsFreeText;
            if(isFreeText) {
                mDataFragment.freeText = mSaveFreeText;
                mDataFragment.isFreeText = true;
            } else {
                // Prefers the product id saved in onPause, which holds a product picked from the
                // list, over the one from the intent.
                final long productId;
                if(mSaveProductId != null) {
                    productId = mSaveProductId;
                } else {
                    productId = getIntent().getLongExtra("productId", -1);
                }
                try {
                    mDataFragment.mProduct = mProductDao.queryBuilder().where().eq("deleted", false).and().eq("_id", productId).queryForFirst();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // Unit, used ids and position are not kept in instance state, so they are read from
            // the intent again.
            final long unitId = getIntent().getLongExtra("unitId", -1);
            try {
                mDataFragment.mUnit = mUnitDao.queryBuilder().where().eq("deleted", false).and().eq("_id", unitId).queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            mDataFragment.mListWasRequested = mSaveListWasRequested;
            // Copied as a boxed Double, so a null saved amount leaves amount null.
            mDataFragment.amount = mSaveAmount;
            mDataFragment.mUsedProductIds = (List<Long>) getIntent().getSerializableExtra("usedProductIds");
            mDataFragment.position = getIntent().getIntExtra("itemPosition", -1);
        }
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Also bound to the toolbar home button. The cases are checked in order: while the product
     * list is flagged, go back to the edit form; otherwise pop a back-stack entry if one exists;
     * only then finish with the item as result.
     */
    @Override
    @OptionsItem(android.R.id.home)
    public void onBackPressed() {
        if(mDataFragment.mListWasRequested) { // dont leave the view, just display the fragment
            mDataFragment.mListWasRequested = false;
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().replace(R.id.m_order_item_fragment, mOrderItemEditFragment).commit();
        } else if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            // Result extras use the same keys as the launch extras. productId is left out when
            // there is neither free text nor a product, and a missing unit is sent as -1.
            Intent intent = new Intent();
            if(mDataFragment.isFreeText) {
                intent.putExtra("freeText", mDataFragment.freeText);
                intent.putExtra("isFreeText", true);
            } else if(mDataFragment.mProduct != null) {
                intent.putExtra("productId", mDataFragment.mProduct.id);
            }
            intent.putExtra("unitId", mDataFragment.mUnit != null ? mDataFragment.mUnit.id.longValue() : -1L);
            intent.putExtra("amount", mDataFragment.amount);
            intent.putExtra("itemPosition", mDataFragment.position);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Copies the retained state into the @InstanceState fields before super.onPause. The null
        // check covers a pause that happens before onAfterViewsWithSession has created
        // mDataFragment.
        if(mDataFragment != null) {
            // save our instance state
            mSaveListWasRequested = mDataFragment.mListWasRequested;
            mSaveProductId = (mDataFragment.mProduct != null) ? mDataFragment.mProduct.id : null;
            mSaveIsFreeText = mDataFragment.isFreeText;
            mSaveFreeText = mDataFragment.freeText;
            mSaveAmount = mDataFragment.amount;
        }
        super.onPause();
    }

    @Override
    protected void onAfterViewsWithSession() {
        // The DAOs must be fetched before createOrUpdateRetainFragment, which queries products and
        // units through them.
        mOrderItemDao = mSession.getDao(OrderItemModel.class, this);
        mProductDao = mSession.getDao(ProductModel.class, this);
        mUnitDao = mSession.getDao(UnitModel.class, this);
        super.onAfterViewsWithSession();

        createOrUpdateRetainFragment();

        // New fragment instances are built on every call; replace swaps out whatever the container
        // held before.
        mOrderItemProductListFragment = OrderItemProductListFragment_.builder().build();
        mOrderItemEditFragment = OrderItemEditFragment_.builder().build();

        // decide on the fragment we have to show
        Fragment fragment;
        // After recreation, the restored mListWasRequested decides whether the list or the edit
        // form comes back.
        if (mDataFragment.mListWasRequested) {
            fragment = mOrderItemProductListFragment;
            getSupportActionBar().setTitle(R.string.adl_product_selection);
        } else {
            getSupportActionBar().setTitle(R.string.adl_order_item);
            fragment = mOrderItemEditFragment;
        }

        // show the fragment
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.m_order_item_fragment, fragment).commit();
    }

    /**
     * Method implementation for the {@link OrderItemEditFragment.OnProductClickedListener} interface
     */
    @Override
    public void onProductClicked() {
        // Setting this flag makes back return to the edit form instead of finishing, and makes
        // recreation reopen the list.
        mDataFragment.mListWasRequested = true;
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.m_order_item_fragment, mOrderItemProductListFragment).commit();
    }

    /**
     * Method implementation for the {@link OrderItemProductListFragment.OnProductSelectedInterface} interface
     */
    @Override
    public void onProductSelected(ProductModel product) {
        // Clears the list flag, stores the product in the retained state and pushes it to the edit
        // fragment before swapping that fragment back in.
        mDataFragment.mListWasRequested = false;
        mDataFragment.mProduct = product;
        mOrderItemEditFragment.updateProduct(product);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.m_order_item_fragment, mOrderItemEditFragment).commit();
    }


    /**
     * View-less holder of the item being edited; setRetainInstance(true) keeps this object across
     * configuration changes, so its public fields outlive each activity instance.
     */
    public static class RetainedFragment extends Fragment {

        public boolean mListWasRequested = false;
        public ProductModel mProduct;
        public UnitModel mUnit;
        public List<Long> mUsedProductIds;
        public Double amount;
        /**
         * List position taken from the itemPosition extra, -1 when absent, and echoed back in the
         * result.
         */
        public int position;
        public boolean isFreeText;
        public String freeText;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

}
