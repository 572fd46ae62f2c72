/*
 * Shows the doctor list for browsing inside a navigation-drawer screen. Once the session is ready,
 * a DoctorListFragment built with mIsSelection false replaces whatever occupies the content area.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.support.v4.app.FragmentManager;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.DoctorListFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.DoctorListFragment_;

import org.androidannotations.annotations.EActivity;

@EActivity(value = R.layout.activity_toolbar_navigation)
public class DoctorListActivity extends BaseNavigationDrawActivity {

	@Override
	protected void onAfterViewsWithSession() {
		super.onAfterViewsWithSession();
		FragmentManager fm = getSupportFragmentManager();
		DoctorListFragment doctorListFragment = DoctorListFragment_.builder().mIsSelection(false).build();
		fm.beginTransaction().replace(R.id.m_content, doctorListFragment).commit();
	}
}
