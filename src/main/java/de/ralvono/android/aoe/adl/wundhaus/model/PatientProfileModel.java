/*
 * Stores a named patient profile with a from and till time span in table "patient_profile",
 * exchanged with the API as "patient_profiles" entries; PatientModel links to a profile through
 * its patientProfile foreign key.
 */
package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;

@DatabaseTable(tableName = "patient_profile")
@AoeApiModel(deserializeArrayName = "patient_profiles", serializeArrayName = "patient_profiles", typeName = "patientProfile")
public class PatientProfileModel extends AbstractApiModelWithOwner<UserModel> {
    @DatabaseField
    @AoeApiField
    public String name;

    /**
     * Marked isTimestamp, like till below, so the API mapper treats the Long as a timestamp.
     */
    @DatabaseField
    @AoeApiField(isTimestamp = true)
    public Long from;

    @DatabaseField
    @AoeApiField(isTimestamp = true)
    public Long till;

    /**
     * ORMLite fills this from PatientModel rows whose patientProfile column points here; unlike
     * the other fields it carries no AoeApiField.
     */
    @ForeignCollectionField
    public ForeignCollection<PatientModel> patients;
}
