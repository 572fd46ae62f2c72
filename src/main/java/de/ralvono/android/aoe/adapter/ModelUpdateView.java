/*
 * Lets a view refresh what it shows when asked to update.
 */
package de.ralvono.android.aoe.adapter;

public interface ModelUpdateView
{
    public void updateView();
}
