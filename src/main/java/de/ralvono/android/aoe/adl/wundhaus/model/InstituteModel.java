package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;

/**
 * Active data library dao model for admission institution.
 */
@DatabaseTable(tableName = "institute")
@AoeApiModel(deserializeArrayName = "institutes", serializeArrayName = "uploadInstitutes", typeName = "institute")
public class InstituteModel extends AbstractApiModelWithOwner<UserModel> {
    /**
     * Institute type enumeration.
     */
    public enum InstituteType {
        /**
         * Nursing home institution.
         */
        NursingHome,

        /**
         * Nursing service institution.
         */
        NursingService
    }


    /**
     * Institution name.
     */
    @AoeApiField
    @DatabaseField
    public String name;

    /**
     * Institution city.
     */
    @AoeApiField
    @DatabaseField
    public String city;

    /**
     * Institution street.
     */
    @AoeApiField
    @DatabaseField
    public String street;

    /**
     * Institution zip code.
     */
    @AoeApiField
    @DatabaseField
    public String zipcode;

    /**
     * Institution country.
     */
    @AoeApiField
    @DatabaseField
    public String country;

    /**
     * Institution phone number.
     */
    @AoeApiField
    @DatabaseField
    public String phone;

    /**
     * Institution fax number.
     */
    @AoeApiField
    @DatabaseField
    public String fax;

    /**
     * Institution email address.
     */
    @AoeApiField
    @DatabaseField
    public String email;

    /**
     * Institution additional specification.
     */
    @AoeApiField
    @DatabaseField
    public String additionalSpecification;

    /**
     * Institution type.
     */
    @AoeApiField(deserializeField = true)
    @DatabaseField
    public InstituteType type;

    /**
     * List of all districts(Districts) assigned to this Institute model.
     */
    @AoeApiField(deserializeChilds = true)
    @ForeignCollectionField
    public ForeignCollection<DistrictModel> districts;

    /**
     * Shows if this model is currently saved in synchronized database.
     */
    @DatabaseField
    public boolean synced = false;

}
