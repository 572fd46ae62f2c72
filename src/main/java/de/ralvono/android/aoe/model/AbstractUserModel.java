package de.ralvono.android.aoe.model;

import com.j256.ormlite.field.DatabaseField;

import de.ralvono.android.aoe.api.AoeApiField;

/**
 * This class matches the User model of the backend
 *
 */
public class AbstractUserModel {


    /**
     * Android local unique id
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    public Long id;

    /**
     * Matches the remote_id column in database
     */
    @DatabaseField(columnName = "remote_id", index = true)
    @AoeApiField(deserializeName = "id", remotePrimaryKey = true)
    public Long remoteId;

    /**
     * Username or when e-Mail address is used as username the email
     */
    @DatabaseField
    @AoeApiField
    public String username;

    /**
     * Hashed password
     */
    @DatabaseField
    public String passwordHash;

    /**
     * Name of User
     */
    @DatabaseField
    @AoeApiField
    public String name;

    /**
     * Enabled
     */
    @DatabaseField
    @AoeApiField
    public Boolean enabled;

    /**
     * Account is Expired
     */
    @DatabaseField
    @AoeApiField
    public Boolean accountExpired;

    /**
     * Account is Locked
     */
    @DatabaseField
    @AoeApiField
    public Boolean accountLocked;

    /**
     * Password is expired
     */
    @DatabaseField
    @AoeApiField
    public Boolean passwordExpired;

}
