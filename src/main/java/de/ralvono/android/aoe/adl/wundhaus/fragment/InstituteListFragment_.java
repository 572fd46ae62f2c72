/*
 * Concrete InstituteListFragment that carries out what the AndroidAnnotations annotations on its
 * parent declare: it reads the isSelection argument, injects the Session bean, inflates the list
 * layout when the parent supplies no view, binds the layout's views to the parent's fields and
 * handles the add-institute menu item. During onCreate it installs its own OnViewChangedNotifier
 * so that init_ registers this fragment on it, and onViewCreated later fires that notifier to fill
 * the view fields before the parent's after-views hook runs. FragmentBuilder_ creates instances
 * with isSelection stored in their argument Bundle.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;
import de.ralvono.android.aoe.view.EmptyRecyclerView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InstituteListFragment_
        extends InstituteListFragment
        implements HasViews, OnViewChangedListener
{

    public static final String M_IS_SELECTION_ARG = "isSelection";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view, set in onCreateView and cleared in onDestroyView; lookups return null outside
     * that span.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes the registration in init_ land on it; the
        // previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the argument and session are already set when the
        // parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to the layout named in @EFragment when the parent returns no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_recycler_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the root and every bound view field so no view from the destroyed hierarchy stays
        // referenced; onViewChanged sets them again for the next view.
        contentView_ = null;
        mRecyclerRelativeLayout = null;
        mRecyclerView = null;
        mEmptyView = null;
        mEmptyImageView = null;
        mEmptyHeadlineTextView = null;
        mEmptyTextTextView = null;
        mEmptyButton = null;
        mProgressBar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        mSession = Session_.getInstance_(getActivity());
        // Runs once the argument and session are in place, before the options menu is enabled.
        internalAfterInject();
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after super.onViewCreated, so onViewChanged binds fields only when the view
        // exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the id is missing from the layout;
        // internalAfterBaseFragmentViews runs only after every field has been assigned.
        mRecyclerRelativeLayout = (RelativeLayout) hasViews.internalFindViewById(R.id.m_recycler_relative_layout);
        mRecyclerView = (EmptyRecyclerView) hasViews.internalFindViewById(R.id.m_recycler_view);
        mEmptyView = hasViews.internalFindViewById(R.id.m_empty_view);
        mEmptyImageView = (ImageView) hasViews.internalFindViewById(R.id.m_empty_image_view);
        mEmptyHeadlineTextView = (TextView) hasViews.internalFindViewById(R.id.m_empty_headline_text_view);
        mEmptyTextTextView = (TextView) hasViews.internalFindViewById(R.id.m_empty_text_text_view);
        mEmptyButton = (Button) hasViews.internalFindViewById(R.id.m_empty_button);
        mProgressBar = (ProgressBar) hasViews.internalFindViewById(R.id.m_progress_bar);
        internalAfterBaseFragmentViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(M_IS_SELECTION_ARG)) {
                // Read only when the key is present; without it mIsSelection keeps its current
                // value.
                mIsSelection = ((Boolean) args_.getSerializable(M_IS_SELECTION_ARG));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated before the super call so the parent's lookups of the search and add_institute
        // items find them.
        inflater.inflate(R.menu.menu_institute_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only add_institute is handled here; any other item goes to the superclass, whose result
        // is returned.
        if (item.getItemId() == R.id.add_institute) {
            addInstituteSelected();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, InstituteListFragment>
    {


        @Override
        public InstituteListFragment build() {
            // Builds this subclass, whose injection steps run, with the collected arguments
            // attached.
            InstituteListFragment_ fragment_ = new InstituteListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ mIsSelection(Boolean mIsSelection) {
            // Stored as a Serializable and read back with getSerializable in
            // injectFragmentArguments_.
            args.putSerializable(M_IS_SELECTION_ARG, mIsSelection);
            return this;
        }
    }
}
