/*
 * Shows the signed-in user's non-deleted doctors in a recycler list sorted by name, with a search
 * box that narrows the list and a menu action for adding a doctor. Once a session exists,
 * onAfterViewsWithSession fetches the doctor DAO, and the loader is held back until it is set. The
 * loader builds its query from createListQueryBuilder. Typing in the search view replaces the
 * shared query builder through filterList and refreshes the list. A tapped row either reports the
 * doctor id to the activity's DoctorSelectionListener (selection mode) or opens the doctor editor.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.content.Intent;
import android.support.v7.widget.SearchView;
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
import de.ralvono.android.aoe.adl.wundhaus.activity.DoctorEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.item.DoctorItem;
import de.ralvono.android.aoe.adl.wundhaus.item.DoctorItem_;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractRecyclerListFragment;
import de.ralvono.android.aoe.fragment.AbstractRecyclerListQueryLoaderFragment;
import de.ralvono.android.aoe.util.FragmentListenerManager;

import java.sql.SQLException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;

/**
 * The menu and layout resources named here are the ones the DoctorListFragment_ subclass inflates.
 */
@OptionsMenu(R.menu.menu_doctor_list)
@EFragment(R.layout.fragment_recycler_list)
public class DoctorListFragment extends AbstractRecyclerListQueryLoaderFragment<DoctorModel, DoctorItem, Session> {
    public static final String TAG = "DoctorListFragment";
    /**
     * Fixed loader id returned by getLoaderId.
     */
    public static final int DOCTOR_LOADER = 9000;
    public static final int DOCTOR_ADD_REQUEST_CODE = 401;

    /**
     * Callback the hosting activity implements to receive the id of a tapped doctor while the list
     * is in selection mode.
     */
    public interface DoctorSelectionListener extends FragmentListenerManager.FragmentListener {
        void onDoctorSelected(Long doctorId);
    }

    @Bean
    Session mSession;

    /**
     * Read from the "isSelection" argument and may stay null; every check uses
     * Boolean.TRUE.equals, so null counts as not selecting.
     */
    @FragmentArg("isSelection")
    Boolean mIsSelection;
    Dao<DoctorModel, Long> mDoctorDao;
    /**
     * Shared between createListQueryBuilder, which builds it only while null, and filterList,
     * which replaces it on each search.
     */
    QueryBuilder<DoctorModel, Long> mQueryBuilder;

    @Override
    protected void setupActivityFragmentListener() {
        super.setupActivityFragmentListener();

        // Registered here so the item click handler can look the listener up later.
        mFragmentListenerMananger.addActivityFragmentListener(DoctorSelectionListener.class);
    }

    @OptionsItem
    public void addDoctorSelected() {
        // In selection mode the editor is started for a result with DOCTOR_ADD_REQUEST_CODE;
        // otherwise it is started without one.
        if (Boolean.TRUE.equals(mIsSelection)) {
            DoctorEditActivity_.intent(getActivity()).startForResult(DOCTOR_ADD_REQUEST_CODE);
        } else {
            DoctorEditActivity_.intent(getActivity()).start();
        }
    }

    @Override
    protected QueryBuilder<DoctorModel, Long> createListQueryBuilder() {
        QueryBuilder<DoctorModel, Long> doctorQueryBuilder = null;

        // With no signed-in user the host activity is closed and null is returned instead of a
        // query.
        if (mSession.getUser() == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            // Any builder already left by filterList is reused as is, so an active search filter
            // survives reloads.
            if (mQueryBuilder == null) {
                try {
                    // Base query: the current user's doctors that are not marked deleted,
                    // ascending by name.
                    mQueryBuilder = mDoctorDao.queryBuilder();
                    mQueryBuilder.orderBy("name", true);
                    mQueryBuilder.where()
                            .eq("owner_id", mSession.getUser().id)
                            .and()
                            .eq("deleted", false);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            doctorQueryBuilder = mQueryBuilder;
        }

        return doctorQueryBuilder;
    }

    @Override
    protected DoctorItem createItemView(ViewGroup viewGroup, int viewType) {
        final DoctorItem doctorItem = DoctorItem_.build(getActivity());
        // Full width and content height, so each row spans the list.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        doctorItem.setLayoutParams(layoutParams);
        return doctorItem;
    }

    @Override
    protected int getLoaderId() {
        return DOCTOR_LOADER;
    }

    @Override
    protected EmptyViewData getEmptyViewData() {
        return new EmptyViewData(
                R.string.adl_doctor_list_empty_headline,
                R.string.adl_doctor_list_empty_text,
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
        // Also requires the DAO, which is only set once the session is available.
        return super.canStartLoader() && mDoctorDao != null;
    }

    @Override
    protected void onAfterViewsWithSession() {
        // Set before calling super so the DAO is already there if the base class tries to start
        // the loader through canStartLoader.
        mDoctorDao = mSession.getDao(DoctorModel.class, getActivity());

        super.onAfterViewsWithSession();

        mAdapter.setOnItemClickListener(new ModelRecyclerViewAdapter.OnItemClickListener<DoctorModel, DoctorItem>() {
            @Override
            public void onItemClick(DoctorItem doctorItem, DoctorModel doctorModel, int position) {
                if (Boolean.TRUE.equals(mIsSelection)) {
                    final DoctorSelectionListener doctorSelectionListener = mFragmentListenerMananger
                            .getActivityFragmentListener(DoctorSelectionListener.class);
                    if (doctorSelectionListener != null) {
                        doctorSelectionListener.onDoctorSelected(doctorModel.id);
                    }
                } else {
                    startDoctorEdit(doctorModel.id);
                }
            }
        });
    }

    private void startDoctorEdit(Long doctorId) {
        final Intent intent = DoctorEditActivity_.intent(getActivity()).get();
        intent.putExtra("doctorModelId", doctorId);
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Filters on every text change as well as on submit; returning true marks each event as
        // handled.
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterList(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterList(newText);
                return true;
            }
        });

        // The add action shows only for a signed-in user with doctorPermission, and it stays
        // hidden when there is no session or no user.
        if (mSession != null && mSession.getUser() != null && mSession.getUser().doctorPermission) {
            menu.findItem(R.id.add_doctor).setVisible(true);
        } else {
            menu.findItem(R.id.add_doctor).setVisible(false);
        }
    }

    /**
     * Rebuilds the query from scratch with one case-sensitive-as-the-database LIKE clause per
     * space-separated term, then reloads. It needs the DAO set by onAfterViewsWithSession.
     */
    private void filterList(String query) {
        mQueryBuilder = mDoctorDao.queryBuilder();
        try {
            Where<DoctorModel, Long> where = mQueryBuilder.where();
            // deleted and owner conditions, plus one per search term
            int andCount = 2;
            where.eq("deleted", false);
            where.eq("owner_id", mSession.getUser().id);

            // Empty pieces from repeated spaces are skipped; an empty or blank query adds no terms
            // and leaves only the owner and deleted conditions.
            final String[] queryParts = query.split(" ");
            for (String queryPart : queryParts) {
                if ((queryPart != null) && !queryPart.trim().isEmpty()) {
                    // Each term becomes a bound substring pattern. For example "anna berg" gives
                    // %anna% and %berg%, andCount reaches 4, and the clauses become deleted AND
                    // owner AND both name matches.
                    final String firstMatcher = "%".concat(queryPart).concat("%");
                    where.like("name", new SelectArg(firstMatcher));

                    andCount++;
                }
            }

            where.and(andCount);

            mQueryBuilder.orderBy("name", true);
        } catch (SQLException e) {
            e.getStackTrace();
        }
        refreshList();
    }
}
