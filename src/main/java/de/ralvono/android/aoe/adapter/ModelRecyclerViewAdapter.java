/*
 * Backs a RecyclerView with the same two data sources as the list adapter: a List, which takes
 * precedence, or an ORMLite CloseableIterator. It also supports the optional empty entry at
 * position 0 and the id lookup through the "_id" column. Each item view is wrapped in a
 * ViewWrapper holder. Binding runs onBindModel, which attaches the optional click listener, then
 * ModelBind and PositionBind on views that implement them. A ModelFilter linked through setFilter
 * replaces the iterator through changeIterator.
 */
package de.ralvono.android.aoe.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;

import de.ralvono.android.aoe.util.Model;
import de.ralvono.android.aoe.view.ViewWrapper;

import java.sql.SQLException;
import java.util.List;

public abstract class ModelRecyclerViewAdapter<T, V extends View> extends RecyclerView.Adapter<ViewWrapper<V>> implements Filterable, ModelFilter.ModelFilterable<T> {
    public static final String TAG = "ModelRecyclerViewAda...";

    Context mContext;
    /**
     * Read only while mList is null.
     */
    CloseableIterator<T> mIterator;
    List<T> mList;
    /**
     * When true, position 0 is a null entry with id 0 and real rows start at position 1.
     */
    boolean mEmptyValue;
    Filter mFilter;
    /**
     * Optional; it is only attached to views bound while it is set.
     */
    private OnItemClickListener<T, V> mItemClickListener;

    public ModelRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    public ModelRecyclerViewAdapter(Context context, CloseableIterator<T> iterator) {
        this(context);
        mIterator = iterator;
    }

    public void setEmptyValue(boolean emptyValue) {
        mEmptyValue = emptyValue;
    }

    public boolean getEmptyValue() {
        return mEmptyValue;
    }

    public interface OnItemClickListener<T, V> {
        public void onItemClick(V view, T model, int position);
    }

    public void setOnItemClickListener(OnItemClickListener<T, V> listener) {
        mItemClickListener = listener;
    }

    public void setList(List<T> list) {
        mList = list;
    }

    public List<T> getList() {
        return mList;
    }

    public void setIterator(CloseableIterator<T> iterator) {
        mIterator = iterator;
    }

    public CloseableIterator<T> getIterator() {
        return mIterator;
    }

    /**
     * Hands back the old iterator unclosed, leaving its closing to the caller.
     */
    public CloseableIterator<T> swapIterator(CloseableIterator<T> iterator) {
        CloseableIterator<T> oldIterator = mIterator;
        mIterator = iterator;
        notifyDataSetChanged();
        return oldIterator;
    }

    @Override
    public void changeIterator(CloseableIterator<T> iterator) {
        if (mIterator != null) {
            mIterator.closeQuietly();
        }
        mIterator = iterator;
        notifyDataSetChanged();
    }

    public List<T> swapList(List<T> list) {
        List<T> oldList = mList;
        mList = list;
        notifyDataSetChanged();
        return oldList;
    }

    /**
     * Like swapList but does not return the previous list.
     */
    public void changeList(List<T> list) {
        if (mList != null) {

        }
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Example: a list of 5 with the empty entry enabled reports 6 items.
        int count = 0;
        if (mList != null) {
            count = mList.size();
        }
        else if (mIterator != null) {
            @SuppressWarnings("unchecked")
            AndroidDatabaseResults results = (AndroidDatabaseResults) mIterator.getRawResults();
            count = results.getCount();
        }
        if (mEmptyValue) {
            count++;
        }
        return count;
    }

    @Override
    public final ViewWrapper<V> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Final, so subclasses supply only the bare view, and the holder is always a ViewWrapper
        // around it.
        return new ViewWrapper<V>(onCreateItemView(parent, viewType));
    }

    protected abstract V onCreateItemView(ViewGroup parent, int viewType);

    @Override
    public long getItemId(int position) {
        long itemId = -1;
        // Any position without a resolvable id yields -1.
        if (mEmptyValue && position == 0) { // the empty value has id 0
            itemId = 0;
        }
        else {
            if (mEmptyValue) {
                --position;
            }
            if (mList != null) {
                try {
                    T o = mList.get(position);
                    if (o != null) {
                        Long id = Model.id(o);
                        if (id != null) {
                            itemId = id;
                        }
                    }
                }
                catch (IllegalAccessException e) {
                    // do nothing
                }
            }
            else if (mIterator != null) {
                @SuppressWarnings("unchecked")
                AndroidDatabaseResults results = (AndroidDatabaseResults) mIterator.getRawResults();
                // Moves the raw results to the shifted row and reads the "_id" column there.
                int origPosition = results.getPosition();
                results.moveAbsolute(position);
                try {
                    int index = results.findColumn("_id");
                    itemId = results.getLong(index);
                }
                catch (SQLException e) {
                    Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                    results.moveAbsolute(origPosition);
                }
            }
        }
        return itemId;
    }

    public Object getItem(int position) {
        Object item = null;
        // Returns null for the empty entry.
        if (!mEmptyValue || position != 0) { // no empty value or first element is not empty
            if (mEmptyValue) {
                --position;
            }
            if (mList != null) {
                item = mList.get(position);
            }
            else if (mIterator != null) {
                try {
                    // Rewinds and steps forward by the source index. Example: position 2 with the
                    // empty entry on reads the second row.
                    mIterator.first();
                    mIterator.moveRelative(position);
                    item = mIterator.current();
                }
                catch (SQLException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }
        return item;
    }

    /**
     * Unchecked cast; null for the empty entry.
     */
    public T getModel(int position) {
        return (T) getItem(position);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(ViewWrapper<V> viewHolder, int position) {
        // model is null for the empty entry, so bind implementations must accept null.
        V view = viewHolder.getView();
        T model = (T) getItem(position);
        onBindModel(view, model, position);
        if (view instanceof ModelBind) {
            ((ModelBind) view).bind(model);
        }
        if (view instanceof PositionBind) {
            ((PositionBind) view).bindPosition(position, 0, getItemCount()-1);
        }
    }

    /**
     * Subclasses that override this must call super to keep click handling.
     */
    public void onBindModel(final V view, final T model, final int position) {
	    // A listener set after a view was bound takes effect only when that view is bound again.
	    if (mItemClickListener != null) {
	        view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at click time, so clearing the listener with null stops
                    // callbacks from handlers already attached.
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(view, model, position);
                    }
                }
            });
        }
    }

    public void setFilter(Filter filter) {
        mFilter = filter;
        // Points a ModelFilter at this adapter so its published iterator replaces the current one.
        if (mFilter != null && mFilter instanceof ModelFilter) {
            ((ModelFilter) mFilter).setAdapter(this);
        }
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public Context getContext() {
        return mContext;
    }

}
