/*
 * Adds arguments, session, view and options-menu wiring to PatientProfileListFragment around the
 * fragment lifecycle. onCreate installs this fragment's own OnViewChangedNotifier while init_
 * runs, so init_ registers the fragment as a listener on that notifier. onCreateView keeps the
 * root view in contentView_. onViewCreated then fires the notifier, which calls onViewChanged to
 * bind every view field by id and run internalAfterBaseFragmentViews. onDestroyView clears the
 * root and all view fields, and instances come from builder(), which puts the selection flag into
 * the arguments that injectFragmentArguments_ reads back.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public final class PatientProfileListFragment_
    extends de.ralvono.android.aoe.adl.wundhaus.fragment.PatientProfileListFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument key that the builder writes and injectFragmentArguments_ reads.
     */
    public final static String M_IS_SELECTION_ARG = "isSelection";
    /**
     * Root view returned by onCreateView. It is null before that call and after onDestroyView, and
     * internalFindViewById then returns null.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must wrap init_, because registerOnViewChangedListener adds to whichever
        // notifier is currently installed. Putting the previous notifier back afterwards leaves
        // that static slot as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_== null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is used when it returns one. Only on null is fragment_recycler_list
        // inflated, and it is not attached to container (false) because the framework adds the
        // returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_recycler_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases every view reference because the fragment can outlive its view. onViewChanged
        // binds them again on the next onViewCreated.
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
     * Arguments and session are set before internalAfterInject, so that hook can already read
     * mIsSelection and mSession.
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
        // Runs after super, when contentView_ is already stored, so the lookups in onViewChanged
        // resolve against it.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PatientProfileListFragment_.FragmentBuilder_ builder() {
        return new PatientProfileListFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each view is cast to its field type. An id absent from the layout leaves its field null.
        // internalAfterBaseFragmentViews runs only after all fields are set.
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
        if (args_!= null) {
            if (args_.containsKey(M_IS_SELECTION_ARG)) {
                // Uses getSerializable because the builder stores the Boolean with
                // putSerializable. A missing bundle or key leaves mIsSelection unchanged.
                mIsSelection = ((Boolean) args_.getSerializable(M_IS_SELECTION_ARG));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The patient profile menu is inflated before super, so the superclass already sees these
        // items in menu.
        inflater.inflate(R.menu.menu_patient_profile_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PatientProfileListFragment_.FragmentBuilder_, PatientProfileListFragment>
    {


        @Override
        public PatientProfileListFragment build() {
            // Builds the subclass but returns it typed as the base class, so callers get all the
            // wiring above. args holds whatever the builder methods stored.
            PatientProfileListFragment_ fragment_ = new PatientProfileListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * For example, builder().mIsSelection(true).build() gives a fragment whose onCreate sets
         * mIsSelection to true.
         */
        public PatientProfileListFragment_.FragmentBuilder_ mIsSelection(Boolean mIsSelection) {
            args.putSerializable(M_IS_SELECTION_ARG, mIsSelection);
            return this;
        }

    }

}
