package de.ralvono.android.aoe.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.adapter.DefaultFragmentPagerAdapter;
import de.ralvono.android.aoe.fragment.PageSelectionFragment;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.AttributeResource;
import de.ralvono.android.aoe.view.SlidingTabLayout;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

/**
 * Toolbar activity whose pages sit in a ViewPager under a row of tabs, laid out by
 * R.layout.activity_tab_host, as AbstractTabHostFragment does for fragments. The pages are set up
 * in the session step, so subclasses get their daos before super.onAfterViewsWithSession and find
 * mPageAdapter set after it.
 */
@EActivity
public abstract class AbstractTabHostActivity<S extends AbstractSession> extends AbstractToolbarActivity<S> {

    @ViewById
    protected SlidingTabLayout mSlidingTabLayout;

    @ViewById
    protected ViewPager mViewPager;

    /**
     * Created once by createPageAdapter and kept for the activity's life.
     */
    protected PagerAdapter mPageAdapter;

    /**
     * Restored by the annotation processor, so a recreated activity reopens the same tab.
     */
    @InstanceState
    protected int mPageNum = 0;

    @Override
    protected void onAfterViewsWithSession() {
        super.onAfterViewsWithSession();

        mSlidingTabLayout.setCustomTabView(R.layout.sliding_tab_indicator, android.R.id.text1);
        // Color resource id resolved from the theme attribute aoeSlidingTabIndicatorSelectedColor.
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(
                AttributeResource.getResourceIdFromAttribute(this, R.attr.aoeSlidingTabIndicatorSelectedColor)));

        if (mPageAdapter == null) {
            mPageAdapter = createPageAdapter();
        }

        // The session step can run again after a re-authentication; the pager is bound only once.
        if (mViewPager.getAdapter() == null) {
            mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    notifyPageSelected(position);
                }
            });
            mViewPager.setAdapter(mPageAdapter);
            mViewPager.setCurrentItem(mPageNum);
            // The limit equals the page count, so no page is destroyed while switching tabs.
            mViewPager.setOffscreenPageLimit(mPageAdapter.getCount());
            mSlidingTabLayout.setViewPager(mViewPager);
        }
    }

    /**
     * Tells the page at position that it was selected if it is a PageSelectionFragment. A
     * DefaultFragmentPagerAdapter gives its live page; any other FragmentPagerAdapter is asked
     * through getItem, which suits adapters that return fragments they hold.
     */
    private void notifyPageSelected(int position) {
        Fragment fragment = null;
        if (mPageAdapter instanceof DefaultFragmentPagerAdapter) {
            fragment = ((DefaultFragmentPagerAdapter) mPageAdapter).getRegisteredFragment(position);
        } else if (mPageAdapter instanceof FragmentPagerAdapter) {
            fragment = ((FragmentPagerAdapter) mPageAdapter).getItem(position);
        }

        if (fragment instanceof PageSelectionFragment) {
            final PageSelectionFragment pageSelectionFragment = (PageSelectionFragment) fragment;
            // Posted, so the page runs after the pager has finished dispatching the selection.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pageSelectionFragment.onPageSelected();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Captures the shown page before the generated subclass writes mPageNum into the state.
        mPageNum = mViewPager.getCurrentItem();
        super.onSaveInstanceState(outState);
    }

    /**
     * Creates the adapter that provides the page fragments.
     *
     * @return the new page adapter
     */
    protected abstract PagerAdapter createPageAdapter();
}
