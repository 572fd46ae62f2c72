/*
 * Recycler list whose items come from a loader that delivers a List, and each result replaces the
 * adapter's list. The adapter is created in onAfterViews. The loader is started without a forced
 * restart from three places: onAfterViews when no session is needed, onAfterViewsWithSession when
 * one is, and onResume once the adapter exists and canStartLoader allows it. refreshList, reached
 * through refreshData, forces a restart.
 */
package de.ralvono.android.aoe.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;

import de.ralvono.android.aoe.adapter.ModelRecyclerViewAdapter;
import de.ralvono.android.aoe.session.AbstractSession;

import java.util.List;

public abstract class AbstractRecyclerListArrayLoaderFragment<T, V extends View, S extends AbstractSession>
        extends AbstractRecyclerListFragment<S> implements LoaderManager.LoaderCallbacks<List<T>> {

    protected ModelRecyclerViewAdapter<T, V> mAdapter;

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is null until onAfterViews has run, so this check keeps a resume from starting
        // the loader before the adapter exists.
        if(mAdapter != null && canStartLoader()) {
            initOrRestartLoader(this, false);
        }
    }

    protected boolean canStartLoader() {
        // Loading is allowed when no session is needed, or when the session reports needReAuth()
        // as false.
        return !needSession() || !getSession().needReAuth();
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        mAdapter = new ModelRecyclerViewAdapter<T, V>(getActivity()) {

            @Override
            protected V onCreateItemView(ViewGroup viewGroup, int viewType) {
                return createItemView(viewGroup, viewType);
            }

            @Override
            public void onBindModel(V view, T model, int position) {
                super.onBindModel(view, model, position);
                onItemBindModel(view, model, position);
            }
        };

        mRecyclerView.setAdapter(mAdapter);

        if(!needSession()) {
            initOrRestartLoader(this, false);
        }
    }

    protected void onItemBindModel(V view, T model, int position) {
        
    }

    @Override
    protected void onAfterViewsWithSession() {
        super.onAfterViewsWithSession();
        if(needSession()) {
            initOrRestartLoader(this, false);
        }
    }

    protected abstract V createItemView(final ViewGroup viewGroup, int viewType);

    @Override
    protected Bundle getLoaderBundle() {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<T>> arrayLoader, List<T> tList) {

        mRecyclerView.initFinished();

        mAdapter.changeList(tList);
        arrayLoader.stopLoading();
    }

    @Override
    public void onLoaderReset(Loader<List<T>> loader) {
        loader.stopLoading();
    }

    protected void refreshList() {
        if(mAdapter != null && canStartLoader()) {
            // Passing true makes initOrRestartLoader call restartLoader even when a loader with
            // this id is already started, so the list is loaded again.
            initOrRestartLoader(this, true);
        }
    }
    
    @Override
    protected void onRefreshData() {
        super.onRefreshData();
        
        refreshList();
    }
}
