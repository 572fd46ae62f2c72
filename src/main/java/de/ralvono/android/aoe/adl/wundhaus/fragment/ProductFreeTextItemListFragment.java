/*
 * Searchable list of products from the local database, from which the user picks one for the entry
 * being edited, either by tapping a row or by scanning. Filters come from two sources: the
 * activity's retained "data" fragment (product group and current product) and the "mUsedProducts"
 * ids in the launching intent. createListQueryBuilder builds the query builder once and caches it,
 * and filterList rewrites that same builder's where clause before refreshing.
 * onAfterViewsWithSession must set the DAO and data fragment first, and canStartLoader holds the
 * loader back until both exist. A picked product goes to the host activity through
 * Listener.onProductSelected.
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
import de.ralvono.android.aoe.adl.wundhaus.activity.ProductFreeTextActivity;
import de.ralvono.android.aoe.adl.wundhaus.activity.ScanProductActivity_;
import de.ralvono.android.aoe.adl.wundhaus.item.ProductItem;
import de.ralvono.android.aoe.adl.wundhaus.item.ProductItem_;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractRecyclerListFragment;
import de.ralvono.android.aoe.fragment.AbstractRecyclerListQueryLoaderFragment;
import de.ralvono.android.common.DividerItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;

@EFragment(R.layout.fragment_recycler_list)
@OptionsMenu(R.menu.menu_product_list)
public class ProductFreeTextItemListFragment
        extends AbstractRecyclerListQueryLoaderFragment<ProductModel, ProductItem, Session> {

    //================================================================================================================//
    // Constants

    public static final int REQUEST_CODE_SCAN = 64256;

    //================================================================================================================//
    // Members

    /**
     * The session instance for this fragment.
     */
    @Bean
    Session mSession;

    /**
     * Host activity, or null when it does not implement Listener. Both the tap path and the scan
     * path check for null.
     */
    Listener mListener;

    /**
     * Set in onAfterViewsWithSession. It is used to build the list query and to look up scanned
     * ids.
     */
    Dao<ProductModel, Long>  mProductDao;

    /**
     * Created on first use and kept. filterList changes this same instance, so a search changes
     * what the loader queries on refresh.
     */
    QueryBuilder<ProductModel, Long> mQueryBuilder;

    /**
     * Retained fragment tagged "data", supplying the product group filter and the currently
     * selected product.
     */
    protected ProductFreeTextActivity.RetainedFragment mDataFragment;

    //================================================================================================================//
    // Interface

    public interface Listener {

        void onProductSelected(ProductModel model);
    }

    //================================================================================================================//
    // Fragment LifeCycle

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (Listener) activity;

        } catch (Exception e) {
            Log.e("ERROR", e.getLocalizedMessage(), e);
        }
    }

    //================================================================================================================//
    // Instance Methods

    @Override
    protected int getLoaderId() {
        // Id under which the list loader is registered.
        return 47769;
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
    protected ProductItem createItemView(ViewGroup parent, int viewType) {
        // Rows take the full width and wrap their height.
        ProductItem item = ProductItem_.build(getActivity());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        item.setLayoutParams(layoutParams);

        return item;
    }

    @Override
    protected QueryBuilder<ProductModel, Long> createListQueryBuilder() {
        // Only the first call builds the query. Later calls return the cached builder with
        // whatever where clause filterList last set.
        if (mQueryBuilder == null) {
            mQueryBuilder = mProductDao.queryBuilder();
            mQueryBuilder.orderBy("name", true)
                    .orderBy("size", true)
                    .orderBy("manufacturer", true);

            // The selected product's id is kept through an OR term, so it stays listed even though
            // the other conditions would drop it. -1 stands for no selection.
            long selectedProductId;
            if(mDataFragment.mProductModel != null) {
                selectedProductId = mDataFragment.mProductModel.id;
            }else {
                selectedProductId = -1;
            }
            // don't show previously selected products
            try {
                List<Long> usedProducts = new ArrayList<>();
                // Ids already used for other entries, taken from the launching intent. The list
                // stays empty when the extra is absent.
                if(getActivity().getIntent().hasExtra("mUsedProducts")) {
                    usedProducts = (List<Long>) getActivity().getIntent().getSerializableExtra("mUsedProducts");
                }

                    // don't show deleted products. But previously selected product is ok
                    Where<ProductModel, Long> queryWhere = mQueryBuilder.where().eq("deleted", false).and().notIn("_id", usedProducts).or().eq("_id", selectedProductId);
                    // The group condition is added only when the retained fragment names a product
                    // group.
                    if (mDataFragment.mProductGroup != null) {
                        queryWhere.and().eq("productGroup", mDataFragment.mProductGroup);
                    }

            }catch (SQLException exp){
                exp.printStackTrace();
            }
        }
        return mQueryBuilder;
    }

    //================================================================================================================//
    // Options Menu

    @OptionsItem(R.id.m_product_list_scan)
    void onScanSelected() {
        // Opens the scanner for a single product ("multiple" false), restricted to the current
        // product group when one is set.
        Intent intent = ScanProductActivity_.intent(getActivity()).get();
        intent.putExtra("multiple", false);
        List<Long> usedProducts = new ArrayList<>();
        if(getActivity().getIntent().hasExtra("mUsedProducts")) {
            usedProducts = (List<Long>) getActivity().getIntent().getSerializableExtra("mUsedProducts");
        }
        if (mDataFragment.mProductGroup != null) {
            intent.putExtra("product_group", mDataFragment.mProductGroup);
        }
        // Used ids are sent as strings under "additional_array", and only when there are any.
        if(usedProducts.size() > 0) {
            ArrayList<String> idsList = new ArrayList<>();
            for(Long id: usedProducts){
               idsList.add(id.toString());
            }
            intent.putExtra("additional_array", idsList);
        }

        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    @OnActivityResult(REQUEST_CODE_SCAN)
    void onScan(int resultCode, Intent data) {
        // The scanned product id comes back as a long under "result", and -1 is treated as no
        // result. The model is loaded by id and passed on exactly as a tapped row would be.
        if (resultCode == Activity.RESULT_OK && data.hasExtra("result")) {
            Long id = data.getLongExtra("result", -1);

            if (id != null && id != -1) {
                try {
                    ProductModel model = mProductDao.queryForId(id);

                    if (mListener != null) {
                        mListener.onProductSelected(model);
                    }

                } catch (Exception e) {
                    Log.e("ERROR", e.getLocalizedMessage(), e);
                }
            }
        }
    }

    //================================================================================================================//
    // Layout

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractRecyclerListFragment.EmptyViewData getEmptyViewData() {
        // The empty state reuses the order item list strings and has no image or button (both
        // null).
        return new AbstractRecyclerListFragment.EmptyViewData(R.string.adl_order_item_list_empty_headline,
                R.string.adl_order_item_list_empty_text,
                null,
                null);
    }

    @Override
    protected void onAfterViewsWithSession() {
            // Both fields are assigned before the superclass call, because canStartLoader refuses
            // to start while either is null and createListQueryBuilder reads both.
            mProductDao = mSession.getDao(ProductModel.class, getActivity());

            mDataFragment = (ProductFreeTextActivity.RetainedFragment) getActivity().getSupportFragmentManager()
                    .findFragmentByTag("data");

            super.onAfterViewsWithSession();

            // Tapping a row hands its model to the host activity.
            mAdapter.setOnItemClickListener(new ModelRecyclerViewAdapter.OnItemClickListener<ProductModel, ProductItem>() {
                @Override
                public void onItemClick(ProductItem productItem, ProductModel model, int position) {
                    if (mListener != null) {
                        mListener.onProductSelected(model);
                    }
                }
            });

            addItemDecorator(new DividerItemDecoration(getActivity(), null));

    }

    @Override
    protected boolean canStartLoader() {
        // Adds the two dependencies set in onAfterViewsWithSession to the superclass conditions.
        return super.canStartLoader() && mProductDao != null && mDataFragment != null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SearchView search = (SearchView) menu.findItem(R.id.m_product_list_search).getActionView();

        // Both submitting and every keystroke filter the list, so results update while typing.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.d("DEBUG", "" + s);
                filterList(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                Log.d("DEBUG", "" + s);
                filterList(s);
                return true;
            }
        });

    }

    private void filterList(String s) {
        // Does nothing until the list query has been built for the first load.
        if (getActivity() == null || mQueryBuilder == null) {
            return;
        }
        long selectedProductId;
        if(mDataFragment.mProductModel != null) {
            selectedProductId = mDataFragment.mProductModel.id;
        }else {
            selectedProductId = -1;
        }
        List<Long> usedProducts = new ArrayList<>();
        if(getActivity().getIntent().hasExtra("mUsedProducts")) {
            usedProducts = (List<Long>) getActivity().getIntent().getSerializableExtra("mUsedProducts");
        }
        try {
            // The clause is reset and rebuilt on the cached builder. It repeats the base
            // conditions from createListQueryBuilder, with the group test placed first.
            Where<ProductModel, Long> where = mQueryBuilder.where();
            where.reset();

            if (mDataFragment.mProductGroup != null) {
                where.eq("productGroup", mDataFragment.mProductGroup).and();
            }
            where.eq("deleted", false).and().notIn("_id", usedProducts).or().eq("_id", selectedProductId);
            // An empty search leaves only the base conditions. For example, "gauze" becomes
            // "%gauze%" and is matched against name, size, manufacturer and pzn through SelectArg
            // bind values.
            if (!s.isEmpty()) {
                String searchString = '%' + s + '%';
                where.and(where, where.like("name", new SelectArg(searchString)).or().like("size", new SelectArg(searchString)).or().like("manufacturer", new SelectArg(searchString)).or().like("pzn", new SelectArg(searchString)));
            }
        } catch (SQLException exp) {
            exp.getStackTrace();
        }
        // Reloads the list with the changed clause.
        refreshList();
    }
}
