/*
 * Lists the logged-in user's non-deleted patients by last name through the base class's query
 * loader. onAfterViewsWithSession gets the DAOs, launches a one-time initial full sync for users
 * not yet synced, and wires item clicks to the patient screen. The search view rebuilds the query
 * builder in filterList. createListQueryBuilder builds the default query only while no builder is
 * cached, so afterwards it returns the filtered builder. The options menu also starts a new
 * patient, a manual sync or a logout.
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
import de.ralvono.android.aoe.adl.wundhaus.activity.AuthenticationActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.SyncActivity_;
import de.ralvono.android.aoe.adl.wundhaus.item.PatientItem;
import de.ralvono.android.aoe.adl.wundhaus.item.PatientItem_;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractRecyclerListFragment;
import de.ralvono.android.aoe.fragment.AbstractRecyclerListQueryLoaderFragment;

import java.sql.SQLException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;

@EFragment(R.layout.fragment_recycler_list)
@OptionsMenu(R.menu.menu_patient_list)
public class PatientListFragment extends AbstractRecyclerListQueryLoaderFragment<PatientModel, PatientItem, Session> {

    /**
     * Loader id for this list, returned by getLoaderId.
     */
    public static final int PATIENT_LOADER_DOCUMENT = 6000;

    @Bean
    Session mSession;

    Dao<UserModel, Long> mUserModelDao;

    Dao<PatientModel, Long> mPatientDao;

    /**
     * Current list query. It is null until first requested and is replaced by each search.
     */
    QueryBuilder<PatientModel, Long> mQueryBuilder;

    @Override
    protected AbstractRecyclerListFragment.EmptyViewData getEmptyViewData() {
        return new AbstractRecyclerListFragment.EmptyViewData(R.string.adl_patient_list_empty_headline, R.string.adl_patient_list_empty_text, null, null);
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
    protected QueryBuilder<PatientModel, Long> createListQueryBuilder() {
        // The builder is cached, so later calls return any search-filtered builder set by
        // filterList instead of the full list.
        if (mQueryBuilder == null) {
            try {
                mQueryBuilder = mPatientDao.queryBuilder();
                mQueryBuilder.where().eq("deleted", false).and().eq("owner_id", mSession.getUser().id);
                mQueryBuilder.orderBy("lastname", true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mQueryBuilder;
    }

    @Override
    protected PatientItem createItemView(ViewGroup viewGroup, int i) {
        PatientItem patientItem = PatientItem_.build(getActivity());
        patientItem.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return patientItem;
    }

    @Override
    protected int getLoaderId() {
        return PATIENT_LOADER_DOCUMENT;
    }

    @Override
    protected boolean canStartLoader() {
        // The loader waits until onAfterViewsWithSession has set the patient DAO, because
        // createListQueryBuilder dereferences it.
        return super.canStartLoader() && mPatientDao != null;
    }


    @Override
    protected void onAfterViewsWithSession() {
        // The DAOs are set before the base call, so canStartLoader already sees mPatientDao during
        // it.
        mPatientDao = mSession.getDao(PatientModel.class, getActivity());
        mUserModelDao = mSession.getDao(UserModel.class, getActivity());
        super.onAfterViewsWithSession();

        try {
            // Refreshing reloads the user row from the database, so initiallySynced reflects the
            // stored value rather than the in-memory session copy.
            mUserModelDao.refresh(mSession.getUser());
            if (!mSession.getUser().initiallySynced) {
                Intent intent = SyncActivity_.intent(getActivity()).get();
                intent.putExtra("syncLoaderType", SynchronizationLoader.SyncType.INITIAL_FULL_SYNC);
                startActivity(intent);

                // The flag is stored as soon as the sync screen is launched, not when the sync
                // finishes. Later visits never launch the initial sync again, even if that sync
                // was abandoned.
                mSession.getUser().initiallySynced = true;
                mUserModelDao.update(mSession.getUser());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mAdapter.setOnItemClickListener(new ModelRecyclerViewAdapter.OnItemClickListener<PatientModel, PatientItem>() {
            @Override
            public void onItemClick(PatientItem patientItem, PatientModel patient, int position) {
                final Intent intent = PatientActivity_.intent(getActivity()).get();
                // The patient is passed by local id under "patientModelId", the same key
                // PatientInfoFragment reads its patient id from.
                intent.putExtra("patientModelId", patient.id);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that changes made on other screens appear in the list.
        this.refreshList();
    }

    @OptionsItem(resName = "new_patient")
    void onMenuAddDocumentSelected() {
        final Intent intent = PatientEditActivity_.intent(this).get();
        startActivity(intent);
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
     * Builds a fresh query from the two base conditions plus one "firstname LIKE or lastname LIKE"
     * clause per non-blank word, then and(counter) joins the last counter clauses with AND. For
     * "anna berg" that gives 2 + 2 = 4 clauses, so a patient must match both words in either name.
     * For an empty query, split yields one blank part, counter stays 2 and the full list comes
     * back.
     */
    private void filterList(String query) {
        mQueryBuilder = mPatientDao.queryBuilder();
        try {
            Where<PatientModel, Long> where = mQueryBuilder.where();
            where.eq("deleted", false);
            where.eq("owner_id", mSession.getUser().id);

            String[] nameParts = query.split(" ");
            int counter = 2;
            for(String namePart : nameParts) {
                if(namePart != null && !namePart.trim().isEmpty()) {
                    // Wrapping the word in % matches it anywhere in the name. SelectArg binds it
                    // as a parameter instead of splicing it into the SQL.
                    namePart = "%" + namePart + "%";
                    where.or(where.like("firstname", new SelectArg(namePart)), where.like("lastname", new SelectArg(namePart)));
                    counter++;
                }
            }
            where.and(counter);

            mQueryBuilder.orderBy("lastname", true);
        } catch (SQLException e) {
            e.getStackTrace();
        }
        this.refreshList();
    }

    @OptionsItem(resName = "sync")
    void onMenuSync() {
        startActivity(SyncActivity_.intent(getActivity()).get());
    }

    @OptionsItem(resName = "logout")
    void onMenuLogout() {
        // The session is cleared before leaving, so the authentication screen starts without a
        // logged-in user.
        mSession.clear();
        getActivity().finish();
        startActivity(AuthenticationActivity_.intent(getActivity()).get());
    }
}
