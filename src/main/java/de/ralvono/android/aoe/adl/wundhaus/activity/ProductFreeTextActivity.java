/*
 * Lets the user either pick a product from a list or enter free text, and returns the choice to
 * the caller. Shared state lives in a headless retained fragment tagged "data", which is seeded
 * from the intent extras "mFreeText", "mIsFreeText", "mSelectedId" and the product group. The
 * activity swaps an edit fragment and a list fragment in the container m_fragment depending on
 * that state. onPause copies the state into instance-state fields, which take priority over the
 * intent when a retained fragment already exists. Back at the edit screen finishes with free text,
 * a product id or a cancel.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractToolbarActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.ProductFreeTextItemEditFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.ProductFreeTextItemEditFragment_;
import de.ralvono.android.aoe.adl.wundhaus.fragment.ProductFreeTextItemListFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.ProductFreeTextItemListFragment_;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;

import java.sql.SQLException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;

@EActivity(R.layout.activity_product_free_text)
public class ProductFreeTextActivity extends AbstractToolbarActivity<Session>
        implements ProductFreeTextItemEditFragment.Listener, ProductFreeTextItemListFragment.Listener {

    public static final String TAG = "ProductFreeTextActivity";
    /**
     * Key of a serialized ProductModel.ProductGroup extra, copied unchanged into the retained
     * fragment.
     */
    public static final String INTENT_EXTRA_PRODUCT_GROUP = "productGroup";

    @Bean
    Session mSession;

    /**
     * Assigned in createOrUpdateRetainFragment; the same object survives configuration changes, so
     * the list and edit state outlives each activity instance.
     */
    RetainedFragment mDataFragment;

    /**
     * Set in onAfterViewsWithSession before the retained fragment is built, because restoring
     * "mSelectedId" queries through it.
     */
    Dao<ProductModel, Long> mProductDao;

    /**
     * Also bound to the toolbar home button, and handled in three cases: list shown, back stack
     * present, or finish with a result.
     */
    @Override
    @OptionsItem(android.R.id.home)
    public void onBackPressed() {
        if (mDataFragment.mListWasRequested) {
            mDataFragment.mListWasRequested = false;
            // The list was shown with replace and no back stack entry, so it is replaced again
            // rather than popped.
            Fragment fragment = ProductFreeTextItemEditFragment_.builder().build();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.m_fragment, fragment)
                    .commit();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            Intent data = new Intent();
            // Free text wins only when the flag is set and the text is non-empty; for example,
            // mIsFreeText true with "" falls through to the product or to a cancel.
            if (mDataFragment.mIsFreeText && !TextUtils.isEmpty(mDataFragment.mFreeText)) {
                data.putExtra("mFreeText", mDataFragment.mFreeText);

                setResult(Activity.RESULT_OK, data);
            } else if (mDataFragment.mProductModel != null) {
                // Uses the same "mSelectedId" key that createOrUpdateRetainFragment reads, so a
                // caller can pass the result back in as input.
                data.putExtra("mSelectedId",
                        mDataFragment.mProductModel.id);
                setResult(Activity.RESULT_OK, data);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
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
    protected Class<? extends AbstractAuthenticationActivity> getReAuthenticationActivityClass() {
        return AuthenticationActivity_.class;
    }

    /**
     * Mirrors of the retained fragment, filled in onPause and restored when the activity is
     * recreated; only the existing-fragment branch of createOrUpdateRetainFragment reads them.
     */
    @InstanceState
    boolean mSaveListWasRequested;
    @InstanceState
    String mSaveFreeText;
    @InstanceState
    Long mSaveProductId;
    @InstanceState
    boolean mSaveIsFreeText;

    private void createOrUpdateRetainFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mDataFragment = (RetainedFragment) fragmentManager.findFragmentByTag("data");

        // First time running? Create the retained data fragment from the intent extras
        if (mDataFragment == null) {
            mDataFragment = new RetainedFragment();

            Intent intent = getIntent();
            if (intent.hasExtra("mFreeText")) {
                mDataFragment.mFreeText = intent.getStringExtra(
                        "mFreeText");
            }
            // The mere presence of the "mFreeText" key switches to free-text mode, even when its
            // value is null.
            if (intent.hasExtra("mFreeText")
                    || intent.getBooleanExtra("mIsFreeText", false)) {
                mDataFragment.mIsFreeText = true;
            }
            if (intent.hasExtra("mSelectedId")) {
                long selectedId = intent.getLongExtra("mSelectedId", -1);
                // Ids of zero or below, including the default -1, mean no selection; a failed
                // query is logged and leaves the product null.
                if (selectedId > 0) {
                    try {
                        ProductModel productModel = mProductDao.queryForId(selectedId);
                        mDataFragment.mProductModel = productModel;
                    } catch (SQLException e) {
                        Log.e(getClass().getName(), e.getLocalizedMessage());
                    }
                }
            }
            if (intent.hasExtra(INTENT_EXTRA_PRODUCT_GROUP)) {
                mDataFragment.mProductGroup = (ProductModel.ProductGroup)
                        intent.getSerializableExtra(INTENT_EXTRA_PRODUCT_GROUP);
            }

            // The commit is asynchronous, but the fields are already set on the object held in
            // mDataFragment, so they can be used at once.
            fragmentManager.beginTransaction().add(mDataFragment, "data").commit();
        } else {
            // The retained fragment exists here, and saved values override the intent: saved text
            // if non-null, otherwise the intent's text, while both flags take their saved values,
            // which are false if nothing was saved.
            final Intent intent = getIntent();
            if (mSaveFreeText != null) {
                mDataFragment.mFreeText = mSaveFreeText;
            } else if (intent.hasExtra("mFreeText")) {
                mDataFragment.mFreeText = intent.getStringExtra(
                        "mFreeText");
            }
            mDataFragment.mIsFreeText = mSaveIsFreeText;
            // For example, with nothing saved and intent id 7, product 7 is reloaded; with saved
            // id 12, product 12 is reloaded, replacing the model the fragment already held.
            long selectedId = mSaveProductId != null
                    ? mSaveProductId
                    : intent.getLongExtra("mSelectedId", -1);
            if (selectedId > 0) {
                try {
                    ProductModel productModel = mProductDao.queryForId(selectedId);
                    mDataFragment.mProductModel = productModel;
                } catch (SQLException e) {
                    Log.e(getClass().getName(), e.getLocalizedMessage());
                }
            }
            mDataFragment.mListWasRequested = mSaveListWasRequested;
            if (intent.hasExtra(INTENT_EXTRA_PRODUCT_GROUP)) {
                mDataFragment.mProductGroup = (ProductModel.ProductGroup)
                        intent.getSerializableExtra(INTENT_EXTRA_PRODUCT_GROUP);
            }
        }
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPause() {
        // onPause can run before onAfterViewsWithSession has created the fragment.
        if (mDataFragment != null) {
            mSaveListWasRequested = mDataFragment.mListWasRequested;
            // Only the id is kept; the model is queried again through the DAO on recreation.
            mSaveProductId = mDataFragment.mProductModel != null ? mDataFragment.mProductModel.id : null;
            mSaveIsFreeText = mDataFragment.mIsFreeText;
            mSaveFreeText = mDataFragment.mFreeText;
        }
        super.onPause();
    }

    @Override
    protected void onAfterViewsWithSession() {
        mProductDao = mSession.getDao(ProductModel.class, this);
        super.onAfterViewsWithSession();
        createOrUpdateRetainFragment();


        final Fragment fragment;
        // Restores the screen last shown, and sets the matching title.
        if (mDataFragment.mListWasRequested) {
            fragment = ProductFreeTextItemListFragment_.builder().build();
            getSupportActionBar().setTitle(R.string.adl_product_selection);
        } else {
            getSupportActionBar().setTitle(R.string.adl_wound_product);
            fragment = ProductFreeTextItemEditFragment_.builder().build();
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.m_fragment, fragment)
                .commit();
    }

    @Override
    public void onProductListRequested() {
        // Setting the flag makes both back and recreation return to the list.
        mDataFragment.mListWasRequested = true;
        Fragment fragment = ProductFreeTextItemListFragment_.builder().build();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.m_fragment, fragment)
                .commit();
    }

    @Override
    public void onProductSelected(ProductModel productModel) {
        // Choosing a product leaves free-text mode, so back returns "mSelectedId".
        mDataFragment.mListWasRequested = false;
        mDataFragment.mIsFreeText = false;
        mDataFragment.mProductModel = productModel;

        Fragment fragment = ProductFreeTextItemEditFragment_.builder().build();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.m_fragment, fragment)
                .commit();
    }

    /**
     * Headless fragment kept across configuration changes by setRetainInstance; its public fields
     * are not written to a Bundle, which is why the activity mirrors them in instance state.
     */
    public static class RetainedFragment extends Fragment {
        public boolean mListWasRequested = false;
        public boolean mIsFreeText;
        public ProductModel mProductModel;
        public String mFreeText;
        public ProductModel.ProductGroup mProductGroup;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
