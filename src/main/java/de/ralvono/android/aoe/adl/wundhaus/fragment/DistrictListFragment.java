package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import de.ralvono.android.aoe.adapter.ModelRecyclerViewAdapter;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.DistrictEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.item.DistrictItem;
import de.ralvono.android.aoe.adl.wundhaus.item.DistrictItem_;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractRecyclerListQueryLoaderFragment;
import de.ralvono.android.aoe.util.FragmentListenerManager;

import java.sql.SQLException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

/**
 * Lists the session user's districts of one institute that are not marked deleted, sorted by
 * name. In selection mode a tap reports the district id to the activity's
 * DistrictSelectionListener; otherwise it opens the district for editing.
 */
@EFragment(R.layout.fragment_recycler_list)
public class DistrictListFragment extends AbstractRecyclerListQueryLoaderFragment<DistrictModel, DistrictItem, Session> {
    public static final String TAG = "DistrictListFragment";
    public static final int DISTRICT_LOADER = 9300;
    /**
     * Must match the @OnActivityResult(DISTRICT_ADD_REQUEST_CODE) handler of DistrictSelectionActivity.
     */
    public static final int DISTRICT_ADD_REQUEST_CODE = 404;

    /**
     * There is no menu resource for this list, so the add item is created in code under this id.
     */
    private static final int ADD_DISTRICT_MENU_ITEM_ID = Menu.FIRST;

    public interface DistrictSelectionListener extends FragmentListenerManager.FragmentListener {
        void onDistrictSelected(Long districtId);
    }

    @Bean
    Session mSession;

    @FragmentArg("instituteId")
    Long mInstituteId;
    @FragmentArg("isSelection")
    Boolean mIsSelection;
    Dao<DistrictModel, Long> mDistrictDao;
    QueryBuilder<DistrictModel, Long> mQueryBuilder;

    @Override
    protected void setupActivityFragmentListener() {
        super.setupActivityFragmentListener();

        mFragmentListenerMananger.addActivityFragmentListener(DistrictSelectionListener.class);
    }

    /**
     * The new district belongs to the listed institute. In selection mode the editor is started for
     * a result under DISTRICT_ADD_REQUEST_CODE, so the host can pick up the newly created district.
     */
    public void addDistrictSelected() {
        if (mIsSelection) {
            DistrictEditActivity_.intent(getActivity()).mInstituteModelId(mInstituteId).mShouldSync(true).mDistrictModelId(-1L).startForResult(DISTRICT_ADD_REQUEST_CODE);
        } else {
            DistrictEditActivity_.intent(getActivity()).mInstituteModelId(mInstituteId).mShouldSync(true).mDistrictModelId(-1L).start();
        }
    }

    @Override
    protected QueryBuilder<DistrictModel, Long> createListQueryBuilder() {
        // The builder is built only once and then reused.
        if (mQueryBuilder == null) {
            try {
                mQueryBuilder = mDistrictDao.queryBuilder();
                mQueryBuilder.orderBy("name", true);
                mQueryBuilder.where()
                        .eq("owner_id", mSession.getUser().id)
                        .and()
                        .eq("deleted", false)
                        .and()
                        .eq("institute_id", mInstituteId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mQueryBuilder;
    }

    @Override
    protected DistrictItem createItemView(ViewGroup viewGroup, int viewType) {
        final DistrictItem districtItem = DistrictItem_.build(getActivity());
        districtItem.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        return districtItem;
    }

    @Override
    protected int getLoaderId() {
        return DISTRICT_LOADER;
    }

    @Override
    protected EmptyViewData getEmptyViewData() {
        return new EmptyViewData(
                R.string.adl_district_list_empty_headline,
                R.string.adl_district_list_empty_text,
                null,
                null
        );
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
    protected boolean canStartLoader() {
        // Holds the loader back until onAfterViewsWithSession has fetched the DAO.
        return super.canStartLoader() && mDistrictDao != null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The add item is added in onCreateOptionsMenu, which is only called with this set.
        setHasOptionsMenu(true);
    }

    @Override
    protected void onAfterViewsWithSession() {
        // Assigned before the superclass step so that canStartLoader already sees a DAO there.
        mDistrictDao = mSession.getDao(DistrictModel.class, getActivity());

        super.onAfterViewsWithSession();

        mAdapter.setOnItemClickListener(new ModelRecyclerViewAdapter.OnItemClickListener<DistrictModel, DistrictItem>() {
            @Override
            public void onItemClick(DistrictItem districtItem, DistrictModel districtModel, int position) {
                if (mIsSelection) {
                    final DistrictSelectionListener districtSelectionListener = mFragmentListenerMananger
                            .getActivityFragmentListener(DistrictSelectionListener.class);
                    // If the activity registered no listener, a tap in selection mode does
                    // nothing.
                    if (districtSelectionListener != null) {
                        districtSelectionListener.onDistrictSelected(districtModel.id);
                    }
                } else {
                    DistrictEditActivity_.intent(getActivity()).mInstituteModelId(mInstituteId).mShouldSync(true).mDistrictModelId(districtModel.id).start();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Districts are part of an institute, so the add action is shown only to a logged in user
        // with institutePermission, as in the institute list.
        if (mSession != null && mSession.getUser() != null && mSession.getUser().institutePermission) {
            final MenuItem addItem = menu.add(Menu.NONE, ADD_DISTRICT_MENU_ITEM_ID, Menu.NONE, R.string.adl_district_list_add);
            addItem.setIcon(R.drawable.ic_plus_green);
            addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ADD_DISTRICT_MENU_ITEM_ID) {
            addDistrictSelected();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
