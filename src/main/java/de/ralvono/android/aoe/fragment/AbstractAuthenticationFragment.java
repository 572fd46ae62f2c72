/*
 * Login screen fragment that authenticates a user either online, through a loader, or offline
 * against a user row in the local database, and reports the outcome to the hosting activity.
 * login() locks the UI and writes the password and a per-user database name into the session. It
 * then picks an offline check, an API version check or a direct online login, based on
 * connectivity and subclass hooks. Online results arrive in onLoadFinished, where failures are
 * mapped to a LoginErrorResponse and network failures can fall back to the offline check. Success
 * goes through finishAuthentication and rejection through rejectAuthentication, and both notify
 * the listener and unlock the UI.
 */
package de.ralvono.android.aoe.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.system.ErrnoException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.api.AbstractApi;
import de.ralvono.android.aoe.api.PromiseResult;
import de.ralvono.android.aoe.db.AbstractDatabaseHelper;
import de.ralvono.android.aoe.exception.DatabaseConnectionException;
import de.ralvono.android.aoe.exception.LoginException;
import de.ralvono.android.aoe.fragment.helper.ApiVersionChecker;
import de.ralvono.android.aoe.loader.AbstractAuthenticationLoader;
import de.ralvono.android.aoe.model.AbstractUserModel;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.Connectivity;
import de.ralvono.android.aoe.util.FragmentListenerManager;
import de.ralvono.android.aoe.util.Hash;

import java.net.SocketException;
import java.sql.SQLException;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

/**
 * A is the API used for the version check and online login, S the session, U the stored user model
 * and D the helper used for the offline lookup. The layout is found by resource name.
 */
@EFragment(resName = "fragment_authentication")
abstract public class AbstractAuthenticationFragment<A extends AbstractApi, S extends AbstractSession , U extends AbstractUserModel, D extends AbstractDatabaseHelper>
                extends AbstractBaseFragment
                implements LoaderManager.LoaderCallbacks<PromiseResult<U, Throwable>> {

    public static final String TAG = "AoeAAuthFragment";
    /**
     * One preferences file holds both the last used username and the deactivate and shutdown flags
     * that the offline version check reads.
     */
    private static final String AUTH_SHARED_PREFERENCES = "authSharedPreferences";

    @ViewById
    protected TextView mAppVersionTextView;
    @ViewById
    protected EditText mUsernameEditText;
    @ViewById
    protected EditText mPasswordEditText;
    @ViewById
    protected ProgressBar mProgressBar;
    @ViewById
    protected Button mLoginButton;

    @SystemService
    protected ConnectivityManager connectivityManager;
    @Bean
    protected Connectivity mConnectivity;

    /**
     * Built in onAfterViews; the version check and the offline dialogs both need it, so they
     * depend on the views having been set up.
     */
    private ApiVersionChecker mApiVersionCheck;

    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        refreshAppVersion();
        // Only empty fields are prefilled, so text already present is not overwritten.
        if(TextUtils.isEmpty(mUsernameEditText.getText())) {
            mUsernameEditText.setText(getDefaultUsername());
        }

        if(TextUtils.isEmpty(mPasswordEditText.getText())) {
            mPasswordEditText.setText(getDefaultPassword());
        }

        if(addFocusToTextView()) {
            // if we have a username display (set properly above), then add cursor at the end of the empty password field. otherwise to the user field
            if (TextUtils.isEmpty(mUsernameEditText.getText())) {
                mUsernameEditText.requestFocus();
            } else {
                mPasswordEditText.requestFocus();
            }
        }

        // A passed check or a shutdown notice both go on to online login, and deactivation
        // rejects. A failed check goes through handleFail, like a login error, so a network
        // failure there can still fall back to offline login.
        ApiVersionChecker.OnVersionCheckListener listener = new ApiVersionChecker.OnVersionCheckListener() {
            @Override
            public void onResult(PromiseResult<AbstractApi.ApiVersionCheckResult, Throwable> versionCheck) {
                if (versionCheck.isDone()) {
                    internalLogin();
                } else {
                    handleFail(versionCheck.getFailResult());
                }
            }

            @Override
            public void onApiDeactivated() {
                rejectAuthentication();
            }

            @Override
            public void onApiShutdown() {
                internalLogin();
            }
        };
        mApiVersionCheck = new ApiVersionChecker<>(getContext(), getApi(), getLoaderManager(),listener);
    }

    protected void refreshAppVersion() {
        if(mAppVersionTextView != null) {
            Context context = getActivity().getApplicationContext();
            PackageManager manager = context.getPackageManager();
            String packageName = context.getPackageName();
            // Stays empty if the package lookup fails, so the label is set to an empty string.
            String version = "";
            try {
                PackageInfo info = manager.getPackageInfo(packageName, 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            this.mAppVersionTextView.setText(version);
        }
    }

    @Click(resName = "m_login_button")
    protected void onLoginClick() {
        login();
    }

    /**
     * Called first in login(); finishAuthentication and rejectAuthentication undo it through
     * unlockUserInterface.
     */
    protected void lockUserInterface() {
        mProgressBar.setVisibility(View.VISIBLE);
        mLoginButton.setEnabled(false);
        mUsernameEditText.setEnabled(false);
        mPasswordEditText.setEnabled(false);
    }

    protected void unlockUserInterface() {
        mProgressBar.setVisibility(View.GONE);
        mLoginButton.setEnabled(true);
        mUsernameEditText.setEnabled(true);
        mPasswordEditText.setEnabled(true);
    }

    /**
     * Starts the user interaction.
     * 1. Check the connectivity
     * 2. On offline:
     *     check local user's credentials
     * 3. On online:
     *     check version if version shall be checked
     *     login
     * 4. finish
     */
    protected void login() {
        lockUserInterface();

        String username = getUsername();
        String password = getPassword();

        // Session values are set before any database access, because the session-based
        // AbstractDatabaseHelper constructors read the database name and password from the
        // session.
        getSession().setPassword(password);
        getSession().setDBName(cleanUpUsername(username));
        getSession().setDBPassword(password);

        boolean hasAnyConnectivity = mConnectivity.any(connectivityManager);
        Log.d(this.getClass().getSimpleName(), "Start login - HasAnyConnectivity = " + hasAnyConnectivity);

        // The offline check runs directly only when it is allowed and there is no connectivity;
        // otherwise the online path runs, with or without a prior API version check.
        if (allowOfflineLogin() && !hasAnyConnectivity) {
            // false marks that no network call was tried, so a missing local user shows the
            // no-connectivity message.
            loginOffline(false);
        } else if (withApiCheck()) {
            internalApiVersionCheck();
        } else {
            internalLogin();
        }
    }

    protected void internalApiVersionCheck() {
        mApiVersionCheck.startLoader();
    }

    protected void internalLogin() {
        Log.d(this.getClass().getSimpleName(), "Try online login");
        // get the username and the password
        String username = getUsername();
        String password = getPassword();

        // onCreateLoader reads the username and password back from this bundle, but it takes the
        // additional params from getAdditionalParams() again.
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putString("password", password);

        if (getAdditionalParams() != null) {
            for(Map.Entry additional : getAdditionalParams().entrySet()) {
                // Keys and values are stored as strings through toString().
                bundle.putString(additional.getKey().toString(), additional.getValue().toString());
            }
        }
        // initLoader reuses an existing loader with this id rather than creating one;
        // onLoadFinished destroys it after each result.
        Loader<PromiseResult<U, Throwable>> loader =
                getLoaderManager().initLoader(AbstractAuthenticationLoader
                                .AUTHENTICATION_LOADER_ID, bundle,this);
        loader.startLoading();
    }

    /**
     * Returning false turns off both the no-connectivity shortcut in login() and the network-error
     * fallback in handleFail.
     */
    protected boolean allowOfflineLogin() {
        return true;
    }

    /**
     * connectionIssue is true when reached after a failed network call and false when the device
     * had no connectivity. It only chooses the message shown when no local user exists.
     */
    protected void loginOffline(boolean connectionIssue) {
        Log.d(this.getClass().getSimpleName(), "Try offline login");

        if (withApiCheck()) {
            loginOfflineWithVersionCheck(connectionIssue);
        } else {
            internalLoginOffline(connectionIssue);
        }
    }

    private void loginOfflineWithVersionCheck(final boolean connectionIssue) {
        Log.d(this.getClass().getSimpleName(), "Try offline login with version check");

        // A stored deactivate flag shows a dialog and then rejects, a shutdown flag shows a dialog
        // and then goes on offline, and otherwise the credentials are checked directly; both flags
        // default to false.
        SharedPreferences prefs = getContext().getSharedPreferences( AUTH_SHARED_PREFERENCES, Context.MODE_PRIVATE );
        boolean apiDeactivate = prefs.getBoolean("deactivate", false);
        boolean apiShutdown = prefs.getBoolean("shutdown", false);

        if (apiDeactivate) {
            mApiVersionCheck.showApiDeactivated(new ApiVersionChecker.OnAfterDialogListener() {
                @Override
                public void onAfterDialog(DialogInterface dialogInterface) {
                    rejectAuthentication();
                }
            });
        } else if (apiShutdown) {
            mApiVersionCheck.showApiShutdown(new ApiVersionChecker.OnAfterDialogListener() {
                @Override
                public void onAfterDialog(DialogInterface dialogInterface) {
                    internalLoginOffline(connectionIssue);
                }
            });
        } else {
            internalLoginOffline(connectionIssue);
        }
    }

    protected void internalLoginOffline(boolean connectionIssue) {
        Log.d(this.getClass().getSimpleName(), "Check offline login credentials");
        // Reads the fields directly, not through getUsername() and getPassword(), so overrides of
        // those getters do not change the offline check.
        String username = mUsernameEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();

        try {
            U localUser = getOfflineUser(username);
            if(localUser != null) {
                // The stored hash is compared with the SHA-256 of the typed password; a match
                // finishes authentication and returns before the rejection below.
                if(localUser.passwordHash.equals(Hash.sha256(password))) {
                    finishAuthentication(localUser);
                    return;
                } else {
                    Toast.makeText(getActivity(), R.string.aoe_login_wrong_password, Toast.LENGTH_SHORT).show();
                }
            } else if(!connectionIssue) {
                Toast.makeText(getActivity(), R.string.aoe_login_no_connectivity, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.aoe_login_connection_error, Toast.LENGTH_SHORT).show();
            }
        } catch (SQLiteException | net.sqlcipher.database.SQLiteException e) {
            Toast.makeText(getActivity(), R.string.aoe_login_wrong_password, Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Toast.makeText(getActivity(), R.string.aoe_login_exception, Toast.LENGTH_SHORT).show();
        }

        // Each branch that did not return above ends here, so every failed offline attempt rejects
        // and clears the session.
        rejectAuthentication();
    }

    /**
     * Returns the first user row whose username column equals the given name, or null if there is
     * none. The helper is acquired and released around the query, so the OpenHelperManager
     * instance count goes back to its earlier value.
     */
    protected U getOfflineUser(String username) throws SQLException, SQLiteException {
        Dao<U, Long> userDao;
        D databaseHelper = OpenHelperManager.getHelper(getActivity(), getDatabaseHelperClass());
        try {
            userDao = databaseHelper.getDao(getUserClass());
            QueryBuilder<U, Long> queryBuilder = userDao.queryBuilder();
            queryBuilder.where()
                    .eq("username", username);
            PreparedQuery<U> preparedQuery = queryBuilder.prepare();
            U localUser = userDao.queryForFirst(preparedQuery);

            return localUser;
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            throw e;
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on success and when an error is rethrown, balancing the getHelper call above.
            OpenHelperManager.releaseHelper();
        }
    }

    protected  String getDefaultUsername() {
        // Returns the stored username, or an empty string when none is stored or when storing is
        // turned off.
        return storeLastUsedUsername() ?  getPreferences().getString("lastUsedUsername","") : "";
    }

    protected String getDefaultPassword() {
        return "";
    }

    @Override
    public Loader<PromiseResult<U, Throwable>> onCreateLoader(int i, Bundle bundle) {
        Log.d(this.getClass().getSimpleName(), "Create authentication loader");
        // The subclass creates the loader, which gets the credentials from the args bundle and the
        // current additional params.
        AbstractAuthenticationLoader<A, U, D> loader = createAuthenticationLoader();

        loader.setCredentials(bundle.getString("username"), bundle.getString("password"));
        loader.setAdditionalParams(getAdditionalParams());

        return loader;
    }

    /**
     * Checks the exception type in order and maps it to a category. For example, a LoginException
     * with UNKNOWN_ERROR_CODE becomes UNKNOWN, and any type not listed becomes EXCEPTION.
     */
    protected LoginErrorResponse translateThrowableToResponse(Throwable exception) {
        LoginErrorResponse errorResponse;

        if (exception instanceof DatabaseConnectionException) {
            errorResponse = LoginErrorResponse.DATABASE;
        } else if (exception instanceof InterruptedException) {
            errorResponse = LoginErrorResponse.INTERRUPTED;
        } else if (exception instanceof LoginException) {
            LoginException loginException = (LoginException) exception;
            switch(loginException.getReason()) {
                case NO_PERMISSION:
                    errorResponse = LoginErrorResponse.NO_PERMISSION;
                    break;
                case CREDENTIALS_REJECTED:
                    errorResponse = LoginErrorResponse.CREDENTIALS_REJECTED;
                    break;
                default:
                    errorResponse = LoginErrorResponse.UNKNOWN;
            }
        } else if (exception instanceof cz.msebera.android.httpclient.conn.HttpHostConnectException
                || exception instanceof cz.msebera.android.httpclient.client.HttpResponseException
                || exception instanceof cz.msebera.android.httpclient.conn.ConnectTimeoutException)
        {
            errorResponse = LoginErrorResponse.NETWORK;
        } else if (exception instanceof SocketException) {
            Throwable cause = exception.getCause();
            int errorCode;

            // ErrnoException exists only from API 21, so the version is checked before the
            // instanceof test.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && cause instanceof ErrnoException ) {
                ErrnoException errnoException = (ErrnoException) cause;
                errorCode = errnoException.errno;

                switch( errorCode ) {
                    case 104: // ECONNRESET
                        errorResponse = LoginErrorResponse.NETWORK;
                        break;
                    case 110: // ETIMEDOUT
                        errorResponse = LoginErrorResponse.NETWORK;
                        break;
                    default:
                        errorResponse = LoginErrorResponse.NETWORK;
                }
            }
            else {
                errorResponse = LoginErrorResponse.NETWORK;
            }
        } else {
            errorResponse = LoginErrorResponse.EXCEPTION;
        }

        return errorResponse;
    }

    @Override
    public void onLoadFinished(Loader<PromiseResult<U, Throwable>> loader, PromiseResult<U, Throwable> result) {
        // Only a done result or a failed result leads on to finishAuthentication or handleFail.
        if (result != null) {
            if (result.isDone()) {
                finishAuthentication(result.getDoneResult());
            } else if (result.isFail()) {
                handleFail(result.getFailResult());
            }
        }
        // Destroying the loader after each result makes the next initLoader call create a new
        // loader with the new credentials, instead of delivering this result again.
        getLoaderManager().destroyLoader(loader.getId());
    }

    /**
     * Shows a message for the error category and then rejects. The exception is NETWORK with
     * offline login allowed, which retries offline with connectionIssue set to true.
     */
    protected void handleFail(Throwable exception) {
        LoginErrorResponse errorResponse = translateThrowableToResponse(exception);

        switch (errorResponse) {
            case CREDENTIALS_REJECTED:
                Toast.makeText(getActivity(), R.string.aoe_login_wrong_password, Toast.LENGTH_SHORT).show();
                rejectAuthentication();
                break;

            case NO_PERMISSION:
                Toast.makeText(getActivity(), R.string.aoe_login_no_permission, Toast.LENGTH_SHORT).show();
                rejectAuthentication();
                break;

            case NETWORK:
                boolean offlineLoginPossible = allowOfflineLogin();
                if (offlineLoginPossible) {
                    loginOffline(true);
                } else {
                    Toast.makeText(getActivity(), R.string.aoe_login_connection_error, Toast.LENGTH_SHORT).show();
                    rejectAuthentication();
                }
                break;

            case DATABASE:
                Toast.makeText(getActivity(), R.string.aoe_login_database_exception, Toast.LENGTH_SHORT).show();
                rejectAuthentication();
                break;

            case EXCEPTION:
                Toast.makeText(getActivity(), R.string.aoe_login_exception, Toast.LENGTH_SHORT).show();
                rejectAuthentication();
                break;

            case INTERRUPTED:
                Toast.makeText(getActivity(), R.string.aoe_login_interrupted, Toast.LENGTH_SHORT).show();
                rejectAuthentication();
                break;

            default:
                Toast.makeText(getActivity(), R.string.aoe_login_unknown_failure_reason, Toast.LENGTH_SHORT).show();
                rejectAuthentication();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<PromiseResult<U, Throwable>> loader) {
        // not needed / documentation suggest to do nothing special
    }

    /**
     * The user is stored in the session before the listener is notified. The remembered username
     * is then read from the session, not from the text field.
     */
    protected void finishAuthentication(U user) {
        Log.d(this.getClass().getSimpleName(), "Finish authentication");
        OnAuthenticationListener listener = mFragmentListenerMananger.getActivityFragmentListener(OnAuthenticationListener.class);

        getSession().setUser(user);

        if (storeLastUsedUsername()) {
            // commit() writes synchronously on the calling thread.
            getPreferences().edit().putString("lastUsedUsername", getSession().getUsername()).commit();
        }

        if (listener != null) {
            listener.onAuthenticationSuccess();
        }
        unlockUserInterface();
    }

    protected void rejectAuthentication() {
        Log.d(this.getClass().getSimpleName(), "Reject authentication");
        OnAuthenticationListener listener = mFragmentListenerMananger.getActivityFragmentListener(OnAuthenticationListener.class);
        if (listener != null) {
            listener.onAuthenticationFailure();
        }
        // The session filled by login() is cleared after the listener is told of the failure.
        this.getSession().clear();
        unlockUserInterface();
    }

    protected abstract AbstractAuthenticationLoader<A, U, D> createAuthenticationLoader();

    /**
     * Return the API to be used for the Authentication
     */
    protected abstract A getApi();

    /**
     * Get the class of the database helper.
     */
    protected abstract Class<D> getDatabaseHelperClass();

    /**
     * User
     */
    protected abstract Class<U> getUserClass();

    /**
     * When true, online login runs an API version check first, and offline login follows the
     * stored deactivate and shutdown flags.
     */
    protected abstract boolean withApiCheck();

    /**
     * Categories produced by translateThrowableToResponse and handled in handleFail.
     */
    private enum LoginErrorResponse {
        CREDENTIALS_REJECTED, // user or password rejected
        NO_PERMISSION, // user is not allowed to use this resource
        NETWORK, // no connectivity
        DATABASE, // something is wrong with the database
        EXCEPTION, // any other error
        INTERRUPTED, // interrupt of the task that was doing the web call
        UNKNOWN // unknown login error reason
    };

    /**
     * Builds the session database name. replaceAll takes regular expressions, so the dot is
     * escaped to match a literal '.'.
     */
    protected String cleanUpUsername(String input) {
        String output = input.replaceAll("@", "_").replaceAll("\\.","_");
        return output;
    }

    protected boolean storeLastUsedUsername() {return true;}

    @Override
    protected void setupActivityFragmentListener() {
        super.setupActivityFragmentListener();
        // Registers the listener type so that finishAuthentication and rejectAuthentication can
        // look it up from the activity.
        mFragmentListenerMananger.addActivityFragmentListener(OnAuthenticationListener.class);
    }

    public interface OnAuthenticationListener extends FragmentListenerManager.FragmentListener {
        void onAuthenticationSuccess();
        void onAuthenticationFailure();
    }

    protected SharedPreferences getPreferences() {
        return getActivity().getSharedPreferences(AUTH_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * null means no extra parameters, so internalLogin adds nothing to the loader args.
     */
    protected Map<String,String> getAdditionalParams() {
        Map<String, String> params = null;
        return params;
    }

    protected String getUsername() {
        return mUsernameEditText.getText().toString();
    }

    protected String getPassword() {
        return mPasswordEditText.getText().toString();
    }

    /**
     * Returning false leaves the focus as it is in onAfterViews.
     */
    protected boolean addFocusToTextView() {return true;}
}
