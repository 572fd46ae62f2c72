/*
 * Shows the institute list in the navigation-drawer layout once the session is ready, with the
 * list fragment in browsing rather than selection mode.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.support.v4.app.FragmentManager;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.InstituteListFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.InstituteListFragment_;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_toolbar_navigation)
public class InstituteListActivity extends BaseNavigationDrawActivity {
   @Override
   protected void onAfterViewsWithSession() {
      super.onAfterViewsWithSession();

      FragmentManager fm = getSupportFragmentManager();
      // mIsSelection false keeps the list from acting as a picker.
      InstituteListFragment instituteListFragment = InstituteListFragment_.builder().mIsSelection
              (false).build();
      fm.beginTransaction().replace(R.id.m_content, instituteListFragment).commit();
   }
}
