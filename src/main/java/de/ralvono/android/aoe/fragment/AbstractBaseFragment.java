/*
 * Base fragment lifecycle for this package. Once views are bound, onAfterViews runs first and tags
 * the root view with the argument string. After that, onAfterViewsWithSession runs only when
 * needSession() is true and the session's needReAuth() is false. Attach and detach pass the
 * activity to one shared FragmentListenerManager, and subclasses register their listener types in
 * setupActivityFragmentListener just before the manager receives the activity. refreshData is the
 * public entry point and delegates to the overridable onRefreshData.
 */
package de.ralvono.android.aoe.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.FragmentListenerManager;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment
public abstract class AbstractBaseFragment<S extends AbstractSession> extends Fragment {

    /**
     * Argument key whose string value becomes the root view's tag in onAfterViews.
     */
    public static final String EXTRA_DATA_VIEW_TAG = "EXTRA_DATA_VIEW_TAG";

    protected FragmentListenerManager mFragmentListenerMananger = new FragmentListenerManager();

    @AfterViews
    protected void internalAfterBaseFragmentViews() {
        onAfterViews();
        // needSession() is checked first, so getSession() is never called by fragments that report
        // no session need.
        if(needSession() && !getSession().needReAuth()) {
            onAfterViewsWithSession();
        }
    }

    protected abstract S getSession();
    protected abstract boolean needSession();

    protected void onAfterViewsWithSession() {

    }

    @AfterInject
    protected void internalAfterInject() {
        onAfterInject();
    }

    protected void onAfterViews() {
        // If the fragment has no arguments bundle, or if the key is
        // absent, the tag is null.
        String tag = getArguments() != null ? getArguments().getString(EXTRA_DATA_VIEW_TAG) : null;

        View view = getView();

        if (view != null) {
            view.setTag(tag);
        }
    }
    
    protected void onAfterInject() {
        
    }
    
    protected void setupActivityFragmentListener() {
        
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Subclasses add their listener types here, so the types are registered before the manager
        // is handed the activity.
        setupActivityFragmentListener();
        mFragmentListenerMananger.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFragmentListenerMananger.onDetach();
    }

    public void refreshData() {
        onRefreshData();
    }

    protected void onRefreshData() {
        
    }
    
}
