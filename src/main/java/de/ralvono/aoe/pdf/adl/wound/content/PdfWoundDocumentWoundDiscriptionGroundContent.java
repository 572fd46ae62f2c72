/*
 * Lays out the wound-ground checklist of the wound PDF as a three-column table of five checkbox
 * rows: epithelizing, granulating, fibrinous, necrotic and necrosis. Each call hands a loca_ label
 * key and a data_ value key, together with the template, to the inherited addContentCheckboxRow
 * helper, one call per row.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableThreeColumContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;

/**
 * 
 * <Code>@link PdfWoundDocumentWoundDiscriptionGroundContent</Code> 
 * class which makes text/label content for each cell column for wound pdf document
 */
public class PdfWoundDocumentWoundDiscriptionGroundContent
        extends AbstractPdfAdlTableThreeColumContent<PdfWoundDocumentTemplate> {

    /**
     * Creates a new instance of <code>PdfWoundDocumentWoundDiscriptionGroundContent</code>.
     *
     * @param document
     * @param areaName
     */
    public PdfWoundDocumentWoundDiscriptionGroundContent(PdfDocument document, String areaName) {
        super(document, areaName, createTableConfig());
    }

    /**
     * Creates the table config.
     *
     * @return the table content config
     */
    private static PdfTableContent.TableContentConfig createTableConfig() {
        PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

        // The widths 0.38, 0.52 and 0.10 add up to 1.0, with the last column the narrowest; the
        // edge and exudate blocks use 0.3, 0.3 and 0.4 instead.
        config.columnWidths = new float[] {0.38f, 0.52f, 0.10f};

        config.showHeader = false;
        config.showLine = false;

        return config;
    }

    @Override
    public void addData(PdfWoundDocumentTemplate template) {
        // Only the first row gets the extra leading key loca_wound_data_ground; the other four
        // calls pass just the label and data keys.
        addContentCheckboxRow(template, "loca_wound_data_ground",
                "loca_wound_data_ground_epithelizing",
                "data_wound_data_ground_epithelizing");

        addContentCheckboxRow(template,
                "loca_wound_data_ground_granulating",
                "data_wound_data_ground_granulating");

        addContentCheckboxRow(template,
                "loca_wound_data_ground_fibrinous",
                "data_wound_data_ground_fibrinous");

        addContentCheckboxRow(template, "loca_wound_data_ground_necrotic",
                "data_wound_data_ground_necrotic");

        addContentCheckboxRow(template, "loca_wound_data_ground_necrosis",
                "data_wound_data_ground_necrosis");
    }
}
