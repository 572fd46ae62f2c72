/*
 * Shows and edits the line items of an order kept in the activity's retained fragment tagged
 * "data". onAfterViewsWithSession fetches the DAOs, seeds an empty order with one blank item,
 * counts the non-deleted products and builds an adapter over the retained orderItems list. Tapping
 * a row, or the delete control on the last row, starts the item editor for a result, passing the
 * item's fields or a default unit, the product ids in use and, for an existing row, its position.
 * onOrderItemSelectionResult then updates the item at that position or appends a new one, keeping
 * usedProductIds in step. Deleting any other row queues a saved item in deletedOrderItems and
 * frees its product id.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adapter.ModelRecyclerViewAdapter;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.OrderActivity;
import de.ralvono.android.aoe.adl.wundhaus.activity.OrderItemActivity_;
import de.ralvono.android.aoe.adl.wundhaus.item.OrderItemItem;
import de.ralvono.android.aoe.adl.wundhaus.item.OrderItemItem_;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderItemModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UnitModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractRecyclerListFragment;
import de.ralvono.android.aoe.view.ViewWrapper;
import de.ralvono.android.common.DividerItemDecoration;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;

@EFragment(R.layout.fragment_recycler_list)
public class OrderItemListFragment extends AbstractRecyclerListFragment<Session> {

    public static final String TAG = "OrderItemListFragment";

    @Bean
    Session mSession;

    /**
     * Filled from mDataFragment.orderItems, so adapter positions are used as indexes into that
     * list.
     */
    ModelRecyclerViewAdapter<OrderItemModel, OrderItemItem> mAdapter;

    Dao<OrderItemModel, Long> mOrderItemDao;

    Dao<UnitModel, Long> mUnitDao;

    Dao<ProductModel, Long> mProductDao;

    /**
     * Retained order state shared with the activity: the order document, the current items, the
     * items to delete and the product ids in use.
     */
    private OrderActivity.RetainedFragment mDataFragment;

    /**
     * Request code for the item editor; its results arrive in onOrderItemSelectionResult.
     */
    public static final int REQUEST_CODE_ORDER_ITEM = 6000;
    public static final String INTENT_EXTRA_AMOUNT = "amount";
    public static final String INTENT_EXTRA_ITEM_POSITION = "itemPosition";
    public static final String INTENT_EXTRA_PRODUCT_ID = "productId";
    public static final String INTENT_EXTRA_UNIT_ID = "unitId";
    public static final String INTENT_EXTRA_FREE_TEXT = "freeText";
    public static final String INTENT_EXTRA_IS_FREE_TEXT = "isFreeText";
    /**
     * Count of products not marked deleted, taken when the views are set up and left unchanged if
     * the query fails.
     */
    private long mProductsCount;
    public static final String INTENT_EXTRA_USED_PRODUCT_IDS = "usedProductIds";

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
        // The DAOs are fetched first because createNewOrderItem, called below, needs mUnitDao.
        mOrderItemDao = mSession.getDao(OrderItemModel.class, getActivity());
        mProductDao = mSession.getDao(ProductModel.class, getActivity());
        mUnitDao = mSession.getDao(UnitModel.class, getActivity());
        super.onAfterViewsWithSession();

        mDataFragment = (OrderActivity.RetainedFragment) getActivity().getSupportFragmentManager().findFragmentByTag("data");

        // An order without items is seeded with one blank item, so the list starts with at least
        // one row.
        if (mDataFragment.orderItems.size() == 0) {
            mDataFragment.addOrderItem(createNewOrderItem());
        }

        try {
            mProductsCount = mProductDao.queryBuilder()
                    .where()
                    .eq("deleted", false)
                    .countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mAdapter = new ModelRecyclerViewAdapter<OrderItemModel, OrderItemItem>(getActivity()) {
            @Override
            protected OrderItemItem onCreateItemView(ViewGroup viewGroup, int viewType) {
                // Each row is a full-width item view with the height of its content.
                OrderItemItem itemView = OrderItemItem_.build(getContext());

                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                return itemView;
            }

            @Override
            public void onBindViewHolder(ViewWrapper<OrderItemItem> viewHolder, int position) {
                super.onBindViewHolder(viewHolder, position);
                OrderItemItem orderItemItem = viewHolder.getView();

                // The listener is replaced on every bind, so it refers to the holder that shows
                // the row now.
                orderItemItem.setOnDeleteClickListener(new OrderItemItem.OnDeleteClickListener() {
                    @Override
                    public void onDeleteClicked() {

                        List<OrderItemModel> orderItems = mDataFragment.orderItems;
                        List<OrderItemModel> deletedOrderItems = mDataFragment.deletedOrderItems;
                        List<Long> usedProductIds = mDataFragment.usedProductIds;

                        // The position is read at click time, not at bind time, so it accounts for
                        // earlier removals.
                        int position = viewHolder.getPosition();

                        // Any row except the last is removed, while the last row opens the editor
                        // for a new item instead, e.g. with three items, delete on position 0 or 1
                        // removes that item but position 2 calls addOrderItem.
                        if (position + 1 != orderItems.size()) {
                            OrderItemModel item = orderItems.get(position);

                            // Only items that already have a database id are queued for deletion;
                            // unsaved items are simply dropped.
                            if (item.id != null) {
                                deletedOrderItems.add(item);
                            }
                            orderItems.remove(position);

                            /*
                            Release the product of the removed item so it can be chosen again
                             */
                            if (null != item.product && usedProductIds.contains(item.product.id)) {
                                // The id is a boxed value, so List.remove(Object) removes the
                                // matching id rather than an index.
                                usedProductIds.remove(item.product.id);
                            }

                            // notifyItemRemoved reports the removal, and notifyDataSetChanged then
                            // rebinds every row so later rows show their shifted positions.
                            notifyItemRemoved(position);
                            notifyDataSetChanged();
                        } else {
                            OrderItemListFragment.this.addOrderItem();
                        }
                    }
                });
            }
        };
        mAdapter.setOnItemClickListener(new ModelRecyclerViewAdapter.OnItemClickListener<OrderItemModel, OrderItemItem>() {
            @Override
            public void onItemClick(OrderItemItem orderItemItem, OrderItemModel orderItemModel, int position) {

                Boolean isReadOnly = mDataFragment.getOrderDocument().finished;
                // A null finished flag counts as editable; only true keeps the row from opening
                // the editor.
                if(isReadOnly==null||isReadOnly==false) {

                    Intent intent = OrderItemActivity_
                            .intent(getActivity())
                            .get();
                    intent.putExtra("isFreeText", orderItemModel.isFreeText);
                    // Free-text items send their text and no product id, while product items send
                    // the product id, or -1 when no product is set.
                    if (orderItemModel.isFreeText) {
                        intent.putExtra("freeText", orderItemModel.freeText);
                    } else {
                        intent.putExtra("productId", orderItemModel.product != null ? orderItemModel.product.id.longValue() : -1L);
                    }
                    intent.putExtra("unitId", orderItemModel.unit != null ? orderItemModel.unit.id.longValue() : -1L);
                    intent.putExtra("amount", orderItemModel.amount);
                    intent.putExtra("usedProductIds", (Serializable) mDataFragment.usedProductIds);
                    // The position lets the result update this row rather than append a new item.
                    intent.putExtra("itemPosition", position);
                    startActivityForResult(intent, REQUEST_CODE_ORDER_ITEM);
                }
            }
        });
        mAdapter.changeList(mDataFragment.orderItems);
        mRecyclerView.setAdapter(mAdapter);
        addItemDecorator(new DividerItemDecoration(getActivity(), null));
    }

    /**
     * Builds an unsaved item for the current user and order with amount 0 and the non-deleted unit
     * named "OP" as its default; the unit stays null when no such unit exists or the query fails.
     */
    private OrderItemModel createNewOrderItem() {
        OrderItemModel item = new OrderItemModel();
        item.deleted = false;
        item.owner_id = mSession.getUser().id;
        item.document = mDataFragment.getOrderDocument();
        item.amount = 0.0;
        try {
            item.unit = mUnitDao.queryBuilder()
                    .where()
                    .eq("deleted", false)
                    .and()
                    .eq("name", "OP")
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return item;
    }

    public void addOrderItem() {

        Boolean isFinished = mDataFragment.getOrderDocument().finished;
        // Only an explicit true blocks adding; null counts as not finished.
        if(isFinished != null && isFinished) {
            Toast.makeText(getActivity(), R.string.adl_order_finished_edit_text, Toast.LENGTH_SHORT).show();
        }else{
            Intent intent = OrderItemActivity_
                    .intent(getActivity())
                    .get();

            intent.putExtra("usedProductIds", (Serializable) mDataFragment.usedProductIds);
            // -1 stands for no unit, the same default the result handler uses when it reads
            // unitId.
            long defaultUnitId = -1;
            boolean nullPointerException = false;
            try {
                UnitModel unitModel = mUnitDao.queryBuilder()
                        .where()
                        .eq("deleted", false)
                        .and()
                        .eq("name", "OP")
                        .queryForFirst();

                // When no non-deleted "OP" unit exists, queryForFirst yields null and reading its
                // id throws the NullPointerException caught below.
                defaultUnitId = unitModel.id;
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
                defaultUnitId = -1;
                nullPointerException = true;
                // Tells the user that the default unit is missing, and the editor is not opened.
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.adl_unit_null_pointer_exeption_title)
                        .content(R.string.adl_unit_null_pointer_exeption_content)
                        .autoDismiss(true)
                        .positiveText(R.string.aoe_btn_ok)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                super.onPositive(materialDialog);
                            }
                        })
                        .build()
                        .show();
            }

            // A failed SQL query still opens the editor with unitId -1; only a missing unit keeps
            // it closed.
            if (!nullPointerException) {
                intent.putExtra("unitId", defaultUnitId);
                startActivityForResult(intent, REQUEST_CODE_ORDER_ITEM);
            }
        }
    }

    @OnActivityResult(REQUEST_CODE_ORDER_ITEM)
    public void onOrderItemSelectionResult(int resultCode, Intent data) {

        if (Activity.RESULT_OK == resultCode) {

            // Missing extras fall back to amount 0.0, position -1, product and unit id -1 and
            // isFreeText false.
            double amount = data.getDoubleExtra(INTENT_EXTRA_AMOUNT, 0.0);
            int itemPosition = data.getIntExtra(INTENT_EXTRA_ITEM_POSITION, -1);
            long productId = data.getLongExtra(INTENT_EXTRA_PRODUCT_ID, -1);
            long unitId = data.getLongExtra(INTENT_EXTRA_UNIT_ID, -1);
            String freeText = data.getStringExtra(INTENT_EXTRA_FREE_TEXT);
            Boolean isFreeText = data.getBooleanExtra(INTENT_EXTRA_IS_FREE_TEXT, false);

            ProductModel product = null;
            UnitModel unit = null;

            try {
                // Each lookup gives null when no non-deleted row has that id, and a SQL failure on
                // the product query leaves both values null.
                product = mProductDao.queryBuilder()
                        .where()
                        .eq("deleted", false)
                        .and()
                        .eq("_id", productId)
                        .queryForFirst();
                unit = mUnitDao.queryBuilder()
                        .where()
                        .eq("deleted", false)
                        .and()
                        .eq("_id", unitId)
                        .queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            OrderItemModel item;

            // A position of 0 or more edits the existing row; -1 means the editor was started for
            // a new item.
            if (itemPosition > -1) {
                item = mAdapter.getModel(itemPosition);
            } else {
                item = createNewOrderItem();
            }


            item.amount = amount;
            item.unit = unit;
            item.freeText = freeText;
            item.isFreeText = isFreeText;
            // The old product id is released before the new product is assigned, e.g. moving a row
            // from product 7 to product 9 removes 7 here and adds 9 below.
            if (null != item.product) {
                mDataFragment.usedProductIds.remove(item.product.id);
            }
            item.product = product;

            if (itemPosition < 0) {
                mDataFragment.addOrderItem(item);
                if (null != product) {
                    // New items add their product here. Edited items add theirs in the branch
                    // below.
                    mDataFragment.usedProductIds.add(product.id);
                }
                if (mDataFragment.orderItems.size() == 1) {
                    mAdapter.notifyDataSetChanged();
                }
                // The new item is last, so both the insert notice and the scroll use size - 1,
                // e.g. position 3 for a fourth item.
                mAdapter.notifyItemInserted(mDataFragment.orderItems.size() - 1);
                mRecyclerView.scrollToPosition(mDataFragment.orderItems.size() - 1);
            } else {
                if (null != product) {
                    mDataFragment.usedProductIds.add(product.id);
                }
                mAdapter.notifyItemChanged(itemPosition);
            }
        }

        // Runs for every result code, so a cancelled editor still refills the adapter and attaches
        // it again.
        mAdapter.changeList(mDataFragment.orderItems);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected EmptyViewData getEmptyViewData() {
        return new EmptyViewData(
                R.string.adl_order_item_list_empty_headline,
                R.string.adl_order_item_list_empty_text,
                null,
                null
        );
    }

    @Override
    protected int getLoaderId() {
        return 0;
    }

    public void disableFields() {
        // Does nothing before the adapter exists; removing the click listener stops rows from
        // opening the editor, and the rows are refreshed afterwards.
        if (mAdapter != null) {
            mAdapter.setOnItemClickListener(null);
            updateRecyclerViewAllChilds();
        }
    }

}
