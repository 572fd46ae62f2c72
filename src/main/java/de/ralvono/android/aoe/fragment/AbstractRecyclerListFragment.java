package de.ralvono.android.aoe.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ralvono.android.aoe.adapter.ModelUpdateView;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.FragmentListenerManager;
import de.ralvono.android.aoe.view.EmptyRecyclerView;

import java.io.InvalidClassException;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Fragment that contains a list of child views represented by {@link RecyclerView}.
 * The list can show a progress view, the empty text and a simple click handling
 *
 * @param <T> session that is used in this fragment
 * @see RecyclerView
 */
@EFragment(resName = "fragment_recycler_list")
public abstract class AbstractRecyclerListFragment<T extends AbstractSession> extends AbstractBaseFragment<T> {

    /**
     * Translatable text view that shows the headline if the list is empty
     */
    @ViewById
    protected TextView mEmptyHeadlineTextView;

    /**
     * Translatable text view that shows the text if the list is empty
     */
    @ViewById
    protected TextView mEmptyTextTextView;

    /**
     * ImageView which shows the image if the list is empty
     */
    @ViewById
    protected ImageView mEmptyImageView;

    /**
     * Button that shows a text and can handle a click event
     */
    @ViewById
    protected Button mEmptyButton;

    /**
     * Central view to manage the empty list state.
     */
    @ViewById
    protected View mEmptyView;

    /**
     * Container view to wrap the recycler view for direct content
     * description without to change the content description of
     * the recycler view
     */
    @ViewById
    protected RelativeLayout mRecyclerRelativeLayout;

    /**
     * The recycler view instance to display the list of child views
     *
     * @see RecyclerView
     */
    @ViewById
    protected EmptyRecyclerView mRecyclerView;

    /**
     * The progressbar to show the loading state for the list
     */
    @ViewById
    protected ProgressBar mProgressBar;

    /**
     * Reference to the current layout manager from the recycler view
     *
     * @see LinearLayoutManager
     */
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * The callback for empty list click events
     */
    public interface OnEmptyListClickListener extends FragmentListenerManager.FragmentListener {
        /**
         * Triggered if a empty list view was clicked
         */
        void onEmptyViewClick();

        /**
         * Triggered if the empty button was clicked
         */
        void onEmptyButtonClick();
    }

    /**
     * Utility class to make pass all data to this fragment to show them in the empty view state
     */
    public static class EmptyViewData {
        /**
         * Each id may be null, and a null id hides that element of the empty view.
         */
        Integer imageId;
        Integer headlineId;
        Integer textId;
        Integer buttonId;

        /**
         * Constructor to create empty view data container for all relevant data
         *
         * @param headlineId translated resourceId for the headline
         * @param textId translated resource id for the text
         * @param buttonId translated resource id for the button text
         * @param imageId resource id of the image as drawable
         */
        public EmptyViewData(Integer headlineId, Integer textId, Integer buttonId, Integer imageId) {
            this.imageId = imageId;
            this.headlineId = headlineId;
            this.textId = textId;
            this.buttonId = buttonId;
        }
    }

    /**
     * Setter for the content description of the wrapped list
     *
     * @param contentDescription new content description
     */
    protected void setContentDescription(CharSequence contentDescription) {
        mRecyclerRelativeLayout.setContentDescription(contentDescription);
    }

    /**
     * Getter for the data which are used as texts and images for the empty
     * view state.
     *
     * @return empty view data object or null if nothing should show for the empty state
     */
    protected abstract EmptyViewData getEmptyViewData();

    /**
     * Triggered if a empty button was clicked
     */
    protected void onEmptyButtonClick() {

    }

    /**
     * Triggered if a empty list view was clicked
     */
    protected void onEmptyViewClick() {

    }

    /**
     * Create layout manager for the current list adapter where all list items are listed
     * below each other. The user has to override this method if he likes to change the
     * layout manager after he has get a reference of the view.
     *
     * @return the layout manager that was created
     * @see LinearLayoutManager
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        // The update of visible children accepts only this type or a subclass of it.
        return new LinearLayoutManager(getActivity());
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        // configure a standard layout for a list adapter
        mRecyclerView.setHasFixedSize(true);

        // create layout and set to adapter
        mLayoutManager = createLayoutManager();
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The progress bar is attached only when a subclass opts in; the default is false.
        if(showProgressBarOnFirstLoad()) {
            mRecyclerView.setProgressView(mProgressBar);
        }

        // update empty view if selected
        EmptyViewData emptyData = getEmptyViewData();

        // With no data, every empty-state element is hidden. mEmptyView then gets no click
        // listener and is never set as the list's empty view.
        if (emptyData == null) {
            mEmptyImageView.setVisibility(View.GONE);
            mEmptyHeadlineTextView.setVisibility(View.GONE);
            mEmptyTextTextView.setVisibility(View.GONE);
            mEmptyButton.setVisibility(View.GONE);
        }
        else {
            final Resources res = getResources();

            // The drawable is cleared as well as hidden, so no earlier image stays on the view.
            if (emptyData.imageId == null) {
                mEmptyImageView.setImageDrawable(null);
                mEmptyImageView.setVisibility(View.GONE);
            }
            else {
                mEmptyImageView.setImageDrawable(res.getDrawable(emptyData.imageId));
                mEmptyImageView.setVisibility(View.VISIBLE);
            }

            if (emptyData.headlineId == null) {
                mEmptyHeadlineTextView.setVisibility(View.GONE);
            }
            else {
                mEmptyHeadlineTextView.setText(emptyData.headlineId);
                mEmptyHeadlineTextView.setVisibility(View.VISIBLE);
            }

            if (emptyData.textId == null) {
                mEmptyTextTextView.setVisibility(View.GONE);
            }
            else {
                mEmptyTextTextView.setText(emptyData.textId);
                mEmptyTextTextView.setVisibility(View.VISIBLE);
            }

            // Set whenever empty data exists, even if every element inside is hidden. The fragment
            // hook runs first, then the activity listener if the manager returns one.
            mEmptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEmptyViewClick();

                    OnEmptyListClickListener listener = mFragmentListenerMananger.getActivityFragmentListener(OnEmptyListClickListener.class);

                    if(listener != null) {
                        listener.onEmptyViewClick();
                    }
                }
            });

            // A click listener is set only on a visible button.
            if (emptyData.buttonId == null) {
                mEmptyButton.setVisibility(View.GONE);
            }
            else {
                mEmptyButton.setVisibility(View.VISIBLE);
                mEmptyButton.setText(emptyData.buttonId);
                mEmptyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onEmptyButtonClick();

                        OnEmptyListClickListener listener = mFragmentListenerMananger.getActivityFragmentListener(OnEmptyListClickListener.class);

                        if(listener != null) {
                            listener.onEmptyButtonClick();
                        }
                    }
                });
            }

            // The empty view is bound only when empty data exists.
            mRecyclerView.setEmptyView(mEmptyView);
        }
    }

    @Override
    protected void setupActivityFragmentListener() {
        super.setupActivityFragmentListener();

        // Registers the type so the click handlers can ask the manager for it. A null result there
        // is skipped.
        mFragmentListenerMananger.addActivityFragmentListener(OnEmptyListClickListener.class);
    }

    /**
     * Updates all visible child views of the list manually if they implement the {@link ModelUpdateView}.
     * This method can only be called if a {@link android.support.v7.widget.LinearLayoutManager}
     * is in use.
     *
     * @throws InvalidClassException if the list manager is not a LinearLayoutManager
     */
    protected void updateRecyclerViewVisibleChilds() throws InvalidClassException {

        // GridLayoutManager extends LinearLayoutManager, so it passes this check.
        if(!(mLayoutManager instanceof LinearLayoutManager)) {
            throw new InvalidClassException("layout manager is not a linearlayout manager");
        }

        LinearLayoutManager linearLayout = ((LinearLayoutManager)mLayoutManager);

        // With no items both positions are RecyclerView.NO_POSITION (-1). The loop then runs once
        // for -1, gets no view, and fails the instanceof check. With positions 3 to 7 visible,
        // five views are updated.
        int startIndex = linearLayout.findFirstVisibleItemPosition();
        int endIndex = linearLayout.findLastVisibleItemPosition();

        for (int i = startIndex; i <= endIndex; i++) {
            View view = mLayoutManager.findViewByPosition(i);
            if (view instanceof ModelUpdateView) {
                ((ModelUpdateView)view).updateView();
            }
        }

    }

    /**
     * Updates all child views of the layout manager if they implement the interface {@link de.ralvono.android.aoe.adapter.ModelUpdateView}.
     */
    protected void updateRecyclerViewAllChilds() {

        // Counts only child views currently attached to the layout, not every item in the adapter.
        int count = mLayoutManager.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = mLayoutManager.getChildAt(i);
            if (view instanceof ModelUpdateView) {
                ((ModelUpdateView)view).updateView();
            }
        }

    }

    /**
     * Updates all child views of the recycler view if they implement the interface {@link de.ralvono.android.aoe.adapter.ModelUpdateView}.
     */
    protected void updateTestRecyclerViewAllChilds() {

        // Counts the views currently attached to the recycler view, not every adapter item.
        int count = mRecyclerView.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = mRecyclerView.getChildAt(i);
            if (view instanceof ModelUpdateView) {
                ((ModelUpdateView)view).updateView();
            }
        }

    }

    /**
     * Adds a decorator class to the recycler view to handle complex changes of the
     * list items.
     *
     * @param decor the item decorator to add to the recycler view
     */
    protected void addItemDecorator(RecyclerView.ItemDecoration decor) {
        mRecyclerView.addItemDecoration(decor);
    }

    /**
     * Initialize or restart a loader with the current loader manager. The
     * loader ID is managed by the calling class. The loader argument bundles are
     * also managed by the calling class only.
     *
     * @param callbacks the callbacks which are called if the loader has finished or is reset
     * @param forceRestart force a restart of the loader; if false an existing loader is only restarted when it is not started
     */
    protected void initOrRestartLoader(LoaderManager.LoaderCallbacks callbacks, boolean forceRestart) {
        // No loader yet: initLoader creates one through onCreateLoader. Existing loader that is
        // forced or stopped: restartLoader replaces it with a new one. Existing started loader:
        // initLoader reuses it, rebinds the callbacks and ignores the bundle.
        Loader loader = getLoader();

        if(loader == null) {
            getLoaderManager().initLoader(getLoaderId(), getLoaderBundle(), callbacks);
        }
        else if(forceRestart || !loader.isStarted()) {
            getLoaderManager().restartLoader(getLoaderId(), getLoaderBundle(), callbacks);
        }
        else {
            getLoaderManager().initLoader(getLoaderId(), getLoaderBundle(), callbacks);
        }
    }

    /**
     * Gets the loader instance for the current ID
     *
     * @return the loader or null if none exists
     */
    protected Loader getLoader() {
        // Returns null when the loader manager holds no loader for this id.
        return getLoaderManager().getLoader(getLoaderId());
    }

    /**
     * Getter for the current loader ID which is managed by the calling class
     * @return current loader id
     */
    protected abstract int getLoaderId();

    protected Bundle getLoaderBundle() {
        return null;
    }

    /**
     * Default false, so no progress view is attached.
     */
    protected boolean showProgressBarOnFirstLoad() {
        return false;
    }
}
