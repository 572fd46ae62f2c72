/*
 * Lets the user pick an institute and returns it to the caller. The list fragment runs in
 * selection mode and reports picks through onInstituteSelected, and an institute created from the
 * list's add flow is returned as well. Both paths end in finishWithInstituteId with RESULT_OK and
 * "instituteId", while up and back return RESULT_CANCELED.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractToolbarActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.InstituteListFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.InstituteListFragment_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;

@EActivity(R.layout.activity_toolbar)
public class InstituteSelectionActivity extends AbstractToolbarActivity<Session> implements
        InstituteListFragment.InstituteSelectionListener {
   public static final int INSTITUTE_SELECTION_REQUEST_CODE = 406;

   @Bean
   Session mSession;

   @Override
   protected boolean needSession() {
      return true;
   }

   @Override
   protected Session getSession() {
      return mSession;
   }

   @Override
   protected Class<? extends AbstractAuthenticationActivity> getReAuthenticationActivityClass() {
      return AuthenticationActivity_.class;
   }

   @Override
   protected void onAfterViews() {
      super.onAfterViews();

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
   }

   @Override
   protected void onAfterViewsWithSession() {
      super.onAfterViewsWithSession();

      FragmentManager fm = getSupportFragmentManager();
      InstituteListFragment listFragment = InstituteListFragment_.builder().mIsSelection(true)
              .build();
      fm.beginTransaction().replace(R.id.m_content, listFragment).commit();
   }

   @OnActivityResult(InstituteListFragment.INSTITUTE_ADD_REQUEST_CODE)
   protected void onActivityAddDoctorResult(int result, Intent data) {
      if (result == RESULT_OK) {
         // The id defaults to -1 when missing; only a positive id closes the activity, otherwise
         // it stays open for another choice.
         Long instituteId = data.getLongExtra("instituteId", -1L);

         if (instituteId > 0) {
            finishWithInstituteId(instituteId);
         }
      }
   }

   @OptionsItem(android.R.id.home)
   public void homeSelected() {
      // An explicit RESULT_CANCELED with no data tells the caller nothing was chosen.
      setResult(RESULT_CANCELED);
      finish();
   }

   @Override
   public void onBackPressed() {
      setResult(RESULT_CANCELED);
      super.onBackPressed();
   }

   @Override
   public void onInstituteSelected(Long instituteId) {
      finishWithInstituteId(instituteId);
   }

   private void finishWithInstituteId(Long instituteId) {
      Intent intent = new Intent();
      // The caller reads the chosen id from the "instituteId" extra.
      intent.putExtra("instituteId", instituteId);
      setResult(RESULT_OK, intent);
      finish();
   }
}
