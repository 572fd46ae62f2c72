/*
 * User record in the "users" table that extends the shared user base with contact, address,
 * permission and sync fields. Each field is both stored as a column and marked as an API field.
 */
package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractUserModel;

@AoeApiModel
@DatabaseTable(tableName = "users")
public class UserModel extends AbstractUserModel {

    @DatabaseField
    @AoeApiField
    public String email;

    @DatabaseField
    @AoeApiField
    public String phone;

    @DatabaseField
    @AoeApiField
    public String mobil;

    @DatabaseField
    @AoeApiField
    public String street;

    @DatabaseField
    @AoeApiField
    public String city;

    @DatabaseField
    @AoeApiField
    public String zipcode;

    @DatabaseField
    @AoeApiField
    public String country;

    /**
     * The permission flags are Boolean wrappers with no default, so they stay null until a value
     * is set.
     */
    @DatabaseField
    @AoeApiField
    public Boolean doctorPermission;

    @DatabaseField
    @AoeApiField
    public Boolean institutePermission;

    /**
     * Primitive and starting at false, so unlike the permission fields it can never be null.
     */
    @DatabaseField
    @AoeApiField
    public boolean initiallySynced = false;
}
