/*
 * Wound record in the "wound" table, owned by a UserModel and tied to a patient. It has a name and
 * custom name and a healed flag that starts false. Its documents collection lists the wound
 * documents that refer to it.
 */
package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;

@DatabaseTable(tableName = "wound")
@AoeApiModel(deserializeArrayName = "wound", typeName = "wound")
public class WoundModel extends AbstractApiModelWithOwner<UserModel> {

    @DatabaseField(foreign = true)
    @AoeApiField(deserializeField = true)
    public PatientModel patient;

    @DatabaseField
    @AoeApiField
    public String customName;

    @DatabaseField
    @AoeApiField
    public String name;

    @DatabaseField
    @AoeApiField
    public Boolean woundHealed = false;

    /**
     * Filled by ORMLite with the WoundDocumentModel rows whose wound column points here; the API
     * field is marked serialize = false.
     */
    @ForeignCollectionField
    @AoeApiField(serialize = false)
    public ForeignCollection<WoundDocumentModel> documents;
}
