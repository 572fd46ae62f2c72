package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;

/**
 * Active data library dao order item model for work with foreign keys in orm lite.
 */
@DatabaseTable(tableName = "order_item")
@AoeApiModel(deserializeArrayName = "items", serializeArrayName = "items", typeName = "item")
public class OrderItemModel extends AbstractApiModelWithOwner<UserModel> {
    /**
     * Order item free text.
     */
    @AoeApiField
    @DatabaseField
    public String freeText;

    /**
     * Order item amount.
     */
    @AoeApiField
    @DatabaseField
    public Double amount;

    /**
     * Indicates, if free text is used in this order item model.
     */
    @AoeApiField
    @DatabaseField
    public Boolean isFreeText = false;

    /**
     * Product related with current order item model.
     */
    @AoeApiField(deserializeField = true)
    @DatabaseField(foreign = true)
    public ProductModel product;

    /**
     * Document related with current order item model.
     */
    @AoeApiField
    @DatabaseField(foreign = true)
    public OrderDocumentModel document;

    /**
     * Product unit element related with current order item model.
     */
    @AoeApiField(deserializeField = true)
    @DatabaseField(foreign = true)
    public UnitModel unit;
}
