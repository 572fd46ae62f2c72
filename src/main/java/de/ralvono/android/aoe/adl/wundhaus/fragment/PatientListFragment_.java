/*
 * Subclass of PatientListFragment that does its AndroidAnnotations wiring: session bean injection,
 * view binding, menu inflation and menu dispatch. onCreate registers the fragment as a view-change
 * listener and injects the session. onCreateView supplies the content view, and onViewCreated
 * fires onViewChanged, which looks up the recycler and empty-state views by id and then calls the
 * base class's after-views hook. onDestroyView drops those view references, and FragmentBuilder_
 * creates instances carrying an arguments bundle.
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

public final class PatientListFragment_
    extends PatientListFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null while no content view exists, that is, before onCreateView or after
        // onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the super class's view when it supplies one. Otherwise it inflates the recycler
        // list layout without attaching it to the container, since the fragment manager does that.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (this.contentView_ == null) {
            this.contentView_ = inflater.inflate(R.layout.fragment_recycler_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PatientListFragment_.FragmentBuilder_ builder() {
        return new PatientListFragment_.FragmentBuilder_();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing the views keeps no stale view tree while the fragment has no view.
        // onViewChanged binds them again when a new view is created.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier around init_ makes registerOnViewChangedListener
        // attach the fragment to it. Restoring the previous notifier afterwards leaves the outer
        // one as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mSession = Session_.getInstance_(getActivity());
        internalAfterInject();
        // Without this call, the options menu callbacks below are not invoked for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The casts assume the layout's view types, while mEmptyView is kept as a plain View.
        mRecyclerRelativeLayout = ((RelativeLayout) hasViews.internalFindViewById(de.ralvono.android.aoe.adl.wundhaus.R.id.m_recycler_relative_layout));
        mRecyclerView = ((EmptyRecyclerView) hasViews.internalFindViewById(de.ralvono.android.aoe.adl.wundhaus.R.id.m_recycler_view));
        mEmptyView = hasViews.internalFindViewById(de.ralvono.android.aoe.adl.wundhaus.R.id.m_empty_view);
        mEmptyImageView = ((ImageView) hasViews.internalFindViewById(de.ralvono.android.aoe.adl.wundhaus.R.id.m_empty_image_view));
        mEmptyHeadlineTextView = ((TextView) hasViews.internalFindViewById(de.ralvono.android.aoe.adl.wundhaus.R.id.m_empty_headline_text_view));
        mEmptyTextTextView = ((TextView) hasViews.internalFindViewById(de.ralvono.android.aoe.adl.wundhaus.R.id.m_empty_text_text_view));
        mEmptyButton = ((Button) hasViews.internalFindViewById(de.ralvono.android.aoe.adl.wundhaus.R.id.m_empty_button));
        mProgressBar = ((ProgressBar) hasViews.internalFindViewById(de.ralvono.android.aoe.adl.wundhaus.R.id.m_progress_bar));
        // Called last, after every view field is set, so the base class's setup sees bound views.
        internalAfterBaseFragmentViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu is inflated before calling super so that PatientListFragment's override can
        // find the search item in it.
        menuInflater.inflate(de.ralvono.android.aoe.adl.wundhaus.R.menu.menu_patient_list, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId_ = item.getItemId();
        switch (itemId_) {
            case de.ralvono.android.aoe.adl.wundhaus.R.id.new_patient:
                this.onMenuAddDocumentSelected();
                break;
            case de.ralvono.android.aoe.adl.wundhaus.R.id.sync:
                this.onMenuSync();
                break;
            case de.ralvono.android.aoe.adl.wundhaus.R.id.logout:
                this.onMenuLogout();
                break;
            default:
                // Unknown ids go to the super class. Handled ids return true to mark the event as
                // consumed.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PatientListFragment_.FragmentBuilder_, PatientListFragment>
    {


        @Override
        public PatientListFragment build() {
            PatientListFragment_ fragment_ = new PatientListFragment_();
            // args is the bundle collected through the base builder, and it becomes the new
            // fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
