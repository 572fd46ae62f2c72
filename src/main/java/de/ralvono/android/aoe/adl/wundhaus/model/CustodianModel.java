/*
 * Maps a care custodian between the local table "custodian" and API entries of type "custodian";
 * the address and contact strings are stored and exchanged as they are, PatientModel points to a
 * custodian by foreign key, and PatientModel.deleteChildren deletes it together with the patient's
 * locations.
 */
package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;

/**
 * DAO model for saving the care custodian data.
 */

@DatabaseTable(tableName = "custodian")
@AoeApiModel(deserializeArrayName = "custodian", typeName = "custodian")
public class CustodianModel extends AbstractApiModelWithOwner<UserModel> {
    @AoeApiField
    @DatabaseField
    public String name;
    @AoeApiField
    @DatabaseField
    public String city;
    @AoeApiField
    @DatabaseField
    public String street;
    @AoeApiField
    @DatabaseField
    public String zipcode;
    /**
     * A newly constructed custodian starts with country "DE" until a caller or the API sets
     * another value.
     */
    @AoeApiField
    @DatabaseField
    public String country = "DE";

    @AoeApiField
    @DatabaseField
    public String phone;
    @AoeApiField
    @DatabaseField
    public String fax;
    @AoeApiField
    @DatabaseField
    public String email;

    @AoeApiField
    @DatabaseField
    public String comment;

    /**
     * Stored as a foreign key column, but deserialize = false keeps API input from filling it, so
     * it has to be set locally.
     */
    @AoeApiField(deserialize = false)
    @DatabaseField(foreign = true)
    public PatientModel patient;
}
