package de.ralvono.android.aoe.util;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * This class is responsible for fast rendering of several views in a linear layout. due to the reuse of an already created object. Consider the following case:
 * 
 * <blockquote><pre>
 *   MyView[] views = new MyView[15];
 *   for(int i = 0; i < views.length; i++) {
 *       views[i] = new MyView(this.getContext());
 *       linearLayout.addView(views[i]);
 *   }
 *   linearLayout.removeAllViews();
 *   for(int i = 0; i < views.length; i++) {
 *       views[i] = new MyView(this.getContext());
 *       linearLayout.addView(views[i]);
 *   }
 * </pre></blockquote>
 *
 * Here 15 Views are created for a LinearLayout. The layout is rendered once, then all views are removed and are then
 * rendered a second time; with new Views created. This in all likelihood shows bad performance due
 * to many unnecessary inflates caused by the reinitialization.
 *
 * The same case using a LinearLayoutRecycler object:
 *
 * <blockquote><pre>
 *   for(int i = 0; i < 15; i++) {
 *       linearLayout.addView(recycler.getView(i));
 *   }
 *   recycler.recycleAll();
 *   for(int i = 0; i < 15; i++) {
 *       linearLayout.addView(recycler.getView(i));
 *   }
 * </pre></blockquote>
 *
 * Instead of 2 inflates in the linearLayout object, the LinearLayoutRecycler just needs only one. In the first run,
 * the object creates 15 Views. After recycleAll() is called, all created Views are added to an internal storage.
 * When the second render loop is executed, the storage is queried over getView() and all 15 recycled views are in use again.
 *
 * @param <T> the type describing each view
 * @param <V> the view class to use in the linear layout
 */
public abstract class LinearLayoutRecycler<T, V extends View> {
    /**
     * getType is the key the view is stored under; onRemove runs before storing so the view can
     * drop its state before reuse.
     */
    public interface RecyclerView<T> {
        T getType();
        void onRemove();
    }

    // the associated linearLayout
    protected LinearLayout mLinearLayout;
    // the context to use for instantiate the View
    protected Context mContext;
    // the class of the V objects
    protected Class<V> mClazz;

    protected RecyclerStorage<T, V> mStorage;

    /**
     * Creates a new recycler object. The given linearLayout is put under control of this object.
     * Do not call removeAllViews(), addView() etc. at the given linear layout. Use recycleAll() and getView() exclusively.
     *
     * @param clazz the class of the object used inside the linearLayout (View or derivative)
     * @param context the context to instantiate objects
     * @param linearLayout the linear layout to put under control
     * @param storage the storage holding the recycled views
     */
    protected LinearLayoutRecycler(Class<V> clazz, Context context, LinearLayout linearLayout, RecyclerStorage<T, V> storage) {
        this.mClazz = clazz;
        this.mStorage = storage;
        this.mLinearLayout = linearLayout;
        this.mContext = context;
    }

    /**
     * Creates a new view for the given type. This method is internally used when the storage
     * holds no recycled view of that type.
     *
     * @param type the recycler view type
     * @return the new view
     */
    public abstract V createNewView(T type);

    /**
     * Recycles all container objects in the linear layout and removes all views from it. After this call the linearLayout does contain
     * no more views. A view of class V is only recycled, if it implements the RecyclerView interface. Each RecyclerView must
     * provide a method onRemove(), which is called when the view is recycled. The views are stored according to their type.
     * The object instance can be reused as soon as the linearLayout renders the views returned by getView().
     */
    public void recycleAll() {
        // The count is read once; the views are removed only after the loop, so the indices stay
        // valid.
        int childs = mLinearLayout.getChildCount();
        for(int i = 0; i < childs; i++) {

            View v = mLinearLayout.getChildAt(i);
            // Children not of class V are removed below without being stored.
            if(!mClazz.isAssignableFrom(v.getClass())) {
                continue;
            }
            V newV = (V) v;

            // Views of class V that do not implement RecyclerView are removed but never reused.
            if(newV instanceof RecyclerView) {
                RecyclerView nV = (RecyclerView) newV;
                nV.onRemove();
                // Unchecked cast: a getType of another type than T is not caught here.
                mStorage.add((T) nV.getType(), newV);
            }
        }

        // remove all views
        mLinearLayout.removeAllViews();
    }

    /**
     * Returns a view for the given type. A recycled view of that type is taken from the storage if available,
     * otherwise a new view is created.
     *
     * @param type the type of the view
     * @return the reusable view object
     */
    public V getView(T type) {
        // Null means nothing is stored for this type. The returned view is not added to the
        // layout; the caller adds it.
        V obj = mStorage.get(type);
        return obj != null ? obj : createNewView(type);
    }

    /**
     * @return the associated context for creating the extending Views
     */
    public Context getContext() {
        return this.mContext;
    }
}
