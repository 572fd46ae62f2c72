/*
 * Filters model adapters by running a database query. The subclass builds an ORMLite QueryBuilder
 * from the constraint in createQueryBuilder. The filter runs it in performFiltering, which
 * android.widget.Filter calls off the UI thread. publishResults then passes the resulting iterator
 * to the linked adapter's changeIterator, which closes the iterator it replaces.
 */
package de.ralvono.android.aoe.adapter;

import android.util.Log;
import android.widget.Filter;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;

import de.ralvono.android.aoe.util.Model;

import java.sql.SQLException;

public abstract class ModelFilter<T> extends Filter {

    public interface ModelFilterable<T> {
        public void changeIterator(CloseableIterator<T> iterator);
    }

    private static final String TAG = "ModelAdapterFilter";
    private ModelFilterable<T> mAdapter;

    public ModelFilter() {
        this(null);
    }

    public ModelFilter(ModelFilterable<T> adapter) {
        mAdapter = adapter;
    }

    public void setAdapter(ModelFilterable<T> adapter) {
        mAdapter = adapter;
    }

    /**
     * Builds the query for the typed pattern, which may be null or empty when the filter is
     * cleared.
     */
    public abstract QueryBuilder<T, Long> createQueryBuilder(CharSequence pattern) throws SQLException;

    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        // We implement here the filter logic
        try {
            QueryBuilder<T, Long> qb = createQueryBuilder(constraint);
            // The iterator stays open and is handed to the adapter, which takes over closing it.
            CloseableIterator<T> iterator = qb.iterator();
            results.count = Model.count(iterator);
            results.values = iterator;
        }
        catch (SQLException e) {
            // On failure the results keep a zero count and null values, so the adapter later
            // receives a null iterator.
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Now we have to inform the adapter about the new list filtered
        if (mAdapter != null) {
            CloseableIterator<T> iterator = (CloseableIterator<T>) results.values;
            mAdapter.changeIterator(iterator);
        }
        else {
            // With no adapter linked, the results are dropped and the iterator is not closed.
            Log.w(TAG, "Adapter for filter not set");
        }
    }

}
