package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;

/**
 * Active data library orm lite model for patient locations.
 */
@DatabaseTable(tableName = "patient_location")
@AoeApiModel(deserializeArrayName = "patient_locations", typeName = "location")
public class PatientLocationModel extends AbstractApiModelWithOwner<UserModel> {
    /**
     * All types for patient location.
     */
    public enum LocationType {
        /**
         * Delivery location for patient.
         */
        DELIVERY,

        /**
         * Physical location for patient.
         */
        PHYSICAL,

        /**
         * Invoice location for patient.
         */
        INVOICE,
    }



    /**
     * Patient location name.
     */
    @AoeApiField
    @DatabaseField
    public String name;

    /**
     * Patient location city.
     */
    @AoeApiField
    @DatabaseField
    public String city;

    /**
     * Patient location street.
     */
    @AoeApiField
    @DatabaseField
    public String street;

    /**
     * Patient location zip code.
     */
    @AoeApiField
    @DatabaseField
    public String zipcode;

    /**
     * Patient location country.
     */
    @AoeApiField
    @DatabaseField
    public String country = "DE";

    /**
     * Patient location phone number.
     */
    @AoeApiField
    @DatabaseField
    public String phone;

    /**
     * Patient location comment.
     */
    @AoeApiField
    @DatabaseField
    public String comment;

    /**
     * Patient location type.
     */
    @AoeApiField(deserializeField = true)
    @DatabaseField
    public LocationType type;

    /**
     * Patient model related with current patient location model.
     */
    @AoeApiField(deserialize = false)
    @DatabaseField(foreign = true)
    public PatientModel patient;
}
