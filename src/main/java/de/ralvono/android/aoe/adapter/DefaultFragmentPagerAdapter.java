/*
 * Builds one fragment per Page entry from its class, tag, title resource and optional argument
 * bundle, and serves them to a fragment pager. It records each live fragment by position between
 * instantiateItem and destroyItem, so callers can reach it by position or by tag. Fragments that
 * implement PageUpdateOtherPages get this adapter as their listener. When such a fragment fires
 * the listener, the adapter calls notifyDataSetChanged, and the base class's getItemPosition then
 * calls onPageUpdate on every updateable page.
 */
package de.ralvono.android.aoe.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import de.ralvono.android.aoe.listener.OnPageUpdateOtherPagesListener;

public class DefaultFragmentPagerAdapter extends AbstractUpdateableFragmentPagerAdapter implements OnPageUpdateOtherPagesListener {

    /**
     * Live fragments keyed by pager position; an entry exists only between instantiateItem and
     * destroyItem for that position.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    private Context mContext;
    private Page[] mPages;

    public DefaultFragmentPagerAdapter(Context context, FragmentManager fm, Page[] pages) {
        super(fm);
        mContext = context;
        mPages = pages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass either reuses a fragment already held by the FragmentManager or calls
        // getItem. Registering here covers both cases.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        if (fragment instanceof OnPageFragmentInstantiate) {
            ((OnPageFragmentInstantiate) fragment).onPageFragmentInstantiate();
        }
        if (fragment instanceof PageUpdateOtherPages) {
            ((PageUpdateOtherPages) fragment).setOnPageUpdateOtherPagesListener(this);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The listener is cleared before the entry is dropped, so a destroyed fragment no longer
        // calls back into this adapter.
        Fragment fragment = registeredFragments.get(position);
        if (fragment != null && fragment instanceof PageUpdateOtherPages) {
            ((PageUpdateOtherPages) fragment).setOnPageUpdateOtherPagesListener(null);
        }
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    /**
     * Throws if no Page has the tag. Returns null if the page exists but its fragment is not
     * currently instantiated.
     */
    public Fragment getRegisteredFragmentByTag(String tag) {
        int position = findPositionByTag(tag);
        if (position < 0) {
            throw new IllegalArgumentException("No page with this tag "+tag+" exist");
        }
        return getRegisteredFragment(position);
    }

    /**
     * Linear search in page order; the first match wins and -1 means not found.
     */
    private int findPositionByTag(String tag) {
        int idx = 0;
        for (Page page : mPages) {
            if (page.mTag.equals(tag)) {
                return idx;
            }
            ++idx;
        }
        return -1;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        Fragment fragment = null;
        // Positions outside the page array yield null.
        if (position >= 0 && position < mPages.length) {
            Page page = mPages[position];
            fragment = Fragment.instantiate(mContext, page.mFragmentClass.getName());
            Bundle clonedBundle;
            if (page.mArgumentBundle != null) {
                // Works on a copy, so adding the tag and any changes the fragment makes to its
                // arguments leave the Page's own bundle untouched for later instantiations.
                clonedBundle = (Bundle) page.mArgumentBundle.clone();
            }
            else {
                clonedBundle = new Bundle();
            }
            // Every page fragment can read its own tag from its arguments under this key.
            clonedBundle.putString("EXTRA_DATA_VIEW_TAG", page.mTag);
            fragment.setArguments(clonedBundle);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mPages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Out-of-range positions get the literal title "undefined" instead of a resource lookup.
        return (position >= 0 && position < mPages.length) ? mContext.getString(mPages[position].mTitleResId) : "undefined";
    }

    @Override
    public void onPageUpdateOtherPages() {
        // Makes the pager re-query getItemPosition for each attached page, which triggers
        // onPageUpdate on updateable ones.
        notifyDataSetChanged();
    }

    /**
     * Describes one pager page. The fields are package-private and are read directly by the
     * adapter.
     */
    public static class Page
    {
        Class<? extends Fragment> mFragmentClass;
        String mTag;
        int mTitleResId;
        Bundle mArgumentBundle = null;

        public Page(Class<? extends Fragment> fragmentClass, String tag, int titleResId, Bundle argumentBundle)
        {
            mFragmentClass = fragmentClass;
            mTag = tag;
            mTitleResId = titleResId;
            mArgumentBundle = argumentBundle;
        }

        public Page(Class<? extends Fragment> fragmentClass, String tag, int titleResId)
        {
            this(fragmentClass, tag, titleResId, null);
        }
    }

    public interface PageUpdateOtherPages {
        void setOnPageUpdateOtherPagesListener(OnPageUpdateOtherPagesListener listener);
    }

    public interface OnPageFragmentInstantiate {
        void onPageFragmentInstantiate();
    }

}
