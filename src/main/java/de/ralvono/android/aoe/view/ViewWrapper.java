/*
 * A RecyclerView.ViewHolder that keeps the item view's concrete type, so getView returns it as V.
 */
package de.ralvono.android.aoe.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/*
* Helper class for easy implementation of ViewHolder
*/
public class ViewWrapper<V extends View> extends RecyclerView.ViewHolder {
    public ViewWrapper(V view) {
        super(view);
    }

    @SuppressWarnings("unchecked")
    public V getView() { return (V) itemView; }
}
