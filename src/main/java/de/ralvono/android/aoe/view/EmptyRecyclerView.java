package de.ralvono.android.aoe.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that shows its empty view while its adapter has no items, and its progress view
 * until the first load has finished (initFinished).
 */
public class EmptyRecyclerView extends RecyclerView {

    private View mEmptyView;
    private View mProgressView;
    private boolean mInitFinished;

    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateViews();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateViews();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateViews();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        updateViews();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateViews();
    }

    public void setProgressView(View progressView) {
        mProgressView = progressView;
        updateViews();
    }

    public void initFinished() {
        mInitFinished = true;
        updateViews();
    }

    private void updateViews() {
        boolean loading = mProgressView != null && !mInitFinished;
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        if (mProgressView != null) {
            mProgressView.setVisibility(loading ? VISIBLE : GONE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(!loading && empty ? VISIBLE : GONE);
        }
        setVisibility(!loading && (!empty || mEmptyView == null) ? VISIBLE : GONE);
    }
}
