/*
 * Lists the logged-in user's non-deleted patient profiles by name through the base class's query
 * loader, with a search field that narrows the list by name. A tapped profile is not opened here.
 * Its id goes to the PatientProfileSelectionListener registered with the fragment listener
 * manager. onAfterViewsWithSession must set the profile DAO before the loader may start.
 * filterList replaces the cached query builder, which createListQueryBuilder then keeps returning.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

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
import de.ralvono.android.aoe.adl.wundhaus.item.PatientProfileItem;
import de.ralvono.android.aoe.adl.wundhaus.item.PatientProfileItem_;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientProfileModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractRecyclerListFragment;
import de.ralvono.android.aoe.fragment.AbstractRecyclerListQueryLoaderFragment;
import de.ralvono.android.aoe.util.FragmentListenerManager;

import java.sql.SQLException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OptionsMenu;

@EFragment(R.layout.fragment_recycler_list)
@OptionsMenu(R.menu.menu_patient_profile_list)
public class PatientProfileListFragment extends AbstractRecyclerListQueryLoaderFragment<PatientProfileModel, PatientProfileItem, Session> {

    public static final String TAG = "PatientProfileListFragment";

    public static final int PATIENT_PROFILE_ADD_REQUEST_CODE = 410;

    /**
     * Loader id for this list, returned by getLoaderId.
     */
    public static final int PATIENT_PROFILE_LOADER = 9200;

    @FragmentArg("isSelection")
    Boolean mIsSelection;

    @Bean
    Session mSession;

    Dao<PatientProfileModel, Long> mPatientProfileDao;

    QueryBuilder<PatientProfileModel, Long> mQueryBuilder;

    @Override
    protected void setupActivityFragmentListener() {
        super.setupActivityFragmentListener();
        // Registering the interface here lets the click handler look up the activity's listener by
        // class later.
        mFragmentListenerMananger.addActivityFragmentListener(PatientProfileSelectionListener.class);
    }

    @Override
    protected QueryBuilder<PatientProfileModel, Long> createListQueryBuilder() {
        // Built only once. Afterwards the field holds whatever builder filterList last set.
        if (mQueryBuilder == null) {
            try {
                mQueryBuilder = mPatientProfileDao.queryBuilder();
                mQueryBuilder.orderBy("name", true);
                mQueryBuilder.where().eq("owner_id", mSession.getUser().id).and().eq("deleted", false);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mQueryBuilder;
    }

    @Override
    protected PatientProfileItem createItemView(ViewGroup viewGroup, int i) {
        PatientProfileItem patientProfileItem = PatientProfileItem_.build(getActivity());
        patientProfileItem.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return patientProfileItem;
    }

    @Override
    protected int getLoaderId() {
        return PATIENT_PROFILE_LOADER;
    }

    @Override
    protected AbstractRecyclerListFragment.EmptyViewData getEmptyViewData() {
        return new AbstractRecyclerListFragment.EmptyViewData(R.string.adl_institute_list_empty_headline, R.string.adl_institute_list_empty_text, null, null);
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
        // createListQueryBuilder dereferences the DAO, so loading waits until
        // onAfterViewsWithSession has set it.
        return super.canStartLoader() && mPatientProfileDao != null;
    }

    @Override
    protected void onAfterViewsWithSession() {
        // Assigned before the base call so that canStartLoader sees it.
        mPatientProfileDao = mSession.getDao(PatientProfileModel.class, getActivity());
        super.onAfterViewsWithSession();

        mAdapter.setOnItemClickListener(new ModelRecyclerViewAdapter.OnItemClickListener<PatientProfileModel, PatientProfileItem>() {
            @Override
            public void onItemClick(PatientProfileItem patientProfileItem, PatientProfileModel patientProfileModel, int i) {
                // When the lookup yields null, the tap does nothing.
                PatientProfileSelectionListener patientProfileSelectionListener = mFragmentListenerMananger.getActivityFragmentListener(PatientProfileSelectionListener.class);
                if(patientProfileSelectionListener != null){
                    patientProfileSelectionListener.onPatientProfileSelected(patientProfileModel.id);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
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
    }


    /**
     * Each submitted or changed query replaces the builder with one carrying the same owner,
     * deleted and name-order conditions plus a name LIKE filter, then refreshes the list.
     */
    private void filterList(String query) {
        mQueryBuilder = mPatientProfileDao.queryBuilder();
        mQueryBuilder.orderBy("name", true);
        try {
            Where<PatientProfileModel, Long> where = mQueryBuilder.where();
            // For example, "mü" becomes "%mü%", which matches any name containing it. An empty
            // query becomes "%%" and matches every name. SelectArg binds the pattern as a
            // parameter.
            query = "%" + query + "%";
            where.like("name", new SelectArg(query)).and().eq("deleted", false).and().eq("owner_id", mSession.getUser().id);
        } catch (SQLException e) {
            e.getStackTrace();
        }
        this.refreshList();
    }

    /**
     * Receives the local id of the tapped profile.
     */
    public interface PatientProfileSelectionListener extends FragmentListenerManager.FragmentListener {
        void onPatientProfileSelected(Long patientProfileId);

    }

}
