package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;

/**
 * Provides company model with logo relation reference for active data library.
 */
@DatabaseTable(tableName = "company")
@AoeApiModel(deserializeArrayName = "company")
public class CompanyModel extends AbstractApiModelWithOwner<UserModel> {
    /**
     * Company name.
     */
    @AoeApiField
    @DatabaseField
    public String name;

    /**
     * Company logo.
     */
    @AoeApiField(deserializeChilds = true)
    @DatabaseField(foreign = true)
    public AdlLogoFileModel logo;

    /**
     * Shows if the provider need the patient profile.
     */
    @AoeApiField
    @DatabaseField
    public boolean patientProfileRequired = false;
}
