/*
 * Row that links one product to one wound document under one therapy group. The group is chosen by
 * which of the four document fields is set, matching the foreignFieldName of the collections in
 * WoundDocumentModel. The free text fields cover entries given as text.
 */
package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class WoundDocumentProductMapping {
    @DatabaseField(generatedId = true)
    public Long id;

    @DatabaseField(foreign = true)
    public ProductModel product;

    /**
     * The explicit column names are the stored column names for the four fields that the
     * collections in WoundDocumentModel name.
     */
    @DatabaseField(foreign = true, columnName = "therapy_cleaning_wound_document")
    public WoundDocumentModel therapyCleaningWoundDocument;

    @DatabaseField(foreign = true, columnName = "therapy_covering_wound_document")
    public WoundDocumentModel therapyCoveringWoundDocument;

    @DatabaseField(foreign = true, columnName = "therapy_filling_wound_document")
    public WoundDocumentModel therapyFillingWoundDocument;

    @DatabaseField(foreign = true, columnName = "therapy_fixing_wound_document")
    public WoundDocumentModel therapyFixingWoundDocument;

    /**
     * Starts false, with freeText starting as an empty string, so neither field is null on a new
     * row.
     */
    @DatabaseField
    public Boolean isFreeText = false;

    @DatabaseField
    public String freeText = "";
}
