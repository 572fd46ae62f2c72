/*
 * Common base for screens with a navigation drawer: it requires a session, sends re-authentication
 * to AuthenticationActivity_ and fills the drawer list. The patient list entry always comes first,
 * and the doctor and institute lists follow only when the user's permission flags are set. A terms
 * PDF, copied from the app assets into the cache, is added last as a FileProvider view intent.
 */
package de.ralvono.android.aoe.adl.wundhaus.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import de.ralvono.android.aoe.activity.AbstractAuthenticationActivity;
import de.ralvono.android.aoe.activity.AbstractNavigationDrawActivity;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity
public abstract class BaseNavigationDrawActivity extends AbstractNavigationDrawActivity<Session> {

    @Bean
    Session mSession;

    @Override
    protected Session getSession() {
        return mSession;
    }

    @Override
    protected boolean needSession() {
        return true;
    }

    @Override
    protected Class<? extends AbstractAuthenticationActivity> getReAuthenticationActivityClass() {
        return AuthenticationActivity_.class;
    }

    @Override
    protected void fillNavigationDrawerItems() {
        //this should stay at the top of the list
        mDataItems.add(new NavigationDrawerItem(getResources().getString(R.string.adl_patient_list), PatientListActivity_
                .intent(this)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .get()));

        // add role specific items
        if (mSession.getUser().doctorPermission) {
            // NEW_TASK together with CLEAR_TASK makes each drawer entry start its screen in a
            // fresh task, clearing the screens opened before it.
            mDataItems.add(new NavigationDrawerItem(getResources().getString(R.string.adl_doctor_list), DoctorListActivity_
                    .intent(this)
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .get()));
        }
        if (mSession.getUser().institutePermission) {
            mDataItems.add(new NavigationDrawerItem(getResources().getString(R.string.adl_institute_list), InstituteListActivity_
                    .intent(this)
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .get()));
        }

        // copy the terms pdf from the assets to the cache so it can be shared with a pdf viewer
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The cache copy is made each time the drawer items are filled, and the viewer reads it
        // through the content URI built below.
        final File agbFile = new File(getCacheDir(), "agb.pdf");
        try {
            InputStream is = getAssets().open("agb.pdf");
            FileUtil.copyInputStreamToPath(is, agbFile);
        } catch (IOException e) {
            // A failed copy is logged and the terms entry is not added.
            e.printStackTrace();
            // Returning early drops only the terms entry because it is the last item added; any
            // item added after this point would be lost as well.
            return;
        }

        // The authority must match a FileProvider declared for the app whose paths cover the cache
        // directory, otherwise getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(this, "de.ralvono.android.aoe.adl.wundhaus.fileprovider", agbFile);
        intent.setDataAndType(contentUri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mDataItems.add(new NavigationDrawerItem(getResources().getString(R.string.adl_agb), intent));
    }

}
