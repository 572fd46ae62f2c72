/*
 * Adapts model objects to a ListView or Spinner from one of two sources: an in-memory List or an
 * ORMLite CloseableIterator over database rows. The List is used whenever it is set. An optional
 * empty entry can be put at position 0, shifting every real row down by one. Subclasses create
 * item views, and onBindModel or a view implementing ModelBind fills them. A ModelFilter attached
 * through setFilter delivers new query iterators through changeIterator.
 */
package de.ralvono.android.aoe.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SpinnerAdapter;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;

import de.ralvono.android.aoe.util.Model;

import java.sql.SQLException;
import java.util.List;

public abstract class ModelAdapter<T, V extends View> extends BaseAdapter implements SpinnerAdapter, Filterable, ModelFilter.ModelFilterable<T> {
    public static final String TAG = "ModelAdapter";

    Context mContext;
    /**
     * Used only while mList is null.
     */
    CloseableIterator<T> mIterator;
    List<T> mList;
    /**
     * When true, position 0 is a null item with id 0, and adapter position p maps to source index
     * p - 1.
     */
    boolean mEmptyValue;
    Filter mFilter;

    public ModelAdapter(Context context) {
        mContext = context;
    }

    public ModelAdapter(Context context, CloseableIterator<T> iterator) {
        this(context);
        mIterator = iterator;
    }

    public void setEmptyValue(boolean emptyValue) {
        mEmptyValue = emptyValue;
    }

    public boolean getEmptyValue() {
        return mEmptyValue;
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
     * Returns the previous iterator without closing it; the caller then owns it.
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
     * Replaces the list and refreshes, discarding the old list instead of returning it.
     */
    public void changeList(List<T> list) {
        if (mList != null) {

        }
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: a source with 3 rows and mEmptyValue set gives a count of 4.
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

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T model = (T) getItem(position);
        return getView(position, convertView, parent, model);
    }


    @SuppressWarnings("unchecked")
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        T model = (T) getItem(position);
        return getDropDownView(position, convertView, parent, model);
    }

    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent, T model) {
        V view;
        // A recycled convertView is cast to V, so every row must come from onCreateItemView.
        if (convertView == null) {
            view = onCreateItemView(position, convertView, parent);
        }
        else {
            view = (V) convertView;
        }
        // Runs the subclass hook first, then ModelBind. For the empty entry, model is null.
        onBindModel(view, model, position);
        if (view instanceof ModelBind) {
            ((ModelBind) view).bind(model);
        }
        return view;
    }


    protected abstract V onCreateItemView(int position, View convertView, ViewGroup parent);

    public void onBindModel(V view, T model, int position) {
        // To be overwritten by subclasses.
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent, T model) {
        return getView(position, convertView, parent, model);
    }

    @Override
    public long getItemId(int position) {
        long itemId = -1;
        // For any other position, -1 is returned when no id can be found.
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
                        // A null element or null id leaves the result at -1.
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
                // Positions the raw results on the row and reads its "_id" column.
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

    @Override
    public Object getItem(int position) {
        Object item = null;
        if (!mEmptyValue || position != 0) { // no empty value or first element is not empty
            if (mEmptyValue) {
                --position;
            }
            if (mList != null) {
                item = mList.get(position);
            }
            else if (mIterator != null) {
                // Rewinds to the first row and steps forward. Example: with the empty value on,
                // adapter position 3 becomes index 2, that is first row plus two moves, the third
                // row.
                try {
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
     * Unchecked cast of getItem; returns null for the empty entry.
     */
    public T getModel(int position) {
        return (T) getItem(position);
    }

    public void setFilter(Filter filter) {
        mFilter = filter;
        // Links a ModelFilter back to this adapter, so its published results arrive through
        // changeIterator.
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
