/*
 * Lays out the wound-surrounding checklist of the wound PDF as a three-column table of five
 * checkbox rows: peaky dry, dry leprose, macerated, edematous and inflammation sign. addData hands
 * each row's loca_ label key and data_ value key, together with the template, to the inherited
 * addContentCheckboxRow helper in a fixed order.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableThreeColumContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;

/**
 * 
 * <Code>@link PdfWoundDocumentWoundDiscriptionSurroundingContent</Code> 
 * class which makes text/label content for each cell column for wound pdf document
 */
public class PdfWoundDocumentWoundDiscriptionSurroundingContent
        extends AbstractPdfAdlTableThreeColumContent<PdfWoundDocumentTemplate> {

    /**
     * Creates a new instance of <code>PdfWoundDocumentWoundDiscriptionSurroundingContent</code>.
     *
     * @param document
     * @param areaName
     */
    public PdfWoundDocumentWoundDiscriptionSurroundingContent(PdfDocument document,
            String areaName) {
        super(document, areaName, createTableConfig());
    }

    /**
     * Creates the table config.
     *
     * @return the table content config
     */
    private static PdfTableContent.TableContentConfig createTableConfig() {
        PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

        // Same 0.38, 0.52, 0.10 split as the wound-ground block, so the two checklists use the
        // same column proportions.
        config.columnWidths = new float[] {0.38f, 0.52f, 0.10f};

        config.showHeader = false;
        config.showLine = false;

        return config;
    }

    @Override
    public void addData(PdfWoundDocumentTemplate template) {
        // This first call alone uses the four-key overload, adding loca_wound_data_surrounding
        // before the option keys; the later calls leave it out.
        addContentCheckboxRow(template,
                "loca_wound_data_surrounding",
                "loca_wound_data_surrounding_peaky_dry",
                "data_wound_data_surrounding_peaky_dry");

        addContentCheckboxRow(template,
                "loca_wound_data_surrounding_dry_leprose",
                "data_wound_data_surrounding_dry_leprose");

        addContentCheckboxRow(template,
                "loca_wound_data_surrounding_macerated",
                "data_wound_data_surrounding_macerated");

        addContentCheckboxRow(template,
                "loca_wound_data_surrounding_edematous",
                "data_wound_data_surrounding_edematous");

        // This is the last row; adding another option means adding another call after it with its
        // own loca_ and data_ keys.
        addContentCheckboxRow(template,
                "loca_wound_data_surrounding_inflammation_sign",
                "data_wound_data_surrounding_inflammation_sign");
    }
}
