package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractFile;

/**
 * Active data library dao file model for work with foreign keys in orm lite.
 */
@DatabaseTable(tableName = "adl_file")
@AoeApiModel(deserializeArrayName = "files", serializeArrayName = "files", typeName = "file")
public class AdlFileModel extends AbstractFile<UserModel> {
    /**
     * File extension info.
     */
    @AoeApiField
    @DatabaseField
    public String fileExtension;
    /**
     * Hash of the file.
     */
    @AoeApiField(serialize = false)
    @DatabaseField
    public String fileHash;
    /**
     * Mimetype info.
     */
    @AoeApiField
    @DatabaseField
    public String mimeType;
    /**
     * File name.
     */
    @AoeApiField
    @DatabaseField
    public String name;
}
