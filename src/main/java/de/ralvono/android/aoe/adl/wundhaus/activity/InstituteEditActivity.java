/*
 * Edits one institute and its districts for the logged-in user. Once the session is ready, the
 * activity opens the DAOs. It then builds or reuses a retained fragment that holds the institute,
 * its non-deleted districts and one blank district, and shows the editing fragment on top of it.
 * Leaving through home or back runs validation: an entirely empty form discards a new entry, and a
 * missing name blocks leaving with a toast. Otherwise the institute and its districts are saved
 * and a sync activity is started, and its result finishes this activity with the institute id.
 * onPause also saves, so mFallbackInstituteId lets a re-created activity reload the stored record
 * after returning from sync.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractToolbarActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.fragment.InstituteEditFragment;
import de.ralvono.android.aoe.adl.wundhaus.fragment.InstituteEditFragment_;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.model.SequenceModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;

@EActivity(R.layout.activity_toolbar)
public class InstituteEditActivity extends AbstractToolbarActivity<Session> {
   public static final String INTENT_EXTRA_INSTITUTE_MODEL_ID = "instituteModelId";

   public static final String TAG = "InstituteEditActivity";

   /**
    * Shared state for every save, cleanup and finish step; null until onAfterViewsWithSession runs
    * createOrUpdateRetainFragment, which is why onPause checks it.
    */
   RetainedFragment mDataFragment;

   @Bean
   Session mSession;

   Dao<InstituteModel, Long> mInstituteDao;

   Dao<DistrictModel, Long> mDistrictDao;

   Dao<SequenceModel, Long> mSequenceDao;

   InstituteEditFragment mInstituteFragment;

   /**
    * True when the intent carried no id or no matching row was found; it decides whether leaving
    * asks for confirmation and whether cleanUpDoctor deletes anything.
    */
   @InstanceState
   Boolean mNewObject;

   /**
    * Needed when return to this Activity from SyncActivity, if Doctor already
    * exists.
    */
   @InstanceState
   Long mFallbackInstituteId;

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

      // The DAOs must be set before createOrUpdateRetainFragment, because loading the institute
      // and refreshing its districts queries them.
      mInstituteDao = mSession.getDao(InstituteModel.class, this);
      mDistrictDao = mSession.getDao(DistrictModel.class, this);
      mSequenceDao = mSession.getDao(SequenceModel.class, this);

      createOrUpdateRetainFragment();

      //Add Fragment
      FragmentManager fm = getSupportFragmentManager();
      // The editing fragment is rebuilt on every call, while the edited data lives on in the
      // retained fragment.
      mInstituteFragment = InstituteEditFragment_.builder().build();
      fm.beginTransaction().replace(R.id.m_content, mInstituteFragment).commit();
   }

   @OptionsItem(android.R.id.home)
   public void homeSelected() {
      // Finishes only when createOrUpdateInstitute returns true; when it returns false because a
      // dialog is open, the dialog callbacks finish later through finishInstituteEditActivity.
      boolean shouldFinish = createOrUpdateInstitute();
      if (shouldFinish) {
         finish();
      }
   }

   @Override
   public void onBackPressed() {
      boolean shouldFinish = createOrUpdateInstitute();
      if (shouldFinish) {
         super.onBackPressed();
      }
   }

   @Override
   protected void onPause() {
      //If InstituteModel is newly created, a SyncActivity will be started.
      //We need an fallbackId, in case we return from the SyncActivity.
      if (mDataFragment != null && mDataFragment.getInstitute() != null) {
         // Saving here gives a new institute its sequence id, so the id stored next refers to a
         // persisted row.
         createOrUpdateInstituteDB();
         mFallbackInstituteId = mDataFragment.getInstitute().id;
      }

      super.onPause();
   }

   private void createOrUpdateRetainFragment() {
      FragmentManager fm = getSupportFragmentManager();
      // A fragment found under the "data" tag survived a configuration change; if it still holds
      // an institute, its in-memory edits are kept as they are.
      mDataFragment = (RetainedFragment) fm.findFragmentByTag("data");

      if (mDataFragment == null) {
         mDataFragment = new RetainedFragment();

         InstituteModel institute = loadOrCreateInstitute();
         if (institute.districts != null) {
            for (DistrictModel district : institute.districts) {
               if (!district.deleted) {
                  try {
                     mDistrictDao.refresh(district);
                     mDataFragment.addDistrict(district);
                  } catch (SQLException e) {
                     e.printStackTrace();
                  }
               }
            }
         }
         //Add one empty district to the list
         mDataFragment.addDistrict(new DistrictModel());
         mDataFragment.setInstitute(institute);


         fm.beginTransaction().add(mDataFragment, "data").commit();

      } else if (mDataFragment.getInstitute() == null) {
         InstituteModel institute = loadOrCreateInstitute();
         if (institute.districts != null) {
            for (DistrictModel district : institute.districts) {
               if (!district.deleted) {
                  try {
                     mDistrictDao.refresh(district);
                     mDataFragment.addDistrict(district);
                  } catch (SQLException e) {
                     e.printStackTrace();
                  }
               }
            }
         }
         //Add one empty district to the list
         mDataFragment.addDistrict(new DistrictModel());
         mDataFragment.setInstitute(institute);
      }
   }

   private InstituteModel loadOrCreateInstitute() {
      Intent intent = getIntent();
      InstituteModel institute = null;
      // -1 marks "no id given"; mNewObject is decided from the intent alone, before the fallback
      // id is considered.
      long id = intent.getLongExtra(INTENT_EXTRA_INSTITUTE_MODEL_ID, -1L);

      if (id == -1L) {
         mNewObject = true;
      } else {
         mNewObject = false;
      }

      // The fallback is used only when the intent had no id; for example, a new institute saved in
      // onPause as id 7 is queried as 7 after re-creation, while mNewObject stays true.
      if (id == -1L && mFallbackInstituteId != null) {
         id = mFallbackInstituteId;
      }

      try {
         // Only non-deleted rows owned by the current user match; an id that matches no such row
         // gives null and leads to a fresh model below.
         institute = mInstituteDao
                 .queryBuilder()
                 .where()
                 .eq("owner_id", getSession().getUser().id)
                 .and().eq("deleted", false)
                 .and().eq("_id", id)
                 .queryForFirst();
      } catch (SQLException e) {
         e.printStackTrace();
      }

      // Unsaved model with a null id; createOrUpdateInstituteDB assigns the id on the first save.
      if (institute == null) {
         institute = new InstituteModel();
         institute.deleted = false;
         institute.owner_id = getSession().getUser().id;
         mNewObject = true;
      } else {
         // Reloads each district's columns from the database through the district DAO.
         if (institute.districts.size() > 0) {
            for (DistrictModel district : institute.districts) {
               try {
                  mDistrictDao.refresh(district);
               } catch (SQLException e) {
                  e.printStackTrace();
               }
            }
         }
      }

      return institute;
   }

   /**
    * Creates a new Institute, if no one exits or gets an existing Institute for
    * update.
    *
    * @return True, if the activity can be finished right away.
    */
   private boolean createOrUpdateInstitute() {
      boolean shouldFinish = true;

      InstituteModel institute = mDataFragment.getInstitute();

      boolean nameIsEmpty = institute.name == null || institute.name.isEmpty();
      boolean streetIsEmpty = institute.street == null || institute.street.isEmpty();
      boolean zipcodeIsEmpty =
              institute.zipcode == null || institute.zipcode.isEmpty();
      boolean cityIsEmpty = institute.city == null || institute.city.isEmpty();
      boolean phoneIsEmpty = institute.phone == null || institute.phone.isEmpty();
      boolean faxIsEmpty = institute.fax == null || institute.fax.isEmpty();
      boolean emailIsEmpty = institute.email == null || institute.email.isEmpty();

      // True only when all seven text fields are null or empty strings.
      boolean allEmpty = nameIsEmpty && streetIsEmpty && zipcodeIsEmpty && cityIsEmpty
              && phoneIsEmpty && faxIsEmpty && emailIsEmpty;

      if (allEmpty) {
         // Nothing was entered, so a new institute is discarded rather than saved and the caller
         // finishes right away.
         cleanUpDoctor();
      } else {
         if (nameIsEmpty) {
            Toast.makeText(this, R.string.adl_name_empty_toast, Toast.LENGTH_SHORT).show();
            shouldFinish = false;
         } else {
            // A new institute needs confirmation, so the caller must not finish now: "No" discards
            // and finishes, and "Yes" saves and starts the sync, whose result finishes the
            // activity.
            if (mNewObject) {
               shouldFinish = false;
               MaterialDialog dialog = new MaterialDialog.Builder(this)
                       .title(R.string.adl_institute_edit_create_new_title)
                       .content(R.string.adl_institute_edit_create_new_content)
                       .positiveText(R.string.aoe_btn_yes)
                       .negativeText(R.string.aoe_btn_no)
                       .callback(new MaterialDialog.ButtonCallback() {
                          @Override
                          public void onNegative(MaterialDialog materialDialog) {
                             cleanUpDoctor();

                             finishInstituteEditActivity();
                          }

                          @Override
                          public void onPositive(MaterialDialog materialDialog) {
                             createOrUpdateInstituteDB();

                             sync();
                          }
                       })
                       .build();

               dialog.show();
            } else {
               // For an existing institute, shouldFinish stays true, so the caller finishes right
               // after saving and starting the sync.
               createOrUpdateInstituteDB();

               sync();
            }
         }
      }

      return shouldFinish;
   }

   private void cleanUpDoctor() {
      // Only new institutes are discarded; an existing institute is neither deleted nor cleared.
      if (mNewObject) {
         // Entry will be deleted only on the device,
         // if the institute was not created on server.
         if (mDataFragment.getInstitute() != null && mDataFragment.getInstitute().id != null) {
            try {
               mInstituteDao.delete(mDataFragment.getInstitute());
            } catch (SQLException e) {
               e.printStackTrace();
            }
         }
         // With the institute cleared, onPause skips saving and finishInstituteEditActivity
         // reports RESULT_CANCELED.
         mDataFragment.setInstitute(null);
      }
   }

   private void createOrUpdateInstituteDB() {
      InstituteModel institute = mDataFragment.getInstitute();
      // Stamps the owner and the current time in milliseconds, and marks the record as not synced
      // before writing.
      institute.owner_id = mSession.getUser().id;
      institute.modified = new Date().getTime();
      institute.synced = false;

      // The id is taken from SequenceModel before the write, so createOrUpdate inserts a new row
      // under that id or updates the existing one.
      if (institute.id == null) {
         // new object
         institute.id = SequenceModel.requestNextValue(mSequenceDao, InstituteModel.class);
      }

      try {
         mInstituteDao.createOrUpdate(institute);
      } catch (SQLException e) {
         e.printStackTrace();
      }

      // Districts are written after the institute, so the institute they reference already has its
      // id.
      createDistricts();
   }

   private void createDistricts() {
      InstituteModel institute = mDataFragment.getInstitute();
      //Create or update districts from the UI
      for (DistrictModel district : mDataFragment.getDistrictList()) {
         // Only districts that already have an id are written; the blank district appended at load
         // time is skipped.
         if (district.id != null) {
            district.institute = institute;
            try {
               mDistrictDao.createOrUpdate(district);
            } catch (SQLException e) {
               e.printStackTrace();
            }
         }
      }
      //Mark districts removed in the UI as deleted
      for (DistrictModel district : mDataFragment.getDeletedDistrictList()) {
         if (district.id != null) {
            district.deleted = true;
            district.modified = new Date().getTime();

            try {
               mDistrictDao.createOrUpdate(district);
            } catch (SQLException e) {
               e.printStackTrace();
            }
         }
      }
   }

   private void sync() {
      // The sync type extra selects the institute sync; the result comes back under
      // SYNC_REQUEST_CODE to onActivitySyncFinishResult.
      Intent intent = SyncActivity_.intent(this).get();
      intent.putExtra("syncLoaderType",
              SynchronizationLoader.SyncType.INSTITUTE_SYNC);
      startActivityForResult(intent, SyncActivity.SYNC_REQUEST_CODE);
   }

   @OnActivityResult(SyncActivity.SYNC_REQUEST_CODE)
   protected void onActivitySyncFinishResult(int result, Intent data) {
      // Every result code, including a cancelled sync, finishes this activity the same way.
      finishInstituteEditActivity();
   }

   private void finishInstituteEditActivity() {
      // No institute or no id means nothing was stored, so the caller gets RESULT_CANCELED;
      // otherwise it gets RESULT_OK with the id under "instituteId", the key
      // InstituteSelectionActivity reads.
      if (mDataFragment.getInstitute() == null || mDataFragment.getInstitute().id == null) {
         setResult(RESULT_CANCELED);
         finish();
      } else {
         Intent intent = new Intent();
         intent.putExtra("instituteId",
                 mDataFragment.getInstitute().id);
         setResult(RESULT_OK, intent);
         finish();
      }
   }

   @OnActivityResult(DistrictEditActivity.REQUEST_CODE_DISTRICT)
   public void onDistrictResult(int resultCode, Intent data) {
      // The district id defaults to -1 when the extra is missing and is handed to the editing
      // fragment unchanged.
      if (RESULT_OK == resultCode && data != null) {
         long districtId =
                 data.getLongExtra("districtId", -1L);
         mInstituteFragment.onDistrictChanged(districtId);
      }
   }

   /**
    * A fragment without a view; setRetainInstance keeps this same object across configuration
    * changes, so the institute and both district lists survive activity re-creation.
    */
   public static class RetainedFragment extends Fragment {
      // data object we want to retain
      private InstituteModel institute;
      /**
       * districts holds the rows shown for editing, and deletedDistricts collects the removed
       * districts that createDistricts writes as deleted.
       */
      private List<DistrictModel> districts = new ArrayList<>();
      private List<DistrictModel> deletedDistricts = new ArrayList<>();

      @Override
      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // retain this fragment
         setRetainInstance(true);
      }

      public InstituteModel getInstitute() {
         return institute;
      }

      public void setInstitute(InstituteModel institute) {
         this.institute = institute;
      }

      public void addDistrict(DistrictModel district) {
         this.districts.add(district);
      }

      public List<DistrictModel> getDistrictList() {
         return districts;
      }

      public List<DistrictModel> getDeletedDistrictList() {
         return deletedDistricts;
      }

      public void addDeletedDistrict(DistrictModel district) {
         deletedDistricts.add(district);
      }
   }
}
