/*
 * Join row linking a wound document to a user listed among its workers; the database generates the
 * id on insert.
 */
package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class WoundDocumentUserMapping {
    @DatabaseField(generatedId = true)
    public Long id;

    @DatabaseField(foreign = true)
    public WoundDocumentModel document;

    @DatabaseField(foreign = true)
    public UserModel user;
}
