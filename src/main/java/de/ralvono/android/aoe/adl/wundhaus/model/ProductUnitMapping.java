/*
 * Join row linking one ProductModel to one UnitModel; the database generates its id when the row
 * is inserted.
 */
package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ProductUnitMapping {
    @DatabaseField(generatedId = true)
    public Long id;

    @DatabaseField(foreign = true)
    public ProductModel product;

    @DatabaseField(foreign = true)
    public UnitModel unit;
}
