/*
 * Hosts a ViewPager of fragment pages linked to a SlidingTabLayout. onAfterViews styles the tab
 * strip and listens for page selection. It also creates the page adapter once and attaches it only
 * when the pager has none, restoring the saved page index. When a selected page's fragment
 * implements PageSelectionFragment, its onPageSelected call is posted to the main thread. mPageNum
 * carries the current page across instance state saves.
 */
package de.ralvono.android.aoe.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.AttributeResource;
import de.ralvono.android.aoe.view.SlidingTabLayout;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(resName = "fragment_tab_host")
public abstract class AbstractTabHostFragment<T extends AbstractSession> extends AbstractBaseFragment<T> {

    /**
     * Sliding tab that holds all tabs which can be selected by the user or can change
     * the tab automatically if the <code>mViewPager</code> page is switched
     *
     * @see SlidingTabLayout
     */
    @ViewById
    protected SlidingTabLayout mSlidingTabLayout;

    /**
     * View Pager that holds page contents
     */
    @ViewById
    protected ViewPager mViewPager;

    /**
     * The adapter that contains all different fragment instances for each tab which can be seleceted
     *
     * @see FragmentPagerAdapter
     */
    protected PagerAdapter mPageAdapter;

    @InstanceState
    protected int mPageNum = 0;

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        // Customize tab sliding strip
        mSlidingTabLayout.setCustomTabView(getTabIndicatorResourceLayout(), android.R.id.text1);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(getTabSelectedStripResourceColor()));

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                if(mPageAdapter != null) {
                    Fragment fragment = null;
                    if(mPageAdapter instanceof FragmentPagerAdapter) {
                        fragment = ((FragmentPagerAdapter)mPageAdapter).getItem(i);
                    }
                    else if(mPageAdapter instanceof FragmentStatePagerAdapter) {
                        fragment = ((FragmentStatePagerAdapter)mPageAdapter).getItem(i);
                    }

                    if(fragment instanceof PageSelectionFragment) {
                        final PageSelectionFragment pageSelectionFragment = (PageSelectionFragment) fragment;
                        // Posting to the main looper makes onPageSelected run after this selection
                        // callback returns rather than inside it.
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                pageSelectionFragment.onPageSelected();
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The field is kept across view recreation, so the adapter is only built when none exists
        // yet.
        if(mPageAdapter == null) {
            mPageAdapter = createPageAdapter();
        }

        // Setup happens only while the pager has no adapter. For example, with mPageNum 2 restored
        // from saved state, page 2 is selected right after the adapter is set.
        if(mViewPager.getAdapter() == null) {
            mViewPager.setAdapter(mPageAdapter);
            mViewPager.setCurrentItem(mPageNum);
            // A limit equal to the page count keeps every page alive. With 4 pages, all 4 stay
            // created while the user switches tabs.
            mViewPager.setOffscreenPageLimit(mPageAdapter.getCount());
            mSlidingTabLayout.setViewPager(mViewPager);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state){
        // Captured here so the saved field holds the page shown at save time.
        mPageNum = mViewPager.getCurrentItem();
        super.onSaveInstanceState(state);
    }

    protected int getTabIndicatorResourceLayout() {
        return R.layout.sliding_tab_indicator;
    }

    protected int getTabSelectedStripResourceColor() {
        // Resolves the theme attribute to a color resource id, which onAfterViews passes to
        // getColor.
        return AttributeResource.getResourceIdFromAttribute(getActivity(), R.attr.aoeSlidingTabIndicatorSelectedColor);
    }

    /**
     * Creates the page adapter that provides each fragment that is used for the page view.
     *
     * @return the new page adapter
     */
    protected abstract PagerAdapter createPageAdapter();
}
