/*
 * Recycler list fed by a ModelLoader that runs the query from createListQueryBuilder and delivers
 * a CloseableIterator. The start conditions match the list variant: onAfterViews without a
 * session, onAfterViewsWithSession with one, onResume once the adapter exists and canStartLoader
 * passes, and refreshList with a forced restart. The adapter holds the current iterator. Each new
 * result closes the previous iterator before swapping in the new one, and onDestroy closes the
 * last one.
 */
package de.ralvono.android.aoe.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;

import de.ralvono.android.aoe.adapter.ModelRecyclerViewAdapter;
import de.ralvono.android.aoe.loader.ModelLoader;
import de.ralvono.android.aoe.session.AbstractSession;

import java.sql.SQLException;

/**
 * List fragment whose items are loaded by a query into a closeable iterator.
 *
 * @param <T> model type of the list items
 * @param <V> item view type
 * @param <S> session that is used in this fragment
 */
public abstract class AbstractRecyclerListQueryLoaderFragment<T, V extends View, S extends AbstractSession>
        extends AbstractRecyclerListFragment<S> implements LoaderManager.LoaderCallbacks<CloseableIterator<T>> {

    /**
     * Created in onAfterViews and null before that; the resume, refresh and destroy checks rely on
     * this.
     */
    protected ModelRecyclerViewAdapter<T, V> mAdapter;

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

    @Override
    public void onResume() {
        super.onResume();
        if(mAdapter != null && canStartLoader()) {
            initOrRestartLoader(this, false);
        }
    }

    protected boolean canStartLoader() {
        return !needSession() || !getSession().needReAuth();
    }
    protected abstract V createItemView(final ViewGroup viewGroup, int viewType);

    protected abstract QueryBuilder<T, Long> createListQueryBuilder();

    @Override
    public Loader<CloseableIterator<T>> onCreateLoader(int i, Bundle bundle) {

        // Each created loader gets a fresh query builder, and the id and bundle arguments are not
        // used.
        ModelLoader<T> queryLoader = new ModelLoader<>(getActivity());
        queryLoader.setQuery(createListQueryBuilder());

        return queryLoader;
    }

    @Override
    public void onLoadFinished(Loader<CloseableIterator<T>> queryLoader, CloseableIterator<T> closeableIterator) {

        mRecyclerView.initFinished();

        // The iterator being replaced is closed first. A failing close is only logged, and the new
        // iterator is still installed.
        if(mAdapter.getIterator() != null) {
            try {
                mAdapter.getIterator().close();
            } catch (SQLException e) {
                Log.e(getClass().getName(), e.getLocalizedMessage());
            }
        }

        mAdapter.changeIterator(closeableIterator);
        queryLoader.stopLoading();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mAdapter stays null if the views were never created, so it is checked before the
        // iterator is read.
        if(mAdapter != null && mAdapter.getIterator() != null) {
            try {
                mAdapter.getIterator().close();
            }
            catch (SQLException e) {
                Log.e(getClass().getName(), e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<CloseableIterator<T>> queryLoader) {
        queryLoader.stopLoading();
    }

    protected void refreshList() {
        if(mAdapter != null && canStartLoader()) {
            // true forces restartLoader, so the query runs again even when the loader is already
            // started.
            initOrRestartLoader(this, true);
        }
    }

    @Override
    protected void onRefreshData() {
        super.onRefreshData();

        refreshList();
    }

}
