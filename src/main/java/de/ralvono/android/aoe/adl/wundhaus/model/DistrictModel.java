package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;

/**
 * Active data library dao district model for work with foreign keys in orm lite.
 */
@DatabaseTable(tableName = "district")
@AoeApiModel(deserializeArrayName = "districts", typeName = "district")
public class DistrictModel extends AbstractApiModelWithOwner<UserModel> {
    /**
     * District name.
     */
    @AoeApiField
    @DatabaseField
    public String name;

    /**
     * District phone.
     */
    @AoeApiField
    @DatabaseField
    public String phone;

    /**
     * District fax.
     */
    @AoeApiField
    @DatabaseField
    public String fax;

    /**
     * District email.
     */
    @AoeApiField
    @DatabaseField
    public String email;

    /**
     * District additional specification.
     */
    @AoeApiField
    @DatabaseField
    public String additionalSpecification;

    /**
     * Institute belonging to district.
     */
    @AoeApiField(deserialize = false)
    @DatabaseField(foreign = true)
    public InstituteModel institute;
}
