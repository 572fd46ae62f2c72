package de.ralvono.android.aoe.session;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import de.ralvono.android.aoe.db.AbstractDatabaseHelper;
import de.ralvono.android.aoe.model.AbstractUserModel;

import java.sql.SQLException;

/**
 * Holds the logged-in user, the credentials for REST calls and the database helper for this user.
 * clear() resets all of them so the next user starts empty.
 */
public abstract class AbstractSession<T extends AbstractUserModel, D extends AbstractDatabaseHelper> {

    private String mPassword;
    private T mUser;
    private D mDatabaseHelper;
    private String mDBPassword;
    private String mDBName;
    private String mRestAuthToken;

    /**
     * Returns the context of the actual running application.
     *
     * @return context of a live application.
     */
    public abstract Context getContext();

    /**
     * Returns the database helper class associated with this session. It is used to obtain the helper
     * from the OpenHelperManager.
     *
     * @return the database helper class. This class has to extend AbstractDatabaseHelper.
     */
    protected abstract Class<D> getDatabaseHelperClass();

    /**
     * Setups the user session for this class. Sub-classes of AbstractSession can call this method to
     * setting up this session.
     *
     * @param user     with the current user logged in.
     * @param password optional user password.
     */
    public void setupSession(T user, String password) {
        // Only the user and the password are set here. A REST token from an earlier login is kept
        // until setRestAuthToken or clear replaces it.
        setUser(user);
        setPassword(password);
    }

    /**
     * Returns true if no user is currently logged in or if all necessary components to authenticate a
     * user via our API are missing. This can happen, e.g., when the application was closed and wants
     * to reopen one of it's activities.
     *
     * @return true if we need re-authentication any REST API call.
     */
    public boolean needReAuth() {
        // Either credential is enough: a password or a token together with a user means no
        // re-authentication. A missing user always forces it, even when a token is held.
        return (mPassword == null && mRestAuthToken == null) || mUser == null;
    }

    /**
     * Sets the logged in user.
     *
     * @param user model with all basic user information.
     */
    public void setUser(T user) {
        this.mUser = user;
    }

    /**
     * Sets the password.
     *
     * @param password of the user logged in.
     */
    public void setPassword(String password) {
        this.mPassword = password;
    }

    /**
     * Sets the REST auth token after a successful login.
     *
     * @param authToken returned by successful login.
     */
    public void setRestAuthToken(String authToken) {
        this.mRestAuthToken = authToken;
    }

    /**
     * Gets the current logged in user.
     *
     * @return a user model with all available information from the successful login.
     */
    public T getUser() {
        return mUser;
    }

    /**
     * Gets the current logged in users name.
     *
     * @return a string with the user name.
     */
    public String getUsername() {
        // Requires a user. After clear() or before setupSession this throws a
        // NullPointerException.
        return mUser.username;
    }

    /**
     * Creates new users credentials with the user name and password. These credentials can be used to
     * authenticate in some requests.
     *
     * @return Request params with the credentials.
     */
    public RequestParams createUserCredentialsRequestParams() {
        RequestParams params = new RequestParams();
        appendUserCredentialsRequestParams(params);
        return params;
    }

    /**
     * Creates a new REST authentication header.
     *
     * @return a new auth header.
     */
    public Header[] createRestAuthHeader() {
        // Call only after setRestAuthToken with a real token. The token is concatenated as is, so
        // a null token becomes the text "null" in the header.
        return new Header[] {new BasicHeader("Authorization", "Bearer " + mRestAuthToken)};
    }

    /**
     * Appends the credentials of the users of this session to an existing request.
     *
     * @param params to append the credentials.
     */
    public void appendUserCredentialsRequestParams(RequestParams params) {
        // The password can be null when the session was set up with a token only. getUsername()
        // below still requires a user.
        params.put("j_password", mPassword);
        params.put("j_username", getUsername());
    }

    /**
     * Gets the database helper responsible for accessing data of this users session.
     *
     * @return the database helper class.
     */
    public D getDatabaseHelper() {
        return mDatabaseHelper;
    }

    /**
     * Obtains the database helper of this session from the OpenHelperManager.
     *
     * @param context needed to access the database helper.
     */
    public void openDatabase(Context context) {
        // Each call takes one helper usage from OpenHelperManager, and closeDatabase releases
        // exactly one. getDao opens only while no helper is held, which keeps the two calls
        // paired.
        mDatabaseHelper = OpenHelperManager.getHelper(context, getDatabaseHelperClass());
    }

    /**
     * Closes the database helper class and release it.
     */
    private void closeDatabase() {
        if (mDatabaseHelper != null) {
            // Release only when a helper was obtained, so the manager's usage count stays
            // balanced. Nulling it makes repeated clear() calls harmless and lets getDao reopen
            // lazily.
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    /**
     * Gets the data access object for a specific generic entity.
     *
     * @param clazz   an entity the data access is needed. This class must have an ormlite mapping.
     * @param context any context, the application context is enough
     * @param <G>     the return class the data access object will provide
     * @return the desired data access object
     */
    public <G> Dao<G, Long> getDao(Class<G> clazz, Context context) {
        // check if database helper is open
        if (mDatabaseHelper == null) {
            // The database is opened lazily on first DAO access, for example after clear() or when
            // the app restarts.
            this.openDatabase(context);
        }

        // get the needed dao
        Dao<G, Long> dao = null;
        try {
            // DAOs are always keyed by Long ids.
            dao = mDatabaseHelper.getDao(clazz);
        } catch (SQLException e) {
            // On SQLException the error is only printed and null is returned, so callers must
            // handle a null DAO.
            e.printStackTrace();
        }

        // return the dao
        return dao;
    }

    /**
     * Clear a session for next logged in user.
     */
    public void clear() {
        // clear data
        setUser(null);
        setPassword(null);
        // After these three resets needReAuth() returns true.
        setRestAuthToken(null);

        // close database
        closeDatabase();
    }

    /**
     * Logout a user from an external service (if service is based on an service API). Usually this will
     * call the {@link de.ralvono.android.aoe.session.AbstractSession#clear()} method.
     */
    public void logout() {
        // Subclasses that talk to a remote service override this. They still need clear() to drop
        // the local state.
        clear();
    }

    /**
     * Stored only; this class never reads the database name or password itself.
     */
    public String getDBPassword() {
        return mDBPassword;
    }

    public void setDBPassword(String dbPassword) {
        this.mDBPassword = dbPassword;
    }


    public String getDBName() {
        return mDBName;
    }

    public void setDBName(String dbName) {
        this.mDBName = dbName;
    }
}
