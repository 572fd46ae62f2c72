package de.ralvono.android.aoe.listener;

/**
 * Interface listener to be triggered on page needs to update childs.
 */
public interface OnPageUpdateOtherPagesListener
{
    /**
     * Called when a page needs the other pages to refresh.
     */
    void onPageUpdateOtherPages();
}
