/*
 * Lays out the wound-edge checklist of the wound PDF as a three-column table of checkbox rows, one
 * for each edge state: plain, rosy, curved, barky and macerated. addData passes loca_ label keys
 * and data_ value keys, together with the template, to the inherited addContentCheckboxRow helper,
 * one call per row in a fixed order.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableThreeColumContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;

/**
 * 
 * <Code>@link PdfWoundDocumentWoundDiscriptionEdgeContent</Code> class 
 * which makes content(label and value) data for each cell column for wound pdf document
 */
public class PdfWoundDocumentWoundDiscriptionEdgeContent
        extends AbstractPdfAdlTableThreeColumContent<PdfWoundDocumentTemplate> {

    /**
     * Creates a new instance of <code>PdfWoundDocumentWoundDiscriptionEdgeContent</code>.
     *
     * @param document
     * @param areaName
     */
    public PdfWoundDocumentWoundDiscriptionEdgeContent(PdfDocument document, String areaName) {
        super(document, areaName, createTableConfig());
    }

    /**
     * Creates the table config.
     *
     * @return the table content config
     */
    private static PdfTableContent.TableContentConfig createTableConfig() {
        PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

        // Three widths that sum to 1, one for each column of every checkbox row.
        config.columnWidths = new float[] {0.3f, 0.3f, 0.4f};

        config.showHeader = false;
        config.showLine = false;

        return config;
    }

    @Override
    public void addData(PdfWoundDocumentTemplate template) {
        // Only this first call passes an extra leading key, loca_wound_data_edge, ahead of the
        // option's label and data keys; the other four calls use the three-key overload.
        addContentCheckboxRow(template, "loca_wound_data_edge",
                "loca_wound_data_edge_plain",
                "data_wound_data_edge_plain");

        addContentCheckboxRow(template, "loca_wound_data_edge_rosy",
                "data_wound_data_edge_rosy");

        addContentCheckboxRow(template, "loca_wound_data_edge_curved",
                "data_wound_data_edge_curved");

        addContentCheckboxRow(template, "loca_wound_data_edge_barky",
                "data_wound_data_edge_barky");

        addContentCheckboxRow(template,
                "loca_wound_data_edge_macerated",
                "data_wound_data_edge_macerated");

    }
}
