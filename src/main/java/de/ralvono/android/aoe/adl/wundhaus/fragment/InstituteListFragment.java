/*
 * Lists the current user's institutes from the local database through a query loader, either to
 * open one for editing or, when started with isSelection, to pick one and report its id to the
 * hosting activity. createListQueryBuilder builds and caches an ORMLite query, and filterList
 * replaces that cached query with one narrowed by the search words before refreshing; both use
 * getWhereObject for the owner and not-deleted conditions. In selection mode the institute whose
 * name equals the "none" string resource is kept and sorted first; otherwise it is hidden. The DAO
 * comes from the session in onAfterViewsWithSession, and canStartLoader holds the loader back
 * until the DAO exists.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import de.ralvono.android.aoe.adapter.ModelRecyclerViewAdapter;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.InstituteEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.item.InstituteItem;
import de.ralvono.android.aoe.adl.wundhaus.item.InstituteItem_;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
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
 * A list of institutes
 */
@EFragment(R.layout.fragment_recycler_list)
@OptionsMenu(R.menu.menu_institute_list)
public class InstituteListFragment extends AbstractRecyclerListQueryLoaderFragment<InstituteModel, InstituteItem, Session> {
	/*
	  Final values
	 */
	public static final String TAG = "InstituteListFragment";
	/**
	 * Identifies this fragment's loader to the loader framework.
	 */
	public static final int     INSTITUTE_LOADER = 9100;
	/**
	 * Request code under which the editor's result comes back when an institute is added in
	 * selection mode.
	 */
	public static final int     INSTITUTE_ADD_REQUEST_CODE = 403;
	/*
	  Data
	 */
	@FragmentArg("isSelection")
	Boolean mIsSelection;
	/**
	 * Text of the "none" institute, read in onCreate; used both to sort that row first and to
	 * exclude it.
	 */
	private String                          mNoneName;
	@Bean
	Session mSession;
	/** Data access object for institutes */
	Dao<InstituteModel, Long> mInstituteDao;
	/**
	 * Cached query, built lazily by createListQueryBuilder and replaced as a whole by each search.
	 */
	QueryBuilder<InstituteModel, Long> mQueryBuilder;

	@Override
	protected void setupActivityFragmentListener() {
		super.setupActivityFragmentListener();
		// Registers the selection interface so the click handler can look up the activity that
		// implements it.
		mFragmentListenerMananger.addActivityFragmentListener(InstituteSelectionListener.class);
	}

	@OptionsItem
	public void addInstituteSelected() {
		// In selection mode the editor is started for a result under INSTITUTE_ADD_REQUEST_CODE;
		// otherwise it is simply opened.
		if (mIsSelection) {
			InstituteEditActivity_.intent(getActivity()).startForResult(INSTITUTE_ADD_REQUEST_CODE);
		}
		else {
			InstituteEditActivity_.intent(getActivity()).start();
		}
	}
	/*
	  Overwritten methods
	 */
	@Override
	protected QueryBuilder<InstituteModel, Long> createListQueryBuilder() {
		// Built once; later calls return the cached builder, including a filtered one left by
		// filterList.
		if (mQueryBuilder == null ) {
			try {
				mQueryBuilder = mInstituteDao.queryBuilder();
				if (mIsSelection) {
					// (name = ?) is true only for the none entry, so sorting it DESC puts that row
					// first, then name ascending. Example: Zoo, Alpha and the none entry come out
					// as none entry, Alpha, Zoo.
					mQueryBuilder.orderByRaw("(name = ?) DESC", new SelectArg(SqlType.STRING, mNoneName));
				}
				mQueryBuilder.orderBy("name", true);
				// Called for its effect of putting the owner, deleted and name conditions on
				// mQueryBuilder's where clause; the returned object is not needed here.
				getWhereObject();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mQueryBuilder;
	}

	@Override
	protected InstituteItem createItemView(ViewGroup viewGroup, int viewType) {
		InstituteItem item = InstituteItem_.build(getActivity());
		item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return item;
	}

	@Override
	protected int getLoaderId() {
		return INSTITUTE_LOADER;
	}

	@Override
	protected EmptyViewData getEmptyViewData() {
		return new EmptyViewData(R.string.adl_institute_list_empty_headline,
				R.string.adl_institute_list_empty_text, null, null);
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
		// Keeps the loader from starting until onAfterViewsWithSession has set the DAO.
		return super.canStartLoader() && mInstituteDao != null;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the views and the query exist, so both query builders can use it.
		mNoneName = getResources().getString(R.string.adl_institute_none);
	}

	@Override
	protected void onAfterViewsWithSession() {
		// Assigned before super.onAfterViewsWithSession, so anything that call does already sees a
		// DAO in canStartLoader.
		mInstituteDao = mSession.getDao(InstituteModel.class, getActivity());
		super.onAfterViewsWithSession();

		// In selection mode a click reports the id to the activity's InstituteSelectionListener
		// and does nothing if none is registered; otherwise it opens the editor.
		mAdapter.setOnItemClickListener(new ModelRecyclerViewAdapter.OnItemClickListener<InstituteModel, InstituteItem>() {
			@Override
			public void onItemClick(InstituteItem instituteItem, InstituteModel instituteModel, int position) {
				if (mIsSelection) {
					InstituteSelectionListener instituteSelectionListener = mFragmentListenerMananger.getActivityFragmentListener(InstituteSelectionListener.class);
					if (instituteSelectionListener != null) {
						instituteSelectionListener.onInstituteSelected(instituteModel.id);
					}
				} else {
					startInstituteEdit(instituteModel.id);
				}
			}
		});
	}

	private void startInstituteEdit(Long instituteModelId) {
		// The id travels as a plain "instituteModelId" extra set on the built intent.
		Intent intent = InstituteEditActivity_.intent(getActivity()).get();
		intent.putExtra("instituteModelId", instituteModelId);
		startActivity(intent);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		// Both submitting and typing filter the list, so it follows every keystroke.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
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
		// Only users with institute permission may add institutes
		if (mSession != null && mSession.getUser() != null && mSession.getUser().institutePermission) {
			menu.findItem(R.id.add_institute).setVisible(true);
		}
		else {
			menu.findItem(R.id.add_institute).setVisible(false);
		}
	}

	/**
	 * Rebuilds the query from scratch: base order and owner conditions, then an _id not-null term
	 * ANDed onto them, then one name-or-city LIKE pair for each non-blank word. clauseCount starts
	 * at 1 for the combined base and grows by one per word, so and(clauseCount) requires every
	 * word to appear in the name or the city. Example: "foo  bar" splits into foo, "", bar; the
	 * blank entry is skipped, giving two pairs and clauseCount 3.
	 */
	private void filterList(String filterString) {
		mQueryBuilder = mInstituteDao.queryBuilder();
		try {
			if (mIsSelection) {
				mQueryBuilder.orderByRaw("(name = ?) DESC", new SelectArg(SqlType.STRING, mNoneName));
			}
			mQueryBuilder.orderBy("name", true);
			Where<InstituteModel, Long> where = getWhereObject();
			where.and();
			where.isNotNull("_id");
			String[] words = filterString.split(" ");
			int clauseCount = 1;
			for (String word : words) {
				if (word != null && word.trim().isEmpty() == false) {
					// Wraps each word in % for a contains match and passes it as a bound argument,
					// not as SQL text.
					String similar = "%" + word + "%";
					where.or(where.like("name", new SelectArg(similar)), where.like("city", new SelectArg(similar)));
					clauseCount++;
				}
			}
			where.and(clauseCount);
		} catch (SQLException sqle) {
			sqle.getStackTrace();
		}
		refreshList();
	}

	/**
	 * Get where object for the user query
	 * @return new where object for query
	 * @throws SQLException
	 */
	private Where<InstituteModel, Long> getWhereObject() throws SQLException{
		// Starts the where clause on the current mQueryBuilder, so that must be set first; it also
		// needs a logged-in user, since user.id is read without a check.
		Where<InstituteModel, Long> where = mQueryBuilder.where();
		UserModel user = mSession.getUser();
		where.eq("owner_id", user.id);
		where.and().eq("deleted", false);
		if (!mIsSelection) {
			where.and().ne("name", mNoneName);
		}
		return where;
	}

	/**
	 * Implemented by the hosting activity and found through the fragment listener manager;
	 * receives the chosen institute's id.
	 */
	public interface InstituteSelectionListener extends FragmentListenerManager.FragmentListener {
		void onInstituteSelected(Long instituteModelId);
	}
}
