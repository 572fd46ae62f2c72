/*
 * Named unit stored in the "unit" table and owned by a UserModel. Its collection holds the
 * ProductUnitMapping rows that point here, which gives the unit side of the product–unit link.
 */
package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;

@AoeApiModel(deserializeArrayName = "units")
@DatabaseTable(tableName = "unit")
public class UnitModel extends AbstractApiModelWithOwner<UserModel> {
    @AoeApiField
    @DatabaseField
    public String name;

    /**
     * Package-private, unlike the public fields, so only classes in this package reach it
     * directly.
     */
    @ForeignCollectionField
    @AoeApiField
    ForeignCollection<ProductUnitMapping> productMapping;
}
