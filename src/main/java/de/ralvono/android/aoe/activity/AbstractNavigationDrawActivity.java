/*
 * Sets up the drawer in two steps: the toggle linking the drawer to mToolbar is made in the
 * session-free step, and the entry list is built in the session step. After that, a tap closes the
 * drawer and starts that entry's intent.
 */
package de.ralvono.android.aoe.activity;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.session.AbstractSession;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Toolbar activity with a navigation drawer whose entries subclasses add to mDataItems in
 * fillNavigationDrawerItems; choosing one starts its intent.
 */
@EActivity
public abstract class AbstractNavigationDrawActivity<S extends AbstractSession> extends AbstractToolbarActivity<S> {

    @ViewById
    protected DrawerLayout mDrawerLayout;

    @ViewById
    protected ListView mDrawerList;

    protected List<NavigationDrawerItem> mDataItems = new ArrayList<>();

    private ActionBarDrawerToggle mDrawerToggle;

    protected abstract void fillNavigationDrawerItems();

    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.aoe_navigation_drawer_open, R.string.aoe_navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    @Override
    protected void onAfterViewsWithSession() {
        super.onAfterViewsWithSession();
        // The session step runs again in onResume after a re-authentication, so the list is
        // emptied before refilling; without this every entry would appear twice.
        mDataItems.clear();
        fillNavigationDrawerItems();
        // ArrayAdapter shows each item's toString, which is its title.
        mDrawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mDataItems));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                // The adapter is backed by mDataItems itself, so the clicked position indexes the
                // same entry.
                startActivity(mDataItems.get(position).getIntent());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle claims the home button tap to open or close the drawer; any other item goes
        // on to the superclass.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer and stays on this screen; it leaves only when the drawer is
        // already shut.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    public static class NavigationDrawerItem {
        private final String mTitle;
        private final Intent mIntent;

        public NavigationDrawerItem(String title, Intent intent) {
            mTitle = title;
            mIntent = intent;
        }

        public Intent getIntent() {
            return mIntent;
        }

        @Override
        public String toString() {
            return mTitle;
        }
    }
}
