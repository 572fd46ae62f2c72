/*
 * Lists products that can be picked for an order item, so the host activity can receive the chosen
 * ProductModel. The query excludes deleted products and product ids already in use. Both come from
 * the retained OrderItemActivity fragment tagged "data". The query builder is built once and
 * cached, and search text rewrites its where clause before the list is refreshed. A product
 * reaches the activity's OnProductSelectedInterface listener either by tapping a row or by
 * scanning a barcode. onAfterViewsWithSession assigns the DAO and the data fragment, and
 * canStartLoader reports false until both are set.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import de.ralvono.android.aoe.adapter.ModelRecyclerViewAdapter;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.OrderItemActivity;
import de.ralvono.android.aoe.adl.wundhaus.activity.ScanProductActivity_;
import de.ralvono.android.aoe.adl.wundhaus.item.ProductItem;
import de.ralvono.android.aoe.adl.wundhaus.item.ProductItem_;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractRecyclerListQueryLoaderFragment;
import de.ralvono.android.aoe.util.FragmentListenerManager;
import de.ralvono.android.common.DividerItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;

@EFragment(R.layout.fragment_recycler_list)
@OptionsMenu(R.menu.menu_product_list)
public class OrderItemProductListFragment extends AbstractRecyclerListQueryLoaderFragment<ProductModel, ProductItem, Session> {

    public static final String TAG = "ProductListFragment";
    /**
     * Returned by getLoaderId to identify this list's loader.
     */
    public static final int PRODUCT_LOADER = 7600;
    /**
     * Links the scanner started in scanProductSelected to onOrderItemBarcodeResult, which only
     * handles results carrying this code.
     */
    public static final int REQUEST_CODE_ORDER_ITEM_BARCODE = 7000;


    /**
     * Injected by AndroidAnnotations; it supplies the product DAO and is what getSession hands to
     * the superclass.
     */
    @Bean
    Session mSession;

    Dao<ProductModel, Long> mProductDao;

    /**
     * Null until createListQueryBuilder first runs, and filterList does nothing while it is null;
     * afterwards filterList changes the where clause of this same object.
     */
    QueryBuilder<ProductModel,Long> mQueryBuilder;

    /**
     * Holds mUsedProductIds and mProduct, which shape the query and the scanner extras; it is null
     * until onAfterViewsWithSession looks it up.
     */
    private OrderItemActivity.RetainedFragment mDataFragment;

    @OptionsItem(R.id.m_product_list_scan)
    void scanProductSelected() {
        // The scanner is started for a single result ("multiple" false), and the used product ids
        // are passed as strings in "additional_array".
        Intent i = ScanProductActivity_.intent(getActivity()).get();
        i.putExtra("multiple", false);
        // The extra is left out when there is no data fragment or no product id is in use yet.
        if (mDataFragment != null && mDataFragment.mUsedProductIds.size() > 0) {
            ArrayList<String> stringIds = new ArrayList<>();
            for (Long id : mDataFragment.mUsedProductIds) {
                stringIds.add(id.toString());
            }
            i.putExtra("additional_array", stringIds);
        }
        startActivityForResult(i, REQUEST_CODE_ORDER_ITEM_BARCODE);
    }

    @OnActivityResult(REQUEST_CODE_ORDER_ITEM_BARCODE)
    void onOrderItemBarcodeResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A missing "result" extra gives -1, which is then looked up like any other id.
            long productId = data.getLongExtra("result", -1);
            try {
                // queryForFirst returns null when no non-deleted product has this id, which leads
                // to the log branch below.
                ProductModel productModel = mProductDao.queryBuilder()
                        .orderBy("name", true)
                        .where().eq("_id", productId)
                        .and().eq("deleted", false)
                        .queryForFirst();

                if (productModel != null) {
                    // The product is only forwarded when the listener manager returns a listener
                    // for the interface.
                    OnProductSelectedInterface listener = mFragmentListenerMananger.getActivityFragmentListener(OnProductSelectedInterface.class);
                    if (listener != null) {
                        listener.onProductSelected(productModel);
                    }
                } else {
                    Log.e(TAG, "Product for this ID is null");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Model for this position is null");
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
    protected EmptyViewData getEmptyViewData() {
        return new EmptyViewData(R.string.adl_product_list_empty_headline, R.string.adl_product_list_empty_text, null, null);
    }

    @Override
    protected QueryBuilder<ProductModel, Long> createListQueryBuilder() {
        // Built only on the first call; later calls return the same object, so a filter set by
        // filterList stays in effect when the loader queries again.
        if( mQueryBuilder == null) {
            mQueryBuilder = mProductDao.queryBuilder()
                    .orderBy("name", true)
                    .orderBy("size", true)
                    .orderBy("manufacturer", true);
            // Stays -1 when the data fragment has no product, so the trailing OR clause only
            // matches a row whose id is -1.
            long productModelId = -1;
            if ( mDataFragment.mProduct != null ) {
                productModelId = mDataFragment.mProduct.id;
            }
            try {
                // ORMLite combines chained clauses left to right, giving (not deleted AND id not
                // in used ids) OR id equals the current product, so the product already on this
                // item remains listed.
                mQueryBuilder.where().eq("deleted", false).and().notIn("_id", mDataFragment.mUsedProductIds).or().eq("_id",productModelId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mQueryBuilder;
    }

    @Override
    protected boolean canStartLoader() {
        // Keeps the loader from starting until onAfterViewsWithSession has set both the DAO and
        // the data fragment.
        return super.canStartLoader() && mProductDao != null && mDataFragment != null;
    }

    @Override
    protected ProductItem createItemView(ViewGroup parent, int viewType) {
        // Each row spans the full parent width and wraps its height.
        ProductItem productItem = ProductItem_.build(getActivity());
        productItem.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return productItem;
    }

    @Override
    protected int getLoaderId() {
        return PRODUCT_LOADER;
    }

    @Override
    protected void onAfterViewsWithSession() {
        // The DAO and data fragment are assigned before the superclass setup runs, because
        // canStartLoader and createListQueryBuilder depend on them.
        mProductDao = mSession.getDao(ProductModel.class, getActivity());
        mDataFragment = (OrderItemActivity.RetainedFragment) getActivity().getSupportFragmentManager().findFragmentByTag("data");

        super.onAfterViewsWithSession();

        // Uses mAdapter only after the superclass setup; a tapped row hands its model to the same
        // listener as a scan result.
        mAdapter.setOnItemClickListener(new ModelRecyclerViewAdapter.OnItemClickListener<ProductModel, ProductItem>() {
            @Override
            public void onItemClick(ProductItem view, ProductModel model, int position) {
                OnProductSelectedInterface listener = mFragmentListenerMananger.getActivityFragmentListener(OnProductSelectedInterface.class);
                if (listener != null) {
                    Log.i(TAG, "onItemClicked");
                    listener.onProductSelected(model);
                }
            }
        });

        addItemDecorator(new DividerItemDecoration( getActivity(), null));

    }

    @Override
    protected void setupActivityFragmentListener() {
        super.setupActivityFragmentListener();
        // Registering the interface lets getActivityFragmentListener return the activity's
        // implementation in the click and scan paths.
        mFragmentListenerMananger.addActivityFragmentListener(OnProductSelectedInterface.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Both submitting and every text change refilter, so the list follows each keystroke.
        SearchView mSearchView = (SearchView) menu.findItem(R.id.m_product_list_search).getActionView();

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                filterList(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filterList(s);
                return true;
            }
        });
    }

    /**
     * Rebuilds the where clause from the base rules plus one clause per search word, then reloads
     * the list; before the query builder exists, it does nothing.
     */
    private void filterList(String query) {
        if ( mQueryBuilder != null) {
            String[] searchStrings = query.trim().split(" ");
            try {
                long productId = -1;
                if ( mDataFragment.mProduct != null ) {
                    productId = mDataFragment.mProduct.id;
                }
                Where<ProductModel, Long> where = mQueryBuilder.where();
                where.reset();
                where.eq("deleted", false).and().notIn("_id", mDataFragment.mUsedProductIds).or().eq("_id", productId );
                int i = 0;
                // Each word adds one clause of four ORed LIKE matches, and and(i + 1) joins the base
                // clause and the i word clauses with AND. Example: " gauze 10cm " becomes ["gauze", "10cm"], i = 2, and
                // each word must appear in name, size, manufacturer or pzn. Splitting on single
                // spaces turns a double space into an empty word, whose "%%" pattern matches any
                // non-null value.
                for (String queryPart : searchStrings) {
                    i++;
                    // SelectArg passes the pattern as a bound argument instead of inserting it
                    // into the SQL text.
                    String queryLike = '%' + queryPart + '%';
                    where
                            .like("name", new SelectArg(queryLike)).or()
                            .like("size", new SelectArg(queryLike)).or()
                            .like("manufacturer", new SelectArg(queryLike)).or()
                            .like("pzn", new SelectArg(queryLike));
                }
                where.and(i + 1);
            } catch (SQLException e) {
                e.getStackTrace();
            }

            //refreshes the list; an empty query lists all products again
            refreshList();
        }
    }



    /**
     * Implemented by the host activity to receive the product picked by tap or scan.
     */
    public interface OnProductSelectedInterface extends FragmentListenerManager.FragmentListener {
        void onProductSelected(ProductModel model);
    }

}
