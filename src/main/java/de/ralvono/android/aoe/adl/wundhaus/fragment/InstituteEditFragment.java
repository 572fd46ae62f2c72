/*
 * Shows an institute as the first row of a recycler list followed by its districts, letting the
 * user open each district in a separate editor and remove districts from the list. The institute,
 * the district list and the deleted-district list live in a data fragment found by the tag "data";
 * this fragment only reads and changes those lists and rebuilds the adapter from them in
 * reloadRecyclerView. Once the session is ready, onAfterViewsWithSession fetches the district DAO,
 * builds the adapter, looks up the data fragment and draws the list, so addDistrict,
 * onDistrictChanged and every click handler depend on it having run first. The last district row
 * acts as the placeholder for adding a new district.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adapter.ModelRecyclerViewAdapter;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.DistrictEditActivity;
import de.ralvono.android.aoe.adl.wundhaus.activity.DistrictEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.InstituteEditActivity;
import de.ralvono.android.aoe.adl.wundhaus.item.DistrictEditItem;
import de.ralvono.android.aoe.adl.wundhaus.item.DistrictEditItem_;
import de.ralvono.android.aoe.adl.wundhaus.item.InstituteEditItem;
import de.ralvono.android.aoe.adl.wundhaus.item.InstituteEditItem_;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractRecyclerListFragment;
import de.ralvono.android.aoe.item.AbstractItem;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;
import de.ralvono.android.aoe.view.ViewWrapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

/**
 * A fragment to edit an institute and add a list of districts
 */
@EFragment(R.layout.fragment_recycler_list)
public class InstituteEditFragment extends AbstractRecyclerListFragment<Session> {
	/*
	  Final values
	 */
	private static final int    INSTITUTE_ITEM_POSITION = 0;
	public static final  String TAG                     = "InstituteEditFragment";
	/*
	  Data
	 */
	@Bean
	Session                                 mSession;
	/**
	 * Taken from the session in onAfterViewsWithSession and null before that, so onDistrictChanged
	 * can only query once that hook has run.
	 */
	Dao<DistrictModel, Long>                mDistrictDao;
	/**
	 * Built in onAfterViewsWithSession; row 0 is the institute and every later row is a district.
	 */
	private InsAdapter                      mAdapter;
	/**
	 * Holds the institute, the district list, whose last entry is the add placeholder, and the
	 * deleted-district list; every method here uses it without a null check.
	 */
	private InstituteEditActivity.RetainedFragment mDataFragment;

	/*
	  Methods
	 */
	public void addDistrict() {
		// Passes the institute's id when one exists and -1 otherwise, with sync off and -1 as the
		// district id; the result comes back under REQUEST_CODE_DISTRICT.
		if (mDataFragment.getInstitute() != null) {
			DistrictEditActivity_.intent(getActivity()).mInstituteModelId(mDataFragment.getInstitute().id).mShouldSync(false).mDistrictModelId(-1L).startForResult(DistrictEditActivity.REQUEST_CODE_DISTRICT);
		}
		else {
			DistrictEditActivity_.intent(getActivity()).mInstituteModelId(-1L).mShouldSync(false).mDistrictModelId(-1L).startForResult(DistrictEditActivity.REQUEST_CODE_DISTRICT);
		}
	}

	/**
	 * Swaps the old model for the new one at the same index so the row order stays the same; the
	 * caller passes an element taken from the list itself, so indexOf finds it.
	 */
	private void replaceDistrictFromDistrictList(DistrictModel district, DistrictModel newDistrictModel) {
		int modelIdx = mDataFragment.getDistrictList().indexOf(district);
		mDataFragment.getDistrictList().remove(modelIdx);
		mDataFragment.getDistrictList().add(modelIdx, newDistrictModel);
	}


	/**
	 * Receives the id of a district saved by the editor; -1 means there is nothing to load and
	 * nothing happens. The row is read from the DAO, marked not deleted, given the current user as
	 * owner and the current institute, then it either replaces the entry with the same id or goes
	 * in just before the placeholder. Example: with [A(1), B(2), placeholder], id 2 replaces B in
	 * place, while id 5 gives [A, B, D5, new placeholder].
	 */
	public void onDistrictChanged(Long districtModelId) {
		if (districtModelId != -1) {
			try {
				DistrictModel newDistrictModel = mDistrictDao.queryForId(districtModelId);
				if (newDistrictModel != null) {
					newDistrictModel.deleted = false;
					newDistrictModel.owner_id = getSession().getUser().id;
					newDistrictModel.institute = mDataFragment.getInstitute();
					boolean changed = false;
					for (DistrictModel districtModel : mDataFragment.getDistrictList()) {
						// Uses equals on the boxed Long, which compares values for any id, where
						// == would compare object references.
						if (districtModelId.equals(districtModel.id)) {
							// The district model was changed
							replaceDistrictFromDistrictList(districtModel, newDistrictModel);
							changed = true;
							// Leaves the for-each loop right after the list was changed, so its
							// iterator is never advanced over the modified list and no
							// ConcurrentModificationException follows.
							break;
						}
					}
					if (!changed) {
						// The district was newly added to the list
						mDataFragment.getDistrictList().remove(mDataFragment.getDistrictList().size() - 1);
						mDataFragment.addDistrict(newDistrictModel);
						mDataFragment.addDistrict(new DistrictModel());
					}
				}
			} catch (SQLException e) {
				// A database failure is only logged, and the list is still redrawn below with
				// whatever it holds.
				e.printStackTrace();
			}
			// Display the changes
			reloadRecyclerView();
		}
	}

	/*
	   Overwritten methods
	 */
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
		return new EmptyViewData(R.string.adl_district_list_empty_headline,
				R.string.adl_district_list_empty_text, null, null);
	}

	@Override
	protected int getLoaderId() {
		return 0;
	}

	@Override
	protected void onAfterViewsWithSession() {
		mDistrictDao = mSession.getDao(DistrictModel.class, getActivity());
		super.onAfterViewsWithSession();

		// For each district row, wires the delete button again at every bind; the listener reads
		// the holder's position when clicked, not the position it was bound with.
		mAdapter = new InsAdapter(getActivity()){
			@Override
			public void onBindViewHolder(final ViewWrapper<AbstractItem> viewHolder, int position) {
				super.onBindViewHolder(viewHolder, position);
				if (viewHolder.getView() instanceof DistrictEditItem) {
					DistrictEditItem view = (DistrictEditItem) viewHolder.getView();
					view.setOnDeleteClickListener(new DistrictEditItem.OnDeleteClickListener() {
						@Override
						public void onDeleteClicked() {
							final List<DistrictModel> districts = mDataFragment.getDistrictList();
							List<DistrictModel> deletedDistricts = mDataFragment.getDeletedDistrictList();
							int position           = viewHolder.getPosition();
							// The last item is the placeholder for adding a new district
							if (position+1 != getItemCount()) {
								DistrictModel model = (DistrictModel) getItem(position);
								// Only districts that already have a database id are remembered
								// for deletion; unsaved ones just leave the list.
								if (model.id != null)
									deletedDistricts.add(model);
								districts.remove(model);
								notifyItemRemoved(position);
								notifyDataSetChanged();
								// Rebuilds the adapter contents from the data fragment so the rows
								// match the shortened list.
								reloadRecyclerView();
							}
							else {
								addDistrict();
							}
						}
					});
				}
			}
		};
		// Must be found before reloadRecyclerView below, which reads the institute and districts
		// from it.
		mDataFragment = (InstituteEditActivity.RetainedFragment) getActivity().getSupportFragmentManager().findFragmentByTag("data");
		mAdapter.setOnItemClickListener(new ModelRecyclerViewAdapter.OnItemClickListener<AbstractApiModelWithOwner, AbstractItem>() {
			@Override
			public void onItemClick(AbstractItem item, AbstractApiModelWithOwner abstractApiModelWithOwner, int position) {
				// Row 0 is the institute and opens nothing here; every other row, the placeholder
				// included, opens the district editor with that row's district id.
				if (position != INSTITUTE_ITEM_POSITION) {
					DistrictModel model = (DistrictModel) abstractApiModelWithOwner;
					if (mDataFragment.getInstitute() != null) {
						DistrictEditActivity_.intent(getActivity()).mInstituteModelId(mDataFragment.getInstitute().id).mDistrictModelId(model.id).mShouldSync(false).startForResult(DistrictEditActivity.REQUEST_CODE_DISTRICT);
					}
					else {
						DistrictEditActivity_.intent(getActivity()).mInstituteModelId(-1L).mDistrictModelId(model.id).mShouldSync(false).startForResult(DistrictEditActivity.REQUEST_CODE_DISTRICT);
					}
				}
			}
		});
		reloadRecyclerView();
	}

	/**
	 * Builds a new list with the institute first and the districts after it, matching InsAdapter's
	 * rule that position 0 is the institute. The institute entry is added even when it is null.
	 * Setting the adapter again makes the recycler view bind every row anew.
	 */
	private void reloadRecyclerView() {
		List<AbstractApiModelWithOwner> allModelsHolder = new ArrayList<>();
		allModelsHolder.add(mDataFragment.getInstitute());
		allModelsHolder.addAll(mDataFragment.getDistrictList());
		mAdapter.changeList(allModelsHolder);
		mRecyclerView.setAdapter(mAdapter);
	}

	/**
	 * Chooses between an institute row and a district row by position, through getItemViewType and
	 * onCreateItemView.
	 */
	public static class InsAdapter extends ModelRecyclerViewAdapter<AbstractApiModelWithOwner, AbstractItem> {
		private final static int INSTITUTE_ITEM = 1;
		private final static int DISTRICT_ITEM = 2;

		public InsAdapter(Context context) {
			super(context);
		}

		@Override
		protected AbstractItem onCreateItemView(ViewGroup viewGroup, int viewType) {
			AbstractItem item;
			// Both kinds of row fill the width and wrap their height.
			if (viewType == INSTITUTE_ITEM) {
				InstituteEditItem instituteItem = InstituteEditItem_.build(getContext());
				item = instituteItem;
				instituteItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			else {
				DistrictEditItem districtItem = DistrictEditItem_.build(getContext());
				item = districtItem;
				districtItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			return  item;
		}

		public InsAdapter(Context context, CloseableIterator<AbstractApiModelWithOwner> iterator) {
			super(context, iterator);
		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 maps to INSTITUTE_ITEM and every other position to DISTRICT_ITEM; five
			// rows give the types 1, 2, 2, 2, 2.
			return (position == INSTITUTE_ITEM_POSITION) ? INSTITUTE_ITEM : DISTRICT_ITEM;
		}
	}
}
