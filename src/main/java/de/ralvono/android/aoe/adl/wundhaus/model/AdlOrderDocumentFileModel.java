package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiModel;

/**
 * Active data library dao order document file model for work with foreign keys in orm lite.
 */
@DatabaseTable(tableName = "adl_order_document_file")
@AoeApiModel(deserializeArrayName = "files", serializeArrayName = "files", typeName = "file", sequencerName = "file")
public class AdlOrderDocumentFileModel extends AdlFileModel {
}
