package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiModel;

/**
 * Active data library dao logo file model for work with foreign keys in orm lite.
 */
@DatabaseTable(tableName = "adl_logo")
@AoeApiModel(deserializeArrayName = "logos", typeName = "logo", sequencerName = "file")
public class AdlLogoFileModel extends AdlFileModel {
}
