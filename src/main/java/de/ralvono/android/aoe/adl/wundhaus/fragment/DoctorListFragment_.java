/*
 * Concrete subclass of DoctorListFragment that handles argument injection, view binding, menu
 * inflation and option dispatch. onCreate temporarily installs this fragment's own notifier so
 * that init_ registers the fragment with it. It then reads the isSelection argument and gets the
 * session. onViewCreated fires that notifier, which calls onViewChanged to bind the recycler and
 * empty-state views. Instances come from FragmentBuilder_, which stores isSelection in the
 * argument bundle that init_ reads back.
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

public final class DoctorListFragment_ extends DoctorListFragment
        implements HasViews, OnViewChangedListener {
    public static final String M_IS_SELECTION_ARG = "isSelection";

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so the registration in init_
        // lands only on this fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because contentView_ is unset
        // then.
        return (contentView_ == null)? null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to the fragment_recycler_list layout when the superclass supplies no
            // view; attachToRoot is false because the container attaches the view itself.
            contentView_ = inflater.inflate(R.layout.fragment_recycler_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference so the fragment does not hold the destroyed view hierarchy.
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

    /**
     * Arguments and session are set before internalAfterInject runs; setHasOptionsMenu makes the
     * host call onCreateOptionsMenu.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        mSession = Session_.getInstance_(getActivity());
        internalAfterInject();
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Looks up each view in contentView_, then calls internalAfterBaseFragmentViews once all
        // the fields are assigned.
        mRecyclerRelativeLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.m_recycler_relative_layout));
        mRecyclerView = ((EmptyRecyclerView) hasViews.internalFindViewById(R.id.m_recycler_view));
        mEmptyView = hasViews.internalFindViewById(R.id.m_empty_view);
        mEmptyImageView = ((ImageView) hasViews.internalFindViewById(R.id.m_empty_image_view));
        mEmptyHeadlineTextView = ((TextView) hasViews.internalFindViewById(R.id.m_empty_headline_text_view));
        mEmptyTextTextView = ((TextView) hasViews.internalFindViewById(R.id.m_empty_text_text_view));
        mEmptyButton = ((Button) hasViews.internalFindViewById(R.id.m_empty_button));
        mProgressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.m_progress_bar));
        internalAfterBaseFragmentViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Without the key, mIsSelection keeps its current value, which is null on a fresh
            // instance.
            if (args_.containsKey(M_IS_SELECTION_ARG)) {
                mIsSelection = ((Boolean) args_.getSerializable(M_IS_SELECTION_ARG));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflating before super lets DoctorListFragment find the search and add_doctor items.
        inflater.inflate(R.menu.menu_doctor_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean _handled = true;
        // The add_doctor item goes to addDoctorSelected; any other item is left to the superclass.
        switch (item.getItemId()) {
            case R.id.add_doctor:
                addDoctorSelected();
                break;
            default:
                _handled = super.onOptionsItemSelected(item);
                break;
        }
        return _handled;
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, DoctorListFragment> {


        @Override
        public DoctorListFragment build() {
            // Builds this subclass, so the wiring above applies to every fragment made by the
            // builder.
            DoctorListFragment_ fragment_ = new DoctorListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stored as a Serializable under M_IS_SELECTION_ARG, the same key injectFragmentArguments_
         * reads.
         */
        public FragmentBuilder_ mIsSelection(Boolean mIsSelection) {
            args.putSerializable(M_IS_SELECTION_ARG, mIsSelection);
            return this;
        }
    }
}
