package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiModel;

/**
 * Active data library dao image file model for work with foreign keys in orm lite.
 */
@DatabaseTable(tableName = "adl_image")
@AoeApiModel(deserializeArrayName = "images", serializeArrayName = "images", typeName = "image", sequencerName = "file")
public class AdlImageFileModel extends AdlFileModel {
}
