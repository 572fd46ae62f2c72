/*
 * Scans barcodes and looks up matching non-deleted products, optionally limited to one product
 * group, then asks the user to confirm each match. In single mode a confirmation returns one
 * product id at once. In multiple mode confirmed ids are collected as strings in a retained
 * fragment and returned through the save menu item. The camera is started in onResume and stopped
 * in onPause. After a scan, every path except the single-mode confirm starts the camera again so
 * scanning continues. The caller's extra id and index are echoed back in each result.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractToolbarActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.adl.wundhaus.view.AoeZBarScannerView;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@OptionsMenu(R.menu.menu_scann_product)
@EActivity(R.layout.activity_scan_product)
public class ScanProductActivity extends AbstractToolbarActivity<Session>
        implements AoeZBarScannerView.ResultHandler {

    public static final String TAG = "de.ralvono.android.aoe.adl.wundhaus.activity.ScanProductActivity";
    public static final String RESULT_EXTRA_DATA_NAME = "result";
    public static final String MULTIPLE_EXTRA_DATA_NAME = "multiple";
    /**
     * Caller-supplied values returned unchanged with the result; -1 is used when the caller sent
     * none.
     */
    public static final String ADDITIONAL_ID_EXTRA_DATA_NAME = "additional_id";
    public static final String ADDITIONAL_INDEX_EXTRA_DATA_NAME = "additional_index";
    /**
     * Product ids, as strings, that the caller already uses; scanning one of them only shows a
     * toast.
     */
    public static final String ADDITIONAL_STRING_ARRAY_LIST_ALL_READY_IN_USE_PRODUCT_IDS = "additional_array";
    public static final String INTENT_EXTRA_PRODUCT_GROUP = "product_group";

    @Bean
    Session mSession;

    RetainedFragment mDataFragment;

    @ViewById
    protected AoeZBarScannerView mScannerView;

    Dao<ProductModel, Long> mProductDao;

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
     * A retained fragment that already exists keeps its values, so the intent is read only when
     * the fragment is first created.
     */
    private void createOrUpdateRetainFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mDataFragment = (RetainedFragment) fragmentManager.findFragmentByTag("data");

        // First time running? Create the retained data fragment from the intent extras
        if (mDataFragment == null) {
            mDataFragment = new RetainedFragment();

            // The list may be null when the extra is absent; the getter then substitutes an empty
            // list.
            mDataFragment.setAllReadyInUseProductIdArrayList(
                    getIntent().getStringArrayListExtra(ADDITIONAL_STRING_ARRAY_LIST_ALL_READY_IN_USE_PRODUCT_IDS));
            mDataFragment.setMultiple(getIntent().getBooleanExtra(MULTIPLE_EXTRA_DATA_NAME, false));
            if (getIntent().hasExtra(INTENT_EXTRA_PRODUCT_GROUP)) {
                mDataFragment.setProductGroup((ProductModel.ProductGroup) getIntent().getSerializableExtra(
                        INTENT_EXTRA_PRODUCT_GROUP));
            }

            fragmentManager.beginTransaction().add(mDataFragment, "data").commit();
        }

    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Limits recognition to these six linear barcode formats.
        List<BarcodeFormat> list = new ArrayList<>();
        list.add(BarcodeFormat.CODE39);
        list.add(BarcodeFormat.CODE128);
        list.add(BarcodeFormat.EAN8);
        list.add(BarcodeFormat.EAN13);
        list.add(BarcodeFormat.UPCA);
        list.add(BarcodeFormat.UPCE);
        mScannerView.setFormats(list);
    }

    @Override
    protected void onAfterViewsWithSession() {
        // The DAO is needed before scanning, because handleResult queries through it.
        mProductDao = mSession.getDao(ProductModel.class, this);
        super.onAfterViewsWithSession();
        this.createOrUpdateRetainFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered again on each resume, before the camera starts.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.m_save_scan_products);

        // The save item shows only in multiple mode, since single mode finishes on the first
        // confirmation.
        if (!mDataFragment.isMultiple()) {
            menuItem.setVisible(false);
        }

        return true;
    }

    @UiThread
    public void showDialog(final ProductModel productModel) {
        // Ids are compared as strings against both the collected list and the caller's in-use
        // list; for example, product 42 is checked as "42".
        if (mDataFragment.getProductIds().contains(productModel.id.toString())
                || mDataFragment.getAllReadyInUseProductIdArrayList().contains(productModel.id.toString())) {
            Toast.makeText(this, R.string.adl_scan_product_found_allrady_on_list, Toast.LENGTH_SHORT).show();
            mScannerView.startCamera();
        } else {
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.adl_scan_product_found_title)
                    .content(getResources().getString(R.string.adl_scan_product_found_content_before)
                            + " \"" + productModel.name + "\" "
                            + getResources().getString(R.string.adl_scan_product_found_content_after))
                    .autoDismiss(true)
                    .negativeText(R.string.adl_scan_product_negativ_button_text)
                    .positiveText(R.string.adl_scan_product_positive_button_text)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            mScannerView.startCamera();
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);

                            // Multiple mode stores the id and keeps scanning; single mode returns
                            // the id and ends the activity.
                            if (mDataFragment.isMultiple()) {
                                mDataFragment.addProductId(productModel.id);
                                mScannerView.startCamera();
                            } else {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.putExtra(RESULT_EXTRA_DATA_NAME, productModel.id);
                                // Echoes the caller's extras from the launching intent.
                                intent.putExtra(ADDITIONAL_ID_EXTRA_DATA_NAME,
                                        ScanProductActivity.this.getIntent().getLongExtra(ADDITIONAL_ID_EXTRA_DATA_NAME,
                                                -1));
                                intent.putExtra(ADDITIONAL_INDEX_EXTRA_DATA_NAME,
                                        ScanProductActivity.this.getIntent().getIntExtra(ADDITIONAL_INDEX_EXTRA_DATA_NAME,
                                                -1));
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }
                    })
                    .cancelable(true)
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mScannerView.startCamera();
                        }
                    })
                    .build();
            dialog.show();
        }
    }

    /**
     * Takes the first non-deleted product with the scanned barcode, sorted by name, so among
     * duplicates the alphabetically first wins; the group condition is added only when a group is
     * set.
     */
    @Override
    public void handleResult(Result result) {

        ProductModel productModel = null;

        try {
            Log.d("DEBUG", "" + result.getContents());
            ProductModel.ProductGroup productGroup = mDataFragment.getProductGroup();

            final Where<ProductModel, Long> eq = mProductDao
                    .queryBuilder()
                    .orderBy("name", true)
                    .where()
                    .eq("barcode", result.getContents())
                    .and()
                    .eq("deleted", false);

            if (productGroup != null) {
                eq.and().eq("productGroup", productGroup);
            }

            productModel = eq.queryForFirst();

        } catch (SQLException e) {
            // A database error is printed, and the scan is then handled like an unknown barcode.
            e.printStackTrace();
        }


        // An unknown barcode gives no message; scanning simply resumes.
        if (productModel != null) {
            showDialog(productModel);
        } else {
            // If no product found.
            mScannerView.startCamera();
        }
    }

    /**
     * Home discards any ids collected in multiple mode.
     */
    @OptionsItem(android.R.id.home)
    protected void onOptionItemHomeClick() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @OptionsItem(R.id.m_save_scan_products)
    protected void onOptionItemSaveClick() {
        Intent intent = new Intent();
        // Returns a copied ArrayList of id strings, which is empty when nothing was confirmed.
        intent.putExtra(RESULT_EXTRA_DATA_NAME, mDataFragment.getProductData());
        intent.putExtra(ADDITIONAL_ID_EXTRA_DATA_NAME,
                ScanProductActivity.this.getIntent().getLongExtra(ADDITIONAL_ID_EXTRA_DATA_NAME,
                        -1));
        intent.putExtra(ADDITIONAL_INDEX_EXTRA_DATA_NAME,
                ScanProductActivity.this.getIntent()
                        .getIntExtra(ADDITIONAL_INDEX_EXTRA_DATA_NAME, -1));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**
     * Retained across configuration changes, and also written to the Bundle so the state can be
     * restored from savedInstanceState in onCreate.
     */
    public static class RetainedFragment extends Fragment {
        private Boolean multiple;
        private List<String> allReadyInUseProductIdArrayList;
        private List<String> productIds;
        private ProductModel.ProductGroup productGroup;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (savedInstanceState != null) {
                multiple = savedInstanceState.getBoolean(MULTIPLE_EXTRA_DATA_NAME, false);
                allReadyInUseProductIdArrayList = savedInstanceState.getStringArrayList(
                        ADDITIONAL_STRING_ARRAY_LIST_ALL_READY_IN_USE_PRODUCT_IDS);
                productIds = savedInstanceState.getStringArrayList(RESULT_EXTRA_DATA_NAME);
                productGroup = (ProductModel.ProductGroup) savedInstanceState.getSerializable(
                        INTENT_EXTRA_PRODUCT_GROUP);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // A null multiple flag is saved as false.
            outState.putBoolean(MULTIPLE_EXTRA_DATA_NAME, multiple != null && multiple);
            // Copied into ArrayLists because Bundle takes ArrayList; the getters turn a null field
            // into an empty list.
            outState.putStringArrayList(ADDITIONAL_STRING_ARRAY_LIST_ALL_READY_IN_USE_PRODUCT_IDS,
                    new ArrayList<String>(getAllReadyInUseProductIdArrayList()));
            outState.putStringArrayList(RESULT_EXTRA_DATA_NAME, new ArrayList<String>(getProductIds()));
            outState.putSerializable(INTENT_EXTRA_PRODUCT_GROUP, productGroup);
        }


        public void setMultiple(Boolean multiple) {
            this.multiple = multiple;
        }

        public Boolean isMultiple() {
            return multiple;
        }

        public void setAllReadyInUseProductIdArrayList(List<String> allReadyInUseProductIdArrayList) {
            this.allReadyInUseProductIdArrayList = allReadyInUseProductIdArrayList;
        }

        public List<String> getAllReadyInUseProductIdArrayList() {
            return this.allReadyInUseProductIdArrayList != null ? allReadyInUseProductIdArrayList : new ArrayList<String>();
        }

        /**
         * When the field is null, a new empty list is returned, so additions to it do not reach
         * the field; addProductId is the way to add ids.
         */
        public List<String> getProductIds() {
            return this.productIds != null ? productIds : new ArrayList<String>();
        }

        public Serializable getProductData() {
            return productIds != null ? new ArrayList<String>(productIds) : new ArrayList<String>();
        }

        /**
         * Creates the list on first use and keeps ids in scan order; a repeated id is logged and
         * not added.
         */
        public void addProductId(Long id) {
            if (productIds == null) {
                productIds = new ArrayList<>();
            }

            if (productIds.contains(id.toString())) {
                Log.e(TAG, "ID All Ready on Product List");
            } else {
                productIds.add(id.toString());
            }
        }

        public ProductModel.ProductGroup getProductGroup() {
            return productGroup;
        }

        public void setProductGroup(ProductModel.ProductGroup productGroup) {
            this.productGroup = productGroup;
        }
    }
}
