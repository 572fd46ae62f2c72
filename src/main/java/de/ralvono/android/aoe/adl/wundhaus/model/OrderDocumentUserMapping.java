package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Active data library orm lite model to store order relations.
 */
@DatabaseTable
public class OrderDocumentUserMapping {
    /**
     * Id row of current order document user mapping.
     */
    @DatabaseField(generatedId = true)
    public Long id;

    /**
     * User model assigned to order document model.
     */
    @DatabaseField(foreign = true)
    public UserModel user;

    /**
     * Order document model assigned to specified user model.
     */
    @DatabaseField(foreign = true)
    public OrderDocumentModel document;
}
