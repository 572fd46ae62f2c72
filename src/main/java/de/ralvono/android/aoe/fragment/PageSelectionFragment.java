/*
 * Callback for pages that the tab host notifies when they become selected.
 */
package de.ralvono.android.aoe.fragment;

public interface PageSelectionFragment {

    void onPageSelected();
}
