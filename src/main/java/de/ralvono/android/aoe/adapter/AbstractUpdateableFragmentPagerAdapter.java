/*
 * Gives pages of a fragment pager a refresh hook. When notifyDataSetChanged makes the pager ask
 * for each attached item's position, items implementing OnPageUpdateable get onPageUpdate first.
 * The inherited position answer is then returned unchanged.
 */
package de.ralvono.android.aoe.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class AbstractUpdateableFragmentPagerAdapter extends FragmentPagerAdapter {

    public AbstractUpdateableFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof OnPageUpdateable) {
            ((OnPageUpdateable) object).onPageUpdate();
	    }
        return super.getItemPosition(object);
    }

    public interface OnPageUpdateable {
        void onPageUpdate();
    }

}
