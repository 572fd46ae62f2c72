/*
 * Ties the library's login fragment to this app through the injected AdlApi and Session beans,
 * with UserModel as the user type and AdlDatabaseHelper as the database helper class.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi;
import de.ralvono.android.aoe.adl.wundhaus.db.AdlDatabaseHelper;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractAuthenticationFragment;
import de.ralvono.android.aoe.loader.AbstractAuthenticationLoader;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

/**
 * The login screen: user name and password checked by the server through AdlApi, or offline
 * against the user's database.
 */
@EFragment(resName = "fragment_authentication")
public class AuthenticationFragment extends AbstractAuthenticationFragment<AdlApi, Session, UserModel, AdlDatabaseHelper> {

    @Bean
    AdlApi mApi;

    @Bean
    Session mSession;

    @Override
    protected AbstractAuthenticationLoader<AdlApi, UserModel, AdlDatabaseHelper> createAuthenticationLoader() {
        // The loader is built on the activity and reads the same injected mApi field as the
        // fragment, so both use one api instance.
        return new AbstractAuthenticationLoader<AdlApi, UserModel, AdlDatabaseHelper>(getActivity()) {
            @Override
            protected AdlApi getApi() {
                return mApi;
            }

            @Override
            protected boolean needDatabaseHelper() {
                return false;
            }

            @Override
            protected Class<AdlDatabaseHelper> getDatabaseHelperClass() {
                // Matches the fragment's own getDatabaseHelperClass below.
                return AdlDatabaseHelper.class;
            }
        };
    }

    @Override
    protected AdlApi getApi() {
        return mApi;
    }

    @Override
    protected Class<AdlDatabaseHelper> getDatabaseHelperClass() {
        return AdlDatabaseHelper.class;
    }

    @Override
    protected Class<UserModel> getUserClass() {
        return UserModel.class;
    }

    @Override
    protected boolean withApiCheck() {
        return false;
    }

    @Override
    protected Session getSession() {
        return mSession;
    }

    @Override
    protected boolean needSession() {
        // Like AbstractAuthenticationActivity, the login fragment asks for no session, since it
        // runs before anyone is logged in.
        return false;
    }
}
