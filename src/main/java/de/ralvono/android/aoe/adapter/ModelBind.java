/*
 * Lets a view fill itself from a model object when an adapter binds it.
 */
package de.ralvono.android.aoe.adapter;

public interface ModelBind<T> {
    public void bind(T model);
}
