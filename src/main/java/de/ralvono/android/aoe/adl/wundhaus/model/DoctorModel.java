package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;

/**
 * Active data library dao doctor model for work with foreign keys in orm lite.
 */
@DatabaseTable(tableName = "doctor")
@AoeApiModel(deserializeArrayName = "doctors", serializeArrayName = "uploadDoctors", typeName = "doctor")
public class DoctorModel extends AbstractApiModelWithOwner<UserModel> {
    /**
     * Doctor name.
     */
    @AoeApiField
    @DatabaseField
    public String name;

    /**
     * Doctor city.
     */
    @AoeApiField
    @DatabaseField
    public String city;

    /**
     * Doctor street.
     */
    @AoeApiField
    @DatabaseField
    public String street;

    /**
     * Doctor zip code.
     */
    @AoeApiField
    @DatabaseField
    public String zipcode;

    /**
     * Doctor phone.
     */
    @AoeApiField
    @DatabaseField
    public String phone;

    /**
     * Doctor fax.
     */
    @AoeApiField
    @DatabaseField
    public String fax;

    /**
     * Doctor email.
     */
    @AoeApiField
    @DatabaseField
    public String email;

    /**
     * Doctor additional specification.
     */
    @AoeApiField
    @DatabaseField
    public String additionalSpecification;

    /**
     * Shows if this model is currently saved in synchronized db.
     */
    @DatabaseField
    public boolean synced = false;
}
